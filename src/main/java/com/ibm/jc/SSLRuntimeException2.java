package com.ibm.jc;

/** 
 * Unchecked exception that carries a reason code.
 */
public class SSLRuntimeException2 extends RuntimeException
  {
  // ==============================

  /** Unexpected message. */
  public static final int ERR_UNEXPECTED_MESSAGE = 0x80000015;

  /** Bad record mac. */
  public static final int ERR_BAD_RECORD_MAC = 0x80000001;

  /** Decryption failed. */
  public static final int ERR_DECRYPTION_FAILED = 0x80000002;

  /** Record overflow. */
  public static final int ERR_RECORD_OVERFLOW = 0x80000003;

  /** Handshake failure. */
  public static final int ERR_HANDSHAKE_FAILURE = 0x80000008;

  /** Bad certificate. */
  public static final int ERR_BAD_CERTIFICATE = 0x80000005;

  /** Certificate expired. */
  public static final int ERR_CERTIFICATE_EXPIRED = 0x80000016;

  /** Certificate unknown. */
  public static final int ERR_CERTIFICATE_UNKNOWN = 0x80000017;

  /** Illegal parameter. */
  public static final int ERR_ILLEGAL_PARAMETER = 0x8000000c;

  /** Unsupported certificate. */
  public static final int ERR_UNSUPPORTED_CERTIFICATE = 0x80000018;

  /** Access denied. */
  public static final int ERR_ACCESS_DENIED = 0x80000019;

  // ==============================

  /** Flags what exception has happened. */
  public int reason;

  // ==============================

  public SSLRuntimeException2()
    {
    }

  /**
   * Any int is stored as given, not only the constants above.
   */
  public SSLRuntimeException2( int reason )
    {
    this.reason = reason;
    }

  // ==============================
  // Overwritten methods
  // ==============================

  public String getMessage()
    {
    // Masking with 0xFFFFFFFFL widens the int as unsigned, so codes with the top bit set print
    // without a minus sign. For example, 0x8000000c prints "reason=0x8000000c", in lowercase and
    // without leading zeros.
    return new StringBuffer( "reason=0x" ).append(
            Long.toString( reason & 0xFFFFFFFFL, 0x10 ) ).toString();
    }
  }
