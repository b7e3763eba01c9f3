/*
 * Gives string-driven access to hashing, block padding and unpadding, MAC computation, DES/AES/RSA
 * encryption and decryption, and RSA and elliptic-curve key and signature operations. Public
 * methods take algorithm and padding names and translate them through getHashId, getPaddingId and
 * getMacId into the integer constants of the nested classes. They then hand those ids to private
 * workers that switch on them. Padding, MAC chaining and hashing are computed here, while block
 * ciphers, RSA and ECC work is delegated to the four helper fields. initEcc and resetEcc replace
 * the ECC helper, so a key pair generated before either call can no longer be read through the
 * getters.
 */
package com.ibm.jc.tools;

import com.nxp.crypto.AESCrypto;
import com.nxp.crypto.DesCrypto;
import com.nxp.crypto.ECCCrypto;
import com.nxp.crypto.RSACrypto;
import com.nxp.exception.NXPCryptoException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Each instance creates its own helpers; the DES, RSA and AES ones are assigned once at
 * construction and never reassigned, whereas eccCrypto can be swapped by initEcc and resetEcc.
 */
public class CryptoHelper extends OpenPlatformCommands {

    /**
     * Zero-length result that computeMac yields when no cipher block is left, and the starting
     * value of the encryption and decryption outputs.
     */
    protected final byte[] EMPTY = new byte[0];
    
    /**
     * Eight zero bytes, one DES block, substituted by the DES encrypt and decrypt paths when the
     * caller passes a null IV; the AES and MAC paths do not use it.
     */
    public static final byte[] DEFAULT_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    
    private DesCrypto desCrypto = new DesCrypto();
    private RSACrypto rsaCrypto = new RSACrypto();
    private ECCCrypto eccCrypto = new ECCCrypto();
    private AESCrypto aesCrypto = new AESCrypto();

    /**
     * Matches exactly and case-sensitively against the accepted spellings, so "SHA-256" and
     * "SHA256" map to the same id but "sha-256" is rejected; a null or unknown name throws
     * NoSuchAlgorithmException.
     */
    public static int getHashId(String hashAlgorithm) throws NoSuchAlgorithmException {
        if ("SHA".equals(hashAlgorithm) || "SHA-1".equals(hashAlgorithm) || "SHA1".equals(hashAlgorithm)) {
            return HashAlgorithm.SHA1;
        } else if ("SHA-256".equals(hashAlgorithm) || "SHA256".equals(hashAlgorithm)) {
            return HashAlgorithm.SHA256;
        } else if ("SHA-384".equals(hashAlgorithm)|| "SHA384".equals(hashAlgorithm)) {
            return HashAlgorithm.SHA384;
        } else if ("SHA-512".equals(hashAlgorithm) || "SHA512".equals(hashAlgorithm)) {
            return HashAlgorithm.SHA512;
        } else if ("MD-2".equals(hashAlgorithm) || "MD2".equals(hashAlgorithm)) {
            return HashAlgorithm.MD2;
        } else if("MD-5".equals(hashAlgorithm) || "MD5".equals(hashAlgorithm)) {
        	return HashAlgorithm.MD5;  
        }else{
            throw new NoSuchAlgorithmException("Requested Hash algorithm "+hashAlgorithm+" not supported");
        }
    }
    
    /**
     * Exact, case-sensitive lookup returning a PaddingMode id, which is a different number from
     * the MacAlgorithm id of the same name: padding "M1" is 2 while MAC "M1" is 1. A null or
     * unknown name throws NoSuchPaddingException.
     */
    public static int getPaddingId(String paddingName) throws NoSuchPaddingException {
        if ("M1".equals(paddingName)) {
            return PaddingMode.M1;
        } else if ("M2".equals(paddingName)) {
            return PaddingMode.M2;
        } else if ("M3".equals(paddingName)) {
            return PaddingMode.M3;
        } else if ("M4".equals(paddingName)) {
            return PaddingMode.M4;
        } else if ("PKCS1".equals(paddingName)) {
            return PaddingMode.PKCS1;
        } else if ("NOPAD".equals(paddingName)) {
            return PaddingMode.NOPAD;   
        } else if ("OAEP".equals(paddingName)) {
        	return PaddingMode.OAEP;
        } else if ("PKCS7".equals(paddingName)) {
        	return PaddingMode.PKCS7;
        } else {
            throw new NoSuchPaddingException("Requested padding algorithm '"+paddingName+"' not supported");
        }
    }
    
    
    /**
     * Inverse of getPaddingId, used for error messages and to pass the name "OAEP" to the RSA
     * helper; an id outside PaddingMode throws.
     */
    public  static  String  getPaddingName(int paddingId)   throws  NoSuchPaddingException
    {

        if(PaddingMode.M1 == paddingId)
        {

            return  "M1";
        }
        else if(PaddingMode.M2 == paddingId)
        {

            return  "M2";
        }
        else if(PaddingMode.M3 == paddingId)
        {

            return  "M3";
        }
        else if(PaddingMode.M4 == paddingId)
        {

            return  "M4";
        }
        else if(PaddingMode.PKCS1 == paddingId)
        {

            return  "PKCS1";
        }
        else if(PaddingMode.NOPAD == paddingId)
        {

            return  "NOPAD";
        }
        else if(PaddingMode.OAEP == paddingId)
        {

            return  "OAEP";
        }
        else if(PaddingMode.PKCS7 == paddingId)
        {

            return "PKCS7";
        }
        else
        {

            throw   new NoSuchPaddingException("Requested padding algorithm "+paddingId+" not supported");
        }

    }



