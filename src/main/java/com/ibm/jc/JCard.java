package com.ibm.jc;

import com.ibm.jc.terminal.MPReaderJCTerminal;
import com.ibm.jc.terminal.TraceJCTerminal;
import com.ibm.jc.tools.CardHelper;
import com.ibm.jc.tools.JCShell;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipFile;

/** Card in a terminal.
 *  Sends APDUs on the current logical channel and reads card identification.
 */

public class JCard
{
    public static final int CHANNEL_OPEN = 1;
    public static final int CHANNEL_CLOSE = 0;

    JCTerminal terminal;
    
    ATR atr;
    int channel;
    int timeout;
    
    /** extended info parts loaded from other files 
     */
    private JCInfo loadInfo(String home, String mask, JCInfo old)
    {
	// A plain jc-info file under home/mask takes precedence over the zip archive.
	String file = home + "/" + mask + "/jc-info";
	String infoZip = home + "/archive/" + mask + ".zip";

	if (new File(file).exists())
	{
	    return new JCInfo(file, old);
	}

	if (new File(infoZip).exists())
	{
	    ZipFile zip = null;

	    try
	    {
		zip = new ZipFile(infoZip);
		// Each JCInfo is built on top of old, so later loads layer over earlier ones.
		return new JCInfo(zip.getInputStream(zip.getEntry(mask + "/jc-info")), old);
	    }
	    catch (Exception e)
	    {
	    }
	    finally
	    {
		try { zip.close(); } catch (Exception e) {}
	    }
	}

        // On any failure the result still wraps old, so earlier layers are kept.
        return new JCInfo((String) null, old);
    }
    private int infoStatus;
    private boolean notJCOP24x = false;

