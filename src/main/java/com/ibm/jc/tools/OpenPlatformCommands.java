/*
 * Shell command handlers that drive a card through an OPApplet. Each public method either forwards
 * one call to the applet or first checks and builds the data that call needs. The methods cover
 * key repository listing and deletion, secure channel setup (initializeUpdate before
 * externalAuthenticate, as openSecureChannel does), key loading from plain values or token files,
 * multi-block store data and readable decoding of some responses. printKeys, deleteKeys and the
 * put-key methods read their arguments from static argument lists, which must already hold the
 * command's arguments when they run. The static dataCounter and storageFlags keep their values
 * from one storeData call to the next.
 */
package com.ibm.jc.tools;

import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.OPApplet;
import com.ibm.jc.OPKey;
import com.ibm.jc.SCPversion03;
import com.ibm.jc.SSLCert;
import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.StringData;
import com.nxp.exception.NXPCryptoException;
import com.nxp.pkcs.PKCS12Token;
import com.nxp.pkcs.PKCS8Token;

public class OpenPlatformCommands extends ShellCommands
{
    /**
     * Accepted RSA modulus sizes in bytes: 128 for 1024-bit keys and 256 for 2048-bit keys.
     * putRsaPublicKey picks its data layout by which of the two the modulus matches.
     */
    public static final int KEY_1024_BYTES = 128;
    public static final int KEY_2048_BYTES = 256;

    /**
     * printKeyRef is a single shared holder that printKeys overwrites with each listed reference
     * in turn. printKeyList accepts zero or more references, and zero means every key is printed.
     */
    static OPKeyData printKeyRef = new OPKeyData("keyref","Key reference syntax: SET/ID.",null,2);
    static ArgList printKeyList = new ArgList("keyrefs","List of key references.",printKeyRef,0,Integer.MAX_VALUE,false);
    static ArgBlock printKeyBlock = new ArgBlock(new ArgEater [] {printKeyList},
						 "Print information about keys currently stored in the off-card repository.\n" +
						 "Example usage: print-key 1/1 1/2 1/3. By default information about all\n"+
						 "keys is printed.",
						 0, true);

    /**
     * Same structure as the print-key arguments, with a separate holder so that print-key and
     * delete-key never overwrite each other's reference.
     */
    static OPKeyData deleteKeyRef = new OPKeyData("keyref","Key reference syntax: SET/ID.",null,2);
    static ArgList deleteKeyList = new ArgList("keyrefs","List of key references.",deleteKeyRef,0,Integer.MAX_VALUE,false);
    static ArgBlock deleteKeyBlock = new ArgBlock(new ArgEater [] {deleteKeyList},
						 "Delete keys currently stored in the off-card repository.\n" +
						 "Example usage: delete-key 1/1 1/2 1/3. By default all\n"+
						 "keys are removed from the repository.",
						 0, true);

    private static final int defaultFlags = 0;
    /**
     * Block number for the next storeData call. It is kept across calls so that a multi-block
     * store numbers its blocks 0, 1, 2 and so on, and it goes back to 0 after the last block.
     */
    static int dataCounter = 0;
    /**
     * Rebuilt on every storeData call from the block, encryption and format choices. It only
     * starts at defaultFlags.
     */
    static int storageFlags = defaultFlags;

    public OpenPlatformCommands() 
    {
    }

    public void selectCardManager(OPApplet applet)
    {
        applet.selectCMWithoutAid();
    }

    public void setKeys(OPApplet applet, OPKey [] keys)
    {
        for (OPKey key : keys)
        {
            applet.setKey(key);
        }
    }

    public void printKeys(OPApplet applet, int maxKeys)
    {
		// maxKeys is the number of references given. A positive value prints only those keys; zero
		// or less prints the whole repository.
		if (maxKeys > 0)
		{
			for (int i = 0; i < maxKeys; i++)
			{
				// getNthArg overwrites the shared printKeyRef, so its set and ID must be read in
				// this same iteration, before the next call replaces them.
				printKeyList.getNthArg(i,printKeyRef);
				JCShell.println(OPKeyData.toString(applet.getKey(printKeyRef.getKeySet(), 
						printKeyRef.getKeyId())));
			}
		}
		else
		{
			OPKey [] cardKeys = applet.getKeys();

			for (int i = 0; i < cardKeys.length; i++)
			{
				// Skips empty slots and entries whose key type is negative, so only keys that
				// actually hold a type are printed.
				if (cardKeys[i] != null &&
					cardKeys[i].getKeyType() >= 0)
				{
					JCShell.println(OPKeyData.toString(cardKeys[i]));
				}
			}
		}
    }

    public void deleteKeys(OPApplet applet, int maxKeys)
    {
		// Same selection as printKeys: a positive count deletes only the listed references,
		// otherwise every repository entry is deleted.
		if (maxKeys > 0)
		{
			for (int i = 0; i < maxKeys; i++)
			{
				deleteKeyList.getNthArg(i,deleteKeyRef);
				applet.deleteKey(deleteKeyRef.getKeySet(), 
						deleteKeyRef.getKeyId());
			}
		}
		else
		{
			OPKey [] cardKeys = applet.getKeys();

			for (int i = 0; i < cardKeys.length; i++)
			{
				// Unlike printKeys, this deletes every non-null slot, whatever its key type.
				if (cardKeys[i] != null)
				{
					applet.deleteKey(cardKeys[i].getKeySet(), cardKeys[i].getKeyId());
				}
			}
		}
	}

    public void initializeUpdate(OPApplet applet, int keyVersion, int hostChallenge)
    {
        // The second argument is always 0. Only the key version and the host challenge come from
        // the caller.
        applet.initializeUpdate(keyVersion,0,hostChallenge);
    }