    /**
     * Same exact-match scheme for MAC names, yielding the MacAlgorithm ids that macById switches
     * on.
     */
    public int getMacId(String macName) throws NoSuchAlgorithmException {
        if ("M1".equals(macName)) {
            return MacAlgorithm.M1;
        } else if ("M2".equals(macName)) {
            return MacAlgorithm.M2;
        } else if ("M3".equals(macName)) {
            return MacAlgorithm.M3;
        } else if ("M4".equals(macName)) {
            return MacAlgorithm.M4;
        } else if ("M5".equals(macName)) {
            return MacAlgorithm.M5;
        } else if ("M6".equals(macName)) {
            return MacAlgorithm.M6;
        } else if ("M7".equals(macName)) {
            return MacAlgorithm.M7;
        } else {
            throw new NoSuchAlgorithmException("Requested MAC algorithm "+macName+" not supported");
        }
    }

    /**
     * The name is resolved first, so an unsupported name fails in getHashId before any digest
     * object is created.
     */
    public byte[] digest(byte[] inData, String hashName) throws Exception
    {

        return digestById(inData, getHashId(hashName));
    }

    /**
     * Maps the internal id back to the standard JCA algorithm name and hashes the whole input in a
     * single call.
     */
    private byte[] digestById(byte[] inData, int hashId) throws Exception
    {

        MessageDigest md;



        try {

            switch (hashId) {

                case HashAlgorithm.SHA1: md = MessageDigest.getInstance("SHA-1"); break;

                case HashAlgorithm.SHA256: md = MessageDigest.getInstance("SHA-256"); break;

                case HashAlgorithm.SHA384: md = MessageDigest.getInstance("SHA-384"); break;

                case HashAlgorithm.SHA512: md = MessageDigest.getInstance("SHA-512"); break;
                
                case HashAlgorithm.MD2: md = MessageDigest.getInstance("MD2"); break;
                
                case HashAlgorithm.MD5: md = MessageDigest.getInstance("MD5"); break;
                
                default:

                    throw   new NoSuchAlgorithmException("Invalid hash algorithm selected: " + hashId);

            }

        } catch (NoSuchAlgorithmException nsae) {

            // The default branch also throws inside the try, so an unknown id and a provider
            // lacking the algorithm both reach the caller with this one generic message.
            throw   new NoSuchAlgorithmException("Requested Hash algorithm does not exist.");

        }
        // md is definitely assigned here because every path through the switch either assigns it
        // or throws.
        byte[] hash = md.digest(inData);

        return hash;

    }

    /**
     * paddingName is resolved to a PaddingMode id, so "PKCS1" and "OAEP" pass the lookup but are
     * then rejected by padData.
     */
    public byte[] pad(byte[] inData, String paddingName, int blockSize) throws Exception {
        return padData(inData, getPaddingId(paddingName), blockSize);
    }

    /**
     * A first switch computes the padded length and a second fills in the pad bytes. Apart from
     * NOPAD, which returns the input array itself, the result is at least one block long, because
     * the copy uses max(pdLen, blockSize) and M4 sizes its own array.
     */
    private byte[] padData(byte[] inData, int paddingId, int blockSize) throws NoSuchPaddingException {
        int pdLen = inData.length;

        switch (paddingId) {
            case PaddingMode.M1:
            case PaddingMode.M2:
            case PaddingMode.M3:
                // M1 adds nothing, M2 reserves one byte for the 0x80 marker, and M3 reserves a
                // whole leading length block before rounding up. M4 has no case here, so pdLen
                // stays at the input length and the M4 branch below builds its own array.
                pdLen += (paddingId == PaddingMode.M2) ? 1 : (paddingId == PaddingMode.M3) ? blockSize : 0;
                // Rounds up to a multiple of blockSize. With blockSize 8, a 5-byte input gives 8
                // for M1 and M2 and 16 for M3 (5 + 8 = 13, rounded up). An 8-byte input gives 8
                // for M1 but 16 for M2.
                pdLen = (pdLen + blockSize - 1) / blockSize * blockSize;
                break;
            case PaddingMode.NOPAD:
                return inData;
            case PaddingMode.PKCS7:
                // PKCS7 always adds between 1 and blockSize bytes: with blockSize 8, 5 bytes
                // become 8 and 8 bytes become 16.
                pdLen = (pdLen / blockSize + 1) * blockSize;
                break;
            case PaddingMode.PKCS1:
            case PaddingMode.OAEP:
                // PKCS1 and OAEP are handled only by the RSA branches of the cipher methods, so
                // block padding refuses them.
                throw new NoSuchPaddingException("Invalid Padding algorithm selected: " + getPaddingName(paddingId));
        }

        // Arrays.copyOf zero-fills the extension, which already forms the complete M1 padding, and
        // makes even empty input yield one full block.
        byte[] padData = Arrays.copyOf(inData, Math.max(pdLen, blockSize));

        switch (paddingId) {
            case PaddingMode.M2:
                // The marker goes directly after the data; the bytes after it are already zero
                // from the copy.
                padData[inData.length] = (byte) 0x80;
                break;
            case PaddingMode.M3:
                // M3 rebuilds the array: zeros first, then the data shifted one block to the right
                // so that the first block can hold the length.
                Arrays.fill(padData, (byte) 0);
                for (int i = 0; i < inData.length; i++) {
                    padData[blockSize + i] = inData[i];
                }
                // Writes the input length in bits, big-endian, into the end of the first block.
                // For 3 input bytes bitcount is 24, so padData[7] becomes 0x18 and bytes 0 to 6
                // stay zero. Empty input leaves the whole first block zero.
                int a = blockSize;
                int bitcount = 8 * inData.length;
                while (bitcount > 0 && a > 0) {
                    padData[--a] = (byte) (bitcount & 0xff);
                    bitcount = bitcount >>> 8;
                }
                break;
            case PaddingMode.M4:
                // Always appends at least one block, so empty input
                // yields a single padding block.
                padData = new byte[blockSize * (inData.length / blockSize + 1)]; // enough padding blocks for the data provided
                // The copy below writes only indices below inData.length, so it leaves this marker
                // intact.
                padData[inData.length] = (byte) 0x80;
                // Copy actual binary data.
                System.arraycopy(inData, 0, padData, 0, inData.length);
                break;
            case PaddingMode.PKCS7:
                // Every pad byte equals the pad count, e.g. three bytes of 0x03 for 5 input bytes
                // in an 8-byte block.
                Arrays.fill(padData, inData.length, padData.length, (byte) (padData.length - inData.length));
                break;

        }

        return padData;
    }

