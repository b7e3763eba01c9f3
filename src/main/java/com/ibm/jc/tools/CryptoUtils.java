package com.ibm.jc.tools;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one Cipher per algorithm and mode, all without padding. Input must therefore already be a
 * multiple of the block size: 8 bytes for DES and 3DES, 16 for AES. Each call re-initializes the
 * shared Cipher, and Cipher objects are not thread-safe, so one instance must not be used from
 * several threads at once.
 */
public class CryptoUtils {
    private Cipher tripleDesCipherCbc;
    private Cipher tripleDesCipherEcb;
    private Cipher singleDesCipherCbc;
    private Cipher singleAesCipherEcb;
    private Cipher aesCipherCbc;
    
    public Cipher getTripleDesCipherCbc() {       
        return tripleDesCipherCbc;
    }
    
    public Cipher getTripleDesCipherEcb() {
        return tripleDesCipherEcb;
    }
    
    public Cipher getSingleDesCipherCbc() {
        return singleDesCipherCbc;
    }
    
    public Cipher getSingleAesCipherEcb() {
        return singleAesCipherEcb;
    }
    
    Cipher getAesCipherCbc() {
        return aesCipherCbc;
    }

    /**
     * Throws if the provider lacks any of the five transformations, so a constructed instance has
     * every cipher set.
     */
    public CryptoUtils() throws NoSuchAlgorithmException, NoSuchPaddingException {              
        tripleDesCipherCbc = Cipher.getInstance("DESede/CBC/NoPadding");
        tripleDesCipherEcb = Cipher.getInstance("DESede/ECB/NoPadding");
        singleDesCipherCbc = Cipher.getInstance("DES/CBC/NoPadding");
        singleAesCipherEcb = Cipher.getInstance("AES/ECB/NoPadding");
        aesCipherCbc = Cipher.getInstance("AES/CBC/NoPadding");
    }

    /**
     * <P>
     * This function appends a 0x80 and as many 0x00 bytes as necessary to make
     * the resulting byte array's length a multiple of 8. The 0x80 byte is
     * always appended, even if the original array already has a length that is a
     * multiple of 8.
     * 
     * @param data data to pad
     * @return padded copy of the data
     * @throws Exception if data is null
     */
    public static byte[] desPadding(byte[] data) throws Exception {
        if (data == null) {
            throw new Exception("No data for DES padding");
        }
        byte[] result = null;
        
        // The first branch covers lengths where the 0x80 byte fills the last block exactly. For
        // example, length 7 gives 8, length 8 gives 16 and length 0 gives 8. The trailing bytes
        // stay zero from array creation.
        if ((data.length + 1) % 8 == 0) {
            result = new byte[data.length + 1];
        } else {
            result = new byte[((data.length / 8) * 8) + 8];
        }
        System.arraycopy(data, 0, result, 0, data.length);
        result[data.length] = (byte) 0x80;
        
        return result;
    }

    /**
     * Each call re-initializes the cipher, so no state carries over from a previous call. A null
     * ICV suits ECB, which rejects an IV. For CBC encryption without an ICV, the provider picks a
     * random IV.
     */
    public static byte[] encrypt(Cipher cipher, javax.crypto.SecretKey key, byte[] ICV, byte[] dataToEncrypt) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
                
