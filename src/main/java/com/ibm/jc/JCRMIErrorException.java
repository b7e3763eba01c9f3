package com.ibm.jc;

/**
 * JC RMI error response from the card: tag 0x99 followed by a two-byte error detail.
 */
public class JCRMIErrorException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public int errorDetail;

	public JCRMIErrorException(byte[] response, int offset, String msg)
	{
		super(msg);
		// With a missing 0x99 tag or a too-short response, the constructor throws JCException -3
		// and never completes.
		try {
			if (response[offset] != (byte) 0x99) throw new Exception("Invalid error response tag.");
			errorDetail = JCUtil.getMSBF(response, offset + 1, 2);
		} catch (Exception e) {
			throw new JCException(-3, null, "Unexpected exception during error response decoding: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		// The detail prints in hex without leading zeros, so 0x0012 shows as "12".
		return "JC RMI error: " + Integer.toHexString(errorDetail) + (getMessage() != null ? "  message: " + getMessage() : "");
	}
}