    /**
     * The padding name must match the one used when padding, and for every mode except NOPAD the
     * input length must be a multiple of blockSize.
     */
    public byte[] unpad(byte[] inData, String paddingName, int blockSize) throws Exception {
        return unpadData(inData, getPaddingId(paddingName), blockSize);
    }

    /**
     * After the alignment check, each case works out msgStart and msgLen, and a single bounds
     * check at the end copies the message out; NOPAD and M4 return directly.
     */
    private byte[] unpadData(byte[] inData, int paddingId, int blockSize) throws Exception {
        int msgLen = 0;
        int counter = inData.length - 1;
        int msgStart = 0;
        if(paddingId == PaddingMode.NOPAD){
        	return inData;
        }
        
        // Empty input passes this check, since 0 is a multiple of any block size.
        if(inData.length%blockSize != 0){
        	throw new BadPaddingException("Unaligned input data provided");
        }
        switch(paddingId){
        	case PaddingMode.M1 :
        			// All trailing zeros are stripped, including any the message itself ended
        			// with, and more than blockSize of them is rejected. For example, 16 bytes
        			// ending in three zeros give msgLen 13.
        			while(counter>= 0 && inData[counter] ==0){counter--;}
        			if((inData.length-counter-1)>blockSize){throw new BadPaddingException("To many padding bytes found");}
        			msgLen = counter + 1;
        			break;
			case PaddingMode.M2 :
					// Skips zero bytes, then requires the 0x80 marker; the marker plus zeros may
					// span at most one block. For 16 bytes ending 0x80 00 00, the marker sits at
					// index 13 (16 - 13 = 3, within 8), so msgLen becomes 13.
					while(counter>= 0 && inData[counter] ==0){counter--;}
					if(counter < 0 || inData[counter]!=(byte)0x80){
						throw new BadPaddingException("Not sufficiant padding data for M2");
					}
					if((inData.length-counter)>blockSize){throw new BadPaddingException("To many padding bytes found");}
					msgLen = counter;
					break;
			case PaddingMode.M3 :
						// The first block holds the length in bits, big-endian, and the message
						// starts right after it.
						msgStart = blockSize;
						msgLen = 0;
						int maxmsgLen = 0; 
						// At the top of each iteration, the running value is compared with the
						// largest value seen so far, rejecting one that became smaller, as an int
						// overflow of the shift can cause.
						for(int i=0; i< msgStart; i++){ 
							if(msgLen < maxmsgLen){
								throw new BadPaddingException("Padding message to long");
							}
							msgLen = (msgLen << 8) + (inData[i]&0xFF);
							maxmsgLen = Math.max(maxmsgLen, msgLen);
						}
						
						// Converts bits to bytes: a first block ending in 0x18 gives 24 bits, so
						// msgLen is 3.
						msgLen/=8;
						
						// The input must be exactly one length block plus the message rounded up
						// to whole blocks: with blockSize 8 and msgLen 3, that is 8 + 8 = 16
						// bytes.
						if((inData.length != (msgStart + ((msgLen+blockSize -1)/blockSize)*(blockSize)))){
							throw new BadPaddingException("Padding message to long");
						}
						break;
				
			case PaddingMode.M4 :
				// trimPadding scans back from the end over zeros and cuts at the last 0x80,
				// throwing if another non-zero byte or no marker is found.
				return	trimPadding(inData, (byte) 0x80);
			case PaddingMode.PKCS7 :
				// The count comes from the last byte alone and must lie in 1..blockSize; for 16
				// bytes ending in 0x03, the message is the first 13 bytes.
				int n = inData[counter] & 0xFF;
				if (n == 0 || n > blockSize) throw new BadPaddingException("Invalid padding.");
				msgLen = inData.length - n;
				break;
			default :
				// PKCS1 and OAEP land here; an id with no name instead makes getPaddingName throw
				// its own NoSuchPaddingException.
				throw new NoSuchPaddingException("Invalid Padding algorithm selected: " + getPaddingName(paddingId));
        }
        
        // Rejects a length larger than the bytes available after msgStart before copying; for M3
        // with msgLen 3 in 16 bytes, bytes 8 to 10 are returned.
        if(!(inData.length - msgStart< msgLen)){
        	return Arrays.copyOfRange(inData, msgStart, msgStart + msgLen);
        }else{
            throw new BadPaddingException("Not sufficiant padding");

        }
    }
    /**
     * Returns the prefix before the marker located by findPaddingIndex: 16 bytes with 0x80 at
     * index 11 and zeros after it yield an 11-byte array.
     */
    private byte[] trimPadding(byte[] mappedPadding, byte paddingByte) throws BadPaddingException {
        int paddingStart = findPaddingIndex(mappedPadding, paddingByte, false);

        byte[] trimmedPadding = new byte[paddingStart];
        System.arraycopy(mappedPadding, 0, trimmedPadding, 0, trimmedPadding.length);

        return trimmedPadding;
    }


