// Stand-in for the PKCS#11 wrapper com.ibm.p11 (outside code): a token's information.
package com.ibm.p11;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;

public class TokenInfo {
    private final CK_TOKEN_INFO info;

    TokenInfo(CK_TOKEN_INFO info) {
        this.info = info;
    }

    /** The label without the blanks that pad it. */
    public String getLabel() {
        return new String(info.label).stripTrailing();
    }

    public int getFlags() {
        return (int) info.flags;
    }

    public String toString() {
        return info.toString();
    }
}
