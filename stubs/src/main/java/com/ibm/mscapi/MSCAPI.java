// Stand-in for com.ibm.mscapi.MSCAPI, the native bridge to Windows' certificate stores and CSP key
// containers: a plain stand-in with no stores and no key containers. Queries give empty lists;
// calls that need a store or a key container fail.
package com.ibm.mscapi;

import java.security.SecureRandom;

public class MSCAPI {
    public static boolean unavailable = false;

    private static final byte[] NONE = new byte[4];  // little-endian count 0

    public static byte[] queryProviders() { return NONE.clone(); }

    public static byte[] queryCerts(int store) { return NONE.clone(); }

    public static byte[] queryKeyPairs() { return NONE.clone(); }

    public static byte[] generateRandom(String csp, int n) {
        byte[] r = new byte[n];
        new SecureRandom().nextBytes(r);
        return r;
    }

    private static RuntimeException noStore() {
        return new IllegalStateException("no Windows certificate store");
    }

    public static byte[] addCertToStore(byte[] cert, String provider, String container, int keyType, String name, int store) { throw noStore(); }

    public static void setFriendlyName(String name, byte[] blob0, byte[] blob1, int store) { throw noStore(); }

    public static void deleteCertFromStore(byte[] blob0, byte[] blob1, int store) { throw noStore(); }

    public static void setFlags(byte[] flags, byte[] blob0, byte[] blob1, int store) { throw noStore(); }

    public static void deleteKeyPair(String provider, String container) { throw noStore(); }

    public static void importKeyPair(String csp, String container, int keyType, byte[] n, int bits, int e, byte[] d,
                                     byte[] p, byte[] q, byte[] dp, byte[] dq, byte[] qinv) { throw noStore(); }

    public static byte[] sign(String provider, String container, int keyType, byte[] data, int len, int hash) { throw noStore(); }

    public static byte[] generateKeyPair(String csp, String container, int keyType, int bits) { throw noStore(); }
}
