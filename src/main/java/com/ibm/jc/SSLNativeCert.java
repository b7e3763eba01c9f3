package com.ibm.jc;

import java.math.BigInteger;

import com.ibm.p11.PKCS11Object;

/** An entry of an SSLPKCS11Token: a certificate and/or a private key held as objects on the token. */
class SSLNativeCert extends SSLCert {

    PKCS11Object nativeKey;   // the certificate object
    PKCS11Object keyHandle;   // the private-key object

    /** A certificate with its private key on the token. */
    SSLNativeCert(SSLPKCS11Token token, PKCS11Object certObj, String label, byte[] encoded, PKCS11Object keyObj) {
        this(token, certObj, label, encoded);
        keyHandle = keyObj;
        // kind is set only after the chained constructor returns, marking a certificate paired
        // with a key.
        kind = PRIVATE;
    }

    /** A certificate alone. */
    SSLNativeCert(SSLPKCS11Token token, PKCS11Object certObj, String label, byte[] encoded) {
        super(encoded, label);
        this.token = token;
        nativeKey = certObj;
    }

    /** A private key alone; its public parts are read from the key object. */
    SSLNativeCert(SSLPKCS11Token token, String label, PKCS11Object keyObj) {
        super(new BigInteger[] { keyObj.getBigIntegerAttributeValue(288), keyObj.getBigIntegerAttributeValue(290) }, null, label);
        this.token = token;
        keyHandle = keyObj;
    }

    /** Signs on the token; a hash with its DER prefix is made by the token's own mechanism. */
    public byte[] generateSignature(byte[] source, int start, int length, int algIDs) {
        // Only entries holding a private key object can sign.
        if (keyHandle == null)
            throw new SSLRuntimeException(1);
        // The low 16 bits pick the algorithm. When the high 16 bits are set, the data goes through
        // wrapKey instead of a hashing mechanism.
        int algID = algIDs & 0xFFFF;
        int mechanism = 1;  // CKM_RSA_PKCS
        if (algID != 0 && (algIDs >>> 16) == 0) {
            if (algID != MD2 && algID != MD5 && algID != SHA1)
                throw new SSLRuntimeException(1);
            mechanism = algID == MD2 ? 4 : algID + 1;  // CKM_MD2/MD5/SHA1_RSA_PKCS
        } else if (algID != 0) {
            source = wrapKey(source, start, length, algID, 0);
            // wrapKey returns a new array, so the range restarts at 0.
            start = 0;
            length = source.length;
        }
        SSLPKCS11Token t = (SSLPKCS11Token) token;
        // signInit and sign share the token's session, so both run under the token's lock to keep
        // another signature from starting between them.
        synchronized (t) {
            t.session.signInit(mechanism, keyHandle);
            return t.session.sign(source, start, length);
        }
    }
}