    /**
     * With inverse false it walks from the end and with inverse true from the start, skipping zero
     * bytes until it meets paddingByte. Any other non-zero byte met first, or no marker at all,
     * throws BadPaddingException, so an all-zero or empty buffer is rejected. Only the backward
     * scan is used in this class.
     */
    private int findPaddingIndex(byte[] mappedPadding, byte paddingByte, boolean inverse) throws BadPaddingException {
        int paddingStart = -1;
        if(inverse){
        	for(int i=0; i<mappedPadding.length; i++){
        		if(mappedPadding[i] == paddingByte){
        			paddingStart = i;
        			break;
        		}else if(mappedPadding[i] != 0){
                    throw new BadPaddingException("Invalid padding.");
        		}
        	}
        }else{
        	for(int i = mappedPadding.length -1; i >= 0; i--){
        		
        		if (mappedPadding[i] == paddingByte) {
                    paddingStart = i;
                    break;
                } else if (mappedPadding[i] != (byte) 0) {
                    throw new BadPaddingException("Invalid padding.");
                }
        	}
        }

        if (paddingStart < 0) throw new BadPaddingException("Invalid padding.");
        return paddingStart;
    }
    
    /**
     * Both names are resolved before dispatch, so an unknown MAC or padding name fails before any
     * key is checked.
     */
    public byte[] mac(byte[] inData, String macName, byte[] key, String paddingName, byte[] iv) throws Exception {
        return macById(inData, getMacId(macName), key, getPaddingId(paddingName), iv);
    }

    /**
     * M1 to M4 go straight to computeMac; M5 and M6 run two computations with separate key parts
     * and XOR the results; M7 uses AES-CMAC and ignores paddingId and iv.
     */
    private byte[] macById(byte[] inData, int macId, byte[] key, int paddingId, byte[] iv) throws Exception {
        byte[] outData = null;
        switch (macId) {
            case MacAlgorithm.M1:
            case MacAlgorithm.M2:
            case MacAlgorithm.M3:
            case MacAlgorithm.M4:
                try {
                    outData = computeMac(inData, macId, key, paddingId, iv);
                } catch (Exception e) {
                    throw e;
                }
                break;

            case MacAlgorithm.M5:
                try {
                    if (key.length < 16) {
                        throw new ArrayIndexOutOfBoundsException("Insufficiant key length provided");
                    }
                    // M5 splits the key into bytes 0..7 and 8..15, each driving an M1 MAC over the
                    // same data, and XORs the first result into the second; key bytes past 16 are
                    // ignored.
                    byte[] mG = computeMac(inData, MacAlgorithm.M1, Arrays.copyOf(key, 8), paddingId, iv);
                    outData = computeMac(inData, MacAlgorithm.M1, Arrays.copyOfRange(key, 8, 16), paddingId, iv);
                    for (int i = 0; i < Math.min(outData.length, mG.length); i++) {
                        outData[i] ^= mG[i];
                    }
                } catch (Exception e) {
                    throw e;
                }
                break;

            case MacAlgorithm.M6:
                try {
                    if (key.length < 48) {
                        throw new ArrayIndexOutOfBoundsException("Insufficiant key length provided");
                    }
                    // M6 does the same with M4 MACs and two 24-byte keys taken from bytes 0..23
                    // and 24..47, hence the 48-byte minimum.
                    byte[] mG = computeMac(inData, MacAlgorithm.M4, Arrays.copyOf(key, 24), paddingId, iv);
                    outData = computeMac(inData, MacAlgorithm.M4, Arrays.copyOfRange(key, 24, 48), paddingId, iv);
                    for (int i = 0; i < Math.min(outData.length, mG.length); i++) {
                        outData[i] ^= mG[i];
                    }
                } catch (Exception e) {
                    throw e;
                }
                break;

            case MacAlgorithm.M7:
                try {
                    // The whole key goes to Bouncy Castle, so its length must be a valid AES key
                    // length; the result is the full 16-byte tag.
                    outData = aesCmac(inData, key);
                } catch (Exception e) {
                    throw e;
                }
                break;

            default:
                // getMacId throws for unknown names and returns only ids handled above, so this
                // branch is not reached through mac; it reports the problem and returns null.
                JCShell.error("Unsupported MAC algorithm requested");
                return null;
        }

        return outData;
    }