    /** Get card identification
     *  @return 1 if JCOP native, 0 unfinished, -1 not JCOP native 
     */
    private int readCardInfo()
    {
	// infoStatus 0 means the card has not been read; 1 and -1 are cached until identifyCard resets
	// it.
	if (infoStatus == 0)
	{
	    info = new JCInfo((String) null, null);
        byte mode[]= new byte[]{
			(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00, (byte)0x09, (byte)0xA0,
			(byte)0x00, (byte)0x00, (byte)0x01, (byte)0x67, (byte)0x41, (byte)0x30,
			(byte)0x00, (byte)0xff
			};
	    // Sent without logging. The response is parsed only if it has at least 16 bytes and ends
	    // with one of the three status words checked below.
	    byte r[] = terminal.sendWithoutLog(0, mode, 0, mode.length);

	    if (r != null && r.length >= 16 &&
			(  ( r[r.length - 2] == 0x6A && r[r.length - 1] == (byte)0x82 )
			|| ( r[r.length - 2] == 0x6D && r[r.length - 1] == 0x00 )
			|| ( r[r.length - 2] == 0x6A && r[r.length - 1] == (byte)0x86 ) ))
	    {
			// Supporting extended jc-info for FabKey and CustomID 
			notJCOP24x = false;
			// Layout: bytes 0 to 3 are single-byte IDs, 4 to 7 a four-byte custom ID, and 8 to 13
			// a six-character mask name.
			fabkeyId = r[0] & 0xFF;
			patchId = r[1] & 0xFF;
			targetId = r[2] & 0xFF;
			targetName = JCInfo.INFO.toString("njcop.target.id", (byte)targetId);
			maskId = r[3] & 0xFF;
			customId = JCUtil.getMSBF(r, 4, 4);
			maskName = "" + (char)r[8] + (char)r[9] + (char)r[10] + (char)r[11] + (char)r[12] + (char)r[13];
			// The fuse bit is read only if the response is at least 17 bytes; otherwise it stays
			// -1.
			fuseState = r.length >= 17 ? r[14] & 0x01 : -1;
			if (r.length >= 18 && r[15] != 0)
			{
				// Byte 15 gives the ROM info length, and the data starts at offset 16.
				romInfo = new byte[r[15] & 0xFF];
				System.arraycopy(r, 16, romInfo, 0, romInfo.length);
			}
			else
			{
				romInfo = null;
			}
			
		if ((maskId & 0xFF) >= 0x3B)
		{
		   // For mask IDs from 0x3B up, the byte just before the status word is the FIPS mode.
		   fipsMode = r[r.length-3];
		}             
		
		infoStatus = 1;

                // read jc-info files
                info = null;

		ClassLoader cl = JCard.class.getClassLoader();
		String infoName = JCard.class.getName().replace('.', '/') + ".class";
		// For a class loaded from a jar this is a URL such as
		// jar:file:/path/jcshell.jar!/com/ibm/jc/JCard.class; '!' ends the jar path.
		infoName = (cl == null ? ClassLoader.getSystemResource(infoName) : cl.getResource(infoName)).toString();

		String home = null;
		int i;

		if(infoName.startsWith("jar:file:/") && (i = infoName.lastIndexOf((char)0x21)) > 0)
		{
		    // With a drive letter (jar:file:/C:/...) the path starts at index 10, giving "C:/...".
		    // Otherwise it starts at 9 and keeps the leading '/'.
		    home = infoName.substring(infoName.charAt(11) == ':' ? 10 : 9, i);
		}

		if (home != null)
		{		    
		    if(home.endsWith("/nJCOP/lib/jcshell.jar"))
			{
				// "/lib/jcshell.jar" is 16 characters, so ".../nJCOP/lib/jcshell.jar" becomes
				// ".../nJCOP/system".
				home = home.substring(0, home.length()-16) + "/system";
				String mask = "mask-" + targetName + "-" + JCInfo.toHex(maskId,2);
				// The mask layer loads first; the custom and fabkey layers are stacked on it.
				info = loadInfo(home, mask, null);
				if(customId != 0)
				{	//there is a custom ID
					mask = "custom-" + targetName + "-" + JCInfo.toHex(maskId,2) + "-" + JCInfo.toHex(customId,4);
					info = loadInfo(home, mask, info);				
					if(fabkeyId != 0)
					{	//there is fabkey to be included
						String tmp = "-" +JCInfo.toHex(fabkeyId, 4) + "jc-info";
						info = loadInfo(home, mask + tmp, info);
					}
				}
				else
				{
					if(fabkeyId != 0)
					{
						String tmp = "-" + JCInfo.toHex(fabkeyId, 4) + "jc-info";
						info = loadInfo(home, mask + tmp, info);
					}
				}
			}
		}
	    }
	    else
	    {
			// Not a JCOP
	        targetName = null;
	        maskName = null;
	        romInfo = null;
	        infoStatus = -1;
	        fuseState = customId = fabkeyId = patchId = maskId = targetId = -1;
	        // Set only when the reply is exactly status 6A82 with no data.
	        if (r != null && r.length == 2 && r[0] == 0x6A && r[1] == (byte)0x82)
	        {
			notJCOP24x = true;
	        }
	    }
	}
	return infoStatus;
    }
    
    /** jc-info tree (see {@link JCInfo})
     */
    private JCInfo info;

    /** Get instance of info object (@link JCInfo).
     */
    public JCInfo getInfo()
    {
	return info;
    }
    
    private int targetId = -1;
    private String targetName;
    private int maskId = -1;
    private byte fipsMode;
    private int patchId = -1;
    private int fabkeyId = -1;      // special fabkey identifier
    private int customId = -1;      // special system identifier
    private String maskName;
    private int fuseState = -1;
    private byte romInfo[];
                                
    public int getTargetID()
    {
        return targetId;
    }
    
    public String getTargetName()
    {
        return targetName;
    }
    
    public int getMaskID()
    {
        return maskId;
    }    

    /** Get fabkey identifier.
     */
    public int getFabkeyID()
    {
	return fabkeyId;
    }

    public int getPatchID()
    {
        return patchId;
    }
    
    public int getCustomID()
    {
	return customId;
    }
    
    public String getMaskName()
    {
        return maskName;
    }    

    /** Get fusestate.
     * @return fuse state bit, or -1 if not available
     */
    public int getFuseState()
    {
	return fuseState;
    }

    /** Get ROM info.
     * @return ROM info bytes, or null if not available
     */
    public byte[] getRomInfo()
    {
        return romInfo;
    }

    /** Instantiate a smart card.
     */
    public JCard(JCTerminal terminal, ATR atr, int timeout)
    {
        this(terminal, atr, timeout, false);
    }
    
    public JCard(JCTerminal terminal, ATR atr, int timeout, boolean forceReset)
    {
        this(terminal, atr, timeout, forceReset, false);
    }

    /** Instantiate a smart card.
     *  If no ATR is given, the card is reset.
     */
    public JCard(JCTerminal terminal, ATR atr, int timeout, boolean forceReset, boolean forceWarmReset)
    {
        this.terminal = terminal;
        this.timeout = timeout;
        
        if (atr == null)
        {
            // A failing reset throws JCException -8 "No ATR" out of the constructor.
            reset(forceReset, forceWarmReset); // Make an initial reset before card identification
        }
        else
        {
            this.atr = atr;
        }
    }

    /** Get FIPS mode.
     * @return FIPS mode byte read with card info, 0 if not read
     */
    public byte getFipsMode()
    {
	return fipsMode;
    }

    /** Get AID of the card manager, looked up by mask ID in jcop.properties,
     *  or a default by mask ID.
     */
    public byte[] getAid()
    {
        // Identifying the card fills maskId from the card info, which the lookup below depends on.
        if (getMaskID() < 0 && !JCShell.isJCOP3)
        {
            identifyCard();
        }


        try
        {
            Properties prop = new Properties();
            // Read from the working directory. Every key must be an integer mask ID, or the
            // defaults below are used.
            FileInputStream sti = new FileInputStream("jcop.properties");

            prop.load(sti);
            sti.close();

            String[] keys = new String[prop.keySet().size()];

            prop.keySet().toArray(keys);

            int[] masks = new int[keys.length];

            for (int i = 0; i < keys.length; i++)
            {
                masks[i] = Integer.valueOf(keys[i]).intValue();
            }

            Arrays.sort(masks);

            int mask = 0;

            // Picks the largest key not above the mask ID. Keys 0, 59 and 64 with mask 63 select
            // 59. If no key qualifies, the value under "0" is used.
            for (int i = 0; i < masks.length && masks[i] <= getMaskID(); i++)
            {
                mask = masks[i];
            }

            return CardHelper.parseHexOrNull(((String)prop.get(Integer.toString(mask))).trim());
        }
        catch (Exception e)
        {
            // Defaults used when the file is missing, unparsable or has no matching value.
            if (getMaskID() == 0x3F)
            {
               return CardManager.daid;
            }
            else if (getMaskID() >= 0x3b)
            {
               return CardManager.gp22_daid;
            }
            else
            {
               return CardManager.daid;
            }
        }
    }

    public boolean isNotJCOP24x()
    {
        return notJCOP24x;
    }

    /** Identify a card from its ATR and card info.
     * 
     * @return class name of the card manager to instantiate
     */
    public String identifyCard()
    {
        String myATR = CardHelper.toHexDumpSeparated(atr.getBytes(), 0, atr.getBytes().length, false, "");

       // Forces card info to be read again, so all identification fields are refreshed on every
       // call.
       infoStatus = 0;
       if (readCardInfo() > 0 || myATR.indexOf("4A434F50") > 0)
       {
         return "com.ibm.jc.CardManager";
       }
       else if (myATR.indexOf("80318065B00302015E8300009000")>0 ||
    		   myATR.indexOf("80318065B00501015E83009000")>0 || 
    		   myATR.indexOf("80318065B00501025E83009000")>0)
       {
         return "com.ibm.jc.GX211CardManager";
       }
       else if(myATR.indexOf("8065B08301037483009000")>0)
       {
    	   return "com.ibm.jc.GXProCardManager";
       }
       else if (myATR.indexOf("8131FE45003180718E6400D4020082900009")>0)
       {
    	   return "com.ibm.jc.OCSCardManager";
       }
       else
       {
    	   return "com.ibm.jc.CardManager";
       }
    }
    

    // send command, adding the current channel to CLA if no channel bits are set
    public byte[] send(int timeout, byte cmd[], int coff, int clen)
    {
	// Channel bits are in the low two CLA bits; a command that already names a channel keeps it.
	// cmd is changed in place.
	if ((cmd[0] & 0x03) == 0)
	{
	    cmd[0] |= channel;
	}
	return terminal.send(timeout, cmd, coff, clen);
    }



    public byte[] send(int timeout, int cla, int ins, int p1, int p2, int lc, byte data[], int doff, int le)
    {
	if ((cla & 0x03) == 0)
	{
	    cla |= channel;
	}
	return terminal.send(timeout, cla, ins, p1, p2, lc, data, doff, le);
    }



    /** Open or close a supplementary logical channel.
     * @return assigned channel, or 0 after closing
     */
    public int manageChannel(int type)
    {
	if ((type != CHANNEL_OPEN) && (type != CHANNEL_CLOSE))
	{
	    throw new JCException(-3, null, "Invalid channel management mode.");
	}

        byte r[];

	if (type == CHANNEL_OPEN)
	{
            // Opening requests one response byte, the new channel number. Closing names the
            // current channel in P2.
            r = terminal.send(0, 0x00, 0x70, 0x00, 0x00, -1, null, 0, 1);
	}
	else
	{
            r = terminal.send(0, 0x00, 0x70, 0x80, channel, -1, null, 0, -1);
	}

        JCUtil.check9000(r);

	if (type == CHANNEL_OPEN)
	{
	    // Only channels 1 to 3 are accepted, matching the two channel bits ORed into CLA.
	    if (r[0] >= 1 && r[0] <= 3)
	    {
		return channel = r[0];
	    }
	    throw new JCException(-4, r, "Card returned invalid supplementary logical channel number.");
	}

	return channel = 0;
    }

    /** Set the logical channel; usually done by manageChannel.
     */
    public void setChannel(int ch)
    {
	if (ch >= 0 && ch <= 3)
	{
	    channel = ch;
	    return;
	}
	throw new JCException(-3, null, "Invalid logical channel number (0-3 expected).");
    }

    public int getChannel()
    {
	return channel;
    }

    /** Get CLA byte corresponding to current channel.
     */
    public int getCLA()
    {
        int cla;
        
        if (channel < 4)
        {
            // Example: channel 2 gives CLA 0x82.
            cla = 0x80 + channel;
        }
        else
        {
            cla = 0xC0 + (channel - 4);
        }

        return cla;
    }
    
    /** Instance of terminal (card reader) we are currently using.
     */
    public JCTerminal getTerminal()
    {
        return terminal;
    }

    /** Get ATR of current card.
     */
    public ATR getATR()
    {
        return atr;
    }

    /** Reset card and store ATR.
     */
    public void reset()
    {
       reset(false,false);
    }

    public void reset(boolean forceReset)
    {
        reset(forceReset,false);
    }

    public void reset(boolean forceReset, boolean    forceWarmReset)
    {
      byte[] b = null;
      
      if (!forceReset && !forceWarmReset)
      {
        b = terminal.waitForCard(timeout);
      }
      else
      {
         try
         {
           // The three-argument form is used only when a warm reset is requested.
           b = !forceWarmReset ? terminal.waitForCard(timeout, forceReset) : terminal.waitForCard(timeout, forceReset, forceWarmReset);
         }
         catch (JCException e)
         {
           // Only this message triggers a plain retry. Other JCExceptions are swallowed, leave b
           // null, and end in "No ATR".
           if ("Power-On-Reset &/or warm ATR not supported".equalsIgnoreCase(e.getMessage()))
           {
               JCShell.error(e.getMessage() + "!!!");
               JCShell.println("trying reset without Power-On-Reset & warmAtr...");
               b = terminal.waitForCard(timeout); // Try to reset card
           }
         }
      }

      if (b == null)
      {
          throw new JCException(-8, null, "No ATR");
      }
        
       byte[] uid = null, answerToRequest = null, selectAcknowledge = null;
       // Any exception here leaves the identifiers null; the ATR is still built.
       try
       {
           if(terminal instanceof TraceJCTerminal && ((TraceJCTerminal)terminal).readTerminal() instanceof MPReaderJCTerminal)
           {
               MPReaderJCTerminal t = (MPReaderJCTerminal)((TraceJCTerminal)terminal).readTerminal();

               if (t != null)
               {
                   uid = t.getUID();
                   answerToRequest = t.getATQ();
                   selectAcknowledge = t.getSAK(); 
               }
           }
           else //other than MPReader terminal
           {
               uid = terminal.ioctl(JCTerminal.IOCTL_REQ_UID, null, 0, 0);
               answerToRequest = terminal.ioctl(JCTerminal.IOCTL_REQ_ANSWERTOREQUEST, null, 0, 0);
               selectAcknowledge = terminal.ioctl(JCTerminal.IOCTL_REQ_SELECTACKNOWLEDGE, null, 0, 0);
           }
       }
       catch (Exception ex)
       {
       }
       
      atr = ATRFactory.getAtrInstance(terminal, b, uid, answerToRequest, selectAcknowledge);
      // After a reset the card is on the basic channel, so the channel bits added to CLA start
      // again at 0.
      channel = 0;
      
    }

}