    public void externalAuthenticateLevel(OPApplet applet, String cRef)
    {
		// Names are compared ignoring case. The levels are the numbers that describeSession names:
		// plain 0, mac 1 (C-MAC), enc 3 (C-MAC and C-ENC), rmac 16, crmac 17, crmacenc 19,
		// crmacencrenc 51. An unknown name throws before anything is sent.
		if (cRef.equalsIgnoreCase("plain"))
			applet.externalAuthenticate(0);
		else if (cRef.equalsIgnoreCase("mac"))
			applet.externalAuthenticate(1);
		else if (cRef.equalsIgnoreCase("enc"))
			applet.externalAuthenticate(3);
		else if (cRef.equalsIgnoreCase("rmac"))
			applet.externalAuthenticate(16);
		else if (cRef.equalsIgnoreCase("crmac"))
			applet.externalAuthenticate(17);
		else if (cRef.equalsIgnoreCase("crmacenc"))
			applet.externalAuthenticate(19);
		else if (cRef.equalsIgnoreCase("crmacencrenc"))
			applet.externalAuthenticate(51);
        else
            throw new IllegalArgumentException("unknown security level: "+cRef);
    }

    public void flushCard(OPApplet applet)
    {
        applet.flush();
    }

    public byte[] sendApdu(OPApplet applet, byte [] apducmd, boolean resetTrace) 
    {
        byte[] apdu = null;

        try {
            // resetTrace chooses the send call: false sends an ordinary APDU, true sends it
            // through sendExtendedLenApdu.
            if (resetTrace == false)
            {
                apdu = applet.send(apducmd,0,apducmd.length);
            }
            else
            {
                apdu = applet.sendExtendedLenApdu(apducmd,0,apducmd.length);
            }

        } finally {
            // Runs whether the send returns or throws. When shell tracing is off, the trace
            // terminal's log is set to null after every send, so no log stays attached.
            if (!JCShell.trace) {
                JCShell.traceTerminal.setLog(null);
            }
        }
        return apdu;
    }

    public void setSecurityLevelByName(OPApplet applet, String secLevel)
    {
		// Same case-insensitive name-to-number table as externalAuthenticateLevel, but the number
		// only goes to setSecurityLevel. An unknown name throws.
		if (secLevel.equalsIgnoreCase("plain"))
			applet.setSecurityLevel(0);
		else if (secLevel.equalsIgnoreCase("mac"))
			applet.setSecurityLevel(1);
		else if (secLevel.equalsIgnoreCase("enc"))
			applet.setSecurityLevel(3);
		else if (secLevel.equalsIgnoreCase("rmac"))
			applet.setSecurityLevel(16);
		else if (secLevel.equalsIgnoreCase("crmac"))
			applet.setSecurityLevel(17);
		else if (secLevel.equalsIgnoreCase("crmac"))
			applet.setSecurityLevel(17);
		else if (secLevel.equalsIgnoreCase("crmacenc"))
			applet.setSecurityLevel(19);
		else if (secLevel.equalsIgnoreCase("crmacencrenc"))
			applet.setSecurityLevel(51);
        else
            throw new IllegalArgumentException("unknown security level: "+secLevel);
    }

    public void putKeySets(OPApplet applet, int repeat, OPKey [] keys, int offlineKeySetId, String onlineKeySetId, String offlineKeySetId2)
    {
        // repeat is the number of listed key sets. OPAppletPlugin.putKeySetList must hold at least
        // repeat entries, and keys must have at least three slots.
        for (int i = 0; i < repeat; i++)
        {
			// Copies keys 1 to 3 of the i-th listed set into slots 0 to 2 of the array; the array
			// must hold at least three entries.
			OPAppletPlugin.putKeySetList.getNthArg(i, OPAppletPlugin.putKeySetSet);
			// The set entry must be a decimal number; Integer.parseInt throws
			// NumberFormatException otherwise.
			int keySetId = Integer.parseInt(OPAppletPlugin.putKeySetSet.getString());
			keys[0] = applet.getKey(keySetId,1);
			keys[1] = applet.getKey(keySetId,2);
			keys[2] = applet.getKey(keySetId,3);
            // Each set gets its own putKeySet call. The mode string offlineKeySetId2 chooses add
            // or replace, and a replace target is read from OPAppletPlugin.rSet.
            putKeySet(applet,offlineKeySetId2,keys,OPAppletPlugin.rSetOpt,
                OPAppletPlugin.rSet);
        }
    }

    private static void putKeySet(OPApplet applet, String offlineKeySetId, 
                                  OPKey [] keys, Option rSetOpt,
                                  StringData rSet)
    {
		// Mode choice. Null or empty first tries an add (putKey mode 4); on a JCException it
		// replaces (mode 2) the set that keys[0] belongs to. "add" only adds, and "replace" needs
		// rSetOpt and replaces the set numbered in rSet. Any other string sends nothing.
		if (offlineKeySetId == null || offlineKeySetId.length() == 0)
        {
            try
            {
                applet.putKey(4,keys,0);
            }
            catch (JCException e)
            {
                JCShell.println("Add new key set didn't work, try replace ...");
                // The replace target comes from keys[0], so the first key must be non-null for
                // this fallback.
                applet.putKey(2,keys,keys[0].getKeySet());
            }
        }
        else if (offlineKeySetId.equalsIgnoreCase("add"))
        {
			applet.putKey(4,keys,0);
        }
		else if (offlineKeySetId.equalsIgnoreCase("replace"))
        {
            if (!rSetOpt.isSet())
                throw new IllegalArgumentException("The key set to be replaced must be defined.");

			applet.putKey(2,keys,Integer.parseInt(rSet.getString()));
        }
    }

    public void putKeysFromList(OPApplet applet, int repeat, OPKey [] keys, String offlineKeySetId)
    {
        // keys must have at least repeat slots. Slot i receives the i-th entry of
        // OPAppletPlugin.putKeyList.
        for (int i = 0; i < repeat; i++)
        {
            OPAppletPlugin.putKeyList.getNthArg(i,OPAppletPlugin.putKeyKey);

			keys[i] = OPAppletPlugin.putKeyKey.getKey();
			
			// A listed reference that carries no key value is looked up in the applet's key store
			// by its set and ID instead.
			if (keys[i] == null)
			{
				keys[i] = applet.getKey(OPAppletPlugin.putKeyKey.getKeySet(),
										OPAppletPlugin.putKeyKey.getKeyId());
			}
        }
        // All collected keys go out in one putKeySet call, unlike putKeySets, which makes one call
        // per set. The replace target here comes from rKeySet.
        putKeySet(applet,offlineKeySetId,keys,OPAppletPlugin.rKeySetOpt,
            OPAppletPlugin.rKeySet);
    }

