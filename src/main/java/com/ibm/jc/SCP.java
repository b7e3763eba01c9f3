package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;
import com.nxp.crypto.DesCrypto;

import java.security.SecureRandom;

/**
 * This class represents an abstract Secure Channel Protocol implementation.<br>
 * <br>
 * Introduction<br>
 * --------------------<br>
 * Global Platform specifies both symmetric (Secure Channel Protocol '01', '02', '03') and asymmetric (Secure Channel Protocol '11') protocols for allowing secure communication channel
 * between client and card. The responsibilities of a Secure Channel are:<br>
 * <ul>
 * <li>Ensure that no commands without authentication are accepted by the card</li>
 * <li>Verify the integrity of the received command APDUs</li>
 * <li>Preserve the data confidentially (i.e. not visible in clear text) when transferred between client and card</li>
 * <li>Enable key transport functionality between client and card securely</li>
 * </ul>
 * For a Secure Channel to be established first Point-to-Point entity authentication must be performed by following steps: <br>  
 * 1 - INITIALIZE UPDATE: starts SCP session with the card and performs authentication of card from client. The client may specify which key set and key of the card must be used for the 
 * authentication. The commands return the Card Cryptogram. <br>
 * 2 - EXTERNAL AUTHENTICATE: card authenticates the client and sets the security level for the commands in the current session.<br> 
 * After entity authentication all upcoming commands get automatically their security level modified according to security settings of current protocol and level defined.  
 * <p>
 * Usage:<br>
 * protocol.initializeUpdate();<br>
 * protocol.externalAuthenticate(0x03);<br> 
 */
 public abstract class SCP {

/********************************************************************************************** 
 *	Class Constant definitions.
 **********************************************************************************************/
    /** Secure Channel Protocol does not implement any supported protocol */
    public static final int SCP_UNDEFINED                       = 0x00;
    
    /** Secure Channel Protocol '01' identifier. */
    public static final int SCP01                               = 0x01;
    
    /** Secure Channel Protocol '02' identifier. */
    public static final int SCP02                               = 0x02;

    /**Secure Channel Protocol general identifier for versions 3 */
    public static final int SCP03                               = 0x03;
    
 	/** Secure Channel Protocol identifier for versions 11 */
    public static final int SCP11                               = 0x0B;
    
 	/** Session mode - no security. */
    public static final int VOP_NONE                            = 0x00;

    /** Session mode of SCP01 version 1.05. */
    public static final int VOP_201                             = 0xC9;
    
    /** Session mode of SCP01 version 1.15. */
    public static final int VOP_211                             = 0xD3;
    
    /** Session mode value 22. */
    public static final int VOP_22                              = 0x16;
 /********************************************************************************************** 
 *	Class Variable definitions.
 **********************************************************************************************/
   
 	/** Secure Channel Protocol mode */
    protected int sessionMode = VOP_NONE;

    /** Applet for sending an APDU **/
    protected JCApplet applet = null;
    
    /** Default key material, used when the default key set is not available. */
    protected static final byte[] defaultKey= new byte[] { 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 
    												       0x48, 0x49, 0x4a, 0x4b, 0x4c, 0x4d, 0x4e, 0x4f };
    
    /** Default parameter bytes. */
    protected static final byte[] defaultParams = new byte[]{0x01,0x02,0x06,0x00,0x73,(byte)0xA1,(byte)0x80,(byte)0xA0 };

    /** Header of the INITIALIZE UPDATE command APDU. */
    protected static final String initUpdateHeader = "8050000008";


    /** Session C-MAC key */
    protected byte[] macKey;
    
    /** Session encryption key */
    protected byte[] encKey;
    
    /** Session Secret Decryption key.*/
    protected byte[] dekKey;
    
    /** Session RMAC key. */
    protected byte[] rmacKey;
    
    /** Card's DEK key. */
    protected OPKey dekOpKey;
    
    /** Message mode bit: the C-MAC of the previous command is chained as ICV. */
    protected static final int SECURE_FLAG = 0x80;

    /** Message mode bit: the ICV is reset for the next command. */
    protected static final int ENC_FLAG = 0x40;


    /** Plain APDUs - no Secure Channel Protocol related data is added to the APDUs. Used also as mask
        for compiling security level values. */
    public static final int APDU_PLAIN = 0x00;

    /** Add C-MAC to the APDUs. */
    public static final int APDU_CMAC = 0x01;
    
    /** Add C-MAC and encrypt command data in APDUs. */
    public static final int APDU_CMAC_CDECRYTION = 0x03;

    /** APDU header length */
    public static final int APDU_HEADER_SIZE = 5;

    /** Extended length APDU header length */
    public static final int EXT_APDU_HEADER_SIZE = 7;

    /** C-MAC and R-MAC. */
    public static final int APDU_CMAC_RMAC = 0x10 | APDU_CMAC;

    /** C-MAC, R-MAC and command data encryption. */
    public static final int APDU_CMAC_RMAC_CDECRYTION= APDU_CMAC_RMAC | APDU_CMAC_CDECRYTION;

    /** C-MAC, R-MAC, command data encryption and response data encryption. */
    public static final int APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION = 0x30 | APDU_CMAC_RMAC_CDECRYTION;
    
    /** Defines the current message mode. Taking from APDU_* above, indicates what security
        measures are taken on the message level. */
    protected int messageMode=APDU_PLAIN;
    
    
    /** There is no active session with the card.  */ 
    public static final int NO_SESSION = 0;
    
    /** The initial handshake is performed with a card. */
    public static final int SESSION_OK = 1;
    
    /**  Both parties have been authenticated within the same session */    
    public static final int SESSION_AUTH = 2;
    /**
     * State moves from NO_SESSION to SESSION_OK after INITIALIZE UPDATE, then to SESSION_AUTH
     * after EXTERNAL AUTHENTICATE; flush returns it to NO_SESSION.
     */
    int sessionState=NO_SESSION;
    
    /** Version of the secure channel protocol used for calculations. */
    protected int scpVersion;

    /** Security channel type used. */
    protected int scpType;
    
    /** Key set used for current session */
    protected int keySet;
    
    /** Key id used for current session */
    protected int keyIndex;

    /** Default key set flag. */ 
    protected boolean usingDefaultKeys; 

    /** The host challenge. */    
    protected byte[] hostChallenge;
    
    /** card challenge */
    protected byte[] cardChallenge;

    /** card cryptogram. */
    protected byte[] cardCryptogram = new byte[8];
    
    /** parameters for EXTERNAL AUTHENTICATE command. */
    protected int authParam;

    /** Static class DES Cryptography API accessor */
    protected static DesCrypto desCrypto = new DesCrypto();
    
    /** Current ICV, holding the last calculated C-MAC. */
    protected byte[] icv = new byte[8];

    /** ICV for R-MAC, copied from the C-MAC ICV after EXTERNAL AUTHENTICATE. */
    protected byte[] rmacIcv = new byte[8];

    /** Scratch buffer. */
    protected byte[] buffer;

    /** Host cryptogram for EXTERNAL AUTHENTICATE. */
    byte[] hostCryptogram;

    /** Set when the host challenge has been supplied by the caller. */
    boolean hostChallengeSet = false;
/********************************************************************************************** 
 *	Class method definitions.
 **********************************************************************************************/

    /** Sets key set, key index and applet for the new session.
     * @param keySet - the key set to use.
     * @param keyIndex - the key index to use.
     * @param applet - applet used for sending APDUs. 
     */
    public void init(int keySet,int keyIndex, JCApplet applet) {
        // In SCPversion01 a keySet of 0 lets the card's reported key version be used.
        this.keySet=keySet; 
        this.keyIndex=keyIndex; 
        this.applet=applet;
    }

    /** Obtain the Key Set for this SCP instance.
     * @return the keySet
     */
    public int getKeySet() {
    	return keySet;
    }
    
    /** Initialize Update procedure start. Abstract method, depends on the SCP type.
     * @return 0x00 if session has successfully established, otherwise a value reported by the card.
     * */
     public abstract int initializeUpdate();

        
    /** prepares the APDU for INITIALIZE UPDATE command for sending it to the
     * card by this Secure Channel type.
     */
     public void prepareInitializeUpdateAPDU() {
     	// 0x50 is the INITIALIZE UPDATE instruction, as in initUpdateHeader.
     	int cla=applet.getCard().getCLA(); 
     	applet.setHeader(cla,0x50,keySet,keyIndex);
     	//generate a host challenge
     	if (!hostChallengeSet) {
     		hostChallenge = new byte[8];
     		byte [] strRand = new byte[8];
     		SecureRandom randomGenerator = new SecureRandom();
     		randomGenerator.nextBytes(strRand);
    	    // The challenge goes right after the 5-byte header and is kept in hostChallenge.
    	    // Response processing reads it back to derive keys and cryptograms.
    	    System.arraycopy(strRand, 0, applet.apdu, 5, 8);
            System.arraycopy(applet.apdu, 5, hostChallenge, 0, 8);
     	} else {
     		System.arraycopy(hostChallenge, 0, applet.apdu, 5, 8);
     		hostChallengeSet = false;
     	}
     }

    /** Builds the complete INITIALIZE UPDATE APDU including Le.
     * @return the INITIALIZE UPDATE APDU.
     */
    public byte[] getInitializeUpdateAPDU() {
        prepareInitializeUpdateAPDU();
        if (hostChallenge == null) {
            System.arraycopy(applet.apdu, 5, hostChallenge, 0, 8);
        } else {
            System.arraycopy(hostChallenge, 0, applet.apdu, 5, 8);
        }
        applet.apdu[4] = 8;
        // 5 header bytes, 8 challenge bytes and 1 Le byte make 14 bytes; Le 0x00 asks for the full
        // response.
        int length = CardHelper.parseHex(initUpdateHeader).length + hostChallenge.length + 1;
        byte[] apdu = new byte[length];
        System.arraycopy(applet.apdu, 0, apdu, 0, length - 1);
        apdu[length - 1] = 0;
        CardHelper.bytesToHex(apdu);
        return apdu;
    }

    /** Sets the host challenge used by the next INITIALIZE UPDATE.
     * @param hostChallenge - 8 byte host challenge.
     */
    public void setHostChallenge(byte[] hostChallenge) {
        // Only an 8-byte challenge is accepted, and it is cloned so later changes to the caller's
        // array have no effect. Null or any other length throws -3.
        if (hostChallenge != null && hostChallenge.length == 8) {
            this.hostChallenge = (byte[]) hostChallenge.clone();
            hostChallengeSet = true;
            return;
        }
        throw new JCException(-3, null, "Host Challenge': " + CardHelper.bytesToHex(hostChallenge) + " not valid");
    }

    
    // ======= Send APDU functions and utilities: =====
    /** Returns the security level flags of the current message mode.
     * @return lower six bits of the message mode. */
    public int getSecurityLevel(){
    	// The mask drops SECURE_FLAG (0x80) and ENC_FLAG (0x40). For example, 0xB3
    	// returns 0x33.
    	return (messageMode&0x3F);
    }
    
    /** Writes a three byte big-endian length. 
     * @param out - output array.
     * @param offset - offset for output array.
     * @param length - length value to write.
     * @return new offset.
     */
    protected int writeLength(byte[] out, int offset, int length) {
    	
        // This writes three bytes, most significant first; for example, 0x012345 becomes 01 23 45.
        // Bits above 24 are lost. It returns offset + 3.
        out[offset++] = (byte)((length >> 16) & 0xFF);
        out[offset++] = (byte)((length >>  8) & 0xFF);
        out[offset++] = (byte)((length >>  0) & 0xFF);
        return offset;
    }
    
    /** Writes the three byte length of an extended length APDU at offsets 4 to 6.
     * @param apdu - output array.
     * @param length - length value to write.
     */
   	protected void setApduLength(byte apdu[], int length) {
   		// For lengths below 65536 apdu[4] is 0x00, the extended length marker; for example, 300
   		// becomes 00 01 2C.
   		apdu[4] = (byte) ((length >> 16) & 0xFF);
		apdu[5] = (byte) ((length >> 8) & 0xFF);
		apdu[6] = (byte) ((length >> 0) & 0xFF);		
   	}
     
    /** Util returns secure messaging status.
     * @return - secure channel type used.
     */
    public int getSCPType(){
    	return scpType;
    }
    
	/** Returns the session state: NO_SESSION, SESSION_OK or SESSION_AUTH. */ 
	public int getSessionState() {
    	return sessionState; 
    }
	
	/** Returns the authentication mode of the current session.
	 *@return VOP_NONE, VOP_201 or VOP_211.
     *  */
     public int getSessionMode() {
    	return sessionMode;
        }

    /** Returns version of secure channel protocol used.
     * @return - version of the secure channel protocol, SCP_UNDEFINED if none.
     */

    public int getSCP() {
        return scpVersion;
    }
    
    /** Set method defining which version of secure channel protocol is used for calculations 
     * for this class instance.
     * @param scpVersion - secure channel protocol version.
     */
    public abstract void setSCP(int scpVersion);
  
   
   /** Sends a command APDU through the assigned channel. Performs the required security wrapping/unwarapping of the
    *  command based on the current session mode and security level. May be altered in by concrete SCP implementation.
    * @param dataLength - command data length.
    * @param le - expected response length.
    * @return - the r-APDU response.
    */
   public abstract byte[] sendAPDU(int dataLength, int le);
   

   /** Sends an extended length command APDU through the assigned channel. 
     * Performs the required security wrapping/unwarapping of the
     *  command based on the current session mode and security level. May be altered in by concrete SCP implementation.
     * @param dataLength - command data length.
     * @param le - expected response length.
     * @return - the r-APDU response.
     */
    public abstract byte[] sendExtendedLengthAPDU(int dataLength, int le);
   
    /** Obtains current message encryption mode. 
     * @return - current message-encryption mode.
     */
    public int getMessageMode(){
    	return messageMode;
    }    
   
    /** Obtains maximum command data length for regular length APDU messages, leaving room
     *  for the security data added by the current message mode.
     *  @return -  the maximum payload for APDU message. */
    public int getMaxPayload() {
        // Bit 0x02 is tested first because encryption levels also have the C-MAC bit. 255 minus 8
        // for the C-MAC gives 247, and encryption can add up to 8 more bytes of length prefix and
        // padding, giving 239.
        if( ((getMessageMode() & 0x02) != 0) ) { // CMAC_CDECRYPTION
            return 239;
        }
        else if( (getMessageMode() & 1) != 0 ) { // CMAC
            return 247;
        } else
            return 255;
    }
    
    /** Obtains maximum command data length for extended length message APDUs, leaving room
     *  for the security data added by the current message mode.
     * @return - maximum allowed payload for extended length message.*/
    public int getMaxPayLoadForExtendedLengthApdu() {
        // The same 8 plus 8 byte reserve is taken from 32767.
        if( (getMessageMode() & 2) != 0 ) { // CMAC_CDECRYPTION
            return 32751;
        }
        else if( (getMessageMode() & 1) != 0 ) { // CMAC
            return 32759;
        } else
            return 32767;
    }    
    
    /** Begins the RMAC session.<br>
     * @param level - security level.
     * @param versionValue - version data.
     * @param externalAutData - external authentication data.
     * @param icv - ICV value.
    */
   public abstract void beginRMACSession(int level, byte[] versionValue, int externalAutData, int icv);    
   
   /** Ends the RMAC session.<br>
    */
   public abstract void endRMACSession();    
       
    /** Resets the session, keys etc. and allows to start a new session. */
    public void flush() {
    	// keySet, keyIndex, applet and the challenges are kept. scpVersion returns to
    	// SCP_UNDEFINED and has to be set again with setSCP before SCPversion01 computes C-MACs.
    	rmacKey = null;
    	dekKey = null;
    	encKey = null;
    	macKey = null;
    	hostCryptogram = null;
    	messageMode = APDU_PLAIN;
    	dekOpKey = null;
    	JCUtil.arrayFill(icv, 0, 8, (byte) 0);
        JCUtil.arrayFill(rmacIcv, 0, 8, (byte) 0);
    	sessionState=NO_SESSION;
    	sessionMode=VOP_NONE;
    	this.scpVersion=SCP_UNDEFINED;
    }
 
    // ********************************** getters **********************************

    /** Obtain C-Mac key value.
     * @return - C-Mac skey.
     */
    byte[] getMacKey() {
        return macKey;
    }

    /** Obtain session encryption key.
     * @return - session encryption key.
     */
    byte[] getEncKey() {
        return encKey;
    }

    /** Obtain session DEK key.
     * @return - session DEK key.
     */
    byte[] getDekKey() {
    	return dekKey;
    }

    /** Obtain R-Mac key value.
     * @return - R-Mac skey.
     */
    byte[] getRmacKey() {
        return rmacKey;
    }

    /** Obtain card DEK key.
     * @return - card DEK key.
     */
    OPKey getDekOpKey() {
        return dekOpKey;
    }

    /** Obtain Host Challenge value.
     * @return - host Challenge value.
     */
    public byte[] getHostChallenge() {
        return hostChallenge;
    }

    /** Obtain Host Cryptogram.
     * @return - host cryptogram.
     */
    public byte[] getHostCryptogram() {
        return hostCryptogram;
    }

    /** Obtain Card Challenge value.
     * @return - card challenge.
     */
    public byte[] getCardChallenge() {
        return cardChallenge;
    }

    /** Obtain card cryptogram.
     * @return - card cryptogram.
     */
    public byte[] getCardCryptogram() {
        return cardCryptogram;
    }

    /** Obtain all keys generated in this session.
     * @return - matrix of respectable keys.
     */
    public abstract byte[][] getSessionKeys();

    /** encrypts the data - Abstract method, depends on the SCP type for encryption.
     * @param data (data for encryption)
     * @param mode (CBC,EBC...)
     * @return encrypted data.
     * */
    public abstract byte[] encryptSensitiveData(byte[] data, String mode) throws Exception;
    
    /** encrypts the data.
     * @param data (data for encryption)
     * @return encrypted data.
     * */
    public abstract byte[] encryptData(byte[] data) throws Exception;
    
    /** decrypts the data .
     * @param data (data for decryption)
     * @return decrypted data.
     * */
    public abstract byte[] decryptData(byte[] data) throws Exception;

    /** calculates the CMAC for the data - Abstract method, depends on the SCP type for calculation.
     * @param data - Input data in byte[] format.
     * @return cmac.*/
    public abstract byte[] calculateCMAC(byte[] data);
    
   /** calculates CMAC for the data using the given ICV. Abstract method, depends on 
    * the SCP type for calculation.
    * @param data - Input data in Byte[] format.
    * @param cmac - ICV, receives the calculated CMAC.
    * @return cmac
    */
   public abstract byte[] calculateCMAC(byte[] data, byte[] cmac);
        
  /** Builds the EXTERNAL AUTHENTICATE APDU.
   * @return the APDU for external authentication.
   */
  public abstract byte[] getExternalAuthenticationAPDU(int param);
   
   /** Completes session establishment using the r-APDU for the EXTERNAL AUTHENTICATE command
    * built by {@link #getExternalAuthenticationAPDU(int)}.
    * @param response - the r-APDU.
    */
    public void processExternalAuthenticationAPDUResponse(byte[] response) {
        // This is the counterpart of getExternalAuthenticationAPDU(int) for callers that send the
        // command themselves; authParam was stored there. With R-MAC (0x10) the current C-MAC ICV
        // seeds rmacIcv and must be copied before any further command changes icv.
        JCUtil.check9000(response);
        if ((authParam & 0x10) != 0)
            System.arraycopy(icv,0,rmacIcv,0,8);
        sessionState = SESSION_AUTH;
        // messageMode is replaced by the requested level. If C-MAC is requested, SECURE_FLAG is
        // added without ENC_FLAG, so later commands chain on the last C-MAC instead of resetting
        // it.
        messageMode = authParam;
        if ((messageMode & 0x01) != 0)
            messageMode |= SECURE_FLAG;
    }

   /** Processes the response to the INITIALIZE UPDATE command.
    * @param response - the r-APDU.
    */
   public abstract void processInitializeUpdateResponse(byte[] response);
    
   /** Initializes the SCP mutual authentication process.
    * @param level - encryption level. */
    public void externalAuthenticate(int level) {
    	// EXTERNAL AUTHENTICATE itself always carries a C-MAC. When the level asks for C-MAC,
    	// ENC_FLAG makes the send zero the ICV for this first command.
    	messageMode = APDU_CMAC;
    	if((level&0x01) != 0) // C-MAC requested: ICV chaining, ICV reset for first command
    		messageMode |= SECURE_FLAG | ENC_FLAG;
        // This needs a host cryptogram and SESSION_OK from a completed INITIALIZE UPDATE,
        // otherwise -7 is thrown.
        if (hostCryptogram != null && sessionState == SESSION_OK) {
            applet.setHeader(0x84,0x82,level,0x00);
            System.arraycopy(hostCryptogram,0,applet.apdu,5,hostCryptogram.length);
        	// Le -1 means no Le byte is appended.
        	JCUtil.check9000(sendAPDU(hostCryptogram.length,-1));
        	// rmacIcv is copied before messageMode changes and before any later command replaces
        	// icv.
        	if ((level & 0x10) != 0)
        		System.arraycopy(icv,0,rmacIcv,0,8);        	        
        	// mutual authentication has been done 
            sessionState = SESSION_AUTH;
            // Only SECURE_FLAG is added, so commands after this one chain on its C-MAC without
            // resetting the ICV.
            messageMode = level;
            if((level&0x01) != 0) // ICV chaining
        		messageMode |= SECURE_FLAG;        	
        } else
            throw new JCException(-7, null, "No previous initialize update");
    	
    }
    /** Obtain the ENC, MAC and DEK keys of the required key set. 
     * @param keySetId - the key set ID.
     * @param defaultKeys - whether the default key set is requested. 
     */
    abstract  OPKey[] getSCPKeys(int keySetId, boolean defaultKeys);

	/** Returns the assigned applet instance which secure channel protocol is using to handle its APDUs. */
	public JCApplet getApplet() {
		return applet;
	}

	/**
	 * There is no validation; the value uses the APDU_* bits plus SECURE_FLAG and ENC_FLAG.
	 */
	public void setMessageMode(int messageMode) {
		this.messageMode = messageMode;
	}
	
}
