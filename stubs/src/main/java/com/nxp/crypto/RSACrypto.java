// Stand-in for com.nxp.crypto.RSACrypto of the NXP crypto wrapper library, which can't be had here.
// RSA encryption and decryption (no padding, PKCS#1 v1.5 or OAEP), key pair generation and signatures,
// done by the JDK's JCE. A packed key is [length][modulus][length][exponent] with one-byte lengths.
package com.nxp.crypto;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import com.nxp.exception.NXPCryptoException;

public class RSACrypto {

    private RSAPrivateCrtKey generated;

    public byte[] performRSAEncryption(byte[] in, int off, int len, byte[] packedKey, boolean privateKey, boolean pkcs1)
            throws NXPCryptoException {
        return performRSAEncryption(in, off, len, packedKey, privateKey, pkcs1, null);
    }

    public byte[] performRSAEncryption(byte[] in, int off, int len, byte[] packedKey, boolean privateKey, boolean pkcs1,
            String padding) throws NXPCryptoException {
        return crypt(Cipher.ENCRYPT_MODE, in, off, len, packedKey, privateKey, pkcs1, padding);
    }

    public byte[] performRSADecryption(byte[] in, int off, int len, byte[] packedKey, boolean privateKey, boolean pkcs1)
            throws NXPCryptoException {
        return performRSADecryption(in, off, len, packedKey, privateKey, pkcs1, null);
    }

    public byte[] performRSADecryption(byte[] in, int off, int len, byte[] packedKey, boolean privateKey, boolean pkcs1,
            String padding) throws NXPCryptoException {
        return crypt(Cipher.DECRYPT_MODE, in, off, len, packedKey, privateKey, pkcs1, padding);
    }

    /** Generates a key pair, keeps it and returns its packed private key (modulus and private exponent). */
    public byte[] generateRSAKeyPair(byte[] pubExp, int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(bits, new BigInteger(1, pubExp)), new SecureRandom());
            generated = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        } catch (Exception e) {
            throw new IllegalArgumentException("RSA key generation failed: " + e.getMessage());
        }
        return pack(unsigned(generated.getModulus()), unsigned(generated.getPrivateExponent()));
    }

    /** The packed public key: the modulus of the packed private key with the public exponent. */
    public byte[] getRSAPublicKey(byte[] priv, byte[] pubExp, int bits) throws NXPCryptoException {
        return pack(Arrays.copyOfRange(priv, 1, 1 + (priv[0] & 0xFF)), pubExp);
    }

    private static byte[] pack(byte[] mod, byte[] exp) {
        if (mod.length > 255 || exp.length > 255)
            throw new IllegalArgumentException("RSA key too long for one-byte lengths");
        byte[] out = new byte[2 + mod.length + exp.length];
        out[0] = (byte) mod.length;
        System.arraycopy(mod, 0, out, 1, mod.length);
        out[1 + mod.length] = (byte) exp.length;
        System.arraycopy(exp, 0, out, 2 + mod.length, exp.length);
        return out;
    }

    public byte[] getRSAPrivateKeyP() throws NXPCryptoException {
        return unsigned(last().getPrimeP());
    }

    public byte[] getRSAPrivateKeyQ() throws NXPCryptoException {
        return unsigned(last().getPrimeQ());
    }

    public byte[] getRSAPrivateKeydP() throws NXPCryptoException {
        return unsigned(last().getPrimeExponentP());
    }

    public byte[] getRSAPrivateKeydQ() throws NXPCryptoException {
        return unsigned(last().getPrimeExponentQ());
    }

    public byte[] getRSAPrivateKeyPQ() throws NXPCryptoException {
        return unsigned(last().getCrtCoefficient());
    }

    public byte[] getSignatureCRT(byte[] msg, byte[] mod, byte[] pubExp, byte[] privExp, byte[] p, byte[] q, byte[] dp,
            byte[] dq, byte[] qInv, String hash) throws NXPCryptoException {
        return sign(msg, new RSAPrivateCrtKeySpec(num(mod), num(pubExp), num(privExp), num(p), num(q), num(dp), num(dq),
                num(qInv)), hash);
    }

    public byte[] getSignature(byte[] msg, byte[] mod, byte[] privExp, String hash) throws NXPCryptoException {
        return sign(msg, new RSAPrivateKeySpec(num(mod), num(privExp)), hash);
    }

    public boolean verifySign(byte[] msg, byte[] signature, byte[] mod, byte[] pubExp, String hash) {
        try {
            Signature verifier = Signature.getInstance(hashName(hash) + "withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(num(mod), num(pubExp))));
            verifier.update(msg);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] sign(byte[] msg, KeySpec key, String hash) throws NXPCryptoException {
        try {
            Signature signer = Signature.getInstance(hashName(hash) + "withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(key));
            signer.update(msg);
            return signer.sign();
        } catch (Exception e) {
            throw new NXPCryptoException("RSA signature failed: " + e.getMessage());
        }
    }

    /** "SHA", "SHA-1" and null give SHA1, "SHA2" and "SHA-256" give SHA256, and so on. */
    private static String hashName(String hash) {
        String h = hash == null ? "SHA1" : hash.replace("-", "").toUpperCase();
        return h.equals("SHA") ? "SHA1" : h.equals("SHA2") ? "SHA256" : h;
    }

    private static byte[] crypt(int direction, byte[] in, int off, int len, byte[] packedKey, boolean privateKey,
            boolean pkcs1, String padding) throws NXPCryptoException {
        try {
            int modLen = packedKey[0] & 0xFF;
            BigInteger mod = new BigInteger(1, Arrays.copyOfRange(packedKey, 1, 1 + modLen));
            int expLen = packedKey[1 + modLen] & 0xFF;
            BigInteger exp = new BigInteger(1, Arrays.copyOfRange(packedKey, 2 + modLen, 2 + modLen + expLen));
            KeyFactory factory = KeyFactory.getInstance("RSA");
            Key key = privateKey ? factory.generatePrivate(new RSAPrivateKeySpec(mod, exp))
                    : factory.generatePublic(new RSAPublicKeySpec(mod, exp));
            Cipher cipher = Cipher.getInstance("OAEP".equalsIgnoreCase(padding) ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"
                    : pkcs1 ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding");
            cipher.init(direction, key);
            return cipher.doFinal(in, off, len);
        } catch (Exception e) {
            throw new NXPCryptoException("RSA operation failed: " + e.getMessage());
        }
    }

    private RSAPrivateCrtKey last() throws NXPCryptoException {
        if (generated == null)
            throw new NXPCryptoException("No RSA key pair generated");
        return generated;
    }

    private static BigInteger num(byte[] value) {
        return new BigInteger(1, value);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] b = value.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