    public void openSecureChannel(OPApplet applet, int secLevel, String [] keySetId, byte [] macKey)
    {
        // Each entry is either a level name (plain, mac or enc, ignoring case) or hex key data
        // parsed by JCApduData.parseData. Later entries override earlier ones, so the entries mac
        // then enc end at level 3.
        for (int i = 0; i < keySetId.length; i++)
        {
            if (keySetId[i].equalsIgnoreCase("plain"))
            {
                secLevel = 0;
            }
            else if (keySetId[i].equalsIgnoreCase("mac"))
            {
                secLevel = 1;
            }
            else if (keySetId[i].equalsIgnoreCase("enc"))
            {
                secLevel = 3;
            }
        	else
        	{
            	macKey = JCApduData.parseData(keySetId[i]);
         	}
        }	

        if (macKey != null)
		{
            // The key is stored as the initial key (key set 255, IDs 1 to 3) before the channel is
            // opened: a DES key (0x81), and an AES key (0x88) for a card that answers with SCP03.
            for (int id = 1; id <= 3; id++)
                applet.setKey(new OPKey(255,id,0x81,macKey));
        }

        try
        {
            // The retry below happens only when a key was given and the card's protocol object is
            // SCP03. In every other case the first exception propagates unchanged.
            applet.initializeUpdate(0,0,0);
        }
        catch (JCException e)
        {
            // The protocol object is the one the card named in its response.
            if (macKey == null || !(applet.getScpProtocol() instanceof SCPversion03))
                throw e;
            for (int id = 1; id <= 3; id++)
                applet.setKey(new OPKey(255,id,0x88,macKey));
            applet.initializeUpdate(0,0,0);
        }
        // secLevel is the caller's value unless a level name in keySetId replaced it.
        applet.externalAuthenticate(secLevel);
    }

    public void setSCP(OPApplet applet, int scp)
    {
		applet.setSCP(scp);
    }

    public byte [] getDataObject(OPApplet applet, byte [] tagBytes)
    {
        byte [] data = null;

        // The tag must be exactly two bytes, high then low, which getData receives as separate
        // arguments.
        if (tagBytes == null || tagBytes.length != 2)
            throw new IllegalArgumentException("Invalid tag parameter.");

		try
		{
        	data = applet.getData(tagBytes[0],tagBytes[1]);
		}
		catch (JCException e)
		{
			// A failure with error code -4 is accepted only when the low tag byte is 0xC0 (-64 as
			// a signed byte). In that case the APDU carried by the exception is returned as the
			// data. Every other failure is rethrown.
			if (e.errorCode != -4 ||
				tagBytes[1] != -64)
				throw e;

			data = e.apdu;
		}

        return data;
    }

