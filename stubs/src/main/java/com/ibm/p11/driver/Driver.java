// Stand-in for the PKCS#11 wrapper com.ibm.p11.driver (outside code): a PKCS#11 module (shared
// library) loaded through the JDK's PKCS#11 wrapper (SunPKCS11). Needs the JVM option
// --add-opens jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED
package com.ibm.p11.driver;

import java.lang.reflect.Method;

import com.ibm.p11.Slot;
import sun.security.pkcs11.wrapper.PKCS11;

import static com.ibm.p11.PKCS11Exception.call;

public class Driver {
    private final String library;
    private PKCS11 p11;

    public Driver(String library) {
        this.library = library;
    }

    /** Loads the module and calls C_Initialize (again after libFinalize). */
    public void libInitialize() {
        call(() -> {
            p11 = PKCS11.getInstance(library, "C_GetFunctionList", null, true);
            Method init = PKCS11.class.getDeclaredMethod("C_Initialize", Object.class);
            init.setAccessible(true);
            return init.invoke(p11, (Object) null);
        });
    }

    public Slot[] getSlotList(boolean tokenPresent) {
        long[] ids = call(() -> p11.C_GetSlotList(tokenPresent));
        Slot[] slots = new Slot[ids.length];
        for (int i = 0; i < ids.length; i++)
            slots[i] = new Slot(this, p11, ids[i]);
        return slots;
    }

    public String getInfo() {
        return call(() -> p11.C_GetInfo()).toString();
    }

    public void libFinalize() {
        call(() -> { p11.C_Finalize(null); return null; });
    }
}
