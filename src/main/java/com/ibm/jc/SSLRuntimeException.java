/*
 * Runtime exception that carries an integer reason code; getMessage turns that code into text by
 * looking it up in a fixed table.
 */
package com.ibm.jc;

/** SSL-related runtime exception.
 */
public class SSLRuntimeException extends RuntimeException {
  /**
   * Entry k-1 holds the text for reason code k, so index 0 is code 1; the null slots cover codes
   * 4–9 and 16–19, which then print as "null".
   */
  private static String[] reasonTexts={ 
    "Wrong usage",
    "Wrong format",
    "Wrong signature",
    null, null, null, null, null, null,
    "Mismatch of certificate issuer/subject names",
    "Certificate type not supported",
    "Certificate not yet valid",
    "Certificate expired",
    "Certificate verification failed",
    "Erroneous certificate",
    null, null, null, null,
    "No common cipher suites",
    "No common compression methods",
    "No certificate",
    "Unsupported format or feature",
    "Obsolete",
    "Certificate revoked",
    "Incomplete",
    "Name exists",
    "Key exists",
    "Bad serial number",
    "Authorization failed" 
  };
  /** Code for this type of result.
   */
  public int reason;
  /**
   * Each value doubles as a one-based index into reasonTexts.
   */
  public static final int WRONG_USAGE=1;          
  public static final int WRONG_FORMAT=2;         
  public static final int WRONG_SIGNATURE=3;      
  public static final int CERT_NAME=10;
  public static final int CERT_UNSUPPORTED=11;
  public static final int CERT_INVALID=12;
  public static final int CERT_EXPIRED=13;
  public static final int CERT_SIGNATURE=14;
  public static final int CERT_ERROR=15;
  public static final int NO_CIPHER_SUITE=20;
  public static final int NO_COMPRESSION_METHOD=21;
  public static final int NO_CERTIFICATE=22;
  public static final int UNSUPPORTED=23;
  public static final int OBSOLETE=24;
  public static final int CERT_REVOKED=25;
  public static final int INCOMPLETE=26;
  /** Construct it.
   */
  public SSLRuntimeException() { }
  /** Construct it.
   * @param reason The reason code.
   */
  public SSLRuntimeException(int reason) {
    this.reason=reason;
  }
  public String getMessage() {
    // The range check keeps the lookup in bounds; code 0 from the no-argument constructor yields
    // "reason=0 (?)", while WRONG_USAGE yields "reason=1 (Wrong usage)".
    return "reason="+reason+" ("+ ( reason>=1 && reason<=reasonTexts.length ?
        reasonTexts[reason-1] : "?" )+")";
  }
} // SSLRuntimeException
