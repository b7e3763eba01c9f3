// Stand-in for the PKCS#11 wrapper com.ibm.p11 (outside code): an object on a token, reached
// through the JDK's PKCS#11 wrapper (SunPKCS11).
package com.ibm.p11;

import java.math.BigInteger;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

import static com.ibm.p11.PKCS11Exception.call;

public class PKCS11Object {
    public static final Integer CLASS_DATA = 0, CLASS_CERTIFICATE = 1, CLASS_PRIVATE_KEY = 3,
        CERT_TYPE_X509 = 0, KEY_TYPE_RSA = 0;
    public static final Boolean TRUE = Boolean.TRUE, FALSE = Boolean.FALSE;

    private final Session session;
    private final long handle;

    PKCS11Object(Session session, long handle) {
        this.session = session;
        this.handle = handle;
    }

    /** Attribute template: Integer values go as CK_ULONG, Strings as characters. */
    static CK_ATTRIBUTE[] template(int[] types, Object[] values) {
        CK_ATTRIBUTE[] t = new CK_ATTRIBUTE[types == null ? 0 : types.length];
        for (int i = 0; i < t.length; i++) {
            Object v = values[i];
            t[i] = v instanceof BigInteger ? new CK_ATTRIBUTE(types[i], (BigInteger) v)
                : new CK_ATTRIBUTE(types[i], v instanceof Integer ? Long.valueOf((Integer) v)
                    : v instanceof String ? ((String) v).toCharArray() : v);
        }
        return t;
    }

    long handle() {
        return handle;
    }

    private CK_ATTRIBUTE get(int type) {
        CK_ATTRIBUTE[] a = { new CK_ATTRIBUTE(type) };
        call(() -> { session.p11.C_GetAttributeValue(session.handle, handle, a); return null; });
        return a[0];
    }

    public int getIntAttributeValue(int type) {
        return (int) get(type).getLong();
    }

    public boolean getBoolAttributeValue(int type) {
        return get(type).getBoolean();
    }

    public byte[] getByteArrayAttributeValue(int type) {
        Object v = get(type).pValue;
        if (!(v instanceof char[]))
            return (byte[]) v;
        char[] c = (char[]) v;
        byte[] b = new byte[c.length];
        for (int i = 0; i < c.length; i++)
            b[i] = (byte) c[i];
        return b;
    }

    public String getStringAttributeValue(int type) {
        Object v = get(type).pValue;
        return v instanceof char[] ? new String((char[]) v) : v == null ? null : new String((byte[]) v);
    }

    public BigInteger getBigIntegerAttributeValue(int type) {
        return get(type).getBigInteger();
    }

    public void setAttributeValue(int type, Object value) {
        call(() -> { session.p11.C_SetAttributeValue(session.handle, handle, template(new int[] { type }, new Object[] { value })); return null; });
    }

    public void destroy() {
        call(() -> { session.p11.C_DestroyObject(session.handle, handle); return null; });
    }
}
