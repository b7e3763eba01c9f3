// Stand-in for com.nxp.pkcs.PKCS8Token of the NXP token library, which can't be had here: reads the RSA public
// key (modulus and exponent, unsigned) of the key in a PKCS#8 file, DER or PEM, encrypted with the password or
// not; an X.509 public key file is read too. Done by the JDK.
package com.nxp.pkcs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.nxp.exception.NXPCryptoException;

public class PKCS8Token {

    /** @return { modulus, public exponent } */
    public byte[][] readRSAPublicKey(String file, String password) throws NXPCryptoException {
        try {
            byte[] der = Files.readAllBytes(Paths.get(file));
            String text = new String(der, StandardCharsets.US_ASCII);
            if (text.contains("-----BEGIN"))
                der = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            if (text.contains("PUBLIC KEY-----")) {
                RSAPublicKey pub = (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(der));
                return new byte[][] { unsigned(pub.getModulus()), unsigned(pub.getPublicExponent()) };
            }
            PKCS8EncodedKeySpec spec;
            if (password != null && password.length() > 0) {
                EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
                String alg = info.getAlgName().equals("PBES2") ? info.getAlgParameters().toString() : info.getAlgName();
                Cipher cipher = Cipher.getInstance(alg);
                cipher.init(Cipher.DECRYPT_MODE,
                        SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(password.toCharArray())),
                        info.getAlgParameters());
                spec = info.getKeySpec(cipher);
            } else
                spec = new PKCS8EncodedKeySpec(der);
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(spec);
            return new byte[][] { unsigned(key.getModulus()), unsigned(key.getPublicExponent()) };
        } catch (Exception e) {
            throw new NXPCryptoException("Cannot read an RSA key from " + file + ": " + e);
        }
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] b = value.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
