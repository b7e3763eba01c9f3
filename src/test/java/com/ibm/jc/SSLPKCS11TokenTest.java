/*
 * Opens a PKCS#11 token through SSLPKCS11Token and checks that a wrong PIN fails with
 * CKR_PIN_INCORRECT. It then signs data with the single private key in the key ring and verifies
 * the signature, both on the intact data and after one changed bit.
 */
package com.ibm.jc;

import static org.junit.Assert.*;

import com.ibm.p11.PKCS11Exception;
import org.junit.Assume;
import org.junit.Test;

/** Needs the softhsm2 token that .ci/run makes (label jcshell, PIN 1234, key and certificate "signer"). */
public class SSLPKCS11TokenTest {

    @Test
    public void signsWithTheTokenKey() {
        // Without SOFTHSM2_CONF in the environment the test is skipped rather than failed.
        Assume.assumeNotNull(System.getenv("SOFTHSM2_CONF"));
        SSLPKCS11Token token = new SSLPKCS11Token("/usr/lib/softhsm/libsofthsm2.so:jcshell");
        try {
            try {
                token.open("0000");
                fail();
            } catch (PKCS11Exception e) {
                assertEquals(0xA0, e.getErrorCode());  // CKR_PIN_INCORRECT
            }
            token.open("1234");
            SSLCert[] keys = token.getKeyRing(SSLToken.PRIVATE);
            assertEquals(1, keys.length);
            assertEquals("signer", keys[0].label());
            assertEquals("O=Test,CN=DAP Signer", keys[0].subjectName().toString());
            byte[] data = "load file data block".getBytes();
            byte[] sig = keys[0].generateSignature(data, 0, data.length, SSLCert.SHA1);
            assertTrue(keys[0].verifySignature(data, 0, data.length, SSLCert.SHA1, sig, 0, sig.length));
            // Flipping the lowest bit of the first data byte must make the same signature fail.
            data[0] ^= 1;
            assertFalse(keys[0].verifySignature(data, 0, data.length, SSLCert.SHA1, sig, 0, sig.length));
        } finally {
            // close comes before libFinalize, and both run even when an assertion fails.
            token.close();
            token.libFinalize();
        }
    }
}