        if (ICV != null) {
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ICV));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }
        byte[] encryptedData = cipher.doFinal(dataToEncrypt);
        return encryptedData;
    }

    public byte[] decrypt(Cipher cipher, javax.crypto.SecretKey key, byte[] ICV, byte[] dataToDecrypt) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        
        if (ICV != null) {
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ICV));
        } else {
           
            cipher.init(Cipher.DECRYPT_MODE, key);
        }
        byte[] decryptedData = cipher.doFinal(dataToDecrypt);
        return decryptedData;
    }   
    
    /**
     * The key must be 16, 24 or 32 bytes and the data a multiple of 16.
     */
    public byte[] aesEncryptECB(byte[] key, byte[] data)  throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{

        byte[] keyData = key;
        byte[] rawData = data;
        SecretKeySpec skeySpec = new SecretKeySpec(keyData, "AES");

        singleAesCipherEcb.init(Cipher.ENCRYPT_MODE, skeySpec);
        return (singleAesCipherEcb.doFinal(rawData));
            
    }
    
    /**
     * The IV is zero, so the card can decrypt the data without being sent an IV.
     */
    public byte[] aesEncryptCBC(byte[] key, byte[] data)  throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException{

        byte[] keyData = key;
        byte[] rawData = data;
        SecretKeySpec skeySpec = new SecretKeySpec(keyData, "AES");

        aesCipherCbc.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
        return (aesCipherCbc.doFinal(rawData));
            
    }
    
    public byte[] aesDecrypt(byte[] key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
              
            byte[] keyData = key;
            byte[] rawData = data;
            SecretKeySpec skeySpec = new SecretKeySpec(keyData,"AES");
                       
            singleAesCipherEcb.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = singleAesCipherEcb.doFinal(rawData);
                           
            return decrypted;
    }
    public byte[] aesCBCEncryptZeroIV(byte[] dataToEncrypt, byte[] keyData) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
        
        byte[] ICV = null;
        byte[] dataToCrypt = dataToEncrypt;
        final byte[] zeroIV = {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0};
        
        // With one 16-byte block and a zero IV, the result equals AES-ECB of that block. Other
        // lengths throw Error, which a catch of Exception does not handle.
        if(dataToCrypt.length == 16)
            ICV = zeroIV;
        else
            throw new Error("Other data lengths than 16 bytes not implemented. ");
        
        SecretKeySpec skeySpec = new SecretKeySpec(keyData,"AES");
        aesCipherCbc.init(Cipher.ENCRYPT_MODE, skeySpec,new IvParameterSpec(ICV));
        byte[] result = aesCipherCbc.doFinal(dataToCrypt); 
        
        return result;
    }
    
    
    /**
     * Encrypts data with triple DES in ECB mode.
     * 
     * @param data
     *            byte array containing sensitive data.
     * @param encKey
     *            DES/3DES encryption key
     * @param ICV
     *            Initial chaining value
     * @return encrypted sensitive data
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     */
    public byte[] encryptSensitiveDataTripleDESECB(byte[] data, byte[] encKey, byte[] ICV) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, NoSuchAlgorithmException {
        // The ECB cipher rejects an IV, so ICV must be null here.
        return encrypt(tripleDesCipherEcb, new SecretKeySpec(padKeyData(encKey), "DESede"), ICV, checkData(data));
      
    }
    
    /**
     * Encrypts data with triple DES in CBC mode.
     * 
     * @param data
     *            byte array containing sensitive data.
     * @param encKey
     *            DES/3DES encryption key
     * @param ICV
     *            Initial chaining value
     * @return encrypted sensitive data
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     */
    public byte[] encryptSensitiveDataTripleDESCBC(byte[] data, byte[] encKey, byte[] ICV) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, NoSuchAlgorithmException {
        return encrypt(tripleDesCipherCbc, new SecretKeySpec(padKeyData(encKey), "DESede"), ICV, checkData(data));
      
    }

    /**
     * Decrypts data with triple DES in ECB mode.
     * 
     * @param data encrypted data
     * @return decrypted data
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     */
    public byte[] decryptSensitiveDataTripleDESECB(byte[] data,  byte[] encKey, byte[] ICV) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, NoSuchAlgorithmException {
        // DESedeKeySpec needs at least 24 bytes, which padKeyData always supplies. Encryption
        // builds the key with SecretKeySpec instead, and both use the same 24 bytes.
        return decrypt(tripleDesCipherEcb, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(padKeyData(encKey))), ICV, checkData(data));
        
    }

    public byte[] decryptSensitiveDataTripleDESCBC(byte[] data,  byte[] encKey, byte[] ICV) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, NoSuchAlgorithmException {
        return decrypt(tripleDesCipherCbc, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(padKeyData(encKey))), ICV, checkData(data));
        
    }
    
    
    /**
     * Expands a 16 byte key into a 24 byte 3DES key by appending its
     * first 8 bytes.
     * 
     * @param key 16 byte key
     * @return 24 byte long 3DES key.
     */
    public static byte[] padKeyData(byte[] key) {
        // Produces K1|K2|K1: bytes 0..15 are copied, then bytes 0..7 again at 16..23. A key
        // shorter than 16 bytes throws ArrayIndexOutOfBoundsException, and bytes past 16 are
        // ignored.
        byte[] result = new byte[24];
        System.arraycopy(key, 0, result, 0, 16);
        System.arraycopy(key, 0, result, 16, 8);
        return result;
    }
    
    /**
     * Checks that the data length is at least 8 and a multiple of 8;
     * null is passed through.
     * 
     * @param returnArray data to check
     * @return the same data
     */
    public byte[] checkData(byte[] returnArray) {
        // Null skips the length checks. For example, 16 bytes pass, while 7 and 12 bytes throw.
        if (returnArray == null) {
            return null;
        }
        if (returnArray.length < 8) {
            throw new IllegalArgumentException("Wrong data length, must be at least 8 bytes!");
        }
        if (returnArray.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong data length, must be a multiple of 8!");
        }
        return returnArray;
    }
}
