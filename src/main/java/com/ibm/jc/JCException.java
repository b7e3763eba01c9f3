package com.ibm.jc;

/**
 * Error of a card operation. errorCode is the card's status word (0x0000..0xFFFF, see
 * JCUtil.check9000) or a negative code of the host side: -1 warning, -3 bad parameter or format,
 * -4 unexpected response, -5 failed verification, -6 communication, -7 wrong state, -8 failure.
 * apdu holds the response the error was found in, or null.
 */
public class JCException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public int errorCode;
	public byte[] apdu;

	/**
	 * apdu is stored as given, not copied.
	 */
	public JCException(int errorCode, byte[] apdu, String msg) {
		super(msg);
		this.errorCode = errorCode;
		this.apdu = apdu;
	}
}