	public String interpretResponse(byte [] apduHeader, byte [] response)
	{
		//
		//Depending on the apdu header sent into this method, We interpret the response differntly.
		//Add new if statements following the existing conditions with the new apdu header prefix
		//in the if statement. extend the if body to interpret the response
		//
		StringBuilder sb = new StringBuilder();
		// apduHeader holds CLA and INS at indices 0 and 1. Java bytes are signed, so -32 is 0xE0,
		// -64 is 0xC0 and -91 is 0xA5. This branch prints key information entries tagged C0.
		if (apduHeader[0] == 0x00 && (apduHeader[1] == -32 || apduHeader[1] == -64))
		{
			int currentIndex = 0;
			try
			{
				int length = 0;
				if (apduHeader[1] == -32)
				{
					// For INS 0xE0 the response must begin with either 00 E0 or E0, followed by
					// one length byte. currentIndex then points just past that length byte.
					if (response.length < 4)
					{
						return "Invalid Format\r\n";
					}
					else if (response[0] == 0x00 && response[1] == -32)
					{
						length = (response[2] & 0xFF);
						currentIndex = 3;
					}
					else if (response[0] == -32)
					{
						length = (response[1] & 0xFF);
						currentIndex = 2;
					}
					else
					{
						return "Invalid Format\r\n";
					}
				}
				else
				{
					// For INS 0xC0 the whole response except its last two bytes counts as the
					// body, starting at index 0, so the consistency check below always holds in
					// this branch.
					length = response.length - 2;
				}
				
                // length - currentIndex = will give the current length of the response packet .
				if (length != (response.length - currentIndex - 2))
				{
					return "Inconsistent TLV\r\n";
				}
				
				// Worked example with the 10-byte response E0 06 C0 04 01 02 88 10 90 00. The
				// length is 6, the start is 2, and 10-2-2 = 6 passes. The C0 entry has length 4,
				// key ID 1, version 2 and one component of type 0x88 (AES) with length 16. The
				// index ends at 8, which is not below 6, so the loop stops.
				while (currentIndex < (response.length - 2 - 2) &&
						response[currentIndex] == -64)
				{
					currentIndex++;
					// The entry length is a signed byte, so values above 127 come out negative and
					// are reported as Invalid Format. Each entry needs at least 4 bytes: ID,
					// version and one type/length pair.
					int dataLength = response[currentIndex];
					if (dataLength < 4)
					{
						return "Invalid Format\r\n";
					}
					sb.append("Key information:\r\n");
					currentIndex++;
					sb.append("  Key ID          :   "+(response[currentIndex]&0xFF)+"\r\n");
					currentIndex++;
					sb.append("  Key version     :   "+(response[currentIndex]&0xFF)+"\r\n");
					dataLength -= 2;
					int counter = 0;
					// Each component is a type byte and a length byte, and dataLength drops by two
					// per pair. A single leftover byte is not printed.
					while (dataLength > 1)
					{
						counter++;
						sb.append("  Key component "+counter+" :"+"\r\n");
						currentIndex++;
						sb.append("    Type          :   "+keyTypeName(response[currentIndex]&0xFF)+"\r\n");
						currentIndex++;
						sb.append("    Length        :   "+(response[currentIndex]&0xFF)+" bytes"+"\r\n");
						dataLength -= 2;
					}
					// move on to the next key information tag
					currentIndex++;
				}
				return sb.toString();
			}
			catch (Exception e)
			{
				// Any exception while walking the entries, such as an index past the end of a
				// short response, turns into this text instead of propagating.
				return "Exception occured\r\n";
			}
		}
		else if (apduHeader[0] == 0x00 && apduHeader[1] == 0x66)
		{
			// INS 0x66 branch. The response is hex encoded and searched for fixed hex markers. A
			// match at position 0 is ignored, because each test requires the index to be greater
			// than 0.
			String gpVersionStr = "";
			String cplc = JCInfo.toHex(response,0,response.length);
			int idx;
			if ((idx = cplc.indexOf("2A864886FC6B02")) > 0)
			{
				// i is the index of the byte just before the 7-byte marker. Its value counts the
				// marker plus the version bytes that follow it. For example, a value of 10 gives
				// three bytes after the marker, and bytes 2, 1, 1 print as 2.1.1.
				int i = (idx-2)/2;
				for (int j =0; j < response[i]-7; j++)
				{
					gpVersionStr += (j==0?"":".")+(int)response[i+8+j];
				}
				sb.append("Global Platform version                : "+gpVersionStr+"\r\n");
			}
			if ((idx = cplc.indexOf("2A864886FC6B04")) > 0)
			{
				// The two bytes right after the 7-byte marker (hex offsets 14 and 16) print as the
				// protocol number and its option.
				sb.append("Global Platform Secure Channel Protocol: "+cplc.substring(idx+14,idx+16)+" option "+cplc.substring(idx+16,idx+18)+"\r\n");
			}
			if ((idx = cplc.indexOf("2B060104012A026E01")) > 0)
			{
				// Takes only the second hex digit of the byte after the 9-byte marker and prints
				// it after "2.". A digit of 1 also gets ".x" appended.
				String u = cplc.substring(idx+19,idx+20);
				sb.append("Java Card version                      : 2."+u+(u.equals("1")?".x":"")+"\r\n");
			}
			return sb.toString();
		}
		else if (apduHeader[0] == 0x00 && apduHeader[1] == -91)
		{
			int currentIndex = 0;
			// INS 0xA5 branch. The response must begin with A5. The tag and one length byte are
			// skipped, then tags are walked until the last two bytes.
			if (response[currentIndex] != -91)
			{
				return "Invalid Response\r\n";
			}
			else
			{
				String version = "";
				String counterString = "";
				currentIndex += 2;
				while (currentIndex < response.length-2)
				{
					switch (response[currentIndex])
					{
						case -97:
							// Tag 9F (-97) must be followed by 08 and 02. The next two bytes
							// become the version in hex, and 5 bytes are consumed.
							if (response[currentIndex+1] != 8)
							{
								return "Invalid TagLength\r\n";
							}
							if (response[currentIndex+2] != 2)
							{
								return "Invalid TagLength\r\n";
							}
							version += CardHelper.byteToHex(response[currentIndex+3]);
							version += CardHelper.byteToHex(response[currentIndex+4]);
							currentIndex += 5;
							break;
						case -128:
							if (response[currentIndex+1] != 2)
							{
								return "Invalid TagLength\r\n";
							}
							// Tag 80 (-128) must have length 2, and its two value bytes print in
							// reverse order: 80 02 01 00 gives "0001". 4 bytes are consumed.
							counterString  += CardHelper.byteToHex(response[currentIndex+3]);
							counterString += CardHelper.byteToHex(response[currentIndex+2]);
							currentIndex += 4;
							break;
						default:
							{
								// Any other tag stops decoding with an error text, discarding what
								// was read so far.
								return "Invalid Tag Value\r\n";
							}
					}
				}
				sb.append("Version                :"+version+"\r\n");
				sb.append("Global Update Counter  :"+counterString+"\r\n");
				return sb.toString();
			}
		}
		else if (apduHeader[0] == 0x2F && apduHeader[1] == 0x00 &&
				 response[0] == 0x2F && response[1] == 0x00)
		{
			// Branch for a header and response that both begin 2F 00. For the 15-byte response 2F
			// 00 0A 61 08 4F 06, six AID bytes, 90 00, the length at index 2 is 10, and 15-1-(2+2)
			// = 10 passes the check below.
			int currentPos = 2;
			int[] len = readBerLength(response, currentPos);
			int totalLen = len[0];
			currentPos = len[1];
			if(totalLen != response.length - 1 - (currentPos + 2)) 
			{
				throw new JCException(-4, response, " Malformed Response from card ");
			}
			// Continuing the example: 61 is at index 3 with length 8, and 4F is at index 5 with
			// AID length 6, inside 5..16. The AID is read from indices 7 to 12 and printed. The
			// method returns after the first AID, so later entries are not shown.
			while(totalLen >= currentPos)
			{
				currentPos++;// to TLV tag 0x61
				if((response[currentPos] & 0xFF) == 0x61) 
				{
					currentPos++;
					len = readBerLength(response, currentPos);
					currentPos = len[1];
					// A 61 entry of zero length is not read further; the loop steps to the next
					// byte and again expects 61 there.
					if(len[0] > 0) 
					{
						currentPos++;
						if((response[currentPos] & 0xFF) == 0x4F)
						{
							currentPos++;
							
							len = readBerLength(response, currentPos);
							currentPos = len[1];

							if (len[0] >= 5 && len[0] <= 16)
							{  
								byte[] aid = new byte[len[0]];
                          		for(int index = 0; index < len[0]; index++)
                          		{
                          		    currentPos++;
                          		    aid[index] = response[currentPos];
                          		} 						
								sb.append(" Application AID " + CardHelper.bytesToHex(aid)+ "\r\n");
								totalLen = totalLen + 1 + 1 + len[0];

								return sb.toString();
							}
							else
							{
								return ("Invalid Application AID\r\n"); 
							}
						} 
						else 
						{
							throw new JCException(-4, response, " Malformed Response from card ");
						}
					}
				}
				else
				{
					throw new JCException(-4, response, " Malformed Response from card ");
				}
			} 
		}

		// Headers that match no branch, and 2F 00 walks that end without finding an AID, fall back
		// to the hex of the whole response.
		return CardHelper.bytesToHex(response);
	}