    /**
     * Works on 8-byte DES blocks. The key is split into K and, depending on the variant, A and B.
     * The data is padded and CBC-encrypted with K, and the last cipher block is optionally
     * post-processed with A.
     */
    private byte[] computeMac(byte[] inData, int macId, byte[] key, int paddingId, byte[] iv)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NXPCryptoException {
        byte[] outData = null;
        byte[] keyA = null;
        byte[] keyB = null;

        // Every variant needs K, the first 8 key bytes; longer keys are cut to what the variant
        // uses.
        if (key.length < 8) {
            throw new ArrayIndexOutOfBoundsException("Insufficiant key length provided");
        }

        byte[] keyK = Arrays.copyOf(key, 8);

        switch (macId) {
            case MacAlgorithm.M1:
                break;

            case MacAlgorithm.M2:
            case MacAlgorithm.M3:
                // M2 and M3 need a second 8-byte key A for the final transformation of the last
                // block.
                if (key.length < 16) {
                    throw new ArrayIndexOutOfBoundsException("Insufficiant key length provided");
                }
                keyA = Arrays.copyOfRange(key, 8, 16);
                break;

            case MacAlgorithm.M4:
                // M4 additionally needs key B, which is used only on the first block below.
                if (key.length < 24) {
                    throw new ArrayIndexOutOfBoundsException("Insufficiant key length provided");
                }
                keyA = Arrays.copyOfRange(key, 8, 16);
                keyB = Arrays.copyOfRange(key, 16, 24);
                break;
        }

        // Padding uses the caller's paddingId with an 8-byte block; NOPAD passes the data through
        // unchanged.
        byte[] blocks = padData(inData, paddingId, 8);

        switch (macId) {
            case MacAlgorithm.M4:
                // Encrypt first block
                byte[] tmp = Arrays.copyOf(blocks, 8);
                // Encrypt with key K
                tmp = desCrypto.encrypt(keyK, tmp, "ECB", null);

                // Encrypt result with key B; the result becomes the IV
                iv = desCrypto.encrypt(keyB, tmp, "ECB", null);

                // A new message for MAC calculation
                blocks = Arrays.copyOfRange(blocks, 8, blocks.length);
                break;
        }

        // M1 to M3 chain from the caller's iv as given, while M4 has already overwritten iv, so a
        // caller's iv has no effect on M4.
        switch (macId) {
            case MacAlgorithm.M1:
            case MacAlgorithm.M2:
            case MacAlgorithm.M3:
            case MacAlgorithm.M4:
                // Encrypt all available blocks.
                // At the end the last DES output block will
                // be MAC already.
                blocks = desCrypto.encrypt(keyK, blocks, "CBC", iv);
                break;
        }

        // The MAC is the last 8 bytes of the CBC output. If the output is shorter than 8 bytes, M4
        // falls back to the double-encrypted first block held in iv, and the other variants yield
        // EMPTY.
        byte[] mac = (blocks.length >= 8) ? Arrays.copyOfRange(blocks, blocks.length - 8, blocks.length) : macId == MacAlgorithm.M4 ? iv : EMPTY;

        // M1 has no case here and keeps the last CBC block unchanged.
        switch (macId) {
            case MacAlgorithm.M2:
            case MacAlgorithm.M4:
                // Encrypt the last 8 bytes from the output blocks with key A
                mac = desCrypto.encrypt(keyA, mac, "ECB",null);
                break;

            case MacAlgorithm.M3:
                // Decrypt the last 8 bytes from the output blocks with key A
                byte[] tmp = desCrypto.decrypt(keyA, mac, "ECB", null);
                // Encrypt the tmp with key K
                mac = desCrypto.encrypt(keyK, tmp, "ECB", null);
                break;
        }

        outData = mac;

        return outData;
    }

    /**
     * Bouncy Castle CMac over AES with a 128-bit tag, so doFinal fills all 16 bytes of output; the
     * message is fed in one update, and an empty message still yields a tag.
     */
    private byte[] aesCmac(byte[] msg, byte[]key) {
        byte[] output = new byte[16];

        KeyParameter keyParam = new KeyParameter(key);

        AESEngine cipher = new AESEngine();
        Mac cmac = new CMac(cipher, 128);
        cmac.init(keyParam);
        cmac.update(msg, 0, msg.length);
        cmac.doFinal(output, 0);

        return output;
    }


    /**
     * The cipher name selects family and mode, e.g. "DES/CBC", "AES/ECB" or "RSA".
     */
    public byte[] encrypt(byte[] inData, String cipherName, byte[] key, String paddingName, byte[] iv)
            throws Exception {
        return encryptWithPadding(inData, cipherName, key, getPaddingId(paddingName), iv);
    }

