/*
 * Implements the SCP11 secure channel over the SCP base class. It builds and signs an OCE
 * certificate from shell variables, reads and verifies the card's certificate, and runs ECDH key
 * agreement through MUTUAL or INTERNAL AUTHENTICATE. It then derives session keys with SHA-256 and
 * wraps each later command with a C-MAC and optional AES-CBC encryption, checking the R-MAC and
 * decrypting responses. The calls must come in order: getSDCertificate (which also loads the
 * environment), then performSecurityOperations for the A variants, then mutualAuthenticate or
 * internalAuthenticate; only then do sendAPDU and sendExtendedLengthAPDU apply the chosen level.
 * Certificates and keys sit in static fields shared by all instances, while macChain and
 * sequenceCounter hold per-session chaining state that each secured command advances.
 */
package com.ibm.jc;

import com.ibm.jc.terminal.TraceJCTerminal;
import com.ibm.jc.tools.JCShell;
import com.ibm.jc.tools.CardHelper;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Session keys, messageMode, sessionState, keySet, keyIndex and applet are inherited from SCP; the
 * SCP11 flow fills them through keyAgreement and the two send methods.
 */
public class SCPversion11 extends SCP  {
  /**
   * The eight SCP11 variants: 0x11 to 0x14 are the A forms, which send the OCE certificate and use
   * INS 82; 0x15 to 0x18 are the B forms, which use INS 88. The _01 and _03 forms add the host ID
   * and SD identifiers to the key agreement. The range checks in this class rely on these values
   * being contiguous.
   */
  public static final int SCP_11_A_00 = 0x11;
  public static final int SCP_11_A_01 = 0x12;
  public static final int SCP_11_A_02 = 0x13;
  public static final int SCP_11_A_03 = 0x14;
  public static final int SCP_11_B_00 = 0x15;
  public static final int SCP_11_B_01 = 0x16;
  public static final int SCP_11_B_02 = 0x17;
  public static final int SCP_11_B_03 = 0x18;
  
  /**sequence counter for command and response encryption */
  private long sequenceCounter; /*assign: mutualAuthenticate()/internalAuthenticate(); inc: sendAPDU()*/
  /**MAC chaining value */
  protected byte[] macChain = new byte[16]; /*C-MAC covering session*/
  protected byte[] pendingData = null;
  protected static byte[] zeroBlock = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
  /**
   * Built and signed by populateEnvironment; supplies the OCE static and ephemeral keys and the
   * certificate that performSecurityOperations sends. Because it is static, every instance uses
   * the one built last.
   */
  private static CertificateECKA oceCertificate = null;
  /**
   * Set by getSDCertificate after CA verification; keyAgreement takes the card's static public
   * point from it, so getSDCertificate must run before any authentication.
   */
  private static CertificateECKA sdCertificate = null;
  /**
   * Set only after a 9000 reply to PERFORM SECURITY OPERATION; keyAgreement refuses the A variants
   * until it is true, and flush leaves it as it is.
   */
  private boolean securityOperationPerformed = false;
  /**
   * Session key length in bytes, set by getDataFieldForAuthentication from the OCE private key
   * size and read afterwards by keyAgreement for SharedInfo and the derivation length.
   */
  private int keyLength = 0;

  /**
   * Loaded as hex by populateEnvironment. The SD ID number, SD image number and host ID enter
   * SharedInfo for the _01 and _03 variants, and ephemeralPublicKeyQ holds the OCE ephemeral point
   * from the last authentication data that was built.
   */
  private static byte[] caPublicKey = null;
  private static byte[] caPrivateKey = null;
  private static byte[] sdIdNumber = null;
  private static byte[] sdImageNumber = null;
  private static byte[] oceHostId = null;
  private static byte[] ephemeralPublicKeyQ = null;
  
  /**
   * Names of the shell variables that populateEnvironment reads; each value is parsed as hex,
   * except the discretionary-data format, which is only compared to BER.
   */
  private static final String SERIAL_VAR = "CERT.OCE.SERIAL";
  private static final String CAID_VAR = "CERT.OCE.CAID";
  private static final String SUBJID_VAR = "CERT.OCE.SUBJID";
  private static final String KEYUSE_VAR = "CERT.OCE.KEYUSE";
  private static final String EFFECTIVE_DATE_VAR = "CERT.OCE.EFFECTIVEDATE";
  private static final String EXPIRATION_DATE_VAR = "CERT.OCE.EXPIRATIONDATE";
  private static final String CASE_CDOM_IMG_NR_VAR = "CERT.OCE.CASECDOMIMGNR";
  private static final String DISCR_DATA_VAR = "CERT.OCE.DISCRDATA";
  private static final String DISCR_DATA_FORMAT_VAR = "CERT.OCE.DISCRDATAFORMAT";
  private static final String PKX_OCE_ECKA_VAR = "PKX.OCE.ECKA";
  private static final String PKY_OCE_ECKA_VAR = "PKY.OCE.ECKA";
  private static final String SK_OCE_ECKA_VAR = "SK.OCE.ECKA";
  private static final String CERT_OCE_CURVE_VAR = "CERT.OCE.CURVE";
  private static final String OCE_HOSTID_VAR = "OCE.HOSTID";
  private static final String PK_CA_KLCC_VAR = "PK.CA-KLCC.ECDSA";
  private static final String SK_CA_KLOC_VAR = "SK.CA-KLOC.ECDSA";
  private static final String SD_ID_NUMBER_VAR = "SD.ID.NUMBER";
  private static final String SD_IMAGE_NUMBER_VAR = "SD.IMAGE.NUMBER";

  /**
   * creates the SCP11 object in mode SCP_11_A_00
   */
  public SCPversion11() {
    super();
    scpVersion = SCPversion11.SCP_11_A_00;
  }

  /**
   * creates the SCP11 object
   * 
   * @param scpVersion can be 17 (0x11) to 24 (0x18)
   */
  public SCPversion11(int scpVersion) {
    super();
    // Accepts only 0x11 to 0x18; any other value throws before scpVersion is assigned.
    if( (scpVersion < SCPversion11.SCP_11_A_00) || (scpVersion > SCPversion11.SCP_11_B_03) ) {
      throw new JCException(-3, null, "Invalid SCP mode specified.");
    }
    this.scpVersion = scpVersion;
  }
  
  @Override
  public void setSCP(int scpVersion) {
    // Same range rule as the constructor, so a later setSCP cannot move the object outside the
    // SCP11 variants.
    if( (scpVersion < SCPversion11.SCP_11_A_00) || (scpVersion > SCPversion11.SCP_11_B_03) ) {
      throw new JCException(-3, null, "Invalid SCP mode specified.");
    }
    this.scpVersion = scpVersion;
  }

  /**
   * not used for scp11
   * 
   */
  @Override
  OPKey[] getSCPKeys(int kvn, boolean force) {
    throw new JCException(-3, null, "Not supported for SCP11");
  }
  
  /**
   * not used for scp11
   * 
   */
  @Override
  public void beginRMACSession(int channel, byte[] outgoing, int keyjWrap, int keyiWrap) {
    throw new JCException(-3, null, "Not supported for SCP11");
 
  }
  
  /**
   * see beginRMACSession()
   */
  @Override
  public void endRMACSession() {
    throw new JCException(-3, null, "Not supported for SCP11");
  
  }
  
  @Override
  public void flush() {
    // Clears the session keys and chaining state and also sets scpVersion to 0. Callers that reuse
    // the object, such as mutualAuthenticate and internalAuthenticate, therefore set scpVersion
    // again right after calling it.
    encKey = null;  //session ENC key
    rmacKey = null;  //session RMAC key
    dekKey = null; //session DEK key
    macKey = null; //session CMAC key
    hostCryptogram = null;
    messageMode = APDU_PLAIN;  //session security level
    dekOpKey = null; //diversified key
   
    // Zeroes the existing 16-byte chain array in place; keyAgreement later replaces the reference
    // with the card's receipt.
    JCUtil.arrayFill(macChain, 0, 16, (byte) 0x00);
    JCUtil.arrayFill(rmacIcv, 0, 8, (byte) 0x00);
    sessionState = 0;
    sessionMode = 0;
    scpVersion = 0x00;
    pendingData = null;
    sequenceCounter = 0;  
  }

  /**
   * Block-aligned input goes to CMACCalculator as it is, with flag false; any other input is first
   * padded with 0x80 and zeros and passed with flag true.
   */
  private byte[] cmacWithPadding(byte[] _sk, byte[] data)
      throws Exception {
    byte[] tmpByteArray = null;
    try {
      // Example: a 32-byte MAC input is sent unpadded, while a 21-byte one is padded to 32 bytes
      // by padIso9797.
      if(data.length % 16 == 0) {
        tmpByteArray = CMACCalculator.macGeneration(_sk, data, false);
      }
      else {
        tmpByteArray = CMACCalculator.macGeneration(_sk, padIso9797(data), true);
      }   
    } catch (Exception e) {
      // The error is reported to the shell and rethrown, so callers can wrap it in their own
      // JCException.
      JCShell.error(e.getMessage());
      throw e;
    }
    return tmpByteArray;
  }

  /** 
   * helper function to create a C-MAC over the data, padding it when it is not block aligned
   * @throws Exception 
   * 
   */
  public byte[] make_cmac_cro(byte[] _sk, byte[] data) throws Exception{
    // Computes the same padded CMAC as the send path, but unlike generate_apdu_command_mac_cro it
    // leaves macChain unchanged.
    return cmacWithPadding(_sk, data);
  }
  