	private static String keyTypeName(int irep)
	{
		// Maps the key component type byte from interpretResponse to a display name. Types not
		// listed print "unknown".
		switch (irep)
		{
			case 0x80:
				return "DES";
				
			case 0x88:
				return "AES";
			
			case 0xA0:
				return "RSA Public Key - public exponent";
			
			case 0xA1:
				return "RSA Public Key - modulus";
			
			case 0xA2:
				return "RSA Private Key - modulus";
			
			case 0xA3:
				return "RSA Private Key - private exponent";
			
			case 0xA4:
				return "RSA Private Key - CRT component P";
			
			case 0xA5:
				return "RSA Private Key - CRT component Q";
			
			case 0xA6:
				return "RSA Private Key - CRT component PQ";
			
			case 0xA7:
				return "RSA Private Key - CRT component DP1";
			
			case 0xA8:
				return "RSA Private Key - CRT component DQ1";
			default:
				return "unknown";
		}
	}

	/**
	 * Reads a BER length at currentPos and returns {length, index of the last length byte}. 81 xx
	 * uses the one following byte. 82 xx yy uses two bytes big-endian, so 82 01 00 gives 256 and
	 * moves the index by 2. Any other byte is the length itself. A null buffer gives {0, 0}.
	 */
	private int[] readBerLength(byte[] buffer, int currentPos) 
	{
        int [] lenInfo = new int[2];
        if(buffer != null) 
		{
            int totalLen = 0;
          	byte[] size = null;
          	switch(buffer[currentPos]) 
			{
              case (byte) 0x81:
                  currentPos++; 
                  totalLen = buffer[currentPos] & 0xff;
                  break;
              case (byte) 0x82:
                  size  = new byte[2];
                  currentPos++; 
                  size[0] = buffer[currentPos];
                  currentPos++;
                  size[1] = buffer[currentPos];
                  totalLen = Integer.parseInt(CardHelper.bytesToHex(size), 16);
                  break;
              default:
                  totalLen = buffer[currentPos] & 0xff;
            }
           	lenInfo[0] = totalLen;
           	lenInfo[1] = currentPos;
        }
       	return lenInfo;
   	}

    public void putData(OPApplet applet, byte [] tagBytes, byte [] data)
    {
        if (tagBytes == null || tagBytes.length != 2)
            throw new IllegalArgumentException("Invalid tag parameter.");

        if (data == null || data.length == 0)
            throw new IllegalArgumentException("Invalid data parameter.");

        applet.putData(tagBytes[0],tagBytes[1],data,0,data.length);
    }

