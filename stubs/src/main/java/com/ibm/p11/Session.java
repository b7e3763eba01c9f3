// Stand-in for the PKCS#11 wrapper com.ibm.p11 (outside code): a session with a token, handed on
// to the module through the JDK's PKCS#11 wrapper (SunPKCS11).
package com.ibm.p11;

import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;

import static com.ibm.p11.PKCS11Exception.call;
import static com.ibm.p11.PKCS11Object.template;

public class Session {
    final PKCS11 p11;
    final long handle;

    Session(PKCS11 p11, long handle) {
        this.p11 = p11;
        this.handle = handle;
    }

    public PKCS11Object createObject(int[] types, Object[] values) {
        return new PKCS11Object(this, call(() -> p11.C_CreateObject(handle, template(types, values))));
    }

    /** The JDK's wrapper has no C_SetPIN: CKR_FUNCTION_NOT_SUPPORTED. */
    public void setPIN(String oldPin, String newPin) {
        throw new PKCS11Exception(0x54, "C_SetPIN is not supported");
    }

    /** Logs in as security officer (so) or user. */
    public void login(boolean so, String pin) {
        call(() -> { p11.C_Login(handle, so ? 0 : 1, pin.toCharArray()); return null; });
    }

    /** The JDK's wrapper has no C_InitPIN: CKR_FUNCTION_NOT_SUPPORTED. */
    public void initPIN(String pin) {
        throw new PKCS11Exception(0x54, "C_InitPIN is not supported");
    }

    public SessionInfo getInfo() {
        return new SessionInfo(call(() -> p11.C_GetSessionInfo(handle)));
    }

    public void findObjectsInit(int[] types, Object[] values) {
        call(() -> { p11.C_FindObjectsInit(handle, template(types, values)); return null; });
    }

    /** The next object found, null at the end. */
    public PKCS11Object findObject() {
        long[] found = call(() -> p11.C_FindObjects(handle, 1));
        return found.length == 0 ? null : new PKCS11Object(this, found[0]);
    }

    public void findObjectsFinal() {
        call(() -> { p11.C_FindObjectsFinal(handle); return null; });
    }

    public void generateRandom(byte[] buf, int off, int len) {
        byte[] r = new byte[len];
        call(() -> { p11.C_GenerateRandom(handle, r); return null; });
        System.arraycopy(r, 0, buf, off, len);
    }

    /** Returns the public key [0] and the private key [1]. */
    public PKCS11Object[] generateKeyPair(int mechanism, Object parameter, int[] pubTypes, Object[] pubValues,
                                          int[] privTypes, Object[] privValues) {
        long[] keys = call(() -> p11.C_GenerateKeyPair(handle, new CK_MECHANISM(mechanism),
            template(pubTypes, pubValues), template(privTypes, privValues)));
        return new PKCS11Object[] { new PKCS11Object(this, keys[0]), new PKCS11Object(this, keys[1]) };
    }

    public void signInit(int mechanism, PKCS11Object key) {
        call(() -> { p11.C_SignInit(handle, new CK_MECHANISM(mechanism), key.handle()); return null; });
    }

    public byte[] sign(byte[] data, int off, int len) {
        byte[] d = new byte[len];
        System.arraycopy(data, off, d, 0, len);
        return call(() -> p11.C_Sign(handle, d));
    }
}