    /**
     * The family is chosen by a case-sensitive prefix of cipherName. DES pads here with padData
     * and 8-byte blocks, whereas RSA and AES leave padding to their helpers and accept only the
     * ids each branch checks for.
     */
    public byte[] encryptWithPadding(byte[] inData, String cipherName, byte[] key, int paddingId, byte[] iv) throws Exception {
        byte[] outData = EMPTY;

        if (cipherName.indexOf("DES") == 0) {
        	try{
	            // A null iv is replaced before the mode is known, so every DES mode receives a
	            // non-null iv.
	            if (iv == null) {
	                iv = DEFAULT_IV;
	            }
	            
	            // PKCS1 and OAEP throw here, because padData rejects them for block ciphers.
	            byte[] pData = padData(inData, paddingId, 8);
	            
	            String desMode;
	            // Everything after the first slash becomes the mode string for the DES helper, so
	            // "DES/CBC" gives "CBC"; a plain name such as "DES" uses ECB.
	            if(cipherName.contains("/")){
	            	desMode = cipherName.substring(cipherName.indexOf("/")+1);
	            }else{
	            	desMode = "ECB";
	            }
	            
	            // using desCrypto
	            outData = desCrypto.encrypt(key, pData, desMode, iv);
        	}catch(NXPCryptoException cse){
        		throw cse;
        	}
        } else if (cipherName.indexOf("RSA") == 0) {
        	
        	// The raw input goes to the RSA helper without padData. NOPAD, PKCS1 and OAEP select
        	// different flag and name arguments, and any failure is replaced by an Exception whose
        	// message names only the padding.
        	if(paddingId == PaddingMode.NOPAD){
        		try{
        			outData = rsaCrypto.performRSAEncryption(inData, 0, inData.length, key, false, false);
        		}catch(Exception e){
        			throw new Exception("Invalid Input data for RSA encryption with NOPAD");	
        		}
        	}else if(paddingId == PaddingMode.PKCS1){
        		try{
	        		outData = rsaCrypto.performRSAEncryption(inData, 0, inData.length, key, false, true);
        		}catch(Exception e){
        			throw new Exception("Invalid Input data for RSA encryption with PKCS1 PAD");
        		}
        	}else if(paddingId == PaddingMode.OAEP){
        		try{
        			outData = rsaCrypto.performRSAEncryption(inData, 0, inData.length, key, false, true, getPaddingName(paddingId));
        		}catch(Exception e){
        			throw new Exception("Invalid Input data for RSA encryption with OAEP PAD");
        		}
        	}else{
                throw new NoSuchPaddingException("Invalid Padding algorithm selected: "+getPaddingName(paddingId)+" for RSA");
            }
        	// Using rsaCrypto
    
        } else if (cipherName.indexOf("AES") == 0) {
        	// Using AESCrypto
            if(paddingId == PaddingMode.NOPAD){
            	try {
            		// The full name must match one of these ignoring case, although the "AES"
            		// prefix test above is case-sensitive, so "AES/cbc" is accepted but "aes/cbc"
            		// reaches the final error.
            		if(cipherName.equalsIgnoreCase("AES/ECB") || cipherName.equalsIgnoreCase("AES")){
            			outData= aesCrypto.encryptAesECBMode(inData, key);
            			 
            		}else if(cipherName.equalsIgnoreCase("AES/CBC")){
            			if(iv != null){
            				outData = aesCrypto.encryptAesCBCMode(inData, key, iv);
            			}else{
            				outData = aesCrypto.encryptAesCBCMode(inData, key, null);
            			}
            		}else{
            			// AES mode not supported
            			throw new NoSuchAlgorithmException("Invalid AES mode selected");
            		}
				} catch (Exception e) {
		    		// Rewrapping keeps only the message, so callers get a plain Exception even for
		    		// the NoSuchAlgorithmException raised just above.
		    		throw new Exception(e.getMessage());
				}
            }else if(paddingId == PaddingMode.M4){
            	try {
            		if(cipherName.equalsIgnoreCase("AES/ECB") || cipherName.equalsIgnoreCase("AES")){
            			// With M4 selected, the AES helper's WithPadding methods are called and
            			// padData is not used.
            			outData= aesCrypto.encryptAesECBModeWithPadding(inData, key);
            			 
            		}else if(cipherName.equalsIgnoreCase("AES/CBC")){
            			if (iv != null) {
                            outData = aesCrypto.encryptAesCBCModeWithPadding(inData, key, iv);
                        } else {
                            outData = aesCrypto.encryptAesCBCModeWithPadding(inData, key, null);
                        }
            		}else{
            			// AES mode not supported
            			throw new NoSuchAlgorithmException("Invalid AES mode selected");
            		}
				} catch (Exception e) {
		    		throw new Exception(e.getMessage());
				}

            }else if(paddingId == PaddingMode.PKCS7) {
            	try {
            		if(cipherName.equalsIgnoreCase("AES/ECB") || cipherName.equalsIgnoreCase("AES")){
                        // PKCS7 is accepted only with CBC; ECB and bare "AES" are refused here
                        // and, like other failures, come back as a plain Exception.
                        throw new Exception("PKCS7 padding is not supported for AES/ECB mode!");

            		}else if(cipherName.equalsIgnoreCase("AES/CBC")){
            			if (iv != null) {
                            outData = aesCrypto.encryptAesCBCModeWithPKCS7Padding(inData, key, iv);
                        } else {
                            outData = aesCrypto.encryptAesCBCModeWithPKCS7Padding(inData, key, null);
                        }
            		}else{
            			// AES mode not supported
            			throw new NoSuchAlgorithmException("Invalid AES mode selected");
            		}
				} catch (Exception e) {
		    		throw new Exception(e.getMessage());
				}

            } else{
                // Only NOPAD, M4 and PKCS7 have AES branches; M1, M2, M3, PKCS1 and OAEP end here.
                throw new NoSuchPaddingException("Invalid Padding algorithm selected: "+getPaddingName(paddingId)+" for AES");
            }
        } else {
            // Reached when cipherName starts with none of "DES", "RSA" or "AES".
            throw new NoSuchAlgorithmException("Invalid cipher algorithm selected: " + cipherName);
        }

        return outData;
    }

    /**
     * Accepts the same cipher and padding names as encrypt.
     */
    public byte[] decrypt(byte[] inData, String cipherName, byte[] key, String paddingName, byte[] iv)
            throws Exception {
        return decryptWithPadding(inData, cipherName, key, getPaddingId(paddingName), iv);
    }

