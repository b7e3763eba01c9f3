package com.ibm.jc;

import java.util.Arrays;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;

/** X.500 names between text and DER, and the certificate list of SecureTokenStore.serialize(). */
final class PKI {

    /** DER Name for a name in RFC 2253 text. */
    static byte[] x500Name(String dn) {
        return new X500Principal(dn).getEncoded();
    }

    /** RFC 2253 text of the DER Name at der[off]. */
    static String x500Name(byte[] der, int off) {
        int[] end = new int[1];
        // readTag sets end[0] to the offset just past the element, so exactly one Name is cut out.
        SSLCert.readTag(der, off, end);
        return new X500Principal(Arrays.copyOfRange(der, off, end[0])).getName();
    }

    /** The certificates encoded one after the other at the start of data; null if one is malformed. */
    static Object[] parse(byte[] data) {
        Vector certs = new Vector();
        int[] end = new int[1];
        try {
            // The loop stops at the end of data or at the first byte other than 48, the SEQUENCE
            // tag. Bytes from there on are ignored.
            for (int pos = 0; pos < data.length && data[pos] == 48; pos = end[0]) {
                SSLCert.readTag(data, pos, end);
                certs.addElement(new SSLCert(Arrays.copyOfRange(data, pos, end[0]), null));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return certs.toArray();
    }
}
