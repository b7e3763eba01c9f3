// Stand-in for the PKCS#11 wrapper com.ibm.p11 (outside code): the error of a PKCS#11 module call,
// carrying the module's CKR_ return value.
package com.ibm.p11;

import java.lang.reflect.InvocationTargetException;

public class PKCS11Exception extends RuntimeException {
    private final int errorCode;

    public PKCS11Exception(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** A call into the JDK's PKCS#11 wrapper. */
    public interface Call<T> {
        T run() throws Exception;
    }

    /** Runs a module call, giving its failure as a PKCS11Exception (CKR_GENERAL_ERROR when the module gave no code). */
    public static <T> T call(Call<T> c) {
        try {
            return c.run();
        } catch (Exception | IllegalAccessError e) {  // the latter without the JVM option of Driver
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            if (t instanceof sun.security.pkcs11.wrapper.PKCS11Exception)
                throw new PKCS11Exception((int) ((sun.security.pkcs11.wrapper.PKCS11Exception) t).getErrorCode(), t.getMessage());
            throw new PKCS11Exception(5, String.valueOf(t));
        }
    }
}