    /**
     * Command handler to prepare key data for RSA public key and send it
     * to the card. Either token identifier or cleartext modulus & exponent
     * values should be supplied, but not both.
     *
     **/
    public void putRsaPublicKey(OPApplet applet, boolean optI,
            boolean optT, boolean passOpt, boolean mOpt, boolean eOpt,
            String p, String pass, int keySize, byte[] modulus,
            byte[] exponent,String keySetId, String keyId, 
            boolean replace, String addReplaceKeySet) 
    {
        // The key comes either from a token (optI or optT) or from a plain modulus and exponent
        // (mOpt and eOpt), never both. Giving neither throws before anything is read.
        boolean useToken = (optI || optT);

        if (useToken && (mOpt || eOpt)) 
        {
            throw new JCException(-3, null,
            "mutually exclusive options ("+ (optI ? " -i " : "")
            + (optT ? " -t " : "") + ") vs (" + (mOpt ? " -m ": "")
            + (eOpt ? " -e " : "") +") selected.");
        } 
        else if (!useToken && !mOpt && !eOpt) 
        {
            throw new JCException(-3, null,
            "Either token containing key pair or plain RSA public key modulus & exponent must be provided.");
        }
        byte[] keyMod = null;
        byte[] keyExp = null;
        int keyModLen = -1;

        if (!useToken) 
        {
            if (!mOpt) 
            {
                throw new JCException(-3,null,"RSA Public key modulus not provided");
            } 
            else if (!eOpt) 
            {
                throw new JCException(-3,null,"RSA Public key exponent not provided");
            }
            keyMod = modulus;
            keyExp = exponent;
            keyModLen = keyMod.length;
            // The plain modulus must match the key size, if one is given, and be 128 or 256 bytes.
            if (passOpt && keyModLen != keySize) 
            {
                throw new JCException(-3,null,((keyModLen)*8)+" bit keys not supported (1024 bit only).");
            }
            if (keyModLen != KEY_1024_BYTES && keyModLen != KEY_2048_BYTES) 
            {
                throw new JCException(-3,null,((keyModLen)*8)+" bit keys not supported (1024 bit & 2048 bit only).");
            }
        } 
        else 
        {
            // The token path needs optT and the path p; optI alone is rejected here.
            if (!optT) 
            {
                throw new JCException(-3,null,"Token holding the key pair is not specified.");
            }
            // The token type follows the file extension; any other token is opened as /cap-sign
            // opens its token.
            if (p.endsWith(".der") || p.endsWith(".pem")) 
            {
                byte[][] rsaPub = null;
                PKCS8Token pkcs8 = new PKCS8Token();
                try 
                {
                    rsaPub = pkcs8.readRSAPublicKey(p, pass);
                } 
                catch (NXPCryptoException tokenException) 
                {
                    throw new JCException(-3,null,"Failed to read token file due to :" + tokenException.getMessage());
                }
                if (rsaPub != null) 
                {
                    keyMod = rsaPub[0];
                    keyExp = rsaPub[1];
                }
                keyModLen = keyMod.length;
                if (keyModLen != KEY_1024_BYTES && keyModLen != KEY_2048_BYTES) 
                {
                    throw new JCException(-3,null,((keyModLen)*8)+" bit keys not supported (1024 bit & 2048 bit only).");
                }
            } 
            else if (p.endsWith(".p12") || p.endsWith(".pfx")) 
            {
                PKCS12Token pkcs12 = new PKCS12Token();
                try 
                {
                    pkcs12.readPKCS12File(p, pass);
                } 
                catch (NXPCryptoException nxpCrypto) 
                {
                    throw new JCException(-3,null,nxpCrypto.getMessage());
                }
                byte [][] pkcs12Pub = pkcs12.getPublicKey();
                if (pkcs12Pub == null) 
                {
                    throw new JCException(-3,null,"No public key found in the token.");
                }
                keyMod = pkcs12Pub[0];
                keyExp = pkcs12Pub[1];
                // A PKCS#12 modulus may carry a leading zero byte. An odd length starting with
                // zero counts one less, so 129 bytes beginning 00 count as 128.
                if (keyMod[0] == (byte)0 && keyMod.length % 2 != 0) 
                {
                    keyModLen = keyMod.length - 1;
                } 
                else 
                {
                    keyModLen = keyMod.length;
                }
                if (keyModLen != KEY_1024_BYTES && keyModLen != KEY_2048_BYTES) 
                {
                    throw new JCException(-3,null,(keyModLen*8)+" bit keys not supported (1024 bit & 2048 bit only).");
                }
            }
            else
            {
                SSLCert cert = tokenCert(p, pass);
                keyMod = cert.publicKey()[0].toByteArray();
                keyExp = cert.publicKey()[1].toByteArray();
                // Bits are rounded up to bytes: 1024 gives 128 and 2048 gives 256. The modulus
                // array may be one byte longer than keyModLen, and the copy loop below then skips
                // its first byte.
                keyModLen = (cert.keyLength() + 7) / 8;
                if (keyModLen != KEY_1024_BYTES && keyModLen != KEY_2048_BYTES) 
                {
                    throw new JCException(-3,null,(keyModLen*8)+" bit keys not supported (1024 bit & 2048 bit only).");
                }
            }
        }
        byte[] data = null;
        short i = 0;
        OPKey [] key = null;
        switch(keyModLen) 
        {
            case KEY_1024_BYTES:
                // 1024-bit layout: exponent length, exponent, 0x80 (128) as the modulus length,
                // then the modulus. For exponent 01 00 01 this gives 1+3+1+128 = 133 bytes: 03, 01
                // 00 01, 80 and the 128 modulus bytes.
                data = new byte[1+keyModLen+1+keyExp.length];
                data[i++] = (byte)keyExp.length;
                System.arraycopy(keyExp,0,data,i,keyExp.length);
                i += keyExp.length;
                data[i++] = (byte)0x80;
                for (short j = (short)0; j < keyModLen; i++, j++) 
                {
                    // When the source array is longer than keyModLen, index j+1 is used, which
                    // drops the source's first byte.
                    data[i] = ((keyMod.length > keyModLen) 
                            ? keyMod[j+1] : keyMod[j]);
                }
                key = new OPKey[1];
                // The key goes out as one component of type 0xA1 under the parsed set and ID.
                // Replace uses putKey mode 2 with addReplaceKeySet as the target; otherwise mode 4
                // adds it.
                key[0] = new OPKey(Integer.parseInt(keySetId),Integer.parseInt(keyId),0xA1,data);
                if (replace) 
                {
                    applet.putKey(2,key,Integer.parseInt(addReplaceKeySet));
                } 
                else 
                {
                    applet.putKey(4,key,0);
                }
                break;

            case KEY_2048_BYTES:
                // 2048-bit layout: the length 256 is written in BER form as 82 01 00, two bytes
                // more than the 1024 layout. A 3-byte exponent gives 1+3+3+256 = 263 bytes.
                data = new byte[3+keyModLen+1+keyExp.length];
                data[i++] = (byte)keyExp.length;
                System.arraycopy(keyExp, 0,data,i,keyExp.length);
                i += keyExp.length;
                data[i++] = (byte)0x82;
                data[i++] = (byte)0x1;
                data[i++] = (byte)0x0;

                for (short j = (short)0; j < keyModLen; i++, j++) 
                {
                    data[i] = ((keyMod.length > keyModLen) 
                            ? keyMod[j+1] : keyMod[j]);
                }
                key = new OPKey[1];
                key[0] = new OPKey(Integer.parseInt(keySetId),Integer.parseInt(keyId),0xA1,data);
                if (replace) 
                {
                    applet.putKey(2,key,Integer.parseInt(addReplaceKeySet));
                } 
                else 
                {
                    applet.putKey(4,key,0);
                }
                break;

            default:
                break;
        }
    }

    public void printSessionState(OPApplet applet) {
        JCShell.println(describeSession(applet));
    }

