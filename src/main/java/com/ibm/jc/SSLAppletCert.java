package com.ibm.jc;

import java.math.BigInteger;

/** An entry of an SSLMSCAPIToken: a certificate from a Windows store and/or a key in a CSP key container. */
class SSLAppletCert extends SSLCert {

    String provider;        // CSP of the key container
    String algorithmName;   // name of the key container
    int keyType;
    byte[][] chain;         // the two store blobs kept for rename and delete

    /** A key in a container, without certificate. */
    SSLAppletCert(SSLMSCAPIToken token, BigInteger[] parts, String label, String provider, String container, int keyType) {
        // The key-only form passes no private parts. Signing goes through the key container
        // instead.
        super(parts, null, label);
        this.token = token;
        this.provider = provider;
        algorithmName = container;
        this.keyType = keyType;
    }

    /** A certificate from a store. */
    SSLAppletCert(SSLMSCAPIToken token, byte[] encoded, String label, byte[][] chain) {
        super(encoded, label);
        this.token = token;
        this.chain = chain;
    }

    /** Signs with the key container. */
    public byte[] generateSignature(byte[] source, int start, int length, int algIDs) {
        // Only the key-container constructor sets algorithmName, so a store certificate cannot
        // sign.
        if (algorithmName == null)
            throw new SSLRuntimeException(1);
        try {
            // Only the hash index in the low 16 bits is passed on. Any failure becomes the same
            // error 1.
            return SSLMSCAPIToken.signData(source, start, length, this, algIDs & 0xFFFF);
        } catch (Exception e) {
            throw new SSLRuntimeException(1);
        }
    }
}
