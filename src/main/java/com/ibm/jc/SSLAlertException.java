package com.ibm.jc;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Exception supported in addition to IOException; indicates a failure
 * at the protocol level.
 */
public class SSLAlertException extends IOException {

  /**
   * Indexed by alert code minus one, so code 10 maps to index 9 ("unexpected message") and code 20
   * to index 19 ("bad record MAC"); codes without a name hold null.
   */
  static final String[] alertNames = {
    null, null, null, null, null, null, null, null, null,
    "unexpected message", null, null, null, null, null,
    null, null, null, null, "bad record MAC", null, null,
    null, null, null, null, null, null, null,
    "decompression failure", null, null, null, null, null,
    null, null, null, null, "handshake failure",
    "no certificate", "bad certificate", "unsupported certificate",
    "certificate revoked", "certificate expired",
    "unknown certificate", "illegal parameter"
  };

  /**
   * Indexed by reason minus one, matching REASON_ALERT (1) through REASON_EOF (4).
   */
  private static final String[] reasonNames = {
    "alert", "peer alert", "timeout", "EOF"
  };

  public static final int UNEXPECTED_MESSAGE = 10;
  public static final int BAD_RECORD_MAC = 20;
  public static final int DECOMPRESSION_FAILURE = 30;
  public static final int HANDSHAKE_FAILURE = 40;
  public static final int NO_CERTIFICATE = 41;
  public static final int BAD_CERTIFICATE = 42;
  public static final int UNSUPPORTED_CERTIFICATE = 43;
  public static final int CERTIFICATE_REVOKED = 44;
  public static final int CERTIFICATE_EXPIRED = 45;
  public static final int UNKNOWN_CERTIFICATE = 46;
  public static final int ILLEGAL_PARAMETER = 47;

  public static final int REASON_ALERT       = 1;
  public static final int REASON_PEER_ALERT  = 2;
  public static final int REASON_TIMEOUT     = 3;
  public static final int REASON_EOF         = 4;

  /**
   * Failure reason; one of REASON_* constants.
   */
  public int reason;

  /**
   * Alert code.
   */
  public int alert;

  /**
   * Underlying exception; null if none.
   */
  public Exception exception;

  /**
   * Extra data; not set by the constructors.
   */
  public Object data;

  /**
   * Network address; not set by the constructors.
   */
  public InetAddress address;

  /**
   * Creates an exception with all fields unset.
   */
  public SSLAlertException() {}
  
  /**
   * Constructor - sets attributes to the given values.
   * The 'address' and 'data' members are set to null.
   */
  SSLAlertException(int reason, int alert, Exception exception) {
    this.reason = reason;
    this.alert = alert;
    this.exception = exception;
  }

  /**
   * Describes reason, alert and exception of this instance.
   */
  public String getMessage() {
    // Codes outside the table print "?", e.g. alert 0 or 48. An alert code inside the range but
    // without a name prints "null".
    return "reason=" + reason + " (" + (reason >= 1 && reason <= reasonNames.length ? reasonNames[reason - 1] : "?") + "); "+
      "alert=" + alert + " (" + (alert >= 1 && alert <= alertNames.length ? alertNames[alert - 1] : "?") + "); "+
      "exception=" + exception;
  }
}
