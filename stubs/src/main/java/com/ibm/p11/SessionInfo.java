// Stand-in for the PKCS#11 wrapper com.ibm.p11 (outside code): a session's information.
package com.ibm.p11;

import sun.security.pkcs11.wrapper.CK_SESSION_INFO;

public class SessionInfo {
    private final CK_SESSION_INFO info;

    SessionInfo(CK_SESSION_INFO info) {
        this.info = info;
    }

    public int getState() {
        return (int) info.state;
    }
}
