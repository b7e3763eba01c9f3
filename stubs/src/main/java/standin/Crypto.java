// Stand-in: the cryptography of the stand-in card (the device behind RemoteJCTerminal), done with the JDK only:
// DES/3DES/AES, the GlobalPlatform MACs (full 3DES, ISO 9797-1 retail, AES-CMAC), ECC on P-256 and RSA signatures.
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static byte[] sub(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    static String hex(byte[] b) {
        return HexFormat.of().withUpperCase().formatHex(b);
    }

    static byte[] random(int n) {
        byte[] r = new byte[n];
        RANDOM.nextBytes(r);
        return r;
    }

    /** Appends 80 and zeros up to a multiple of block. */
    static byte[] pad(byte[] d, int block) {
        byte[] r = new byte[(d.length / block + 1) * block];
        System.arraycopy(d, 0, r, 0, d.length);
        r[d.length] = (byte) 0x80;
        return r;
    }

    /** Removes 80 00.. padding; null when there is none. */
    static byte[] unpad(byte[] d) {
        int i = d.length - 1;
        while (i >= 0 && d[i] == 0) i--;
        return i < 0 || d[i] != (byte) 0x80 ? null : sub(d, 0, i);
    }

    static byte[] cipher(String alg, byte[] key, boolean encrypt, byte[] iv, byte[] data) {
        try {
            if (alg.equals("DESede") && key.length == 16) key = cat(key, sub(key, 0, 8));
            Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv == null) c.init(mode, new SecretKeySpec(key, alg));
            else c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] des3(byte[] key, boolean encrypt, byte[] iv, byte[] data) {
        return cipher("DESede", key, encrypt, iv, data);
    }

    static byte[] aes(byte[] key, boolean encrypt, byte[] iv, byte[] data) {
        return cipher("AES", key, encrypt, iv, data);
    }

    /** Last block of 3DES-CBC over padded data (SCP01 MAC and cryptograms). */
    static byte[] mac3des(byte[] key, byte[] icv, byte[] padded) {
        byte[] r = des3(key, true, icv, padded);
        return sub(r, r.length - 8, 8);
    }

    /** ISO 9797-1 MAC algorithm 3: single DES CBC with K1, last block 3DES (SCP02). */
    static byte[] retailMac(byte[] key, byte[] icv, byte[] padded) {
        byte[] k1 = sub(key, 0, 8);
        byte[] x = cipher("DES", k1, true, icv, padded);
        x = sub(x, x.length - 8, 8);
        return cipher("DES", k1, true, null, cipher("DES", sub(key, 8, 8), false, null, x));
    }

    /** AES-CMAC (NIST SP 800-38B), full 16 bytes. */
    static byte[] cmac(byte[] key, byte[] m) {
        byte[] k1 = dbl(aes(key, true, null, new byte[16])), k2 = dbl(k1);
        int n = Math.max(1, (m.length + 15) / 16);
        boolean full = m.length > 0 && m.length % 16 == 0;
        byte[] last = full ? sub(m, 16 * (n - 1), 16) : pad(sub(m, 16 * (n - 1), m.length - 16 * (n - 1)), 16);
        for (int i = 0; i < 16; i++) last[i] ^= (full ? k1 : k2)[i];
        byte[] r = aes(key, true, new byte[16], cat(sub(m, 0, 16 * (n - 1)), last));
        return sub(r, r.length - 16, 16);
    }

    private static byte[] dbl(byte[] l) {
        byte[] r = new byte[16];
        for (int i = 0; i < 16; i++) r[i] = (byte) (l[i] << 1 | (i < 15 ? (l[i + 1] & 0xFF) >>> 7 : 0));
        if (l[0] < 0) r[15] ^= (byte) 0x87;
        return r;
    }

    /** GlobalPlatform key check value: DES keys encrypt zeros, AES keys encrypt 01..01. */
    static byte[] kcv(byte[] key, boolean aes) {
        byte[] one = new byte[aes ? 16 : 8];
        if (aes) java.util.Arrays.fill(one, (byte) 1);
        return sub(aes ? aes(key, true, null, one) : des3(key, true, null, one), 0, 3);
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------- ECC P-256 ----------------

    static KeyPair ecKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] r = new byte[32];
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, r, 32 - n, n);
        return r;
    }

    /** Uncompressed point 04 || X || Y. */
    static byte[] point(java.security.PublicKey key) {
        ECPoint w = ((ECPublicKey) key).getW();
        return cat(new byte[] {4}, fixed(w.getAffineX()), fixed(w.getAffineY()));
    }

    static ECPublicKey publicKey(byte[] point) {
        try {
            AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
            p.init(new ECGenParameterSpec("secp256r1"));
            ECPoint w = new ECPoint(new BigInteger(1, sub(point, 1, 32)), new BigInteger(1, sub(point, 33, 32)));
            return (ECPublicKey) KeyFactory.getInstance("EC")
                    .generatePublic(new ECPublicKeySpec(w, p.getParameterSpec(ECParameterSpec.class)));
        } catch (Exception e) {
            throw new IllegalArgumentException("bad EC point", e);
        }
    }

    static byte[] ecdh(PrivateKey own, byte[] otherPoint) {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(own);
            ka.doPhase(publicKey(otherPoint), true);
            return ka.generateSecret();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** ECDSA with SHA-256, signature as r || s. */
    static byte[] sign(PrivateKey key, byte[] msg) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
            s.initSign(key);
            s.update(msg);
            return s.sign();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RSA (PKCS#1 v1.5) with SHA-1 under the public key (modulus, exponent). */
    static boolean verifyRsa(byte[] modulus, byte[] exponent, byte[] msg, byte[] sig) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent))));
            s.update(msg);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean verify(byte[] point, byte[] msg, byte[] rs) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
            s.initVerify(publicKey(point));
            s.update(msg);
            return s.verify(rs);
        } catch (Exception e) {
            return false;
        }
    }
}
