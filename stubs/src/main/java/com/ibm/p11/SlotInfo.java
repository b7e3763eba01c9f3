// Stand-in for the PKCS#11 wrapper com.ibm.p11 (outside code): a slot's information.
package com.ibm.p11;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;

public class SlotInfo {
    private final CK_SLOT_INFO info;

    SlotInfo(CK_SLOT_INFO info) {
        this.info = info;
    }

    public boolean isTokenPresent() {
        return (info.flags & 1) != 0;  // CKF_TOKEN_PRESENT
    }

    public String toString() {
        return info.toString();
    }
}