	/**
	 * Turns the applet's numeric codes into four labelled lines. Any code without a case keeps the
	 * text "unknown".
	 */
	protected String describeSession(OPApplet applet)
	{
		String state = "unknown";
		String scp = "unknown";
		String secLevel = "unknown";
		String version = "unknown";

		switch (applet.getSessionState()) {
		case 0:
			state = "No session";
			break;
		case 1:
			state = "Established";
			break;
		case 2:
			state = "Established & authenticated";
			break;
		}
        // The session mode numbers 201, 211 and 22 are the only ones given a version name.
        if (applet.getSessionMode() == 201)
		    version = "Open Platform 2.0.1'";
        else if (applet.getSessionMode() == 211)
		    version = "Global Platform 2.1.1";
        else if (applet.getSessionMode() == 22)
		    version = "Global Platform 2.2";

		// Protocol codes 1 to 24 each name a protocol and option pair; any other code prints
		// "unknown".
		switch (applet.getSCP()) {
		case 1:
			scp = "SCP 01 option 05";
			break;
		case 2:
			scp = "SCP 01 option 15";
			break;
		case 3:
			scp = "SCP 02 option 04";
			break;
		case 4:
			scp = "SCP 02 option 05";
			break;
		case 5:
			scp = "SCP 02 option 0A";
			break;
		case 6:
			scp = "SCP 02 option 0B";
			break;
		case 7:
			scp = "SCP 02 option 14";
			break;
		case 8:
			scp = "SCP 02 option 15";
			break;
		case 9:
			scp = "SCP 02 option 1A";
			break;
		case 10:
			scp = "SCP 02 option 1B";
			break;
        case 11:
            scp = "SCP 03 option 00";
            break;			
        case 12:
            scp = "SCP 03 option 10";
            break;			
        case 13:
            scp = "SCP 03 option 20";
            break;			
        case 14:
            scp = "SCP 03 option 30";
            break;			
        case 15:
            scp = "SCP 03 option 60";
            break;			
        case 16:
            scp = "SCP 03 option 70";
            break;
        case 17:
		    scp = "SCP 11_A option 00";
            break;
        case 18:
		    scp = "SCP 11_A option 01";
            break;
        case 19:
		    scp = "SCP 11_A option 02";
            break;
        case 20:
		    scp = "SCP 11_A option 03";
            break;
        case 21:
		    scp = "SCP 11_B option 00";
            break;
        case 22:
		    scp = "SCP 11_B option 01";
            break;
        case 23:
		    scp = "SCP 11_B option 02";
            break;
        case 24:
		    scp = "SCP 11_B option 03";
            break;
		}

        // These are the same level numbers that externalAuthenticateLevel and
        // setSecurityLevelByName produce from names.
        switch (applet.getSecurityLevel())
        {
            case 0:
                secLevel = "plain";
                break;
            case 1:
                secLevel = "C-MAC";
                break;
            case 3:
                secLevel = "C-MAC and C-ENC";
                break;
            case 16:
                secLevel = "R-MAC";
                break;
            case 17:
                secLevel = "C-MAC and R-MAC";
                break;
            case 19:
                secLevel = "C-MAC, R-MAC and C-ENC";
                break;
            case 51:
                secLevel = "C-MAC, R-MAC , C-ENC and R-ENC";
                break;
        }

		return "Session State           : "+state+"\n"+
            "Version                 : "+ version + "\n"+
			"Secure Channel Protocol : "+scp+"\n"+
			"Security Level          : "+secLevel+"\n";
	}

    public void storeData(OPApplet applet, byte [] data,
            boolean blockCount, String counter,
            boolean blocked, boolean encryptionUsed, byte [] encryption,
            boolean formatUsed, byte [] format) 
    {
        // When blockCount is set, the decimal counter string replaces the block number for this
        // call and for the numbering that follows.
        if (blockCount)
            dataCounter = Integer.parseInt(counter);

        // Bit 0x80 marks the last block and is cleared while more blocks follow. The encryption
        // and format bits are ORed in afterwards.
        if (blocked) 
        {
            // more blocks follow
            storageFlags = 0;
        }
        else
        {
            // last block
            storageFlags = 0x80;
        }

        if (encryptionUsed) 
        {
            // Encryption and format must each be one byte from a fixed set, and 0 adds no bit. A
            // bad value reports an error and returns without sending or changing dataCounter,
            // although storageFlags has already been reset.
            if (encryption.length != 1)
			{
                JCShell.error("Invalid Encryption for data field used.");
				return;
			}
            switch (encryption[0]) 
            {
                case 0:
                    storageFlags |= 0;
                    break;
                case 32:
                    storageFlags |= 0x20;
                    break;
                case 96:
                    storageFlags |= 0x60;
                    break;
                default:
                    JCShell.error("Invalid Encryption for data field used.");
					return;
            }
        }
        if (formatUsed) 
        {
            if (format.length != 1)
			{
				JCShell.error("Invalid Format for data field used.");
				return;
			}
            switch (format[0]) {
                case 0:
                    storageFlags |= 0;
                    break;
                case 8:
                    storageFlags |= 8;
                    break;
                case 16:
                   	storageFlags |= 0x10;
                    break;
                default:
					JCShell.error("Invalid Format for data field used.");
					return;
            }
        }
        // bc keeps the number before the update. Three calls with blocked true, true, false
        // starting from 0 send blocks 0, 1 and 2 and leave the counter at 0.
        final int bc = dataCounter;
        if (blocked) { // set counter for next store
            dataCounter += 1;
        } else { // dont expect further blocks
            dataCounter = 0;
        }
        // The whole data array goes out as one block, with the flags and block number worked out
        // above.
        applet.storeData(data,0,data.length,storageFlags,bc);
    }

    public void storeKeyset(OPApplet applet, OPKey [] keys, int oldKeySetId, String newKeySetId)
    {
        // keys needs at least three slots. Keys 1 to 3 of the old set are copied in and then
        // stored under the new set number, parsed as decimal.
        keys[0] = applet.getKey(oldKeySetId,1);
        keys[1] = applet.getKey(oldKeySetId,2);
        keys[2] = applet.getKey(oldKeySetId,3);
        applet.storeKeyset(keys,Integer.parseInt(newKeySetId));
    }

    /** The certificate of a token's key pair; the token is opened and closed as /cap-sign does it. */
    private static SSLCert tokenCert(String token, String pin)
    {
        SSLCert cert = JCShell.openTokenCert(token, pin);
        if (cert == null)
            throw new JCException(-3,null,"No key pair found in the token.");
        // The token is closed before the certificate is returned. The shown callers use only its
        // public key and key length.
        JCShell.closeToken(cert.token());
        return cert;
    }

