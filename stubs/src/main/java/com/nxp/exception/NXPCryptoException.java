// Stand-in for com.nxp.exception.NXPCryptoException of the NXP crypto wrapper library, which can't be had here:
// the checked exception its DES, AES, ECC, RSA and token classes throw.
package com.nxp.exception;

public class NXPCryptoException extends Exception {

    public NXPCryptoException(String message) {
        super(message);
    }
}
