// Stand-in for com.nxp.crypto.AESCrypto of the NXP crypto wrapper library, which can't be had here.
// AES in ECB or CBC mode (a null IV is a zero IV), without padding, with ISO 9797-1 method 2 padding
// (0x80 then zeros, "WithPadding") or with PKCS#7 padding, done by the JDK's JCE.
package com.nxp.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.nxp.exception.NXPCryptoException;

public class AESCrypto {

    public byte[] encryptAesECBMode(byte[] data, byte[] key) throws NXPCryptoException {
        return crypt(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", data, key, null);
    }

    public byte[] decryptAesECBMode(byte[] data, byte[] key) throws NXPCryptoException {
        return crypt(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", data, key, null);
    }

    public byte[] encryptAesCBCMode(byte[] data, byte[] key, byte[] iv) throws NXPCryptoException {
        return crypt(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", data, key, iv);
    }

    public byte[] decryptAesCBCMode(byte[] data, byte[] key, byte[] iv) throws NXPCryptoException {
        return crypt(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", data, key, iv);
    }

    public byte[] encryptAesECBModeWithPadding(byte[] data, byte[] key) throws NXPCryptoException {
        return encryptAesECBMode(pad(data), key);
    }

    public byte[] decryptAesECBModeWithPadding(byte[] data, byte[] key) throws NXPCryptoException {
        return unpad(decryptAesECBMode(data, key));
    }

    public byte[] encryptAesCBCModeWithPadding(byte[] data, byte[] key, byte[] iv) throws NXPCryptoException {
        return encryptAesCBCMode(pad(data), key, iv);
    }

    public byte[] decryptAesCBCModeWithPadding(byte[] data, byte[] key, byte[] iv) throws NXPCryptoException {
        return unpad(decryptAesCBCMode(data, key, iv));
    }

    public byte[] encryptAesCBCModeWithPKCS7Padding(byte[] data, byte[] key, byte[] iv) throws NXPCryptoException {
        return crypt(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", data, key, iv);
    }

    public byte[] decryptAesCBCModeWithPKCS7Padding(byte[] data, byte[] key, byte[] iv) throws NXPCryptoException {
        return crypt(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", data, key, iv);
    }

    private static byte[] pad(byte[] data) {
        byte[] out = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        out[data.length] = (byte) 0x80;
        return out;
    }

    private static byte[] unpad(byte[] data) throws NXPCryptoException {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0)
            i--;
        if (i < 0 || data[i] != (byte) 0x80)
            throw new NXPCryptoException("Invalid padding in decrypted data");
        return Arrays.copyOf(data, i);
    }

    private static byte[] crypt(int direction, String transformation, byte[] data, byte[] key, byte[] iv)
            throws NXPCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            if (transformation.contains("CBC"))
                cipher.init(direction, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv == null ? new byte[16] : iv));
            else
                cipher.init(direction, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new NXPCryptoException("AES operation failed: " + e.getMessage());
        }
    }
}