    /**
     * Same dispatch as encryptWithPadding, except that for DES the padding is stripped after
     * decryption by unpadData, so a mismatch between the padding name and the decrypted bytes
     * surfaces as BadPaddingException.
     */
    private byte[] decryptWithPadding(byte[] inData, String cipherName, byte[] key, int paddingId, byte[] iv) throws Exception {
        byte[] outData = EMPTY;

        if (cipherName.indexOf("DES") == 0) {
            if (iv == null) {
                iv = DEFAULT_IV;
            }
        	// Only the DES helper's crypto exception is caught and rethrown; a BadPaddingException
        	// from unpadData propagates unchanged.
        	try{
        		String desMode;
	            if(cipherName.contains("/")){
	            	desMode = cipherName.substring(cipherName.indexOf("/")+1);
	            }else{
	            	desMode = "ECB";
	            }
	            
	            // using desCrypto
	        	outData = desCrypto.decrypt(key, inData, desMode, iv);
	        	// Remove the padding
	        	outData = unpadData(outData, paddingId, 8);
        	}catch(NXPCryptoException cse){
        		throw cse;
        	}
        } else if (cipherName.indexOf("RSA") == 0) {
        	// The RSA helper gets the same padding choices as on encryption, with the first flag
        	// set to true instead of false.
        	if(paddingId == PaddingMode.NOPAD){
        		try{
        			outData = rsaCrypto.performRSADecryption(inData, 0, inData.length, key, true, false);
        		}catch(Exception e){
        			throw new Exception("Invalid Input data for RSA decryption with no pad");
        		}
        		
        	}else if(paddingId == PaddingMode.PKCS1){
        		try{
        			outData = rsaCrypto.performRSADecryption(inData, 0, inData.length, key, true, true);
        		}catch(Exception e){
        			throw new Exception("Invalid Input data for RSA decryption with PKCS1 pad");
        		}
        		
        	}else if(paddingId == PaddingMode.OAEP){
        		try{
        			outData = rsaCrypto.performRSADecryption(inData, 0, inData.length, key, true, true, getPaddingName(paddingId));
        		}catch(Exception e){
        			throw new Exception("Invalid Input data for RSA decryption with OAEP pad");
        		}
        		
        	}else{
                throw new NoSuchPaddingException("Invalid Padding selected: "+getPaddingName(paddingId));
            }
        	// Using rsaCrypto
        } else if (cipherName.indexOf("AES") == 0) {
        	// Using AESCrypto
        	if(paddingId == PaddingMode.NOPAD){
            	try {
            		if(cipherName.equalsIgnoreCase("AES/ECB") || cipherName.equalsIgnoreCase("AES")){
            			outData= aesCrypto.decryptAesECBMode(inData, key);
            			 
            		}else if(cipherName.equalsIgnoreCase("AES/CBC")){
            			if(iv != null){
            				outData = aesCrypto.decryptAesCBCMode(inData, key, iv);
            			}else{
            				outData = aesCrypto.decryptAesCBCMode(inData, key, null);
            			}
            		}else{
            			// AES mode not supported
            			throw new NoSuchAlgorithmException("Invalid AES mode selected");
            		}
				} catch (Exception e) {
		    		throw new Exception(e.getMessage());
				}
            }else if(paddingId == PaddingMode.M4){
            	try {
            		if(cipherName.equalsIgnoreCase("AES/ECB") || cipherName.equalsIgnoreCase("AES")){
            			outData= aesCrypto.decryptAesECBModeWithPadding(inData, key);
            			 
            		}else if(cipherName.equalsIgnoreCase("AES/CBC")){
            			if (iv != null) {
                            outData = aesCrypto.decryptAesCBCModeWithPadding(inData, key, iv);
                        } else {
                            outData = aesCrypto.decryptAesCBCModeWithPadding(inData, key, null);
                        }
            		}else{
            			// AES mode not supported
            			throw new NoSuchAlgorithmException("Invalid AES mode selected");
            		}
				} catch (Exception e) {
		    		throw new Exception(e.getMessage());
				}
            }else if(paddingId == PaddingMode.PKCS7) {
                try {
                    if(cipherName.equalsIgnoreCase("AES/ECB") || cipherName.equalsIgnoreCase("AES")){
                        // Thrown as NoSuchPaddingException, but the catch below rewraps it into a
                        // plain Exception with the same message.
                        throw new NoSuchPaddingException("PKCS7 padding is not supported for AES/ECB mode!");

                    }else if(cipherName.equalsIgnoreCase("AES/CBC")){
                        if (iv != null) {
                            outData = aesCrypto.decryptAesCBCModeWithPKCS7Padding(inData, key, iv);
                        } else {
                            outData = aesCrypto.decryptAesCBCModeWithPKCS7Padding(inData, key, null);
                        }
                    }else{
                        // AES mode not supported
                        throw new NoSuchAlgorithmException("Invalid AES mode selected");
                    }
                } catch (Exception e) {
                    throw new Exception(e.getMessage());
                }

            }else{
                throw new NoSuchPaddingException("Invalid Padding algorithm selected: "+getPaddingName(paddingId)+" for AES");
            }
        } else {
            throw new NoSuchAlgorithmException("Invalid Algorithem selected: " + cipherName);
        }

        return outData;
    }

    /**
     * Fixes the key length at 1024; generateRsaKeyPairOfSize passes any other length straight to
     * the RSA helper.
     */
    public byte[] generateRsaKeyPair(byte[] reqType) {
        return generateRsaKeyPairOfSize(reqType, 1024);
    }

    public byte[] generateRsaKeyPairOfSize(byte[] reqType, int keyLength) {
        return rsaCrypto.generateRSAKeyPair(reqType, keyLength);
    }
    
    public byte[] getRsaPublicKey(byte[] publicKeyMod, byte[] publicKeyExp, int keyLength) throws NXPCryptoException{
    	return rsaCrypto.getRSAPublicKey(publicKeyMod, publicKeyExp, keyLength);
    	
    }
    
    /**
     * These CRT getters take no arguments and read from the same rsaCrypto instance, so their
     * results depend on the state that instance holds.
     */
    public byte[] getRsaPrivateKeyP() throws NXPCryptoException{
    	return rsaCrypto.getRSAPrivateKeyP();
    }
    
    public byte[] getRsaPrivateKeyQ() throws NXPCryptoException{
    	return rsaCrypto.getRSAPrivateKeyQ();
    }
    