    public void storePKDAPKey(OPApplet applet, String p, String pass)
    {
		byte[] keyMod = null;
        byte[] keyExp = null;
        int keyModLen = 0;
        short i = 0;
        byte[][] rsaPub = null;
		String identifier = p;

        // The file extension picks the reader as in putRsaPublicKey, but this path accepts only
        // 1024-bit keys.
        if (identifier.endsWith(".der") || identifier.endsWith(".pem")) 
        {
            PKCS8Token pkcs8 = new PKCS8Token();
            try 
            {
                rsaPub = pkcs8.readRSAPublicKey(identifier, pass);
            } 
            catch (NXPCryptoException tokenException) 
            {
                throw new JCException(-3,null,
                "Failed to read token file due to :" + tokenException.getMessage());
            }
            if (rsaPub != null) 
            {
                keyMod = rsaPub[0];
                keyExp = rsaPub[1];
            }
            keyModLen = keyMod.length;
            if (keyModLen != KEY_1024_BYTES) 
            {
                throw new JCException(-3,null,
                ((keyModLen)*8)+" bit keys not supported (1024 bit only).");
            }
        } 
        else if (identifier.endsWith(".p12") || identifier.endsWith(".pfx")) 
        {
            PKCS12Token pkcs12 = new PKCS12Token();
            try 
            {
                pkcs12.readPKCS12File(identifier, pass);
            } 
            catch (NXPCryptoException nxpCrypto) 
            {
                throw new JCException(-3,null,
                nxpCrypto.getMessage());
            }
            byte [][] pkcs12Pub = pkcs12.getPublicKey();
            if (pkcs12Pub == null) 
            {
                throw new JCException(-3,null,
                "No public key found in the token.");
            }
            keyMod = pkcs12Pub[0];
            keyExp = pkcs12Pub[1];
            if (keyMod[0] == (byte)0 && keyMod.length % 2 != 0) 
            {
                keyModLen = keyMod.length - 1;
            } 
            else 
            {
                keyModLen = keyMod.length;
            }
            if (keyModLen != KEY_1024_BYTES) 
            {
                throw new JCException(-3,null,
                (keyModLen*8)+" bit keys not supported (1024 bit only).");
            }
        }
        else
        {
            SSLCert cert = tokenCert(identifier, pass);
            keyMod = cert.publicKey()[0].toByteArray();
            keyExp = cert.publicKey()[1].toByteArray();
            keyModLen = (cert.keyLength() + 7) / 8;
            if (keyModLen != KEY_1024_BYTES) 
            {
                throw new JCException(-3,null,
                (keyModLen*8)+" bit keys not supported (1024 bit only).");
            }
        }

        // Same 1024-bit layout as in putRsaPublicKey.
        byte [] data = new byte[1+keyModLen+1+keyExp.length];
        data[i++] = (byte)keyExp.length;
        System.arraycopy(keyExp,0,data,i,keyExp.length);
        i += keyExp.length;
        data[i++] = (byte)0x80;
        for (short j = (short)0; j < keyModLen; i++, j++) 
        {
            data[i] = ((keyMod.length > keyModLen) ? keyMod[j+1] : keyMod[j]);
        }
		// Always stored under the fixed reference set 115, key 1, as one component of type 0xA1.
		OPKey key = new OPKey(115,1,0xA1,data);
		applet.storePKDAPKey(key);
    }

    public void beginRmacSession(OPApplet applet, String mac2mac, byte [] counter, int flags)
    {
		// "-c" forces flags to 0. Null or empty keeps the caller's flags, and any other string
		// throws before anything is sent.
		if (mac2mac != null && mac2mac.length() > 0)
		{
			if (!mac2mac.equals("-c"))
			{
				throw new IllegalArgumentException("Invalid option: "+mac2mac);
			}
			flags = 0;
		}

        // A null counter is passed with length 0.
        applet.beginRMACSession(flags,counter,0,counter == null ? 0 : counter.length);
    }

    public void endRmacSession(OPApplet applet)
    {
        applet.endRMACSession();
    }

    public void putEccKeySet(OPApplet applet, int keySetId, int dekKeyId, int keyType, byte [] key, byte [] p,
								byte[] a, byte[] b, byte[] g, byte[] r, byte[] version, boolean separationKeys)
	{
		// Components go out as a series of single-key add calls under the same set and ID: the key
		// with the caller's type, then types 195 to 198 for p, a, b and g, 199 for r, and 200 for
		// version with separationKeys. Only the final call passes last as true: version when
		// separationKeys is set, otherwise r, and then version is not sent.
		putKeyEcc(applet,"add",new OPKey [] {new OPKey(keySetId,dekKeyId,keyType,key)},false);
		putKeyEcc(applet,"add",new OPKey [] {new OPKey(keySetId,dekKeyId,195,p)},false);
		putKeyEcc(applet,"add",new OPKey [] {new OPKey(keySetId,dekKeyId,196,a)},false);
		putKeyEcc(applet,"add",new OPKey [] {new OPKey(keySetId,dekKeyId,197,b)},false);
		putKeyEcc(applet,"add",new OPKey [] {new OPKey(keySetId,dekKeyId,198,g)},false);
		if (separationKeys)
		{
			putKeyEcc(applet,"add",new OPKey [] {new OPKey(keySetId,dekKeyId,199,r)},false);
		}
		else
		{
			putKeyEcc(applet,"add",new OPKey [] {new OPKey(keySetId,dekKeyId,199,r)},true);
		}
		if (separationKeys)
		{
			putKeyEcc(applet,"add",new OPKey [] {new OPKey(keySetId,dekKeyId,200,version)},true);
		}
	}

	public void putKeyEcc(OPApplet applet, String keyRef, OPKey [] keys, boolean last)
	{
		// Always uses putKeyECC mode 4 with set 0. last is passed through as given, and
		// putEccKeySet sets it only on its final call.
		applet.putKeyECC(4,keys,0,last);
	}

	public void getSdCertificate(OPApplet applet, int keySetID, int keyID)
	{
		applet.getSDCertificate(keySetID,keyID);
	}


	public void performSecurityOperation(OPApplet applet, int algo, int operation)
	{
		applet.performSecurityOperation(algo, operation);
	}

	public void mutualAuthenticate(OPApplet applet, int algo, int offlineKeySetId)
	{
		applet.mutualAuthenticate(algo, offlineKeySetId);
	}

	public void internalAuthenticate(OPApplet applet, int algo, int offlineKeySetId)
	{
		applet.internalAuthenticate(algo, offlineKeySetId);
	}
}
