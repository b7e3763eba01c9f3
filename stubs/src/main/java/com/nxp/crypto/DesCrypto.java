// Stand-in for com.nxp.crypto.DesCrypto of the NXP crypto wrapper library, which can't be had here.
// DES (8-byte key) and two-key (16) or three-key (24) triple DES in ECB or CBC mode without padding, done by
// the JDK's JCE; the retail MAC (ISO 9797-1 MAC algorithm 3) done by BouncyCastle. The IV is never changed.
package com.nxp.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import com.nxp.exception.NXPCryptoException;

public class DesCrypto {

    public byte[] encrypt(byte[] key, byte[] data) throws NXPCryptoException {
        return encrypt(key, data, "ECB", null);
    }

    public byte[] encrypt(byte[] key, byte[] data, String mode) throws NXPCryptoException {
        return encrypt(key, data, mode, null);
    }

    public byte[] encrypt(byte[] key, byte[] data, String mode, byte[] iv) throws NXPCryptoException {
        return crypt(Cipher.ENCRYPT_MODE, key, data, mode, iv);
    }

    public byte[] decrypt(byte[] key, byte[] data, String mode, byte[] iv) throws NXPCryptoException {
        return crypt(Cipher.DECRYPT_MODE, key, data, mode, iv);
    }

    /** Retail MAC over data already padded by the caller: DES-CBC with key[0..7], triple DES on the last block. */
    public byte[] calculateCmac(byte[] data, byte[] key, byte[] icv) throws NXPCryptoException {
        try {
            ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
            mac.init(new ParametersWithIV(new KeyParameter(key), icv == null ? new byte[8] : Arrays.copyOf(icv, 8)));
            mac.update(data, 0, data.length);
            byte[] out = new byte[8];
            mac.doFinal(out, 0);
            return out;
        } catch (RuntimeException e) {
            throw new NXPCryptoException("Retail MAC failed: " + e.getMessage());
        }
    }

    private static byte[] crypt(int direction, byte[] key, byte[] data, String mode, byte[] iv) throws NXPCryptoException {
        boolean cbc = "CBC".equalsIgnoreCase(mode);
        if (!cbc && !"ECB".equalsIgnoreCase(mode))
            throw new NXPCryptoException("Unsupported DES mode: " + mode);
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24))
            throw new NXPCryptoException("DES key must be 8, 16 or 24 bytes long");
        String alg = key.length == 8 ? "DES" : "DESede";
        byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
        if (key.length == 16)
            System.arraycopy(key, 0, k, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance(alg + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
            if (cbc)
                cipher.init(direction, new SecretKeySpec(k, alg),
                        new IvParameterSpec(iv == null ? new byte[8] : Arrays.copyOf(iv, 8)));
            else
                cipher.init(direction, new SecretKeySpec(k, alg));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new NXPCryptoException("DES operation failed: " + e.getMessage());
        }
    }
}