  /**
   * Full 16-byte AES-CMAC with the Bouncy Castle CMac, which handles input of any length, so no
   * padding step is done here. It is used only for the receipt, with n as the receipt key.
   */
  private byte[] aesCmac(byte[] data, byte[] n)
  {
    byte[] res = new byte[16];
    KeyParameter key = new KeyParameter(n);
    AESEngine aes = new AESEngine();
    Mac cmac = new CMac(aes, 128);
    cmac.init(key);
    cmac.update(data, 0, data.length);
    cmac.doFinal(res, 0);
    return res;
  }

  //helper method to be called in generate_apdu_command_mac_cro() and sendApdu()
  private byte[] computeCommandMac(byte[] mac, byte[] dataToBeMac) throws Exception{
    // The MAC input is the previous 16-byte chaining value followed by the command bytes, and the
    // whole 16-byte result becomes the new chaining value; only the first 8 bytes go on the wire.
    // Every call therefore advances the chain that the card expects, and the R-MAC check that
    // follows a command uses the updated value.
    byte[] mac_macChain_value = cmacWithPadding(mac, CardHelper.concat(macChain, dataToBeMac));
    macChain = mac_macChain_value;
    return CardHelper.copyRange(mac_macChain_value, 0, 8);
  }

  /**
   * Generate C-MAC for the APDU commands sent by OCE.
   * @param mac - cmac key
   * @param dataToBeMac - the full APDU command
   * @return - the C-MAC value (first 8 bytes of output of cmac) 
   * @throws Exception 
   * 
   */
  public byte[] generate_apdu_command_mac_cro(byte[] mac, byte[] dataToBeMac) throws Exception{
    // Advances macChain exactly as sendAPDU does, so each call counts as one secured command in
    // the chain.
    return computeCommandMac(mac, dataToBeMac);
  }

  /**
   * Not supported for SCP11
   * 
   * @return always null
   */
  @Override
  public byte[][] getSessionKeys() {
    return (byte[][]) null;
  }
  
  @Override
  public byte[] encryptSensitiveData(byte[] data, String keyID) throws Exception {
    return null;
  }
  
  @Override
  public byte[] encryptData(byte[] data) throws Exception {
    return null;
  }
  
  @Override
  public byte[] decryptData(byte[] data) throws Exception{
    return null;
  }
  
  @Override
  public byte[] calculateCMAC(byte[] message) {
    return null;
  }
  
  @Override
  public byte[] calculateCMAC(byte[] key, byte[] message) {
    return null;
  }
  
  @Override
  public byte[] getExternalAuthenticationAPDU(int mode) {
    return null;
  }
  
  @Override
  public void processInitializeUpdateResponse(byte[] result) {
    return;
  }

