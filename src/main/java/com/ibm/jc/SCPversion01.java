package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;
import com.ibm.jc.tools.CryptoUtils;

/**
 * Secure Channel Protocol '01' implementation.
 */
public class SCPversion01 extends SCP {
    
    /** Secure Channel Protocol '01' protocol, version 1.05. */
    public static final int SCP_01_05                         = 0x01;
    
    /** Secure Channel Protocol '01' protocol, version 1.15. */
    public static final int SCP_01_15                        = 0x02;

    /** CryptoUtils tools. */
    private CryptoUtils cryptoUtils;

    /**
     * The default is version 1.05. A CryptoUtils construction failure is only printed, and
     * cryptoUtils then stays null.
     */
    public SCPversion01() {
        scpVersion = SCP_01_05;
        try {
            cryptoUtils = new CryptoUtils();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Constructs new instance of this class with defined Secure Channel Protocol version. 
     * Possible valid values are SCP_01_05 or SCP_01_15. 
     * @param scpVersion - secure channel protocol number.
     */
    public SCPversion01(int scpVersion) {
        // Only SCP_01_05 (0x01) and SCP_01_15 (0x02) are accepted, otherwise -3 is thrown.
        if( scpVersion < SCP_01_05 || scpVersion > SCP_01_15 )
            throw new JCException(-3, null, "Invalid SCP mode specified.");
        this.scpVersion=scpVersion;
        try {
            cryptoUtils = new CryptoUtils();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   
    
	/** Set method defining which version of secure channel protocol is used for calculations 
	 * for this class instance.
	 * @param scpVersion - secure channel protocol version. Possible valid values are SCP_01_05 or SCP_01_15.
	 */
    public void setSCP(int scpVersion){
    	if(scpVersion<SCP_01_05 || scpVersion>SCP_01_15)
    		throw new JCException(-3, null, "Invalid SCP mode specified.");
    	this.scpVersion=scpVersion;	
    }
    
    
    /** Sends a command APDU through the assigned channel. 
     * Performs the required security wrapping/unwapping of the
     * command based on the current session mode and security level.
     * @param dataLength - command data length.
     * @param le - expected response length.
     * @return - the r-APDU response.
     */
    public byte[] sendAPDU(int dataLength, int le) {
        
		// Negative dataLength means a command without a data field. If either C-MAC or encryption
		// is on, the length is forced to 0 so that an Lc and the appended MAC can be sent.
		if(dataLength < 0 && ( (messageMode & APDU_CMAC_CDECRYTION) != 0) )
			dataLength = 0;
        if(dataLength > getMaxPayload())
            throw new JCException(-3, null, "Maximum command data length exceeded");
        if ((messageMode & APDU_CMAC) != 0) {
            if (macKey == null) 
                throw new JCException(-7, null, "No session key for C-MAC generation");
            // Add some padding data
            int pos = APDU_HEADER_SIZE + dataLength;
            applet.apdu[pos++] = (byte)0x80;
            while (pos % 8 != 0) applet.apdu[pos++] = (byte)0x00;
            // This is the chaining case: the previous C-MAC is the ICV, and version 1.15 first
            // ECB-encrypts it with the MAC key. In the other case the ICV is zeroed once and
            // ENC_FLAG is cleared, so only this command starts from zero and later ones chain.
            if((messageMode&SECURE_FLAG) != 0 && (messageMode&ENC_FLAG) == 0){
            	// version 1.15 encrypts the chained ICV
            	if (scpVersion == SCP_01_15){
            		if(icv==null) icv = new byte[8];
            		try{
            			icv = desCrypto.encrypt(macKey, icv, "ECB", null);
            		}
            		catch(Exception e){
            			throw new JCException(-8, null, "Failed to encrypt ICV");
            		}
            	}
            }
            else	{
            	if(icv==null)	icv = new byte[8];
            	JCUtil.arrayFill(icv, 0, 8, (byte) 0);
            	messageMode &=~ENC_FLAG;
            }
            if (scpVersion == SCP_01_05 || scpVersion == SCP_01_15) {
            	applet.apdu[0] = (byte) (applet.apdu[0] | 0x04);
                // Lc is set to include the 8 C-MAC bytes before the MAC is taken. The MAC covers
                // the plain data, because encryption happens after it.
                applet.apdu[4] = (byte)(dataLength + 8);
                if(icv==null)	icv = new byte[8];
            	try{
            		icv = calculateCMAC( CardHelper.copyRange(applet.apdu, 0, pos) );
            	}
            	catch(Exception e){
            		throw new JCException(-8, null, "Failed to encrypt ICV");
            	}
            }
        }
        // Cdec flag
        if ((messageMode & 0x02) != 0 && dataLength > 0) {
            if (encKey == null) 
                throw new JCException(-7, null, "No session key for command data encryption");
            // Prepend the data length and add padding for 3 DES encryption
            System.arraycopy(applet.apdu, 5, applet.apdu, 6, dataLength);
            applet.apdu[5] = (byte)dataLength++;// APDU_HEADER_SIZE
            if (dataLength % 8 != 0) applet.apdu[5 + dataLength++] = (byte) 0x80; // APDU_HEADER_SIZE
            while (dataLength % 8 != 0) applet.apdu[5 + dataLength++] = (byte) 0;
            try {
                byte[] enc = desCrypto.encrypt(encKey,
                        CardHelper.copyRange(applet.apdu, 5, dataLength), "CBC", new byte[8]);
                System.arraycopy(enc, 0, applet.apdu, 5, enc.length);// APDU_HEADER_SIZE
        	}
        	catch(Exception e){
        		throw new JCException(-8, null, "");
        	}
        }
        // Append C-MAC
        if ((messageMode & APDU_CMAC) != 0) {
            System.arraycopy(icv, 0, applet.apdu, 5 + dataLength, 8); // APDU_HEADER_SIZE
            // Adjust length
            dataLength += 8;
        }
        // Adjust APDU length fragment
        if (dataLength >= 0)
            applet.apdu[4] = (byte)dataLength;
        // Send the APDU
        int apduLength = (dataLength < 0) ? 4 : (5 + dataLength);
        if (le >= 0)
            applet.apdu[apduLength++] = (byte)le;
        return applet.getCard().send(0, 
            applet.apdu, 0, apduLength);
    }    
    /** Sends an extended length command APDU through the assigned channel. 
     * Performs the required security wrapping/unwrapping of the
     * command based on the current session mode and protocol.
     * @param payloadLength - command data length.
     * @param le - expected response length.
     * @return - the r-APDU response.
     */
    public byte[] sendExtendedLengthAPDU(int payloadLength, int le){
    	// No extended length encoding is built here: the command goes out as a short APDU, its
    	// payload checked against the short-length limit of sendAPDU.
    	System.arraycopy(applet.extLenApdu, 0, applet.apdu, 0, 4);
    	if (payloadLength > 0 && payloadLength <= getMaxPayload()) System.arraycopy(applet.extLenApdu, 7, applet.apdu, 5, payloadLength);
    	return sendAPDU(payloadLength,le); 
    }
    
    /********************************************************************************************** 
     *	INITIALIZE UPDATE METHODS
     **********************************************************************************************/
    
    /* 
     * Initialize Update procedure start.
     * @return int: <br>
     * 0x00 - session has successfully established; <br>
     * otherwise the protocol identifier reported by the card. 
     */
    public int initializeUpdate() {
    	// INITIALIZE UPDATE goes through sendAPDU with 8 data bytes and Le 0. messageMode must be
    	// plain, as flush leaves it, or the command would be wrapped.
    	byte[] response = null;
    	this.prepareInitializeUpdateAPDU();
    	response = this.sendAPDU(8,0);
        JCUtil.check9000(response);
        // The response data is laid out as 10 bytes of key diversification data, the key version
        // at byte 10, the protocol identifier at byte 11, the card challenge at 12..19 and the
        // card cryptogram at 20..27. On a protocol mismatch the identifier is returned and no keys
        // or session state are changed.
        if(response[11] != SCP01) return response[11];
        processInitializeUpdateResponse(response);
        return 0;
    }

    
    /* Processing response to Initialize Update command sent.
     * @param response - Array of bytes built from response.
     * */
    public void processInitializeUpdateResponse(byte[] response) {
        OPKey[] scpKeys = null;
        JCUtil.check9000(response);
        // The response is 28 data bytes plus the two status bytes.
        if (response.length != 30)
            throw new JCException(-4, response, "Wrong R-APDU length");
        // A keySet of 0 accepts the key version reported by the card and keeps it for the session.
        // Any other value must match the card, otherwise the call throws.
        if (keySet != 0) {
            // keyset specified?
            if (response[10] != (byte)keySet)
                throw new JCException(-4, response, "Key set version mismatch");
        } else {
            keySet = (int)(response[10]&0xff);
        }
        // Key version 255 selects the default key path in getSCPKeys.
        if (keySet == 255) {
            usingDefaultKeys=true;
        } else {
        	usingDefaultKeys=false;
        }
        scpKeys=getSCPKeys(keySet, usingDefaultKeys);            
        // Generate session keys
        encKey = new byte[16]; // Encryption key
        macKey = new byte[16]; // MAC key        
            
        // The session key derivation block is card challenge bytes 4-7 (response 16..19), host
        // challenge bytes 0-3 (apdu 5..8), card challenge bytes 0-3 (response 12..15) and host
        // challenge bytes 4-7 (apdu 9..12). The host challenge is read back from applet.apdu, so
        // nothing may be sent between INITIALIZE UPDATE and this call.
        System.arraycopy(response, 16, encKey, 0, 4);
        System.arraycopy(applet.apdu, 5, encKey, 4, 4);// APDU_HEADER_SIZE
        System.arraycopy(response, 12, encKey, 8, 4);
        System.arraycopy(applet.apdu, 9, encKey, 12, 4);// APDU_HEADER_SIZE+4
        
        System.arraycopy(encKey, 0, macKey, 0, 16);
        
        try {
        	byte[] in = scpKeys[0].getMaterial();
        	// Static key type 130 derives with CBC and a zero IV; every other type derives with
        	// ECB.
        	String mode = (scpKeys[0].getKeyType()==130)? "CBC" : "ECB";
        	encKey = desCrypto.encrypt(in, encKey, mode, new byte[8] );        	
        	in = scpKeys[1].getMaterial();
        	mode = (scpKeys[1].getKeyType()==130)? "CBC" : "ECB";
        	macKey = desCrypto.encrypt(in, macKey, mode, new byte[8] );        	
    	}
        catch(Exception e){
        	throw new JCException(-8, null, "Failed to generate session keys.");
        }
            
        // Check card cryptogram
        byte[] cgram = new byte[24]; // Card cryptogram
        System.arraycopy(applet.apdu, 5, cgram, 0, 8);// APDU_HEADER_SIZE
        // use the host challenge set by the caller, if any
        if(!hostChallengeSet){
            System.arraycopy(applet.apdu, 5, cgram, 0, 8);// APDU_HEADER_SIZE
            hostChallenge = new byte[8];
            System.arraycopy(applet.apdu, 5, hostChallenge, 0, 8);// APDU_HEADER_SIZE
        }else{
            System.arraycopy(hostChallenge, 0, cgram, 0, 8);                
            System.arraycopy(hostChallenge, 0, applet.apdu, 5, 8); // APDU_HEADER_SIZE
            hostChallengeSet = false;
        }
        System.arraycopy(response, 12, cgram, 8, 8);
        cgram[16] = (byte)0x80;// pad section
    	// The card cryptogram is the last block of a 3DES-CBC over the 24 bytes (host challenge,
    	// card challenge, 0x80 plus zeros) under the session ENC key with a zero ICV. The icv
    	// field is reused as scratch here; the ENC_FLAG set for EXTERNAL AUTHENTICATE zeroes it
    	// before the first C-MAC.
    	if(icv==null)	icv = new byte[8];
        JCUtil.arrayFill(icv, 0, 8, (byte) 0); // default
        try {
            byte[] result = desCrypto.encrypt(encKey, cgram, "CBC", icv);
            icv = CardHelper.copyRange(result,result.length-8,8);
    	}
    	catch(Exception e){
    		throw new JCException(-8, null, "Failed to compute Card Cryptogram");
    	}    	    
        // A mismatch throws -5 after the session keys have already been replaced; sessionState is
        // not advanced.
        if (JCUtil.cmp(response, 20, icv, 0, 8) != 0)
            throw new JCException(-5, response, "Card cryptogram invalid");
            
        //compute host cryptogram for mutual authentication
        hostCryptogram = new byte[8];
        // The host cryptogram uses the reverse order, card challenge then host challenge. The
        // padding block at cgram[16..23] is still in place, and the fresh zero hostCryptogram
        // array serves as the CBC ICV.
        System.arraycopy(response, 12, cgram, 0, 8);
        System.arraycopy(applet.apdu, 5, cgram, 8, 8);// APDU_HEADER_SIZE
        try {
            byte[] result = desCrypto.encrypt(encKey,cgram, "CBC", hostCryptogram);
            hostCryptogram = CardHelper.copyRange(result,result.length-8,8);
        }
        catch(Exception e){
        	throw new JCException(-8, null, "Failed to generate Host Challenge.");
        }
        dekOpKey = scpKeys[2];
        // 1.05 sessions report VOP_201 and 1.15 sessions report VOP_211.
        sessionMode= scpVersion==SCP_01_05?VOP_201:VOP_211;
        sessionState=SESSION_OK;
    }	   

    /**
     * Key ids 1, 2 and 3 fill slots 0 (ENC), 1 (MAC) and 2 (DEK), the order used by the session
     * key derivation. For default keys a failed lookup falls back to the card info entry
     * "cminitkey", then to defaultKey, and that one key serves all three slots. Non-default lookup
     * errors propagate.
     */
    public OPKey[] getSCPKeys(int keySetId, boolean defaultKeys) {
    	OPKey[] scpKeys = new OPKey[3];
    	if (defaultKeys) {
    		try {
    			scpKeys[0] = applet.appletKeys.getKey(keySetId, 1);
    			scpKeys[1] = applet.appletKeys.getKey(keySetId, 2);
    			scpKeys[2] = applet.appletKeys.getKey(keySetId, 3);
    		} catch (JCException e){
                byte[] keyMaterial;
                try{
                    keyMaterial = JCInfo.toByteArray(applet.getCard().getInfo().findString("cminitkey"));
                }catch(Exception f){
                    keyMaterial = defaultKey;
                }
                // Key type 129 means derivation with this key takes the ECB branch.
                scpKeys[0] = new OPKey(255, 1, 129, keyMaterial); //default key id
                scpKeys[2]=scpKeys[1]=scpKeys[0];
            }
    	} else {
    		scpKeys[0] = applet.appletKeys.getKey(keySetId, 1);
    		scpKeys[1] = applet.appletKeys.getKey(keySetId, 2);
    		scpKeys[2] = applet.appletKeys.getKey(keySetId, 3);
    	}
        // All three keys must be DES keys, otherwise -3 is thrown.
        if (!(scpKeys[0].isDESKey() && scpKeys[1].isDESKey() && scpKeys[2].isDESKey())) {
        	throw new JCException(-3, null, "Keys in keySet " + keySetId + " must be DES keys !");
        }
    	return scpKeys;
    }

    /** Start a new RMAC session; not supported by SCP01.
     * @param level
     * @param versionValue
     * @param externalAutData
     * @param icv
     */
    public void beginRMACSession(int level, byte[] versionValue, int externalAutData, int icv)  {
        throw new JCException(-7, null, "Secure channel (SCP 02/03) required.");
    }

    /** Finish an open RMAC session; not supported by SCP01. */
    public void endRMACSession() {
    	throw new JCException(-7, null, "Secure channel (SCP 02/03) required.");
    }
    
    /** Obtain all keys generated in this session.
     * @return - matrix of respectable keys.
     */
    public byte[][] getSessionKeys() {
    	// Keys are returned in the order session ENC, session MAC, static DEK material, dekKey.
    	return new byte[][]{encKey, macKey, dekOpKey.getMaterial(), dekKey};
    }
    
    /** encrypts the data with the DEK key; only ECB mode is supported.
     * @param data (data for encryption)
     * @param mode (ECB)
     * @return encrypted data.
     * */
    public byte[] encryptSensitiveData(byte[] data, String mode) throws Exception {
    	// Only ECB is accepted, case-insensitively; a null mode throws. The static DEK material is
    	// used, not a session key.
    	if( mode == null || !mode.equalsIgnoreCase("ECB"))
    		throw new JCException(-3, null, "Unsupported mode "+mode+" for Sensitive data encryption in SCP01");
    	// Check data:
        data = cryptoUtils.checkData(data);
        return cryptoUtils.encryptSensitiveDataTripleDESECB(data, dekOpKey.getMaterial(), null);
    }       
    
    /** encrypts the data.
     * @param data (data for encryption)
     * @return encrypted data.
     * */
    public byte[] encryptData(byte[] data) throws Exception {
    	// The first byte carries the data length, keeping only its low 8 bits. It is encrypted
    	// with 3DES-CBC under the session ENC key with a zero ICV. A null input returns null and
    	// errors become -8.
    	try {
    	if( data == null)
    		return null;
    	byte[] sData = new byte[data.length + 1];
    	sData[0] = (byte) ( data.length & 0xFF);
    	System.arraycopy( data, 0, sData, 1, data.length);
    	if( ( sData.length % 8) != 0) {
    		sData = CryptoUtils.desPadding(sData);
    	}    	
    	byte[] ICV = new byte[8];
    	return sData = cryptoUtils.encryptSensitiveDataTripleDESCBC(sData, encKey, ICV);
    	}catch(Exception e) {
    		throw new JCException(-8, null, "Failed to encrypt data");
    	}
    }
    
    /** decrypts the data .
     * @param data (data for decryption)
     * @return decrypted data.
     * */
    public byte[] decryptData(byte[] data) throws Exception {
    	try {
    	if( data == null)
    		return null;
    	byte[] sData = data;
    	if( ( sData.length % 8) != 0) {
    		sData = CryptoUtils.desPadding(sData);
    	}    	    	
    	byte[] ICV = new byte[8];
    	return sData = cryptoUtils.decryptSensitiveDataTripleDESCBC(sData, encKey, ICV);
    	}catch(Exception e) {
    		throw new JCException(-8, null, "Failed to decrypt data");
    	}
    }
    
    /** calculates the CMAC for the data - depends on the SCP type for encryption.
     * @param data - Input data in byte[] format.
     * @return cmac */
       public byte[] calculateCMAC(byte[] data){
       	// The current icv is the CBC ICV, and the last 8-byte block is written back into icv. The
       	// returned array is the icv field itself, so callers share it. sendAPDU passes data
       	// already padded to 8 bytes.
       	if (data == null) {
       		throw new JCException(-3, null, "No data for CMAC calculation!");
       	}
       	byte[] cmac;
       	if(icv==null){
       		cmac = new byte[8];
       		icv = new byte[8];
       	}
       	else cmac = icv;
           try {
           	cmac = cryptoUtils.encryptSensitiveDataTripleDESCBC(data, macKey, cmac );
       		}
           catch(Exception e) {
           	throw new JCException(-8, null, "Failure in calculating CMAC");
           }
           System.arraycopy(cmac,cmac.length-8, icv, 0, 8);
           return icv; 
       }
    
    /** calculates CMAC for the data using the given ICV
     * @param data
     * @param cmac - ICV, receives the calculated CMAC
     */
       public byte[] calculateCMAC(byte[] data, byte[] cmac){
       	// cmac is both the input ICV and the output; its contents are overwritten with the last
       	// block.
       	if (data == null) {
       		throw new JCException(-3, null, "No data for CMAC calculation!");
       	}
           byte[] result;
           try {
           	result = cryptoUtils.encryptSensitiveDataTripleDESCBC(data, macKey, cmac);
       	}catch(Exception e) {
       		throw new JCException(-8, null, "Failure in calculating CMAC");
       	}
           System.arraycopy(result,result.length-8, cmac, 0, 8);
           return cmac;
       }

       /** Builds the EXTERNAL AUTHENTICATE APDU.
        * @return the APDU for external authentication.
        */
       public byte[] getExternalAuthenticationAPDU(int param) {
           // This builds the APDU without sending it. authParam is stored for
           // processExternalAuthenticationAPDUResponse, which the caller runs on the card's reply.
           messageMode=APDU_CMAC;
           if((param&0x01)!=0) // ICV chaining, ICV reset for first command
        	   messageMode|=SECURE_FLAG | ENC_FLAG;
           
           if(sessionState!=SESSION_OK)
            	throw new JCException(-7, null, "No previous initialize update");
            
            // 21 bytes: a 5-byte header, the 8-byte host cryptogram and an 8-byte C-MAC.
            byte[] apdu = new byte[APDU_HEADER_SIZE + (hostCryptogram.length) + 8]; // 8 is host CMAC
            apdu[0] = (byte) 0x84;
            apdu[1] = (byte) 0x82;
            apdu[2] = (byte) param;
            apdu[3] = (byte) 0x00;
            authParam=param;

            System.arraycopy(hostCryptogram, 0, apdu, 5, hostCryptogram.length);
            if ((messageMode & APDU_CMAC) != 0) {
                if (macKey == null) 
                    throw new JCException(-7, null, "No session key for C-MAC generation");
                // Add some padding data
                int pos = APDU_HEADER_SIZE + hostCryptogram.length;
                apdu[pos++] = (byte)0x80;
                while (pos % 8 != 0) apdu[pos++] = (byte)0x00;
                // The chaining rule is the same as in sendAPDU.
                if((messageMode & SECURE_FLAG) != 0 && (messageMode & ENC_FLAG) == 0){
                	if (scpVersion == SCP_01_15){
                		if(icv==null) icv = new byte[8];
                		try{
                			icv = desCrypto.encrypt(macKey, icv, "ECB", null);
                		}
                		catch(Exception e){
                			throw new JCException(-8, null, "Failed to encrypt ICV");
                		}
                	}
                }
                else	{
                	if(icv==null)	icv = new byte[8];
                	JCUtil.arrayFill(icv, 0, 8, (byte) 0);
                	messageMode &=~ENC_FLAG;
                }                
                if (scpVersion == SCP_01_05 ||
                    scpVersion == SCP_01_15) {
                	apdu[4] = (byte)(hostCryptogram.length + 8);
                	if(icv==null)	icv = new byte[8];
                	try{
                		icv = calculateCMAC(CardHelper.copyRange(apdu, 0, pos));
                	}
                	catch(Exception e){
                		throw new JCException(-8, null, "Failed to encrypt ICV");
                	}
                }
            }
            System.arraycopy(icv, 0, apdu, 5 + hostCryptogram.length, 8); // APDU_HEADER_SIZE
            apdu[4] = (byte)(hostCryptogram.length + 8);
            return apdu;
       }
}