    public byte[] getRsaPrivateKeydP() throws NXPCryptoException{
    	return rsaCrypto.getRSAPrivateKeydP();
    }
    
    public byte[] getRsaPrivateKeydQ() throws NXPCryptoException{
    	return rsaCrypto.getRSAPrivateKeydQ();
    }
    
    public byte[] getRsaPrivateKeyPQ() throws NXPCryptoException{
    	return rsaCrypto.getRSAPrivateKeyPQ();
    }
    
    /**
     * Replaces the ECC helper with one built from the given curve parameter strings; any ephemeral
     * key pair on the previous instance goes with it.
     */
    public void initEcc(String P, String a, String b, String order, String base){
    	eccCrypto = new ECCCrypto(P, a, b, order, base);
    }
    
    /**
     * Restores a helper built with the default constructor, likewise discarding the current
     * instance and its key pair.
     */
    public void resetEcc(){
    	eccCrypto = new ECCCrypto();
    }
    
    /**
     * The pair stays inside eccCrypto, and the getters below read it from there, so they must run
     * on the same instance, before initEcc or resetEcc swaps it out.
     */
    public void generateEphemeralKeyPair() throws NXPCryptoException{
    	eccCrypto.generateEphemeralKeyPair();
    }
    
    public byte[] getEccPublicKeyX() throws NXPCryptoException{
    	return eccCrypto.getECCPublicKeyX();
    }
    
    public byte[] getEccPublicKeyY() throws NXPCryptoException{
    	return eccCrypto.getECCPublicKeyY();
    }
    
    public byte[] getEccPrivateKey() throws NXPCryptoException{
    	return eccCrypto.getECCPrivateKey();
    }
    
    public byte[] calcSharedSecret(byte[] privateKey, byte[] publicKeyX, byte[] publicKeyY){
    	return eccCrypto.calcSharedsecret(privateKey, publicKeyX, publicKeyY);
    }
    
    public byte[] genSign(byte[] privateKeyXY, byte[] hash) throws Exception{
    	return eccCrypto.genSign(privateKeyXY, hash);
    }
    
    public boolean verifySignature(byte[] publicKeyXY, byte[] sigR, byte[] sigS, byte[] sigV, byte[] hash) throws NXPCryptoException{
    	return eccCrypto.verifySignature(publicKeyXY, sigR, sigS, sigV, hash);
    }

    /**
     * Passes the CRT components straight to the RSA helper, separately from getSignature, which
     * takes a private exponent and modulus.
     */
    public byte[] getSignatureCrt(byte[] hashType, byte[] p, byte[] q, byte[] dp, byte[] dq, byte[] iqmp, byte[] publicExp, byte[] modulus, byte[] hashValue, String paddingScheme) throws NXPCryptoException{
    	return rsaCrypto.getSignatureCRT(hashType, p, q, dp, dq, iqmp, publicExp, modulus, hashValue, paddingScheme);
    }
    
    public byte[] getSignature(byte[] hashType, byte[] privateExp, byte[] modulus, String paddingScheme) throws NXPCryptoException{
    	return rsaCrypto.getSignature(hashType, privateExp, modulus, paddingScheme);
    }
    /**
     * Unpacks a buffer laid out as rLen, r, sLen, s, where a length byte of 0 means 256. For 03 AA
     * BB CC 02 DD EE, r is AA BB CC and s is DD EE. A buffer shorter than the lengths it announces
     * makes the index read or arraycopy throw.
     */
    public byte[] signPacked(byte[] hashType, byte[] hash, String paddingScheme) throws NXPCryptoException {
        int rLen = hash[0] & 0xFF;
        if (rLen == 0) rLen = 256;
        int sLen = hash[1 + rLen] & 0xFF;
        if (sLen == 0) sLen = 256;
        byte[] r = new byte[rLen];
        System.arraycopy(hash, 1, r, 0, rLen);
        byte[] s = new byte[sLen];
        System.arraycopy(hash, 2 + rLen, s, 0, sLen);

        // r is passed as the private exponent and s as the modulus of getSignature.
        return getSignature(hashType, r, s, paddingScheme);
    }

    public boolean verifySign(byte[] publicExp, byte[] modulus, byte[] hashValue, byte[] signature, String paddingScheme){
        return rsaCrypto.verifySign(publicExp, modulus, hashValue, signature, paddingScheme);
    }
    
    /**
     * Hash ids returned by getHashId and mapped back to JCA names in digestById.
     */
    private static final class HashAlgorithm {
        public static final int SHA1 = 0x01;
        public static final int SHA256 = 0x02;
        public static final int SHA384 = 0x03;
        public static final int SHA512 = 0x04;
        public static final int MD2 = 0x05;
        public static final int MD5 = 0x06;
    }

    /**
     * Padding ids used by padData, unpadData and the cipher dispatch; getPaddingName turns them
     * back into names.
     */
    private static final class PaddingMode {
        public static final int NOPAD = 0x01;
        public static final int M1 = 0x02;
        public static final int M2 = 0x03;
        public static final int M3 = 0x04;
        public static final int PKCS1 = 0x05;
        public static final int M4 = 0x06;
        public static final int OAEP = 0x07;
        public static final int PKCS7 = 0x08;
    }


    /**
     * MAC ids switched on in macById and computeMac.
     */
    private static final class MacAlgorithm {
        public static final int M1 = 0x01;
        public static final int M2 = 0x02;
        public static final int M3 = 0x03;
        public static final int M4 = 0x04;
        public static final int M5 = 0x05;
        public static final int M6 = 0x06;
        public static final int M7 = 0x07;
    }
}