  /**
   * override of SCP sendAPDU().... provides secure messaging with APDU commands
   * @param inLen
   * @param outLen
   * @return response
   */
  @Override
  public byte[] sendAPDU(int inLen, int outLen) {
    // Wraps the short APDU already placed in applet.apdu (header in bytes 0 to 3, Lc at 4, data
    // from 5) according to messageMode and sends it. At R-MAC levels it checks and strips the
    // response MAC, and at the highest level it also decrypts the response data. An inLen below 0
    // means no command data; an outLen below 0 means no Le byte.
    int i = 0;
    byte[] response = null;
    byte[] cmac = null;
    byte[] data = null;
    
    sessionMode = 22;
      
    //check for maxApduDataLen
    if (inLen > getMaxPayload())
      throw new JCException(-3, null, "Maximum command data length exceeded");
    // Plain example: inLen 3 with outLen 0 sets Lc to 3 and puts Le at index 8, so 9 bytes are
    // sent; inLen -1 with outLen 0 puts Le in byte 4 and sends 5 bytes.
    if (messageMode == APDU_PLAIN)  { //C-M-R (none)
      if (inLen < 0) {
        i = 4;
        if (outLen >= 0) applet.apdu[i++] = ((byte)outLen);
        return applet.getCard().send(0, applet.apdu, 0, i);
      }
      else {
        i = (5 + inLen);
        applet.apdu[4] = (byte) inLen;
        if (outLen >= 0) applet.apdu[i++] = ((byte)outLen);
        return applet.getCard().send(0, applet.apdu, 0, i);
      }
    }
    else if (messageMode == APDU_CMAC  || messageMode == APDU_CMAC_RMAC) { //C-CMAC
      // Sets the secure messaging bit in CLA: 0x04 on channels 0 to 3, 0x20 on higher channels.
      // The modified CLA is part of the MAC input.
      if (applet.getCard().getChannel() < 4)
        applet.apdu[0] |= 0x04;
      else
        applet.apdu[0] |= 0x20;

      // This Lc is overwritten below when there is no data. When sessionState is 1, the caller is
      // expected to have set Lc already.
      if (sessionState != 1)
        applet.apdu[4] = (byte)(inLen + 8); //SM len (includes text and C-MAC len)
      // With no data, Lc becomes 8 (just the MAC) and the MAC covers only the 5-byte header.
      // Example with data: inLen 6 gives Lc 14, a MAC over the 11 bytes of header and data placed
      // at bytes 11 to 18, Le at byte 19, and 20 bytes sent.
      if (inLen < 0) {
        applet.apdu[4] = 8;
        data = new byte[5];
      }
      else {
        data = new byte[5+inLen];
      }
      System.arraycopy(applet.apdu, 0, data, 0, data.length);
      
      /* Build C-MAC */
      try{
        cmac = computeCommandMac(macKey, data);
      }catch(Exception e){
        throw new JCException(-5, null, "Could not generate C-MAC in sendAPDU()");
      }
      //build cmd w/ C-MAC
      System.arraycopy(cmac, 0, applet.apdu, data.length, cmac.length);
      if (outLen >= 0) {
        applet.apdu[data.length + cmac.length] = (byte) outLen;
        response = applet.getCard().send(0, applet.apdu, 0, data.length + cmac.length + 1);
      } else {
        response = applet.getCard().send(0, applet.apdu, 0, data.length + cmac.length);
      }  
    }
    else if (messageMode == APDU_CMAC_CDECRYTION || messageMode == APDU_CMAC_RMAC_CDECRYTION || messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION) {
      if (applet.getCard().getChannel() < 4) {
        applet.apdu[0] |= (byte)0x04;
      }
      else {
        applet.apdu[0] |= 0x20;
      }

      // Without command data nothing is encrypted; only the C-MAC is added, as in the MAC-only
      // branch, but the sequence counter still advances below.
      if (inLen < 0) {
        applet.apdu[4] = 0x08;
        data = new byte[5];
        System.arraycopy(applet.apdu, 0, data, 0, data.length);

        /* Build C-MAC */
        try{
          cmac = computeCommandMac(macKey, data);
        }catch(Exception e){
          throw new JCException(-5, null, "Could not generate C-MAC for C-ENC mode in sendAPDU()");
        }
        System.arraycopy(cmac, 0, applet.apdu, data.length, cmac.length);
        if (outLen >= 0) {
          applet.apdu[data.length + cmac.length] = (byte) outLen;
          response = applet.getCard().send(0, applet.apdu, 0, data.length + cmac.length + 1);
        } else {
          response = applet.getCard().send(0, applet.apdu, 0, data.length + cmac.length);
        }
      }
      else {
        byte[] tbuf = new byte[inLen];
        System.arraycopy(applet.apdu, 5, tbuf, 0, inLen);
        // The data is always padded, even when already block-aligned: 6 bytes become 16, and 16
        // bytes become 32.
        byte[] dout = padIso9797(tbuf);
        byte[] seq_counter = new byte[16];
        
        /* Build the 16 byte big-endian sequence counter */
        byte [] temp_seq_counter = BigInteger.valueOf(sequenceCounter).toByteArray();
        // BigInteger.toByteArray is big-endian and adds a sign byte when the top bit is set, so
        // counter 128 gives 00 80. The value is right-aligned in the 16-byte block; counter 1
        // gives fifteen zero bytes followed by 01.
        if(temp_seq_counter.length > 16) throw new JCException(-8, applet.apdu, "Reached limit in sendAPDU()");
        int pos = seq_counter.length - temp_seq_counter.length;
        for(int j = 0; j < temp_seq_counter.length; j++){
          seq_counter[pos]= temp_seq_counter[j];
          pos++;
        }
        //encrypt padded command data
        try{
          //get IV AES -ECB encrypted 
          byte[] ivBytes = RawAES.aesEncrypt(encKey, seq_counter);
          
          //AES CBC  to encrypt the command data with the IV(seq_counter)
          IvParameterSpec iv = new IvParameterSpec(ivBytes);
          // The IV is the AES-ECB encryption of the counter block under the session ENC key. CBC
          // then runs with no extra padding, because dout is already a multiple of 16.
          Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
          cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"), iv);
          dout = cipher.doFinal(dout);
          
          //assemble APDU command to send to card
          byte [] dataWithPadding = new byte[5+dout.length];
          System.arraycopy(applet.apdu, 0, dataWithPadding, 0, 5); //copy the header
          System.arraycopy(dout, 0, dataWithPadding, 5, dout.length); //copy the padded data after the header
          // Example: 6 plaintext bytes pad to 16 bytes of ciphertext, so Lc becomes 24.
          dataWithPadding[4] = (byte) (dout.length + 8); //add 8 bytes for the MAC to the length byte in header
          
          // The C-MAC below is computed over the header carrying the new Lc plus the ciphertext,
          // not over the plaintext.
          data = dataWithPadding;
        }
        catch(Exception e){
          throw new JCException(-8, null, "Could not encrypt cmd in sendAPDU()");
        }

        /* Build C-MAC */
        try{
          cmac = computeCommandMac(macKey, data);
        }catch(Exception e){
          throw new JCException(-5, null, "Could not generate C-MAC for C-ENC mode in sendAPDU()");
        }
        // The header and ciphertext overwrite the plaintext command in applet.apdu, then the MAC
        // is appended; the buffer must be large enough for the grown command.
        System.arraycopy(data, 0, applet.apdu, 0, data.length);
        System.arraycopy(cmac, 0, applet.apdu, data.length, cmac.length);
        if (outLen >= 0) {
          applet.apdu[data.length + cmac.length] = (byte) outLen; 
          response = applet.getCard().send(0, applet.apdu, 0, data.length + cmac.length + 1);
        } else {
          response = applet.getCard().send(0, applet.apdu, 0, data.length + cmac.length);
        }
      }
      // The counter advances after every command at an encryption level, with or without data.
      sequenceCounter++; //ending with C-{C}-MAC increment sequence counter
    }
    else
      throw new JCException(-3, null, "Security level " + messageMode + " is not supported by SCP11");

    // A 9000 reply shorter than 10 bytes cannot carry an 8-byte R-MAC and is rejected. Any other
    // reply made of just a status word is returned without a MAC check.
    if (messageMode == APDU_CMAC_RMAC || messageMode == APDU_CMAC_RMAC_CDECRYTION || messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION) { //if response is 9000 there must be a R-MAC 
      if (JCUtil.getStatus(response) == 0x9000 && response.length<10){   
        throw new JCException(-7, null, "Malformed response, R-MAC expected");
      }
      if(response.length==2){
        return response;
      }
      else{
        if (messageMode == APDU_CMAC_RMAC || messageMode == APDU_CMAC_RMAC_CDECRYTION || messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION) { 
          //separate to MAC and data
          byte[] respMAC = new byte[8];
          // The R-MAC input is the current chaining value, already advanced by this command's
          // C-MAC, followed by the response data without its MAC and then SW1 SW2. Example: a
          // 20-byte response has 10 data bytes, the MAC at bytes 10 to 17 and the SW at 18 to 19,
          // giving a 28-byte MAC input.
          byte[] inputMAC = new byte[macChain.length+response.length-8]; //dataLen = dataFieldLen + mac_chaining_value
          System.arraycopy(response, response.length-2-8, respMAC, 0, 8);        
          System.arraycopy(macChain, 0, inputMAC, 0, macChain.length);
          System.arraycopy(response, 0, inputMAC, macChain.length, response.length-8-2);
          inputMAC[inputMAC.length-2] = response[response.length-2];
          inputMAC[inputMAC.length-1] = response[response.length-1];
          
          // calculate R-MAC
          byte[] rMac = null;
          try {
            rMac = cmacWithPadding(rmacKey, inputMAC);
          } catch (Exception e) {
            throw new JCException(-5, null, "Could not generate MAC for apdu in sendAPDU()");
          }

          // Only the first 8 bytes of the padded CMAC are compared; the response does not update
          // macChain.
          if (JCUtil.cmp(respMAC, 0, rMac, 0, 8) != 0)
            throw new JCException(-5, response, "R-MAC invalid");

          /* decrypt the response data when response encryption is enabled */
          if (messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION) {       
            try {
              //remove mac from the response and keep the encyrpted data, status word
              int datalen = 0;
              byte[] decryptedResponse = null;
              // More than 10 bytes means ciphertext sits in front of the MAC and SW; exactly 10
              // means only the MAC and SW were returned.
              if(response.length > 10){
                //received R-ENC + R-MAC (padding has to be removed) 
                //AES-CBC to decrypt the response with the IV(seq_counter)
                byte[] seq_counter = new byte[macChain.length];
                // The full counter is right-aligned into the response counter block, as for the
                // command; for example, counter 300 gives 0x01 0x2C in the last two bytes.
                byte[] temp_seq_counter = BigInteger.valueOf(sequenceCounter-1).toByteArray(); //sequence counter is already incremented
                System.arraycopy(temp_seq_counter, 0, seq_counter, seq_counter.length - temp_seq_counter.length, temp_seq_counter.length);
                seq_counter[0] = (byte)0x80;//the counter block for the response differs from the one for the command
                byte[] ivBytes = RawAES.aesEncrypt(encKey, seq_counter);
                IvParameterSpec iv = new IvParameterSpec(ivBytes);
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encKey, "AES"), iv);
                byte[] encryptedDataByte = new byte[response.length-8-2];
                
                System.arraycopy(response, 0, encryptedDataByte, 0, encryptedDataByte.length);
                byte[] decryptedDataByte = cipher.doFinal(encryptedDataByte);
                //remove Padding from recieved decrypted Data
                for(datalen=decryptedDataByte.length-1; datalen>0;datalen--) if(decryptedDataByte[datalen] != (byte)(0x00))if(decryptedDataByte[datalen] == (byte)0x80)break;
                // The loop before this scans back from the last byte and stops at the first byte
                // equal to 0x80, or at index 0. The bytes before that index are kept, so AB CD 80
                // 00 ... 00 yields AB CD.
                decryptedResponse = new byte[datalen+2];
                System.arraycopy(decryptedDataByte, 0, decryptedResponse, 0, datalen);
              }
              else{// if there is no recieved data , just copy the sw
                // datalen is still 0 here, so the result holds only the two status bytes.
                decryptedResponse = new byte[datalen+2];
              }
              //attach the sw
              decryptedResponse[decryptedResponse.length-2] = response[response.length-2];
              decryptedResponse[decryptedResponse.length-1] = response[response.length-1];
              
              response = decryptedResponse;

            }catch (Exception e) {
              throw new JCException(-8, null, "Could not decrypt response in sendAPDU()");
            }
          }
          else{
            //remove mac from the response and keep the data, status word
            byte[] decryptedResponse = new byte[response.length-8];
            // At MAC-only levels the 8 MAC bytes are cut out and the status word moved forward, so
            // a 20-byte response becomes 12 bytes.
            System.arraycopy(response, 0, decryptedResponse, 0, response.length-2-8);
            //attach the sw to the end
            System.arraycopy(response, response.length-2, decryptedResponse, response.length-2-8, 2);
            response = decryptedResponse;
          }
          
          // store and return response data
          ((TraceJCTerminal)applet.getCard().getTerminal()).setLastResponse(response);
        }
        return response;
    
      }
    } else
      return response;
  }
  
  /**
   * send extended length apdu with or without SM 
   */
  @Override
  public byte[] sendExtendedLengthAPDU(int inLen, int outLen) {
    // Applies the same protection as sendAPDU, but to applet.extLenApdu with a 7-byte header (Lc
    // in bytes 4 to 6, data from byte 7). The size limit comes from
    // getMaxPayLoadForExtendedLengthApdu, and secured commands carry a 2-byte Le. It shares
    // macChain and sequenceCounter with sendAPDU, so short and extended commands can be mixed in
    // one session.
    int i = 0;
    byte[] response = null;
    byte[] cmac = null;
    byte[] data = null;
    
    sessionMode = 22;
      
    //check for maxApduDataLen
    if (inLen > getMaxPayLoadForExtendedLengthApdu())
      throw new JCException(-3, null, "Maximum command data length exceeded");
    if (messageMode == APDU_PLAIN)  { //C-M-R (none)
      if (inLen < 0) {
        i = 4;
        // The extended form places Lc in bytes 4 to 6 and data from byte 7; Le takes 3 bytes when
        // there is no data and 2 otherwise (the first two bytes of outLen << 8).
        if (outLen >= 0) i = writeLength(applet.extLenApdu, i, outLen);
        return applet.getCard().send(0, applet.extLenApdu, 0, i);
      }
      else {
        i = (7 + inLen);
        setApduLength(applet.extLenApdu, inLen);
        if (outLen >= 0) i = writeLength(applet.extLenApdu, i, outLen << 8) - 1;
        return applet.getCard().send(0, applet.extLenApdu, 0, i);
      }
    }
    else if (messageMode == APDU_CMAC  || messageMode == APDU_CMAC_RMAC) { //C-CMAC
      if (applet.getCard().getChannel() < 4)
        applet.extLenApdu[0] |= 0x04;
      else
        applet.extLenApdu[0] |= 0x20;

      if (sessionState != 1)
        setApduLength(applet.extLenApdu, inLen + 8);
      if (inLen < 0) {
        setApduLength(applet.extLenApdu, 8);
        // Without data, Lc becomes 8 and the MAC covers only the 7-byte header.
        data = new byte[7];
      }
      else {
        data = new byte[7+inLen];
      }
      System.arraycopy(applet.extLenApdu, 0, data, 0, data.length);
      
      /* Build C-MAC */
      try{
        cmac = computeCommandMac(macKey, data);
      }catch(Exception e){
        throw new JCException(-5, null, "Could not generate C-MAC in sendAPDU()");
      }
      //build cmd w/ C-MAC
      System.arraycopy(cmac, 0, applet.extLenApdu, data.length, cmac.length);
      if (outLen >= 0) {
        writeLength(applet.extLenApdu, data.length + cmac.length,  outLen << 8);
        // The send length includes the two Le bytes that writeLength placed after the MAC.
        response = applet.getCard().send(0, applet.extLenApdu, 0, data.length + cmac.length + 2);
      } else {
        response = applet.getCard().send(0, applet.extLenApdu, 0, data.length + cmac.length);
      }  
    }
    else if (messageMode == APDU_CMAC_CDECRYTION || messageMode == APDU_CMAC_RMAC_CDECRYTION || messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION) {
      if (applet.getCard().getChannel() < 4) {
        applet.extLenApdu[0] |= (byte)0x04;
      }
      else {
        applet.extLenApdu[0] |= 0x20;
      }

      if (inLen < 0) {
        setApduLength(applet.extLenApdu, 8);
        data = new byte[7];
        System.arraycopy(applet.extLenApdu, 0, data, 0, data.length);

        /* Build C-MAC */
        try{
          cmac = computeCommandMac(macKey, data);
        }catch(Exception e){
          throw new JCException(-5, null, "Could not generate C-MAC for C-ENC mode in sendAPDU()");
        }
        System.arraycopy(cmac, 0, applet.extLenApdu, data.length, cmac.length);
        if (outLen >= 0) {
          writeLength(applet.extLenApdu, data.length + cmac.length, outLen << 8);
          response = applet.getCard().send(0, applet.extLenApdu, 0, data.length + cmac.length + 2);
        } else {
          response = applet.getCard().send(0, applet.extLenApdu, 0, data.length + cmac.length);
        }
      }
      else {
        byte[] tbuf = new byte[inLen];
        System.arraycopy(applet.extLenApdu, 7, tbuf, 0, inLen);
        // Padding and the counter block work as in sendAPDU; only the data offset (7) and the
        // 3-byte Lc differ.
        byte[] dout = padIso9797(tbuf);
        byte[] seq_counter = new byte[16];
        
        /* Build the 16 byte big-endian sequence counter */
        byte [] temp_seq_counter = BigInteger.valueOf(sequenceCounter).toByteArray();
        if(temp_seq_counter.length > 16) throw new JCException(-8, applet.extLenApdu, "Reached limit in sendAPDU()");
        int pos = seq_counter.length - temp_seq_counter.length;
        for(int j = 0; j < temp_seq_counter.length; j++){
          seq_counter[pos]= temp_seq_counter[j];
          pos++;
        }
        //encrypt padded command data
        try{
          //get IV AES -ECB encrypted 
          byte[] ivBytes = RawAES.aesEncrypt(encKey, seq_counter);
          
          //AES CBC  to encrypt the command data with the IV(seq_counter)
          IvParameterSpec iv = new IvParameterSpec(ivBytes);
          Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
          cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"), iv);
          dout = cipher.doFinal(dout);
          
          //assemble APDU command to send to card
          byte [] dataWithPadding = new byte[7+dout.length];
          System.arraycopy(applet.extLenApdu, 0, dataWithPadding, 0, 7); //copy the header
          System.arraycopy(dout, 0, dataWithPadding, 7, dout.length); //copy the padded data after the header
          setApduLength(dataWithPadding, dout.length + 8); //add 8 bytes for the MAC to the length in header
          
          data = dataWithPadding;
        }
        catch(Exception e){
          throw new JCException(-8, null, "Could not encrypt cmd in sendAPDU()");
        }

        /* Build C-MAC */
        try{
          cmac = computeCommandMac(macKey, data);
        }catch(Exception e){
          throw new JCException(-5, null, "Could not generate C-MAC for C-ENC mode in sendAPDU()");
        }
        System.arraycopy(data, 0, applet.extLenApdu, 0, data.length);
        System.arraycopy(cmac, 0, applet.extLenApdu, data.length, cmac.length);
        if (outLen >= 0) {
          writeLength(applet.extLenApdu, data.length + cmac.length, outLen << 8);
          response = applet.getCard().send(0, applet.extLenApdu, 0, data.length + cmac.length + 2);
        } else {
          response = applet.getCard().send(0, applet.extLenApdu, 0, data.length + cmac.length);
        }
      }
      // Incremented once per command at the encryption levels, whether or not any data was
      // encrypted, so it stays in step with the increments made in sendAPDU.
      sequenceCounter++; //ending with C-{C}-MAC increment sequence counter
    }
    else
      throw new JCException(-3, null, "Security level " + messageMode + " is not supported by SCP11");

    // Response handling matches sendAPDU: the R-MAC is computed over the chaining value, the data
    // and the status word, then the data is optionally decrypted with the 0x80-prefixed counter
    // block for the previous counter value.
    if (messageMode == APDU_CMAC_RMAC || messageMode == APDU_CMAC_RMAC_CDECRYTION || messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION) { //if response is 9000 there must be a R-MAC 
      if (JCUtil.getStatus(response) == 0x9000 && response.length<10){   
        throw new JCException(-7, null, "Malformed response, R-MAC expected");
      }
      if(response.length==2){
        return response;
      }
      else{
        if (messageMode == APDU_CMAC_RMAC || messageMode == APDU_CMAC_RMAC_CDECRYTION || messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION) { 
          //separate to MAC and data
          byte[] respMAC = new byte[8];
          byte[] inputMAC = new byte[macChain.length+response.length-8]; //dataLen = dataFieldLen + mac_chaining_value
          System.arraycopy(response, response.length-2-8, respMAC, 0, 8);        
          System.arraycopy(macChain, 0, inputMAC, 0, macChain.length);
          System.arraycopy(response, 0, inputMAC, macChain.length, response.length-8-2);
          inputMAC[inputMAC.length-2] = response[response.length-2];
          inputMAC[inputMAC.length-1] = response[response.length-1];
          
          // calculate R-MAC
          byte[] rMac = null;
          try {
            rMac = cmacWithPadding(rmacKey, inputMAC);
          } catch (Exception e) {
            throw new JCException(-5, null, "Could not generate MAC for apdu in sendAPDU()");
          }

          if (JCUtil.cmp(respMAC, 0, rMac, 0, 8) != 0)
            throw new JCException(-5, response, "R-MAC invalid");

          /* decrypt the response data when response encryption is enabled */
          if (messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION) {       
            try {
              //remove mac from the response and keep the encyrpted data, status word
              int datalen = 0;
              byte[] decryptedResponse = null;
              if(response.length > 10){
                //received R-ENC + R-MAC (padding has to be removed) 
                //AES-CBC to decrypt the response with the IV(seq_counter)
                byte[] seq_counter = new byte[macChain.length];
                // sequenceCounter-1 is the value used to encrypt this command, because the
                // increment happened after sending.
                byte[] temp_seq_counter = BigInteger.valueOf(sequenceCounter-1).toByteArray(); //sequence counter is already incremented
                System.arraycopy(temp_seq_counter, 0, seq_counter, seq_counter.length - temp_seq_counter.length, temp_seq_counter.length);
                seq_counter[0] = (byte)0x80;//the counter block for the response differs from the one for the command
                byte[] ivBytes = RawAES.aesEncrypt(encKey, seq_counter);
                IvParameterSpec iv = new IvParameterSpec(ivBytes);
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encKey, "AES"), iv);
                byte[] encryptedDataByte = new byte[response.length-8-2];
                
                System.arraycopy(response, 0, encryptedDataByte, 0, encryptedDataByte.length);
                byte[] decryptedDataByte = cipher.doFinal(encryptedDataByte);
                //remove Padding from recieved decrypted Data
                for(datalen=decryptedDataByte.length-1; datalen>0;datalen--) if(decryptedDataByte[datalen] != (byte)(0x00))if(decryptedDataByte[datalen] == (byte)0x80)break;
                // As in sendAPDU, the backward scan stops at the first 0x80 byte or at index 0,
                // and only the bytes before it are kept.
                decryptedResponse = new byte[datalen+2];
                System.arraycopy(decryptedDataByte, 0, decryptedResponse, 0, datalen);
              }
              else{// if there is no recieved data , just copy the sw
                decryptedResponse = new byte[datalen+2];
              }
              //attach the sw
              decryptedResponse[decryptedResponse.length-2] = response[response.length-2];
              decryptedResponse[decryptedResponse.length-1] = response[response.length-1];
              
              response = decryptedResponse;

            }catch (Exception e) {
              throw new JCException(-8, null, "Could not decrypt response in sendAPDU()");
            }
          }
          else{
            //remove mac from the response and keep the data, status word
            byte[] decryptedResponse = new byte[response.length-8];
            System.arraycopy(response, 0, decryptedResponse, 0, response.length-2-8);
            //attach the sw to the end
            System.arraycopy(response, response.length-2, decryptedResponse, response.length-2-8, 2);
            response = decryptedResponse;
          }
          
          // store and return response data
          ((TraceJCTerminal)applet.getCard().getTerminal()).setLastResponse(response);
        }
        return response;
    
      }
    } else
      return response;
  }
  
  /**
   * Appends 0x80 and then zeros up to the next multiple of 16, always adding at least the 0x80
   * byte. Examples: 6 bytes give 16, 15 bytes give 16 (paddingLen 16 means the 0x80 alone
   * completes the block), and 16 bytes give 32.
   */
  private byte[] padIso9797(byte[] dataToBePadded){
    int paddingLen;
    byte[] result;
    paddingLen = 16 - ((dataToBePadded.length+1)%16);

    if(paddingLen != 16){
      result = new byte[dataToBePadded.length+1+paddingLen];
    }else{
      result = new byte[dataToBePadded.length+1];
    }
    System.arraycopy(dataToBePadded, 0, result, 0, dataToBePadded.length);
    // The zero bytes come from the new array's default values; only the 0x80 marker is written.
    result[dataToBePadded.length] = (byte)((0x80));       

    return result;
  }

  /** 
   * helper function to create manual padding for command data to generate C-MAC 
   * 
   */
  public byte[] getPaddedCmdCRO(byte[] data){
    return padIso9797(data);
  }
  
  //this method is not used for SCP11
  @Override
  public int initializeUpdate() {
    return 0;
  }
  
  /**
   * Loads the shell environment and builds the OCE certificate, then reads the card's ECKA
   * certificate with GET DATA tag BF21 and checks it against the CA public key. The key reference
   * in the command data comes from keyIndex and keySet. keyAgreement later reads the card's static
   * public point from the stored result.
   */
  public boolean getSDCertificate(int keyVersion, int algoId) {
    populateEnvironment();
    JCShell.printJCShellDebugMessage(true, "+-------------------------+");
    JCShell.printJCShellDebugMessage(true, "|   GET-SD-CERT COMMAND   |");
    JCShell.printJCShellDebugMessage(true, "+-------------------------+");
    
    int cla = applet.getCard().getCLA();
    applet.setHeader(cla, 0xca, 0xbf, 0x21); 
    // The data field is template A6 with length 4, holding tag 83 with length 2 followed by
    // keyIndex and keySet, which makes Lc 6. Byte 11 is the Le position.
    applet.apdu[4] = 0x06;
    applet.apdu[5] = (byte)0xa6;
    applet.apdu[6] = 0x04;
    applet.apdu[7] = (byte)0x83;
    applet.apdu[8] = 0x02;
    applet.apdu[9] = (byte)keyIndex;
    applet.apdu[10] = (byte)keySet;
    applet.apdu[11] = 0x00;
    // Goes through sendAPDU, so it is wrapped according to the current messageMode.
    byte[] response = sendAPDU(6, 0);
    
    JCShell.printJCShellDebugMessage(true, "GET-DATA CERT.SD.ECKA response  :: " + CardHelper.bytesToHex(response));
    JCUtil.check9000(response);
        
    // The response must hold more than 3 bytes and start with the two-byte tag BF 21; only that
    // outer tag's value is parsed as the certificate.
    if (response == null || response.length <= 3 || response[0] != (byte)0xbf || response[1] != (byte)0x21 ) //check for tag of leaf certificate
      throw new JCException(-4, null, "Failed to get valid certificate.");
    
    //extract certificate value from tlv response
    TlvParser tlvParser = new TlvParser(response, true);
    final byte[] certificateData = tlvParser.getNextTagValue(tlvParser.getNextTwoByteTag());

    try {
      sdCertificate = new CertificateECKA(null, certificateData);
    }
    catch (Exception e) {
      throw new JCException(-4, null, "Failed to parse certificate.\n" + e.getMessage());
    }

    // Checks the card certificate against caPublicKey, which populateEnvironment loaded at the top
    // of this method.
    sdCertificate.verifyECKACertificate(caPublicKey);
    JCShell.printJCShellDebugMessage(true, "CERT.SD.ECKA Data :: ");
    JCShell.printJCShellDebugMessage(true, sdCertificate.toString());
    sdCertificate.verifyECKACertificate(caPublicKey);
    return true;
  }
  
  /**
   * SCP11a step that sends the signed OCE certificate with PERFORM SECURITY OPERATION and, once
   * the card answers 9000, records that it succeeded so keyAgreement accepts an A variant. It
   * needs the oceCertificate built by getSDCertificate and rejects the B variants.
   */
  public void performSecurityOperations(int keyIdentifier, int keyVersion){
    if (scpVersion < SCP_11_A_00 || scpVersion > SCP_11_A_03) {
      throw new JCException(-7, null, "PERFORM SECURITY OPERATION command is specific to SCP11a only.");
    } else {
      byte[] certificate = oceCertificate.getCertificateAsTlvStructure();
      checkPerformSecurityResponse(sendPerformSecurityOperation(keyIdentifier, keyVersion, certificate));
      securityOperationPerformed = true;
    }
    
  }

  /**
   * Places the certificate TLV after a one-byte Lc, with INS 2A, P1 the key identifier and P2 the
   * key version, and sends it through sendAPDU with Le 00. The single Lc byte and getMaxPayload
   * limit the certificate size.
   */
  private byte[] sendPerformSecurityOperation(int keyIdentifier, int keyVersion, byte[] command) {
    byte[] certificateData = command;
    int certificateLen = certificateData.length;
  
    int cla = applet.getCard().getCLA();
    applet.setHeader(cla, 0x2a, keyIdentifier, keyVersion);
    applet.apdu[4] = (byte)certificateLen;
    System.arraycopy(certificateData, 0, applet.apdu, 5, certificateLen);
    // sendAPDU places the Le byte itself, after the MAC when one is added, because outLen is 0.
    applet.apdu[5+certificateLen] = 0x00;
    byte[] response = sendAPDU(certificateLen, 0);
    
    return response;
  }

  /**
   * Maps the status word to an error message; only 9000 returns, and every other value throws.
   * Bytes 0 and 1 are read as the status word, which holds only for a response that carries no
   * data.
   */
  private void checkPerformSecurityResponse(byte[] response) {
    
    if (response[0] == (byte)0x66 && response[1] == (byte)0x00) {
      throw new JCException(-5, response, "Verification of the certificate failed");
    } else if (response[0] == (byte)0x66 && response[1] == (byte)0x40) {
      throw new JCException(-5, response, "Certificate not in whitelist");
    } else if (response[0] == (byte)0x6A && response[1] == (byte)0x80) {
      throw new JCException(-5, response, "Incorrect values in command data");
    } else if (response[0] == (byte)0x6A && response[1] == (byte)0x88) {
      throw new JCException(-5, response, "Referenced PK.CA-KLOC.ECDSA (Public key of OCE used for signature operation) not found");
    } else if (response[0] == (byte)0x90 && response[1] == (byte)0x00) { //successfull response
      return;
    } else {
      throw new JCException(-5, response, "Perform Security Operation Failed.");
    }
  }
  
  /**
   * Runs SCP11a key agreement; only the two R-MAC levels are accepted. The session is flushed,
   * scpVersion is restored because flush zeroes it, and the card's receipt becomes the first MAC
   * chaining value. Afterwards the session runs at securityLevel with sequenceCounter 1 and
   * sessionState 2.
   */
  public void mutualAuthenticate(int securityLevel, int scpVersion){
    JCShell.printJCShellDebugMessage(true, "+---------------------------------+");
    JCShell.printJCShellDebugMessage(true, "|   MUTUAL AUTHENTICATE COMMAND   |");
    JCShell.printJCShellDebugMessage(true, "+---------------------------------+");
    if( securityLevel != APDU_CMAC_RMAC && securityLevel != APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION )
      throw new JCException(-3, null, "security level not supported");
    flush();
    this.scpVersion = scpVersion;
    // The previous session's state is cleared, so the authentication command itself is sent
    // without secure messaging; securityLevel applies after the key agreement.
    macChain = keyAgreement(securityLevel);
    sessionState = 2;
    this.messageMode = securityLevel;
    sequenceCounter = 1;
  }
  
  /**
   * Apart from its banner, it takes the same steps as mutualAuthenticate. The INS chosen in
   * keyAgreement (82 or 88) follows the scpVersion passed in, not which of the two methods is
   * called.
   */
  public void internalAuthenticate(int securityLevel, int scpVersion){
    JCShell.printJCShellDebugMessage(true, "+-----------------------------------+");
    JCShell.printJCShellDebugMessage(true, "|   INTERNAL AUTHENTICATE COMMAND   |");
    JCShell.printJCShellDebugMessage(true, "+-----------------------------------+");
    if( securityLevel != APDU_CMAC_RMAC && securityLevel != APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION )
      throw new JCException(-3, null, "security level not supported");
    flush();
    this.scpVersion = scpVersion;
    macChain = keyAgreement(securityLevel);
    sessionState = 2;
    this.messageMode = securityLevel;
    sequenceCounter = 1;
  }
  
  /**
   * Sends the authentication command from getDataFieldForAuthentication, parses the card's
   * ephemeral point and receipt, and combines two ECDH secrets into ShS. It then derives five
   * session keys with SharedInfo and returns the receipt only after verifying it. encKey, macKey,
   * rmacKey and dekKey are set as a side effect.
   */
  private byte[] keyAgreement(int securityLevel){
    final byte[] receipt; 
    byte[] dataField;
    int cla = applet.getCard().getCLA();
    
    //Build keyAgreement APDU command 
    if (scpVersion >= SCP_11_A_00 && scpVersion <= SCP_11_A_03) {
      // A variants need the card to have accepted the OCE certificate first; without that flag the
      // command is never sent.
      if(!securityOperationPerformed)
        throw new JCException(-7, null, "PERFORM SECURITY OPERATION command must be executed before MUTUAL AUTHENTICATE command.");
      // P1 is keySet and P2 is keyIndex, the reverse of their order in the GET DATA key reference.
      applet.setHeader(cla, 0x82, keySet, keyIndex);
    } else if (scpVersion >= SCP_11_B_00 && scpVersion <= SCP_11_B_03) {
      applet.setHeader(cla, 0x88, keySet, keyIndex);
    }
    // This call also generates a new OCE ephemeral key pair and sets keyLength, and both are used
    // further down.
    dataField = getDataFieldForAuthentication(securityLevel);
    applet.apdu[4] = (byte)dataField.length;
    System.arraycopy(dataField, 0, applet.apdu, 5, dataField.length);
    applet.apdu[5+dataField.length] = 0x00;
    byte[] response = sendAPDU(dataField.length, 0);
    
    //parse TLV response from MUTUAL AUTHENTICATE OR INTERNAL AUTHENTICATE
    if (response.length == 2) {
      // For an A or B version, any two-byte response throws, even a bare 9000, because key
      // agreement needs the ephemeral point and the receipt.
      if (response[0] == (byte)0x6A && response[1] == (byte)0x80) {
        throw new JCException(-5, response, "Incorrect values in command data");
      } else if (scpVersion >= SCP_11_A_00 && scpVersion <= SCP_11_A_03 && response[0] == (byte)0x6A && response[1] == (byte)0x88) {
        throw new JCException(-5, response, "One of following referenced data elements is not found : SK.SD.ECSDA / PK.OCE.ECKA / SIN / SDIN");
      } else if (scpVersion >= SCP_11_A_00 && scpVersion <= SCP_11_A_03) {
        throw new JCException(-5, response, "MUTUAL AUTHENTICATE command failed.");
      } else if (scpVersion >= SCP_11_B_00 && scpVersion <= SCP_11_B_03) {
        throw new JCException(-5, response, "INTERNAL AUTHENTICATE command failed.");
      }
    }

    TlvParser tlvParser = new TlvParser(response, true);
    // Tag 5F49 carries the card's ephemeral public point and tag 86 the receipt, which must be 16
    // bytes.
    byte[] ePkSd = tlvParser.getNextTagValue(new byte[]{0x5F, 0x49});
    receipt = tlvParser.getNextTagValue(new byte[]{(byte)0x86});

    JCShell.printJCShellDebugMessage(true, "+--------------------------+");
    JCShell.printJCShellDebugMessage(true, "|  ePK.SD.ECKA & Receipt   |");
    JCShell.printJCShellDebugMessage(true, "+--------------------------+");
    JCShell.printJCShellDebugMessage(true, "ePK.SD.ECKA :: " + CardHelper.bytesToHex(ePkSd));
    JCShell.printJCShellDebugMessage(true, "Receipt     :: " + CardHelper.bytesToHex(receipt));

    if (receipt.length != 16)
      throw new JCException(-5, response, "Incorrect receipt length");

    //calculate shared secret key
    byte[] sharedSecret = null;
    // Points are 0x04 followed by X and Y, so for a 65-byte point X is bytes 1 to 32 and Y is
    // bytes 33 to 64.
    byte[] x = CardHelper.copyRange(sdCertificate.getPublicKeyQ(), 1, (sdCertificate.getPublicKeyQ().length - 1) / 2);
    byte[] y = CardHelper.copyRange(sdCertificate.getPublicKeyQ(), (sdCertificate.getPublicKeyQ().length - 1) / 2 + 1, (sdCertificate.getPublicKeyQ().length - 1) / 2);
    // Static secret ShSs: the card's static point with the OCE static private key for A, or with
    // the OCE ephemeral private key for B.
    if (scpVersion >= SCP_11_A_00 && scpVersion <= SCP_11_A_03) {
      sharedSecret = oceCertificate.getEccCrypto().calcSharedsecret(x, y, oceCertificate.getPrivateKey());
    } else if (scpVersion >= SCP_11_B_00 && scpVersion <= SCP_11_B_03){
      sharedSecret = oceCertificate.getEccCrypto().calcSharedsecret(x, y, oceCertificate.getEphemeralPrivateKey());
    }

    x = CardHelper.copyRange(ePkSd, 1, (ePkSd.length - 1) / 2);
    y = CardHelper.copyRange(ePkSd, (ePkSd.length - 1) / 2 + 1, (ePkSd.length - 1) / 2);
    // Ephemeral secret ShSe: the card's ephemeral point with the OCE ephemeral private key, in
    // both variants.
    byte[] sharedSecretE = oceCertificate.getEccCrypto().calcSharedsecret(x, y, oceCertificate.getEphemeralPrivateKey());
    sharedSecretE = normalizeSharedSecret(sharedSecretE);
    sharedSecret = normalizeSharedSecret(sharedSecret);
    // ShS is ShSe followed by ShSs, for example 64 bytes for two 32-byte secrets.
    byte[] shS = new byte[sharedSecretE.length+sharedSecret.length];
    System.arraycopy(sharedSecretE, 0, shS, 0, sharedSecretE.length);
    System.arraycopy(sharedSecret, 0, shS, sharedSecretE.length, sharedSecret.length);

    JCShell.printJCShellDebugMessage(true, "+-------------------+");
    JCShell.printJCShellDebugMessage(true, "|   Shared Secret   |");
    JCShell.printJCShellDebugMessage(true, "+-------------------+");
    JCShell.printJCShellDebugMessage(true, "ShSs :: " +CardHelper.bytesToHex(sharedSecret));
    JCShell.printJCShellDebugMessage(true, "ShSe :: " +CardHelper.bytesToHex(sharedSecretE));
    JCShell.printJCShellDebugMessage(true, "ShS  :: " +CardHelper.bytesToHex(shS));
    
    // Calculate Shared Info
    byte[] shared_Info = null;
    // SharedInfo is key usage, key type 0x88 and key length; for _01 and _03 it continues with the
    // length-prefixed host ID, SD ID number and SD image number. Example: variant _00 at the
    // C-MAC/R-MAC level with 16-byte keys gives 34 88 10.
    if (scpVersion == SCP_11_A_01 || scpVersion == SCP_11_A_03 || scpVersion == SCP_11_B_01 || scpVersion == SCP_11_B_03) { 
      shared_Info = new byte[4+oceHostId.length+1+sdIdNumber.length+1+sdImageNumber.length];
    } else {
      shared_Info = new byte[3];
    }
    int index = 0;
    // 0x34 for the C-MAC/R-MAC level and 0x3C otherwise; the authenticate methods admit only these
    // two levels, so this matches the key usage sent in the command data.
    if (securityLevel == APDU_CMAC_RMAC) {
      shared_Info[index++] = 0x34;
    } else {
      shared_Info[index++] = 0x3c;
    }

    shared_Info[index++] = (byte)0x88;
    shared_Info[index++] = (byte)keyLength;
    
    if (scpVersion == SCP_11_A_01 || scpVersion == SCP_11_A_03 || scpVersion == SCP_11_B_01 || scpVersion == SCP_11_B_03) {
      // Each length prefix is a single byte.
      shared_Info[index++] = (byte)oceHostId.length;
      System.arraycopy(oceHostId, 0, shared_Info, index, oceHostId.length);
      index += oceHostId.length;

      shared_Info[index++] = (byte) sdIdNumber.length;
      System.arraycopy(sdIdNumber, 0, shared_Info, index, sdIdNumber.length);
      index += (byte) sdIdNumber.length;

      shared_Info[index++] = (byte) sdImageNumber.length;
      System.arraycopy(sdImageNumber, 0, shared_Info, index, sdImageNumber.length);
    }
    
    
    JCShell.printJCShellDebugMessage(true, "SharedInfo :: "+ CardHelper.bytesToHex(shared_Info));
    
    // calculate Session Keys
    ArrayList keys = deriveSessionKeys(shS, shared_Info, 5 * keyLength * 8, keyLength * 8);
    // The derivation asks for 5 * keyLength * 8 bits of keys of keyLength * 8 bits each, so
    // 16-byte keys need 640 bits. The keys are taken in the order receipt key, ENC, C-MAC, R-MAC,
    // DEK.
    byte[] RECEIPT_KEY = (byte[]) keys.get(0);
    encKey = (byte[]) keys.get(1);
    macKey = (byte[]) keys.get(2);
    rmacKey = (byte[]) keys.get(3);
    dekKey = (byte[]) keys.get(4);

    JCShell.printJCShellDebugMessage(true, "+------------------+");
    JCShell.printJCShellDebugMessage(true, "|   Session Keys   |");
    JCShell.printJCShellDebugMessage(true, "+------------------+");
    JCShell.printJCShellDebugMessage(true, "RECEIPT KEY :: " + CardHelper.bytesToHex(RECEIPT_KEY));
    JCShell.printJCShellDebugMessage(true, "ENC KEY     :: " + CardHelper.bytesToHex(encKey));
    JCShell.printJCShellDebugMessage(true, "MAC KEY     :: " + CardHelper.bytesToHex(macKey));
    JCShell.printJCShellDebugMessage(true, "RMAC KEY    :: " + CardHelper.bytesToHex(rmacKey));
    JCShell.printJCShellDebugMessage(true, "DEK KEY     :: " + CardHelper.bytesToHex(dekKey));

    // calculate Receipt and matched against the received one
    if (!verifyReceipt(dataField, ePkSd, receipt, RECEIPT_KEY)) {
      throw new JCException(-5, null, "Failed to verify receipt.");
    }
    // The receipt was checked against a CMAC over the whole command data sent above plus the
    // card's ephemeral point. The caller stores it as macChain, so the first secured command
    // chains from it.
    return receipt;
  }

  /**
   * Shared secrets whose length differs from the curve's coordinate length are adjusted: a leading
   * zero byte is dropped, or otherwise the value is left-padded with zeros to the coordinate
   * length. For example, on a 256 bit curve 33 bytes starting with 0 becomes 32 bytes, and 31
   * bytes becomes 32.
   */
  private byte[] normalizeSharedSecret(byte[] shS) {
    int len = shS.length;
    // The coordinate length comes from the OCE ephemeral point: (65 - 1) / 2 = 32 for a 65-byte
    // point. getDataFieldForAuthentication must therefore have run before this.
    int fieldLen = (ephemeralPublicKeyQ.length - 1) / 2;
    if (len != fieldLen) {
      if (shS[0] == 0) {
        shS = CardHelper.copyRange(shS, 1, shS.length - 1);
      } else {
        byte[] nextShS = new byte[fieldLen];
        System.arraycopy(shS, 0, nextShS, fieldLen - len, shS.length);
        shS = nextShS;
      }
    }
    return shS;
  }

  /**
   * Builds the authentication command data: template A6 holding tag 90 (key ID 0x11 and a variant
   * byte), tag 95 (key usage), tag 80 (key type 0x88), tag 81 (key length) and, for _01 and _03,
   * tag 84 (host ID). It is followed by tag 5F49 carrying a newly generated OCE ephemeral public
   * point. It sets keyLength and ephemeralPublicKeyQ, which keyAgreement and normalizeSharedSecret
   * read next.
   */
  public byte[] getDataFieldForAuthentication(int securityLevel) {
    final int keyIdentifier = 0x11;
    final byte[] controlReference, oceEphemeralPublicKey;

    //Control Reference Template for Key Agreement
    int suId = 0x01;
    // The variant byte is 0x01 for A and 0x00 for B, with 0x04 added for _01 and _03; A_01 gives
    // 0x05 and B_03 gives 0x04.
    if (scpVersion >= SCP_11_A_00 && scpVersion <= SCP_11_A_03){
      suId = 0x01;
    } else if(scpVersion >= SCP_11_B_00 && scpVersion <= SCP_11_B_03){
      suId = 0x00;
    }
    if (scpVersion == SCP_11_A_01 || scpVersion == SCP_11_A_03 || scpVersion == SCP_11_B_01 || scpVersion == SCP_11_B_03) {
      suId |= 0x04;
    }
    controlReference = TlvGenerator.getTlvFormat((byte)0x90, new byte[]{(byte)keyIdentifier, (byte)suId});

    int kaType = 0x34;
    // Key usage 0x34 is chosen for the C-MAC/R-MAC level before the variant is looked at; every
    // other level gets 0x3C.
    if(securityLevel == APDU_CMAC_RMAC) {
      kaType = 0x34; //C-MAC
    } else if (securityLevel == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION || scpVersion == SCP_11_A_02 || scpVersion == SCP_11_A_03 || scpVersion == SCP_11_B_02 || scpVersion == SCP_11_B_03){
      kaType = 0x3c; //C-MAC + encryption
    }
    byte[] kaTypeTlv = TlvGenerator.getTlvFormat((byte)0x95, (byte)kaType);

    final byte[] kvn = TlvGenerator.getTlvFormat((byte)0x80, (byte)0x88);
    
    // calculate key length
    int Sd_Q_LengthBits = oceCertificate.getPrivateKey().length * 8;
    // The key length follows the OCE static private key size in bits: 32 bytes (256 bits) give 16,
    // 48 bytes give 24, 64 bytes or more give 32, and anything under 32 bytes gives 16.
    if (256 <= Sd_Q_LengthBits && Sd_Q_LengthBits <= 383) {
      keyLength = 16;
    } else if (384 <= Sd_Q_LengthBits && Sd_Q_LengthBits <= 511) {
      keyLength = 24;
    } else if (512 <= Sd_Q_LengthBits) {
      keyLength = 32;
    } else {
      keyLength = 16;
    }

    final byte[] kvnTlv = TlvGenerator.getTlvFormat((byte)0x81, (byte)keyLength);

    byte[] oceHostIdTlv = null;
    if (scpVersion == SCP_11_A_01 || scpVersion == SCP_11_A_03 || scpVersion == SCP_11_B_01 || scpVersion == SCP_11_B_03) { 
      oceHostIdTlv = TlvGenerator.getTlvFormat((byte)0x84, oceHostId); //OCE.HOSTID
    }
    
    final ByteBuffer controlRefTemplatebuffer = ByteBuffer.allocate(controlReference.length + kaTypeTlv.length 
       + kvn.length + kvnTlv.length + (oceHostIdTlv != null ? oceHostIdTlv.length : 0));
    controlRefTemplatebuffer.put(controlReference);
    controlRefTemplatebuffer.put(kaTypeTlv);
    controlRefTemplatebuffer.put(kvn);
    controlRefTemplatebuffer.put(kvnTlv);
    
    if (oceHostIdTlv != null) {
      controlRefTemplatebuffer.put(oceHostIdTlv);
    }

    byte[] controlRefTlv = TlvGenerator.getTlvFormat((byte)0xa6, controlRefTemplatebuffer.array());

    // A new ephemeral pair is made for each authentication; a false return from the generator is
    // turned into the same JCException as an exception thrown by it.
    try {
      //Generate ephemeral EC key pair
      if (!oceCertificate.generateEphemeralKeyPair()) throw new Exception();
      ephemeralPublicKeyQ = oceCertificate.getEphemeralPublicKeyQ();
      JCShell.printJCShellDebugMessage(true, "+----------------------------+");
      JCShell.printJCShellDebugMessage(true, "|   OCE Ephemeral Key Pair   |");
      JCShell.printJCShellDebugMessage(true, "+----------------------------+");
      JCShell.printJCShellDebugMessage(true, "ePK.OCE.ECKA :: "+ CardHelper.bytesToHex(ephemeralPublicKeyQ));
      JCShell.printJCShellDebugMessage(true, "eSK.OCE.ECKA  :: "+ CardHelper.bytesToHex(oceCertificate.getEphemeralPrivateKey()));
      oceEphemeralPublicKey = TlvGenerator.getTlvFormat(new byte[]{0x5f, 0x49}, ephemeralPublicKeyQ);
    }
    catch (Exception e) {
      throw new JCException(-8, null, "Failed to generate OCE ephemeral key pair.");
    }

    final ByteBuffer authDataBuffer = ByteBuffer.allocate(controlRefTlv.length + oceEphemeralPublicKey.length);
    authDataBuffer.put(controlRefTlv);
    authDataBuffer.put(oceEphemeralPublicKey);
    return authDataBuffer.array();
  }
  
  /**
   * Big-endian four bytes, so 1 becomes 00 00 00 01; used as the block counter in key derivation.
   */
  private byte[] intToBytes4(int value) {
    final ByteBuffer buffer = ByteBuffer.allocate(4);
    buffer.putInt(value);
    return buffer.array();
  }
  
  /**
   * The hash input is the secret, then the counter, then SharedInfo.
   */
  private byte[] hashConcatenated(final byte[] shS, final byte[] counter, final byte[] shared_Info, String algorithm)  {
    final ByteBuffer buffer = ByteBuffer.allocate(shS.length + counter.length + shared_Info.length);
    buffer.put(shS);
    buffer.put(counter);
    buffer.put(shared_Info);
    return digestWithProvider(buffer.array(), 0, buffer.array().length, algorithm);
  }
  
  /**
   * Registers the Bouncy Castle provider if it is absent and returns null only if it still cannot
   * be found. Because getInstance is called with the algorithm name alone, any registered provider
   * may supply the digest.
   */
  private static byte[] digestWithProvider(byte[] data, int offset, int length, String algoName)
  {
      if (Security.getProvider("BC") == null) {
          Security.addProvider(new BouncyCastleProvider());
      }
      if (Security.getProvider("BC") == null) {
          return null;
      }

    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance(algoName);
    }
    catch (NoSuchAlgorithmException e) {
      throw new JCException(-8, null, "Failed to generate Session keys.");
    }
    digest.update(data, offset, length);
    return digest.digest();
  }
  
  /**
   * Counter-mode SHA-256 derivation: block i, with the counter starting at 1, is the SHA-256 of
   * the secret, the 4-byte counter and SharedInfo, repeated until keyParamLen bits are covered.
   * With 128-bit keys each hash yields two keys, so 640 bits need three hashes and give six keys,
   * of which keyAgreement uses five. With 256-bit keys each hash is one key, and 1280 bits give
   * five. Any other keyBitLen throws.
   */
  protected ArrayList deriveSessionKeys(byte[] secret, byte[] shared_Info, int keyParamLen, int keyBitLen){
    int hashLength = 256;
    int iter = keyParamLen / hashLength;
    byte[] byteHeader;
    JCShell.printJCShellDebugMessage(true, "+-------------------------+");
    JCShell.printJCShellDebugMessage(true, "|   Derive session keys   |");
    JCShell.printJCShellDebugMessage(true, "+-------------------------+");
    JCShell.printJCShellDebugMessage(true, "shared secret        :: " + CardHelper.bytesToHex(secret));
    JCShell.printJCShellDebugMessage(true, "shared info          :: " + CardHelper.bytesToHex(shared_Info));
    JCShell.printJCShellDebugMessage(true, "total KeyData Length :: " + keyParamLen);
    JCShell.printJCShellDebugMessage(true, "key Bit Length       :: " + keyBitLen);
    ArrayList keyGroup = new ArrayList();
   
    // Rounds iter up: 640 / 256 = 2 covers only 512 bits, so iter becomes 3.
    if ((hashLength  * iter) < keyParamLen) iter++;

    for (int i = 0; i < iter; i++)  {
      byteHeader = intToBytes4(i + 1);
      byte[] Zhi = hashConcatenated(secret, byteHeader, shared_Info, "SHA-256");
      if(keyBitLen == 256){
        keyGroup.add(Zhi);
      }else if(keyBitLen == 128){
        keyGroup.add(CardHelper.copyRange(Zhi, 0, Zhi.length/2));
        keyGroup.add(CardHelper.copyRange(Zhi, Zhi.length/2, Zhi.length/2));
      }
      else{
        throw new JCException(-3, null, "KeyBitLength not supported");
      }
    }
    return keyGroup;
  }

  /**
   * Reads the CA keys, the SD and host identifiers and the OCE certificate fields from shell
   * variables, and fails with a list of any that are missing. It then builds the OCE certificate
   * from them and signs it with the CA private key, storing the results in static fields that the
   * whole session uses.
   */
  private void populateEnvironment(){
    //Parse variables from JCshell
    caPublicKey = CardHelper.parseHexOrNull(JCShell.getVariable(PK_CA_KLCC_VAR)); //PK.CA-KLCC.ECDSA
    caPrivateKey = CardHelper.parseHexOrNull(JCShell.getVariable(SK_CA_KLOC_VAR)); //SK.CA-KLOC.ECDSA
    sdIdNumber = CardHelper.parseHexOrNull(JCShell.getVariable(SD_ID_NUMBER_VAR)); //SD.ID.NUMBER
    sdImageNumber = CardHelper.parseHexOrNull(JCShell.getVariable(SD_IMAGE_NUMBER_VAR)); //SD.IMAGE.NUMBER
    oceHostId = CardHelper.parseHexOrNull(JCShell.getVariable(OCE_HOSTID_VAR)); //OCE.HOSTID
    
    byte[] serialNumber = CardHelper.parseHexOrNull(JCShell.getVariable(SERIAL_VAR));
    byte[] certificateAuthority = CardHelper.parseHexOrNull(JCShell.getVariable(CAID_VAR));
    byte[] subjectIdentifier = CardHelper.parseHexOrNull(JCShell.getVariable(SUBJID_VAR));
    byte[] keyUsage = CardHelper.parseHexOrNull(JCShell.getVariable(KEYUSE_VAR));
    byte[] effectiveDate = CardHelper.parseHexOrNull(JCShell.getVariable(EFFECTIVE_DATE_VAR));
    byte[] expirationDate = CardHelper.parseHexOrNull(JCShell.getVariable(EXPIRATION_DATE_VAR));
    byte[] caseCdomImageNr = CardHelper.parseHexOrNull(JCShell.getVariable(CASE_CDOM_IMG_NR_VAR));
    byte[] discretionaryData = CardHelper.parseHexOrNull(JCShell.getVariable(DISCR_DATA_VAR));

    // populating oce certificate
    byte[] pkxa = CardHelper.parseHexOrNull(JCShell.getVariable(PKX_OCE_ECKA_VAR));
    byte[] pkya = CardHelper.parseHexOrNull(JCShell.getVariable(PKY_OCE_ECKA_VAR));
    byte[] curveId = CardHelper.parseHexOrNull(JCShell.getVariable(CERT_OCE_CURVE_VAR));
    // Any format value other than BER, including an unset variable, selects the non-BER form.
    boolean isBERFormat =  "BER".equalsIgnoreCase(JCShell.getVariable(DISCR_DATA_FORMAT_VAR));
    byte[] privateKey = CardHelper.parseHexOrNull(JCShell.getVariable(SK_OCE_ECKA_VAR));
    
    // CASECDOMIMGNR and the discretionary-data format are not part of this check; they are listed
    // only when some other required variable is missing.
    if (caPublicKey == null || caPrivateKey == null ||
        serialNumber == null || certificateAuthority == null ||
        subjectIdentifier == null || keyUsage == null ||
        effectiveDate == null || expirationDate == null || 
        discretionaryData == null || 
        pkxa == null || pkya == null || curveId == null || privateKey == null ||
        oceHostId == null ||
        sdIdNumber == null || sdImageNumber == null) {
      JCShell.error("Below is list of variables which are not found.");
      if (caPublicKey == null)  JCShell.error(PK_CA_KLCC_VAR);
      if (caPrivateKey == null)  JCShell.error(SK_CA_KLOC_VAR);
      if (sdIdNumber == null)  JCShell.error(SD_ID_NUMBER_VAR);
      if (sdImageNumber == null)  JCShell.error(SD_IMAGE_NUMBER_VAR);
      if (serialNumber == null)  JCShell.error(SERIAL_VAR);
      if (certificateAuthority == null)  JCShell.error(CAID_VAR);
      if (subjectIdentifier == null)  JCShell.error(SUBJID_VAR);
      if (keyUsage == null)  JCShell.error(KEYUSE_VAR);
      if (effectiveDate == null)  JCShell.error(EFFECTIVE_DATE_VAR);
      if (expirationDate == null)  JCShell.error(EXPIRATION_DATE_VAR);
      if (caseCdomImageNr == null)  JCShell.error(CASE_CDOM_IMG_NR_VAR);
      if (discretionaryData == null)  JCShell.error(DISCR_DATA_VAR);
      if (JCShell.getVariable(DISCR_DATA_FORMAT_VAR) == null)  JCShell.error(DISCR_DATA_FORMAT_VAR);
      if (pkxa == null)  JCShell.error(PKX_OCE_ECKA_VAR);
      if (pkya == null)  JCShell.error(PKY_OCE_ECKA_VAR);
      if (privateKey == null)  JCShell.error(SK_OCE_ECKA_VAR);
      if (curveId == null)  JCShell.error(CERT_OCE_CURVE_VAR);
      if (oceHostId == null)  JCShell.error(OCE_HOSTID_VAR);
      
      throw new JCException(-8, null,
          "Please define " + PK_CA_KLCC_VAR + ", " + SK_CA_KLOC_VAR  +" & CERT.OCE.ECKA variables before initializing SCP11 session.");
    }
    // The OCE public key is assembled as an uncompressed point, 0x04 followed by X and Y; 32-byte
    // coordinates give 65 bytes.
    final ByteBuffer recipientIdentifier = ByteBuffer.allocate(1 + pkxa.length + pkya.length);
    recipientIdentifier.put((byte)0x04);
    recipientIdentifier.put(pkxa);
    recipientIdentifier.put(pkya);
    final byte[] publicKeyQ = recipientIdentifier.array();
    
    // The certificate is built from the parsed fields and then signed just below with
    // SK.CA-KLOC.ECDSA, so its TLV form is ready for performSecurityOperations.
    oceCertificate = new CertificateECKA(privateKey, serialNumber, certificateAuthority, subjectIdentifier,
      keyUsage, 
        effectiveDate, 
        expirationDate,
        caseCdomImageNr,
        discretionaryData, 
        isBERFormat, 
            publicKeyQ, 
        curveId, 
        null);
    
    //sign the certificate using the CA's private key
    oceCertificate.signCertificate(caPrivateKey);
    
    JCShell.printJCShellDebugMessage(true, "+---------------------------------+");
    JCShell.printJCShellDebugMessage(true, "|   populate environment values   |");
    JCShell.printJCShellDebugMessage(true, "+---------------------------------+");
    JCShell.printJCShellDebugMessage(true, PK_CA_KLCC_VAR + " :: "+ CardHelper.bytesToHex(caPublicKey));
    JCShell.printJCShellDebugMessage(true, SK_CA_KLOC_VAR + " :: "+ CardHelper.bytesToHex(caPrivateKey));
    JCShell.printJCShellDebugMessage(true, SD_ID_NUMBER_VAR + " :: "+ CardHelper.bytesToHex(sdIdNumber));
    JCShell.printJCShellDebugMessage(true, SD_IMAGE_NUMBER_VAR + " :: "+ CardHelper.bytesToHex(sdImageNumber));
    JCShell.printJCShellDebugMessage(true, OCE_HOSTID_VAR + " :: "+ CardHelper.bytesToHex(oceHostId));

    JCShell.printJCShellDebugMessage(true, "+-------------------------------------+");
    JCShell.printJCShellDebugMessage(true, "|           OCE Certificate           |");
    JCShell.printJCShellDebugMessage(true, "+-------------------------------------+");
    JCShell.printJCShellDebugMessage(true, oceCertificate.toString());
    
  }
  
  //Verify the recipt from the card against the recipt which is calculated 
  private boolean verifyReceipt(final byte[] oceEphemeralPublicKey, final byte[] eSkSd, final byte[] receipt, final byte[] RECEPT_KEY) {
    // The receipt input is the first argument, which is the full authentication command data
    // passed by keyAgreement, followed by the card's ephemeral point wrapped again in tag 5F49.
    // The AES-CMAC of that input under the receipt key must match all 16 received bytes.
    final byte[] inputAuthentication = TlvGenerator.getTlvFormat(new byte[]{(byte)0x5F, (byte)0x49}, eSkSd);

    ByteBuffer receiptBuffer = ByteBuffer.allocate(oceEphemeralPublicKey.length + inputAuthentication.length);
    receiptBuffer.put(oceEphemeralPublicKey);
    receiptBuffer.put(inputAuthentication); 
    byte[] cMacInput = receiptBuffer.array(); 
    
    byte[] cMacOutput = aesCmac(cMacInput, RECEPT_KEY);

    JCShell.printJCShellDebugMessage(true, "+--------------------+");
    JCShell.printJCShellDebugMessage(true, "|   Verify Receipt   |");
    JCShell.printJCShellDebugMessage(true, "+--------------------+");
    JCShell.printJCShellDebugMessage(true, "receipt from on-card         :: " + CardHelper.bytesToHex(receipt));
    JCShell.printJCShellDebugMessage(true, "receipt key                  :: " + CardHelper.bytesToHex(RECEPT_KEY));
    JCShell.printJCShellDebugMessage(true, "input for " + "receipt" + " generation :: " + CardHelper.bytesToHex(cMacInput));
    JCShell.printJCShellDebugMessage(true, "generated " + "receipt" + "            :: " + CardHelper.bytesToHex(cMacOutput));
    if (JCUtil.cmp(cMacOutput, 0, receipt, 0, 16) != 0) { 
      return false;
    }
    return true;
  }
}
