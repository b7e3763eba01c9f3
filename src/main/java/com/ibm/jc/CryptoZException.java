package com.ibm.jc;

/**
 * Unchecked, so callers need not declare it; the reason code is kept as a public field.
 */
public class CryptoZException extends RuntimeException{
  private static final long serialVersionUID = 1L;
  public static final short NOT_AVAILABLE = 1;
  public static final short BAD_INPUT_DATA = 2;

  public int reason;

  public CryptoZException(short reason) {
    this.reason=reason;
  }

  /**
   * Throw CryptoZException with the specified reason.
   *
   * @param reason the reason for the exception
   * @throws CryptoZException
   */
  public static void throwIt(short reason){
    throw new CryptoZException(reason);
  }
}
