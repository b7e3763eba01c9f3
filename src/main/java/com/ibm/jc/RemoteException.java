/*
 * Unchecked exception that describes an exception raised on the card, carrying a type code, a
 * reason code and whether it was user-defined. It is built either from explicit values or by
 * decoding a tag byte, a type byte and a two-byte reason from an APDU response buffer. typeString
 * maps the type code to a class name, and toString combines the flag, reason, type name and
 * message into a multi-line report. The three fields are public and mutable after construction.
 */
package com.ibm.jc;

public class RemoteException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Type codes as decoded from the response: 0 to 12 name Java language and library exceptions,
	 * 32 to 39 framework ones, 48 crypto and 64 service; typeString maps each.
	 */
	public static final int TYPE_THROWABLE                                   = 0;
	public static final int TYPE_ARITHMETIC_EXCEPTION                        = 1;
	public static final int TYPE_ARRAY_INDEX_OUT_OF_BOUNDS_EXCEPTION         = 2;
	public static final int TYPE_ARRAY_STORE_EXCEPTION                       = 3;
	public static final int TYPE_CLASS_CAST_EXCEPTION                        = 4;
	public static final int TYPE_EXCEPTION                                   = 5;
	public static final int TYPE_INDEX_OUT_OF_BOUNDS_EXCEPTION               = 6;
	public static final int TYPE_NEGATIVE_ARRAY_SIZE_EXCEPTION               = 7;
	public static final int TYPE_NULL_POINTER_EXCEPTION                      = 8;
	public static final int TYPE_RUNTIME_EXCEPTION                           = 9;
	public static final int TYPE_SECURITY_EXCEPTION                          = 10;
	public static final int TYPE_IO_EXCEPTION                                = 11;
	public static final int TYPE_REMOTE_EXCEPTION                            = 12;
	public static final int TYPE_APDU_EXCEPTION                              = 32;
	public static final int TYPE_CARD_EXCEPTION                              = 33;
	public static final int TYPE_CARD_RUNTIME_EXCEPTION                      = 34;
	public static final int TYPE_ISO_EXCEPTION                               = 35;
	public static final int TYPE_PIN_EXCEPTION                               = 36;
	public static final int TYPE_SYSTEM_EXCEPTION                            = 37;
	public static final int TYPE_TRANSACTION_EXCEPTION                       = 38;
	public static final int TYPE_USER_EXCEPTION                              = 39;
	
	public static final int TYPE_CRYPTO_EXCEPTION                            = 48;
	public static final int TYPE_SERVICE_EXCEPTION                           = 64;	
	
	/**
	 * True when the decoded tag was 0x83; toString then presents the type as the closest API
	 * exception.
	 */
	public boolean isUserDefined;
	/**
	 * Decoded from the two bytes after the type byte via JCUtil.getMSBF.
	 */
	public int reasonCode;
	/**
	 * Decoded from one byte masked to the range 0 to 255.
	 */
	public int type;
	
	public String typeString() {
	    // Codes with no case, such as 13 or 40, yield "Unknown exception type" rather than
	    // throwing.
	    switch(type) {
	        case TYPE_THROWABLE                                 : return "java.lang.Throwable";
			case TYPE_ARITHMETIC_EXCEPTION                      : return "java.lang.ArithmeticException";
			case TYPE_ARRAY_INDEX_OUT_OF_BOUNDS_EXCEPTION       : return "java.lang.ArrayIndexOutOfBoundsException";
			case TYPE_ARRAY_STORE_EXCEPTION                     : return "java.lang.ArrayStoreException";
			case TYPE_CLASS_CAST_EXCEPTION                      : return "java.lang.ClassCastException";
			case TYPE_EXCEPTION                                 : return "java.lang.Exception";
			case TYPE_INDEX_OUT_OF_BOUNDS_EXCEPTION             : return "java.lang.IndexOutOfBoundsException";
			case TYPE_NEGATIVE_ARRAY_SIZE_EXCEPTION             : return "java.lang.NegativeArraySizeException";
			case TYPE_NULL_POINTER_EXCEPTION                    : return "java.lang.NullPointerException";
			case TYPE_RUNTIME_EXCEPTION                         : return "java.lang.RuntimeException";
			case TYPE_SECURITY_EXCEPTION                        : return "java.lang.SecurityException";
			case TYPE_IO_EXCEPTION                              : return "java.io.IOException";
			case TYPE_REMOTE_EXCEPTION                          : return "java.rmi.RemoteException";
			case TYPE_APDU_EXCEPTION                            : return "java.framework.APDUException";
			case TYPE_CARD_EXCEPTION                            : return "java.framework.CardException";
			case TYPE_CARD_RUNTIME_EXCEPTION                    : return "java.framework.CardRuntimeException";
			case TYPE_ISO_EXCEPTION                             : return "java.framework.ISOException";
			case TYPE_PIN_EXCEPTION                             : return "java.framework.PINException";
			case TYPE_SYSTEM_EXCEPTION                          : return "java.framework.SystemException";
			case TYPE_TRANSACTION_EXCEPTION                     : return "java.framework.TransactionException";
			case TYPE_USER_EXCEPTION                            : return "java.framework.UserException";
			case TYPE_CRYPTO_EXCEPTION                          : return "java.security.CryptoException";
			case TYPE_SERVICE_EXCEPTION                         : return "java.framework.service.ServiceException";
			default: return "Unknown exception type";
	    }
	}
	
	@Override
	public String toString() {
		String ret = "";
		if (this.isUserDefined) ret+="Remote User Exception:\n";
		else ret+="Remote API Exception:\n";
		// Both calls give lowercase hex without a prefix; a reason of 27266 shows as "6a82
		// (6a82)".
		ret+= "  reason: " + Integer.toHexString(reasonCode) + " (" + Integer.toString(reasonCode,16) + ")\n";
		if (this.isUserDefined) ret+="  closest API Exception: ";
		else ret+= "  type: ";
		ret+=typeString();
		// The type name has no trailing newline, so the message, when present, follows on the same
		// line.
		if (((Throwable)this).getMessage()!=null) ret+="  message: "+ ((Throwable)this).getMessage();
		return ret;
	}
	
	public RemoteException(boolean isUserDefined, int reasonCode, int type, String msg) {
		super(msg);
		this.isUserDefined = isUserDefined;
		this.reasonCode = reasonCode;
		this.type = type;
	}
	
	/**
	 * offset must point at the tag byte, with the type byte and two reason bytes after it, so
	 * indexes up to offset + 3 must exist.
	 */
	public RemoteException(byte[] apduResponse, int offset, String msg) {
		super(msg);

		try {
			isUserDefined = false;
			// 0x83 tags a user exception, 0x82 an API exception
			if (apduResponse[offset]==(byte)0x83) isUserDefined = true;
			else {
				// Any tag other than 0x83 or 0x82 is rejected and reported through the catch
				// below.
				if (apduResponse[offset]!=(byte)0x82) throw new Exception("Invalid exception response tag.");
			}
			offset++;
			
			type = (apduResponse[offset] & 0xFF);
			reasonCode = JCUtil.getMSBF(apduResponse, offset+1, 2);
		} catch (Exception e) {
			// Decoding failures, including a buffer too short, throw a JCException with code -3
			// instead of building this exception.
			throw new JCException(-3, null, "Unexpected exception during exception response decoding: "+e.toString() );
		}
	}
}
