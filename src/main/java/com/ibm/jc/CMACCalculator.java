package com.ibm.jc;

import com.ibm.jc.tools.CryptoUtils;
import com.ibm.jc.tools.CardHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CMACCalculator {
    /**
     * The constant 0x87 is the CMAC Rb value for a 128-bit block size.
     */
    private static byte[] RB_CONSTANT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x87 };
    protected static byte[] ZERO_BLOCK = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    protected static CryptoUtils cryptoUtils;
    
    static {
        try {
            // If construction fails, the error is only printed and cryptoUtils stays null.
            cryptoUtils = new CryptoUtils();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Generates the two sub-keys for the given key. The first sub-key
     * is stored into the first key field and the second sub-key into the
     * second key field of the <code>TwoKeys</code> object.
     *
     * @param key The secret key used for the sub-key generation of the CMAC algorithm.
     * @param twoKeys The <code>TwoKeys</code> object to contain the generated sub-keys.
     * @throws NoSuchPaddingException if the padding is not available.
     * @throws InvalidKeyException if given key is invalid.
     * @throws IllegalBlockSizeException if invalid key block size.
     * @throws NoSuchAlgorithmException if no such algorithm.
     * @throws BadPaddingException if padding problem.
     */
    public static void subkeyGeneration(byte[] key, TwoKeys twoKeys) throws InvalidKeyException, 
            NoSuchAlgorithmException, NoSuchPaddingException, 
            IllegalBlockSizeException, BadPaddingException {

        //We are using 16 byte blocks for AES.
        //Encrypt a block of zeros with the given key.
        byte[] L = RawAES.aesEncrypt(key, ZERO_BLOCK);

    	//Shift the L array one bit to the left => K1.
        byte[] K1 = CardHelper.shiftLeft(L);
        
    	//Check if the MSB of L is zero and apply the Rb constant if it is not zero.
        if (CardHelper.highBit(L) != 0) {
            // Reduction step, applied when L's top bit was shifted out.
            K1 = CardHelper.xorBytes(K1, RB_CONSTANT);
        }
        //Shift K1 by one bit to the left => K2.
        byte[] K2 = CardHelper.shiftLeft(K1);

    	//Check if K2 needs to be xored with Rb, if the MSB of K1
    	//is not zero.
        if (CardHelper.highBit(K1) != 0) {
            // The second sub-key applies the same reduction based on K1's top bit.
            K2 = CardHelper.xorBytes(K2, RB_CONSTANT);
        }
	
    	//Store the generated sub-keys in the TwoKeys object.
    	twoKeys.firstKey = K1;
    	// Results are written into the caller's object and nothing is returned.
    	twoKeys.secondKey = K2;
    }
    
    
     /**
       * Generates a MAC-tag for the given message according to the CMAC algorithm. 
       * The message length must be a multiple of the AES block size.
       *
       * @param key the secret key in PlainKeyValue (clear).
       * @param message the message to be authorized.
       * @param padded If false, the first sub-key is used for the last block. If true
       *               the second sub-key is used.
       * @return the 16-byte MAC tag.
       * @throws InvalidKeyException if no valid key.
       * @throws IllegalBlockSizeException if no valid key block size.
       * @throws NoSuchAlgorithmException if no such algorithm.
       * @throws NoSuchPaddingException if no such padding.
       * @throws BadPaddingException if no valid padding.
       */

    public static byte[] macGeneration(byte[] key, byte[] message, boolean padded) throws InvalidKeyException, 
             NoSuchAlgorithmException, NoSuchPaddingException, 
             IllegalBlockSizeException, BadPaddingException {
        //Create and declare the needed variables.
        byte[] ICV = CMACCalculator.ZERO_BLOCK;
        // This counts the bytes in the final block, which must be exactly 16 or an exception is
        // thrown.
        int lengthOfBlockForLoop;
        int numberOfBlocks;
        
        TwoKeys twoKeys = new TwoKeys();
        
        //Generate the first and the 2. sub-key.
        subkeyGeneration(key, twoKeys);
      
        //The message has to be split in blocks of 16 bytes.
        //number_of_blocks = ceil[(message length in bits) / (block size in bits)]
        if (message.length == 0) {
            // An empty message is treated as one block so the final-block step still runs, but
            // with 0 bytes it then throws.
            numberOfBlocks = 1;
        }
        else {
            // For example, 40 bytes gives ceil(2.5) = 3 blocks, with a final block of 8 bytes that
            // is rejected below.
            numberOfBlocks = (int)Math.ceil(((double)message.length) / 16.0D);
        }
        
        //Execute all full length blocks (except of the last one).
        //result = 0^128
        //for i = 1 to n-1 do	
        //	result = E(K, MiXOR result)
        //end
        for (int j = 0; j < numberOfBlocks - 1; j++) {
            //XOR next M block.
            ICV = CardHelper.xorBytes(CardHelper.copyRange(message, 16 * j, 16), ICV);
            
            //Encrypt the XORed block.
            ICV = RawAES.aesEncrypt(key, ICV);
        }
        
        //The last block has to be a complete block; it is xored with the
        //result and with sub-key K1, or with sub-key K2 if the padded flag is set.
        //
        //	result = E(K, Mn XOR result XOR K1)   (not padded)
        //	result = E(K, Mn XOR result XOR K2)   (padded)
        
        //Start the last block calculation.
        lengthOfBlockForLoop = message.length - ((numberOfBlocks - 1) * 16);
        
        byte[] lastBlock = CardHelper.copyRange(message, (numberOfBlocks - 1) * 16, lengthOfBlockForLoop);
        
        // Only whole final blocks are accepted, and no padding is ever added here. The padded flag
        // only chooses between K1 and K2.
        if( (lengthOfBlockForLoop == 16) ){
            if (!padded){
                ICV = RawAES.aesEncrypt(key,
                                   CardHelper.xorBytes(CardHelper.xorBytes(lastBlock, ICV),
                                                  twoKeys.firstKey));
            } else {
                ICV = RawAES.aesEncrypt(key,
                    CardHelper.xorBytes(CardHelper.xorBytes(lastBlock, ICV),
                                   twoKeys.secondKey));
            }
        } else {
            // This is reached for any message whose length is not a positive multiple of 16.
            throw new JCException(-3, null, 
                                   "Error: invalid message length: "
                                   + lengthOfBlockForLoop
                                   + " in CMAC with Padded flag");
        }

        //Return the MAC tag.
        return ICV;
        
    }

}
