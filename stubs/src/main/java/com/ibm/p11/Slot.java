// Stand-in for the PKCS#11 wrapper com.ibm.p11 (outside code): a slot of a PKCS#11 module,
// handed on to the module through the JDK's PKCS#11 wrapper (SunPKCS11).
package com.ibm.p11;

import java.util.ArrayList;

import com.ibm.p11.driver.Driver;
import sun.security.pkcs11.wrapper.PKCS11;

import static com.ibm.p11.PKCS11Exception.call;

public class Slot {
    private final Driver driver;
    private final PKCS11 p11;
    private final long id;
    private final ArrayList<Long> sessions = new ArrayList<>();

    public Slot(Driver driver, PKCS11 p11, long id) {
        this.driver = driver;
        this.p11 = p11;
        this.id = id;
    }

    public Driver getDriver() {
        return driver;
    }

    public SlotInfo getInfo() {
        return new SlotInfo(call(() -> p11.C_GetSlotInfo(id)));
    }

    public TokenInfo getTokenInfo() {
        return new TokenInfo(call(() -> p11.C_GetTokenInfo(id)));
    }

    /** Opens a session with the CKF_ session flags; application and notify go unused. */
    public Session openSession(int flags, Object application, Object notify) {
        Session s = new Session(p11, call(() -> p11.C_OpenSession(id, flags, null, null)));
        sessions.add(s.handle);
        return s;
    }

    /** Closes the sessions opened through this slot (the JDK's wrapper has no C_CloseAllSessions). */
    public void closeAllSessions() {
        Long[] open = sessions.toArray(new Long[0]);
        sessions.clear();
        for (Long h : open)
            call(() -> { p11.C_CloseSession(h); return null; });
    }
}
