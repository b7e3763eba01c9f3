// Stand-in for com.nxp.pkcs.PKCS12Token of the NXP token library, which can't be had here: opens a PKCS#12 file
// with its password and hands out the RSA public key of its first certificate. Done by the JDK.
package com.nxp.pkcs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import com.nxp.exception.NXPCryptoException;

public class PKCS12Token {

    private RSAPublicKey publicKey;

    public void readPKCS12File(String file, String password) throws NXPCryptoException {
        char[] pass = password == null ? new char[0] : password.toCharArray();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, pass);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements() && publicKey == null;) {
                Certificate cert = store.getCertificate(aliases.nextElement());
                if (cert != null && cert.getPublicKey() instanceof RSAPublicKey)
                    publicKey = (RSAPublicKey) cert.getPublicKey();
            }
        } catch (Exception e) {
            throw new NXPCryptoException("Cannot read PKCS#12 file " + file + ": " + e);
        }
    }

    /** @return { modulus, public exponent } as signed big-endian numbers, or null without an RSA key */
    public byte[][] getPublicKey() {
        if (publicKey == null)
            return null;
        return new byte[][] { publicKey.getModulus().toByteArray(), publicKey.getPublicExponent().toByteArray() };
    }
}
