/*
 * Reads and writes S/MIME messages built on PKCS#7 structures. On the reading side it parses
 * signed, multipart-signed and enveloped messages into public fields, checks signatures and
 * decrypts content. Parsing runs from the MIME constructor through parseMimeHeaders,
 * splitMultipartParts and base64Decode into parseContentInfo, which hands off to parseSignedData
 * or parseEnvelopedData; those fill parallel per-signer or per-recipient arrays that share one
 * index. On the writing side, buildMessage calls buildSignedMessage and/or encryptEnvelope, which
 * lay down DER backwards from the end of an oversized buffer and then base64-encode the used tail
 * under a MIME header, and sendByEmail can deliver the result over SMTP. Malformed structures
 * mostly surface as SSLRuntimeException(2) and rejected arguments as SSLRuntimeException(1).
 */
package com.ibm.jc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

/**
 * An instance holds the result of one parse; the static members are the encoding, MIME and SMTP
 * helpers used when reading and when writing.
 */
public class SignatureVerifier {

    /**
     * Values of contentType and indexes into CONTENT_TYPE_NAMES; MULTIPART_SIGNED is chosen when
     * the signed content arrived outside the DER structure.
     */
    public static final int CONTENT_MULTIPART_SIGNED = 0;
    public static final int CONTENT_SIGNED = 1;
    public static final int CONTENT_ENVELOPED = 2;

    /**
     * Cipher indexes 0..4 and hash indexes 5..6 share one numbering so that CIPHER_NAMES and
     * KEY_LENGTHS serve both; encryptEnvelope accepts only 0..4, and 0..2 are the RC2 variants
     * that also index CIPHER_TAGS.
     */
    public static final int CIPHER_RC2_40 = 0;
    public static final int CIPHER_RC2_64 = 1;
    public static final int CIPHER_RC2_128 = 2;
    public static final int CIPHER_DES_56 = 3;
    public static final int CIPHER_DES3_168 = 4;
    public static final int HASH_SHA1 = 5;
    public static final int HASH_MD5 = 6;

    private static final String[] CONTENT_TYPE_NAMES = {
        "multipart/signed-data",
        "signed-data",
        "enveloped-data"
    };

    private static final String[] CIPHER_NAMES = {
        "40-bit RC2-CBC",
        "64-bit RC2-CBC",
        "128-bit RC2-CBC",
        "56-bit DES-CBC",
        "168-bit DES-EDE3-CBC",
        "SHA-1",
        "MD5"
    };

    /**
     * Key or digest length in bytes for each index above; for example index 2 gives 16 bytes,
     * which becomes 128 bits once multiplied by 8, as the RC2 decryption and capability matching
     * do.
     */
    private static final int[] KEY_LENGTHS = {
        5, 8, 16, 8, 24, 20, 16
    };

    // RC2 parameter version bytes for 40, 64 and 128 bit keys
    private static final byte[] CIPHER_TAGS = {-96, 120, 58};

    // 1.2.840.113549.1.7.1 (PKCS#7 data); the last byte is patched for other content types
    private static final byte[] DATA_CONTENT_OID = {
        0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x07, 0x01
    };

    /**
     * Whole version fields, matched as 3 bytes right after a SEQUENCE header to check the version
     * of each structure and copied as-is when building.
     */
    private static final byte[] VERSION_0 = new byte[] {2, 1, 0};
    private static final byte[] VERSION_1 = new byte[] {2, 1, 1};

    /**
     * Parsers match these identifiers from offset 2, because readTag has already stepped into the
     * enclosing SEQUENCE; builders copy them whole.
     */
    private static final byte[] RSA_ENCRYPTION_ALGORITHM_ID = {
        0x30, 0x0d, 0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d,
        0x01, 0x01, 0x01, 0x05, 0x00
    };

    private static final byte[] DSA_ALGORITHM_ID = {
        0x30, 0x0b, 0x06, 0x07, 0x2a, (byte)0x86, 0x48, (byte)0xce, 0x38, 0x04,
        0x01, 0x05, 0x00
    };

    private static final byte[] DES_EDE3_CBC_OID = {
        0x06, 0x08, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x03, 0x07
    };

    private static final byte[] DES_CBC_OID = {
        0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x07
    };

    private static final byte[] SHA1_ALGORITHM_ID = {
        0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00
    };

    private static final byte[] MD5_OID = {
        0x06, 0x08, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x02, 0x05
    };

    /**
     * One block serves as the bytes that are signed and, re-tagged, as the embedded attributes.
     * buildSignedDataBlob passes offset 59 to SSLCert.encodeTime and fills the content-hash slot
     * starting at offset 76, the 20 bytes after its OCTET STRING header. parseSignerAttributes
     * reuses the 11-byte runs at offsets 31, 61 and 98, each an OID tag, length and 9 OID bytes,
     * to recognise the time, hash and preferred-algorithm attributes in incoming data.
     */
    static byte[] SIGNED_ATTRIBUTES_TEMPLATE = {
        0x31, (byte)0x81, (byte)0xb1,                       // SET OF Attribute (signed attributes)

        0x30, 0x18,                                         // SEQUENCE Attribute
        0x06, 0x09,                                         // OID                 1.2.840.113549.1.9.3
        0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x09, 0x03,
        0x31, 0x0b,                                         // SET Content
        0x06, 0x09,                                         // OID                 1.2.840.113549.1.7.1
        0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x07, 0x01,

        0x30, 0x1c,                                         // SEQUENCE Attribute
        0x06, 0x09,                                         // OID                 1.2.840.113549.1.9.5
        0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x09, 0x05,
        0x31, 0x0f,                                         // SET Content
        0x17, 0x0d,                                         // UTCTime             [!!! Replaced with actual signing time]
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'Z',

        0x30, 0x23,                                         // SEQUENCE Attribute
        0x06, 0x09,                                         // OID                 1.2.840.113549.1.9.4
        0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x09, 0x04,
        0x31, 0x16,                                         // SET Content
        0x04, 0x14,                                         // OCTET STRING        [!!! Replaced with actual content hash]
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,

        0x30, 0x52,                                         // SEQUENCE Attribute
        0x06, 0x09,                                         // OID                 1.2.840.113549.1.9.15
        0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x09, 0x0f,
        0x31, 0x45,                                         // SET
        0x30, 0x43,                                         // SEQUENCE            (preferred algorithms)
        0x30, 0x0a,                                         // SEQUENCE
        0x06, 0x08,                                         // OID                 1.2.840.113549.3.7
        0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x03, 0x07,
        0x30, 0x0e,                                         // SEQUENCE
        0x06, 0x08,                                         // OID                 1.2.840.113549.3.2
        0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x03, 0x02,
        0x02, 0x02, 0x00, (byte)0x80,                       // INTEGER             128
        0x30, 0x0d,                                         // SEQUENCE
        0x06, 0x08,                                         // OID                 1.2.840.113549.3.2
        0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x03, 0x02,
        0x02, 0x01, 0x40,                                   // INTEGER             64

        0x30, 0x07,                                         // SEQUENCE
        0x06, 0x05,                                         // OID                 1.3.14.3.2.7 (DES)
        0x2b, 0x0e, 0x03, 0x02, 0x07,

        0x30, 0x0d,                                         // SEQUENCE
        0x06, 0x08,                                         // OID                 1.2.840.113549.3.2
        0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x03, 0x02,
        0x02, 0x01, 0x28                                    // INTEGER             40
    };

    /**
     * The certs-only header is used when a signed message has no content and the signed-data
     * header otherwise; encryptEnvelope uses the enveloped header. Each ends with a blank line so
     * the base64 body can follow directly.
     */
    static final byte[] CERTS_ONLY_MIME_HEADER =
        toAsciiBytes(
            "Mime-Version: 1.0\r\n" +
            "Content-Type: application/pkcs7-mime; smime-type=certs-only; name=smime.p7c\r\n" +
            "Content-Transfer-Encoding: base64\r\n" +
            "Content-Disposition: attachment; filename=smime.p7c\r\n\r\n"
        );

    static final byte[] SIGNED_MIME_HEADER =
        toAsciiBytes(
            "Mime-Version: 1.0\r\n" +
            "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=smime.p7m\r\n" +
            "Content-Transfer-Encoding: base64\r\n" +
            "Content-Disposition: attachment; filename=smime.p7m\r\n\r\n"
        );

    static final byte[] ENVELOPED_MIME_HEADER =
        toAsciiBytes(
            "Mime-Version: 1.0\r\n" +
            "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\n" +
            "Content-Transfer-Encoding: base64\r\n" +
            "Content-Disposition: attachment; filename=smime.p7m\r\n\r\n"
        );

    // "boundary" (0..8), quote (8..9), line break followed by "--" (9..12)
    static final byte[] BOUNDARY_PREFIX = toAsciiBytes("boundary\"\n--");

    /**
     * Maps a 6-bit value to its Base64 character; filled once by the static block below.
     */
    private static byte[] BASE64_ALPHABET;

    static {
        // Indexes 0..25 get A-Z and 26..51 a-z; 52..61 get the digits, written in the same loop
        // while i is under 10; 62 and 63 follow.
        BASE64_ALPHABET = new byte[64];
        for (int i = 0; i < 26; i++) {
            BASE64_ALPHABET[i] = (byte)('A' + i);
            BASE64_ALPHABET[i + 26] = (byte)('a' + i);
            if (i < 10) BASE64_ALPHABET[i + 52] = (byte)('0' + i);
        }
        BASE64_ALPHABET[62] = '+';
        BASE64_ALPHABET[63] = '/';
    }

    /**
     * Maps each char to one byte via ISO 8859-1; if that charset name is rejected, the platform
     * default encoding is used instead.
     */
    private static byte[] toAsciiBytes(String s) {
        try { return s.getBytes("ISO8859_1"); }
        catch (Throwable t) { return s.getBytes(); }
    }

    /**
     * A len of -1 means everything from off to the end of the array.
     */
    private static final String asciiString(byte[] b, int off, int len) {
        if (len == -1) len = b.length - off;
        try { return new String(b, off, len, "ISO8859_1"); }
        catch (Throwable t) { return new String(b, off, len); }
    }

    /**
     * Counts the children of the constructed element at pos. As readTag is used throughout, it
     * returns the offset of an element's value and leaves the element's end in dataPos[0], with -1
     * there for an indefinite length. On return dataPos[1] holds the first child and dataPos[0]
     * the end of the container; for indefinite length the loop stops at the 00 terminator and the
     * +2 steps over it. Example: 31 06 02 01 05 02 01 07 at pos 0 gives count 2, dataPos[1] = 2
     * and dataPos[0] = 8.
     */
    private static final int countItems(byte[] buf, int pos, int[] dataPos) {
        dataPos[1] = pos = SSLCert.readTag(buf, pos, dataPos);
        int count = 0;
        int end = dataPos[0];
        while (pos < end || end == -1 && buf[pos] != 0) {
            SSLCert.readTag(buf, pos, dataPos);
            // A child of indefinite length has no end offset to step to, so it is rejected.
            if ((pos = dataPos[0]) == -1) throw new SSLRuntimeException(2);
            count++;
        }
        if (end == -1) dataPos[0] += 2;
        return count;
    }

    /**
     * Linear search for the certificate whose issuer and serial equal the given slices of buf;
     * lengths are checked first, so the byte test only runs on equal-length slices. The first
     * match wins, and a null array or no match gives null.
     */
    private static final SSLCert findMatchingCert(SSLCert[] certs, byte[] buf, int issuerStart,
            int issuerLen, int serialStart, int serialLen) {
        for (int i = 0; certs != null && i < certs.length; i++) {
            SSLCert c = certs[i];
            if (c.issuerLength == issuerLen && CL.regionEquals(c.encoded, c.issuerStart,
                    buf, issuerStart, issuerLen)) {
                if (c.serialLength == serialLen && CL.regionEquals(c.encoded, c.serialStart,
                        buf, serialStart, serialLen)) return c;
            }
        }
        return null;
    }

    /**
     * Base64-encodes data[offset..offset+len) into out at ptr, inserting CRLF after every 76
     * characters and after a final partial line. With out null it only computes the size, which
     * callers use to allocate an exact buffer before a second call. The returned size is the
     * output characters plus two per started line: len 57 gives 76 + 2 = 78, and len 58 gives 80 +
     * 4 = 84.
     */
    static final int base64Encode(byte[] data, int offset, int len, byte[] out, int ptr) {
        if (out != null) {
            int c = 0;
            int n = 0;
            int bits = 0;
            for (int p = offset, end = p + len; p < end;) {
                // bits keeps shifting left across the whole input; only the low n pending bits are
                // ever read, so bits pushed past the top of the int are harmless.
                bits = (bits << 8) + (((int)data[p++]) & 255);
                n += 8;
                while (n >= 6) {
                    n -= 6;
                    out[ptr++] = BASE64_ALPHABET[(bits >>> n) & 63];
                    c++;
                    if (c == 76) {
                        c = 0;
                        out[ptr++] = '\r';
                        out[ptr++] = '\n';
                    }
                }
            }
            // A leftover of 2 bits means the last group had one input byte (one more character
            // plus ==), and 4 bits means two bytes (one character plus =); the leftover bits are
            // shifted up to fill a 6-bit index.
            if (n == 2) {
                out[ptr++] = BASE64_ALPHABET[(bits & 3) << 4];
                out[ptr++] = '=';
                out[ptr++] = '=';
            } else if (n == 4) {
                out[ptr++] = BASE64_ALPHABET[(bits & 15) << 2];
                out[ptr++] = '=';
            }
            // c counts the characters on the current line, padding excluded; a non-zero count
            // means the last line still lacks its CRLF.
            if (c != 0) {
                out[ptr++] = '\r';
                out[ptr++] = '\n';
            }
        }
        int bytesNeeded = ((len + 2) / 3) * 4;
        bytesNeeded += (bytesNeeded + 75) / 76 * 2;
        return bytesNeeded;
    }

    /**
     * Decodes Base64 from b64Data[offset..offset+len) into out at ptr and returns the number of
     * bytes written. Whitespace is skipped, the first '=' ends decoding, and any other byte
     * outside the alphabet throws IllegalArgumentException. The output is at most len * 3 / 4
     * bytes, because k valid characters yield k * 3 / 4 bytes rounded down, and the MIME
     * constructor sizes its buffer by that bound.
     */
    static final int base64Decode(byte[] b64Data, int offset, int len, byte[] out, int ptr) {
        int numBytes = 0;
        int numBytes2 = 0;
        int startOut = ptr;
        int positiveDigit = 0;
        for (int p = offset, end = p + len; p < end;) {
            numBytes2 = b64Data[p++];
            // Characters become 6-bit values: A-Z gives 0..25, a-z via -71 gives 26..51, and
            // digits via +4 give 52..61. Bytes are signed, so any byte above 127 is negative and
            // lands in the exception.
            if (numBytes2 >= 65 && numBytes2 <= 90) numBytes2 -= 65;
            else if (numBytes2 >= 97 && numBytes2 <= 122) numBytes2 -= 71;
            else if (numBytes2 >= 48 && numBytes2 <= 57) numBytes2 += 4;
            else if (numBytes2 == 43) numBytes2 = 62;
            else if (numBytes2 == 47) numBytes2 = 63;
            else if (numBytes2 == 61) break;
            else if (numBytes2 == 32 || numBytes2 == 9 || numBytes2 == 10 || numBytes2 == 13) continue;
            else throw new IllegalArgumentException("Illegal character in Base64 encoding: " + b64Data[p - 1]);
            numBytes = (numBytes << 6) | numBytes2;
            // Each group of 4 valid characters carries 24 bits. The second character completes
            // output byte 1 (accumulator bits 4..11), the third completes byte 2 (bits 2..9) and
            // the fourth byte 3 (bits 0..7); the first yields nothing. Example "TWE=": T and W
            // give 0x4D6, hence 0x4D; E gives 0x61; '=' stops, so the output is "Ma".
            switch (positiveDigit++ % 4) {
                case 1:
                    out[ptr++] = (byte)((numBytes & 0xff0) >>> 4);
                    break;
                case 2:
                    out[ptr++] = (byte)((numBytes & 0x3fc) >>> 2);
                    break;
                case 3:
                    out[ptr++] = (byte)(numBytes & 0xff);
                    break;
            }
        }
        return ptr - startOut;
    }

    /**
     * Optionally sends one command line, then reads the server reply, which may span several
     * lines; a line whose fourth byte isn't a space is a continuation line and is discarded. When
     * expectedResponse is not null, the final line must start with it, or an IOException quotes
     * the reply without its last two bytes. Each reply line must fit in 512 bytes, end in LF and
     * start with three digits.
     */
    static final void sendSmtpCommand(OutputStream out, String command,
            InputStream inStream, String expectedResponse) throws IOException {
        if (command != null) {
            out.write(toAsciiBytes(command + "\r\n"));
            out.flush();
        }
        byte[] buf = new byte[512];
        int i = 0;
        while (true) {
            int c = inStream.read();
            if (c == -1) throw new IOException("premature EOF");
            buf[i++] = (byte)c;
            // Reading continues until a LF arrives or the buffer fills; a full buffer without a LF
            // is an error.
            if (i < buf.length && c != 10) continue;
            if (c != 10) throw new IOException("Unterminated SMTP response");
            for (int j = 0; j < 3; j++) if (buf[j] < 48 || buf[j] > 57) throw new IOException("Malformed SMTP response code");
            // a space after the code marks the last line of the reply
            if (buf[3] == 32) {
                // The i check keeps the prefix test within the bytes actually read for a short
                // final line.
                if (expectedResponse != null && (i < expectedResponse.length() ||
                        !CL.regionEquals(buf, 0, toAsciiBytes(expectedResponse), 0, expectedResponse.length())))
                    throw new IOException("Unexpected SMTP response: " + asciiString(buf, 0, i - 2));
                return;
            }
            i = 0;
        }
    }

    // result: offset/length pairs of Content-Type, Content-Transfer-Encoding,
    // Content-Disposition and the message body
    static final int[] parseMimeHeaders(byte[] buf, int offset, int length, int[] outResult) {
        // Scans the header block at buf[offset..offset+length) and returns offsets and lengths in
        // outResult. The caller's array is reused when given (the multipart path passes the outer
        // result back in), and it is zeroed, so an absent header leaves offset and length 0.
        if (outResult == null) outResult = new int[8];
        for (int i = 8; i > 0;) outResult[--i] = 0;
        int endP = offset + length;
        int p = offset;
        int startLine;
        int eolLength;
        // Each pass of the outer loop reads one logical header. The inner loop reads physical
        // lines and continues while the next line starts with a space or tab, so a folded header
        // is hashed and measured as one.
        do {
            int nameHash = 0;
            int valueStart = -1;
            do {
                startLine = p;
                // Only the bytes before the first colon feed the hash, lower-cased and combined
                // with the 31 multiplier of String.hashCode; valueStart records the byte after
                // that colon.
                while (p < endP && buf[p] != 10) {
                    int c = buf[p++] & 0xff;
                    if (valueStart == -1) {
                        if (c == ':') {
                            valueStart = p;
                            continue;
                        }
                        if (c >= 'A' && c <= 'Z') c += ('a' - 'A');
                        nameHash = nameHash * 31 + c;
                    }
                }
                // Running off the end without a LF means the header block has no terminating blank
                // line.
                if (p == endP) throw new SSLRuntimeException(2);
            } while (++p < endP && (buf[p] == 32 || buf[p] == 9));
            eolLength = 1;
            // eolLength is 2 for CRLF and 1 otherwise, so value lengths exclude the line break and
            // a blank line is recognised in both styles.
            if (p >= startLine + 2 && buf[p - 2] == '\r') eolLength++;
            if (valueStart != -1) {
                int valuePos = skipWhitespace(buf, valueStart);
                int field;
                // hashes of the lower-case header names
                switch (nameHash & 0x7fffffff) {
                    case 785670158:
                        field = 0;
                        break;
                    case 880216163:
                        field = 2;
                        break;
                    case 1140185249:
                        field = 1;
                        break;
                    default:
                        field = -1;
                        break;
                }
                if (field != -1) {
                    outResult[field * 2] = valuePos;
                    // p sits at the start of the next line, so the length runs from the first
                    // non-blank value byte to just before the last line break, inner fold breaks
                    // included.
                    outResult[field * 2 + 1] = p - eolLength - valuePos;
                }
            }
        } while (p - eolLength > startLine);
        outResult[6] = p;
        outResult[7] = endP - p;
        return outResult;
    }

    /**
     * Splits a multipart/signed body into its two parts. The boundary comes from the quoted
     * boundary= parameter between startProtocol and stopProtocol; an unquoted boundary yields
     * null. outResult[0..1] get the offset and length of the first part and [2..3] those of the
     * second. The parameter named length is an end offset in buf, not a count. Null is returned
     * when a delimiter is missing or malformed.
     */
    static final int[] splitMultipartParts(byte[] buf, int offset, int length, int startProtocol, int stopProtocol, int[] outResult) {
        if (outResult == null) outResult = new int[4];
        // The match ignores case against the lower-case "boundary" slice of BOUNDARY_PREFIX, so
        // "BOUNDARY=" is found too.
        int p = indexOfBytes(buf, startProtocol, stopProtocol, BOUNDARY_PREFIX, 0, 8, false);
        if (p == -1) return null;
        p = skipWhitespace(buf, p + 8);
        if (buf[p] != '=') return null;
        p = skipWhitespace(buf, p + 1);
        if (buf[p] != '\"') return null;
        int boundaryStart = p + 1;
        int boundaryEnd = indexOfBytes(buf, boundaryStart, stopProtocol, BOUNDARY_PREFIX, 8, 9, true);
        if (boundaryEnd == -1) return null;
        int boundaryLength = boundaryEnd - boundaryStart;
        int i = 0;
        boolean inPart = false;
        do {
            // The search starts one byte before offset so that the LF ending the blank header line
            // can serve as the LF of a delimiter on the first body line.
            int p2 = offset - 1;
            while (true) {
                // Looks case-sensitively for LF followed by "--", then checks that the boundary
                // text follows; a mismatch moves the search past that candidate.
                p2 = indexOfBytes(buf, p2, length - boundaryLength - 2, BOUNDARY_PREFIX, 9, 12, true);
                if (p2 < 0) return null;
                if (CL.regionEquals(buf, p2 + 3, buf, boundaryStart, boundaryLength)) break;
                p2 += 3;
            }
            if (inPart) {
                outResult[i++] = offset;
                // A CR before the delimiter's LF belongs to the delimiter, so for "text\r\n--b"
                // the part ends before the CR.
                outResult[i++] = (buf[p2 - 1] == '\r' ? p2 - 1 : p2) - offset;
            }
            inPart = true;
            offset = p2 + 3 + boundaryLength;
            // A boundary followed by "--" is the closing delimiter. Otherwise the line must end in
            // LF or CRLF, and the next part starts after it.
            if (buf[offset] == '-' && buf[offset + 1] == '-') return outResult;
            if (buf[offset] == '\r') offset++;
        } while (buf[offset++] == '\n');
        return null;
    }

    /**
     * Skips spaces, tabs, CR and LF; it is bounded by the array length only, so it can run past a
     * caller's range.
     */
    static final int skipWhitespace(byte[] buf, int ptr) {
        while (ptr < buf.length && (buf[ptr] == 32 || buf[ptr] == 9 || buf[ptr] == '\r' || buf[ptr] == '\n')) ptr++;
        return ptr;
    }

    /**
     * Compares ignoring case. A length of 0 means only s.length() bytes are compared, which turns
     * the call into a prefix test: "multipart/signed; boundary=..." matches "multipart/signed". A
     * non-zero length must equal s.length() exactly.
     */
    static final boolean matchesIgnoreCase(byte[] buf, int offset, int length, String s) {
        if (length == 0) length = s.length();
        if (length != s.length() || offset + length > buf.length) return false;
        for (int i = 0; i < length; i++) {
            int c = s.charAt(i);
            if (c >= 65 && c <= 90) c += ('a' - 'A');
            int b = buf[offset + i] & 0xff;
            if (b >= 65 && b <= 90) b += ('a' - 'A');
            if (b != c) return false;
        }
        return true;
    }

    /**
     * Finds search[searchOffset..searchEnd) in buf from offset on and returns its position, or -1
     * if absent. length is an exclusive end offset in buf. With caseSensitive false only the buf
     * bytes are lower-cased, so the search slice must already be lower case.
     */
    static final int indexOfBytes(byte[] buf, int offset, int length, byte[] search, int searchOffset, int searchEnd, boolean caseSensitive) {
        int range = searchEnd - searchOffset;
        int pos = offset;
        while (pos <= length - range) {
            int k = 0;
            while (true) {
                if (k >= range) return pos;
                int c = buf[pos + k];
                if (!caseSensitive && c >= 65 && c <= 90) c += ('a' - 'A');
                if (c != search[searchOffset + k]) {
                    pos++;
                    break;
                }
                k++;
            }
        }
        return -1;
    }

    /**
     * Locates the value of the element at pos, puts its start in dataPos[1] and its end in
     * dataPos[0], and returns the position after it. Any following 00 00 end-of-contents pairs are
     * also skipped, so the caller lands on the next field. An indefinite-length constructed string
     * is rebuilt in place: each primitive segment's value is copied down to start at pos,
     * overwriting the segment headers. Nested constructed segments are rejected.
     */
    static final int readTlvContentStart(byte[] buf, int pos, int[] dataPos) {
        int p;
        if ((buf[pos] & 32) != 0 && buf[pos + 1] == -128) {
            // indefinite-length constructed encoding: join the segments in place
            int outPos = pos;
            p = pos + 2;
            do {
                if ((buf[p] & 32) != 0) throw new SSLRuntimeException(2);
                int segmentStart = SSLCert.readTag(buf, p, dataPos);
                p = dataPos[0];
                int segmentLength = p - segmentStart;
                System.arraycopy(buf, segmentStart, buf, outPos, segmentLength);
                outPos += segmentLength;
            } while (buf[p] != 0);
            dataPos[0] = outPos;
            dataPos[1] = pos;
        } else {
            dataPos[1] = SSLCert.readTag(buf, pos, dataPos);
            p = dataPos[0];
        }
        while (p < buf.length - 1 && buf[p] == 0) p += 2;
        return p;
    }

    // The DER structure is written backwards from the end of the buffer;
    // the start offset is stored in the first four bytes.
    static final byte[] buildSignedDataBlob(byte[] content, SSLCert[] signatures,
            SSLCert[] certificates, boolean detached, boolean withAttributes) {
        // Builds a complete ContentInfo holding SignedData, with signatures, certificates and
        // optionally the content. Content is required when a signer is given or detached is set;
        // with neither, the result holds only certificates. As used here, SSLCert.transform
        // prepends a tag and length for the bytes from pos to the given end, or for the given data
        // when the length is -1, and returns the new start. Every structure is therefore written
        // after its contents. The buffer is sized as 4096 bytes plus 1024 per signer plus the
        // certificate and attached content bytes.
        if ((signatures != null && signatures.length > 0 || detached) && content == null) {
            throw new SSLRuntimeException(1);
        }
        int certsLength = 0;
        for (int i = 0; certificates != null && i < certificates.length; i++) {
            certsLength += certificates[i].encoded.length;
        }
        byte[] buf = new byte[4096 +
                (signatures != null ? signatures.length * 1024 : 0) +
                certsLength + (content != null && !detached ? content.length : 0)];
        int pos = buf.length;
        if (signatures != null && signatures.length > 0) {
            byte[] signedBytes;
            // With attributes, the signature covers a fresh copy of the template that holds the
            // current time and, at offset 76, the content hash; without them, it covers the
            // content bytes directly.
            if (withAttributes) {
                signedBytes = new byte[SIGNED_ATTRIBUTES_TEMPLATE.length];
                System.arraycopy(SIGNED_ATTRIBUTES_TEMPLATE, 0, signedBytes, 0, signedBytes.length);
                SSLCert.encodeTime(new Date(), 0, signedBytes, 59);
                CL.sha1Compress(null, content, 0, content.length, signedBytes, 76);
            } else signedBytes = content;
            // Each SignerInfo is prepended whole, so signers appear in reverse array order. Within
            // one, fields go in last to first: signature, key algorithm, attributes, digest
            // algorithm, issuer and serial, version, then the wrapping SEQUENCE up to
            // endOuterContent.
            for (int i = 0; i < signatures.length; i++) {
                SSLCert sigCert = signatures[i];
                // Only kind 2 certificates are accepted as signers; any other kind throws
                // SSLRuntimeException(1).
                if (sigCert.kind != 2) throw new SSLRuntimeException(1);
                int endOuterContent = pos;
                pos = SSLCert.transform(buf, pos, 4, -1, sigCert.generateSignature(signedBytes, 0, signedBytes.length, 5));
                // keyAlgorithm() 1 selects the RSA identifier; any other value is written as DSA.
                byte[] keyAlgId = sigCert.keyAlgorithm() == 1 ? RSA_ENCRYPTION_ALGORITHM_ID : DSA_ALGORITHM_ID;
                System.arraycopy(keyAlgId, 0, buf, pos -= keyAlgId.length, keyAlgId.length);
                if (withAttributes) {
                    System.arraycopy(signedBytes, 0, buf, pos -= signedBytes.length, signedBytes.length);
                    // signed as a SET, stored as [0] IMPLICIT
                    buf[pos] = (byte)0xa0;
                }
                System.arraycopy(SHA1_ALGORITHM_ID, 0, buf, pos -= SHA1_ALGORITHM_ID.length, SHA1_ALGORITHM_ID.length);
                int endIssuerAndSerial = pos;
                // For the issuer and serial, the serial is copied and wrapped as INTEGER and the
                // issuer name is copied as already encoded. Both are then wrapped in one SEQUENCE
                // that ends at endIssuerAndSerial.
                System.arraycopy(sigCert.encoded, sigCert.serialStart, buf, pos -= sigCert.serialLength, sigCert.serialLength);
                pos = SSLCert.transform(buf, pos, 2, sigCert.serialLength, null);
                System.arraycopy(sigCert.encoded, sigCert.issuerStart, buf, pos -= sigCert.issuerLength, sigCert.issuerLength);
                pos = SSLCert.transform(buf, pos, 48, endIssuerAndSerial - pos, null);
                System.arraycopy(VERSION_1, 0, buf, pos -= 3, 3);
                pos = SSLCert.transform(buf, pos, 48, endOuterContent - pos, null);
            }
        }
        // The SET of SignerInfos is written even with no signers, giving an empty SET in
        // certificate-only output.
        pos = SSLCert.transform(buf, pos, 49, buf.length - pos, null);
        if (certsLength != 0) {
            int endCertificatesData = pos;
            // Certificates are prepended one by one, so they land in reverse array order inside
            // the [0] wrapper.
            for (int i = 0; i < certificates.length; i++) {
                System.arraycopy(certificates[i].encoded, 0, buf, pos -= certificates[i].encoded.length,
                    certificates[i].encoded.length);
            }
            pos = SSLCert.transform(buf, pos, 0xa0, endCertificatesData - pos, null);
        }
        int endPayload = pos;
        // Attached content goes in as an OCTET STRING inside an explicit [0]. For detached content
        // the ContentInfo keeps only its type OID.
        if (content != null && !detached) {
            pos = SSLCert.transform(buf, pos, 4, -1, content);
            pos = SSLCert.transform(buf, pos, 0xa0, endPayload - pos, null);
        }
        System.arraycopy(DATA_CONTENT_OID, 0, buf, pos -= DATA_CONTENT_OID.length, DATA_CONTENT_OID.length);
        // The inner call closes the ContentInfo SEQUENCE, which spans from the OID to endPayload;
        // the outer call prepends the digestAlgorithms SET holding just the SHA-1 identifier.
        pos = SSLCert.transform(buf, SSLCert.transform(buf, pos, 48, endPayload - pos, null), 49, -1, SHA1_ALGORITHM_ID);
        System.arraycopy(VERSION_1, 0, buf, pos -= 3, 3);
        // The SignedData SEQUENCE, the explicit [0] and the outer ContentInfo each span from pos
        // to the buffer end, since everything already written belongs to them.
        pos = SSLCert.transform(buf, pos, 48, buf.length - pos, null);
        pos = SSLCert.transform(buf, pos, 160, buf.length - pos, null);
        // 1.2.840.113549.1.7.2 (signed data)
        System.arraycopy(DATA_CONTENT_OID, 0, buf, pos -= DATA_CONTENT_OID.length, DATA_CONTENT_OID.length - 1);
        buf[pos + DATA_CONTENT_OID.length - 1] = 2;
        CL.writeIntN(SSLCert.transform(buf, pos, 48, buf.length - pos, null), buf, 0, 4);
        return buf;
    }

    /**
     * The whole input of the MIME constructor; it stays null when the object is built from raw
     * DER.
     */
    public byte[] rawBytes;
    /**
     * One of the CONTENT_ constants, set by the signed or enveloped parser.
     */
    public int contentType;
    /**
     * Holds the signed content or, for enveloped data, the decrypted plaintext. For
     * multipart/signed it is the first MIME part as raw bytes, set before the DER is parsed.
     * Signed content that isn't an OCTET STRING is kept together with its tag and length.
     */
    public byte[] contentBytes;
    /**
     * The parsed form of contentBytes when parseInner was requested and the bytes parsed as
     * S/MIME; null otherwise.
     */
    public SignatureVerifier innerMessage;
    public String mimeContentType;
    public String transferEncoding;
    public String contentDisposition;
    /**
     * Parallel arrays with one entry per signer (signed data) or per recipient (enveloped data).
     * verified means the signature checked out for a signer, or that this recipient's entry
     * produced the content key.
     */
    public SSLName[] issuers;
    public byte[][] serialNumbers;
    public SSLCert[] signerCerts;
    public boolean[] verified;
    /**
     * Per-signer arrays: digestIndexes holds HASH_SHA1 or HASH_MD5, and preferredCiphers holds an
     * index 0..4 into CIPHER_NAMES, which is CIPHER_RC2_40 when no capability was recognised.
     */
    public int[] digestIndexes;
    public Date[] signingTimes;
    public int[] preferredCiphers;
    /**
     * Certificates carried in the signed data, in reverse order of appearance; they are searched
     * before the caller's certificates when signers are matched.
     */
    public SSLCert[] attachedCerts;
    /**
     * Index 0..4 of the content cipher found in enveloped data.
     */
    public int cipherIndex;

    /**
     * Accepts a ContentInfo: a SEQUENCE, then a run tested against the first ten bytes of
     * DATA_CONTENT_OID (all but the final OID byte), then an explicit [0]. The final OID byte
     * picks the parser, 3 for enveloped data and 2 for signed data; anything else throws
     * SSLRuntimeException(2). The chosen parser gets the position of the [0] value.
     */
    void parseContentInfo(byte[] buf, SSLCert[] decryptWith) {
        int[] dataPos = new int[1];
        int pos;
        if (buf[0] == 48 && CL.regionEquals(DATA_CONTENT_OID, 0, buf,
                pos = SSLCert.readTag(buf, 0, dataPos), 10) && buf[pos + 11] == (byte)0xa0) {
            int contentPos = SSLCert.readTag(buf, pos + 11, dataPos);
            if (buf[pos + 10] == 3) {
                parseEnvelopedData(buf, contentPos, decryptWith);
                return;
            }
            if (buf[pos + 10] == 2) {
                parseSignedData(buf, contentPos, decryptWith);
                return;
            }
            throw new SSLRuntimeException(2);
        }
        throw new SSLRuntimeException(2);
    }

    /**
     * Parses EnvelopedData: version 0, a SET of RecipientInfos, then the EncryptedContentInfo,
     * which starts where countItems leaves dataPos[0]. The first recipient that has a matching
     * kind 2 certificate in certs supplies the content key through privateDecrypt; later matches
     * are recorded but not used. If no key is found once all recipients are read,
     * SSLRuntimeException(22) is thrown; a structural mismatch breaks out to
     * SSLRuntimeException(2).
     */
    void parseEnvelopedData(byte[] buf, int pos, SSLCert[] certs) {
        int[] dataPos = new int[2];
        contentType = CONTENT_ENVELOPED;
        int p;
        if (buf[pos] == 48 && CL.regionEquals(VERSION_0, 0, buf, p = SSLCert.readTag(buf, pos, dataPos), 3)) {
            p += 3;
            if (buf[p] == 49) {
                int i = countItems(buf, p, dataPos);
                int encryptedContentInfo = dataPos[0];
                int recipientPos = dataPos[1];
                issuers = new SSLName[i];
                serialNumbers = new byte[i][];
                signerCerts = new SSLCert[i];
                verified = new boolean[i];
                byte[] contentKey = null;
                while (true) {
                    // All recipients have been read; the content is decrypted next.
                    if (i <= 0) {
                        if (contentKey == null) {
                            throw new SSLRuntimeException(22);
                        }
                        if (buf[encryptedContentInfo] == 48) {
                            // Steps into the EncryptedContentInfo SEQUENCE and over its
                            // content-type OID, landing on the algorithm identifier.
                            SSLCert.readTag(buf, SSLCert.readTag(buf, encryptedContentInfo, dataPos), dataPos);
                            int algPos = dataPos[0];
                            if (buf[algPos] == 48) {
                                int oidPos = SSLCert.readTag(buf, algPos, dataPos);
                                // The template shows DES-EDE3-CBC and RC2-CBC differing only in
                                // the last OID byte, so the nine-byte prefix matches both. After
                                // the += 10, the byte at oidPos - 1 tells them apart: 7 is
                                // DES-EDE3 and 2 is RC2.
                                if (CL.regionEquals(DES_EDE3_CBC_OID, 0, buf, oidPos, 9)) {
                                    oidPos += 10;
                                    if (buf[oidPos - 1] != 7) {
                                        // RC2-CBC: parameters are SEQUENCE { INTEGER version, OCTET STRING iv }
                                        if (buf[oidPos - 1] != 2 || buf[oidPos] != 48) {
                                            break;
                                        }
                                        int versionPos = SSLCert.readTag(buf, oidPos, dataPos);
                                        if (buf[versionPos] != 2) {
                                            break;
                                        }
                                        SSLCert.readTag(buf, versionPos, dataPos);
                                        // Only the last byte of the version INTEGER is tested
                                        // against CIPHER_TAGS; its position gives cipherIndex
                                        // 0..2, and no match breaks out.
                                        byte version = buf[dataPos[0] - 1];
                                        cipherIndex = 0;
                                        while (cipherIndex < 3 && CIPHER_TAGS[cipherIndex] != version) {
                                            cipherIndex++;
                                        }
                                        if (cipherIndex == 3) {
                                            break;
                                        }
                                        oidPos = dataPos[0];
                                    } else {
                                        // DES-EDE3 needs exactly 24 key bytes; plain DES below
                                        // needs 8.
                                        cipherIndex = CIPHER_DES3_168;
                                        if (contentKey.length != 24) {
                                            break;
                                        }
                                    }
                                } else {
                                    if (!CL.regionEquals(DES_CBC_OID, 0, buf, oidPos, 7)) {
                                        break;
                                    }
                                    oidPos += 7;
                                    cipherIndex = CIPHER_DES_56;
                                    if (contentKey.length != 8) {
                                        break;
                                    }
                                }
                                // The IV is an 8-byte OCTET STRING, and the encrypted content
                                // follows as [0], tagged 0xa0 when constructed or 0x80 when
                                // primitive. readTlvContentStart joins segmented content in place,
                                // so the cipher call takes one contiguous range from dataPos[1] to
                                // dataPos[0] as both input and output.
                                if (buf[oidPos] == 4) {
                                    int ivPos = SSLCert.readTag(buf, oidPos, dataPos);
                                    if (dataPos[0] - ivPos == 8) {
                                        byte[] iv = new byte[8];
                                        System.arraycopy(buf, ivPos, iv, 0, 8);
                                        ivPos += 8;
                                        if (buf[ivPos] != (byte)0xa0 && buf[ivPos] != (byte)0x80) {
                                            break;
                                        }
                                        readTlvContentStart(buf, ivPos, dataPos);
                                        // cipherIndex 3 and 4 are the DES variants; 0..2 take the
                                        // RC2 call with the effective key bits from KEY_LENGTHS,
                                        // so index 1 gives 64.
                                        if (cipherIndex >= CIPHER_DES_56) {
                                            CL.desCrypt(false, CL.desKeySchedule(false, contentKey, 0, contentKey.length),
                                                iv, buf, dataPos[1], dataPos[0] - dataPos[1], buf, dataPos[1]);
                                        } else {
                                            CL.rc2Crypt(false, CL.rc2KeySchedule(false, contentKey, 0, contentKey.length,
                                                KEY_LENGTHS[cipherIndex] * 8), iv, buf, dataPos[1], dataPos[0] - dataPos[1],
                                                buf, dataPos[1]);
                                        }
                                        // strip the block padding
                                        dataPos[0] -= buf[dataPos[0] - 1];
                                        // The last plaintext byte gives the pad count, as
                                        // encryptEnvelope writes it: 13 bytes padded to 16 end in
                                        // 03 03 03, so 3 bytes are removed.
                                        contentBytes = new byte[dataPos[0] - dataPos[1]];
                                        System.arraycopy(buf, dataPos[1], contentBytes, 0, dataPos[0] - dataPos[1]);
                                        return;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    int infoPos;
                    // Each RecipientInfo is a SEQUENCE holding version 0, then the issuer and
                    // serial.
                    if (buf[recipientPos] != 48 || !CL.regionEquals(VERSION_0, 0, buf,
                            infoPos = SSLCert.readTag(buf, recipientPos, dataPos), 3)) {
                        break;
                    }
                    infoPos += 3;
                    if (buf[infoPos] != 48) {
                        break;
                    }
                    // Slots are filled from the highest index down, so the first recipient in the
                    // data lands in the last slot.
                    i--;
                    int issuerStart = SSLCert.readTag(buf, infoPos, dataPos);
                    SSLCert.readTag(buf, issuerStart, dataPos);
                    int serialTag = dataPos[0];
                    // The issuer ends where the serial tag begins, which gives its length without
                    // parsing the name.
                    int issuerLength = serialTag - issuerStart;
                    issuers[i] = new SSLName(buf, issuerStart, issuerLength);
                    if (buf[serialTag] != 2) {
                        break;
                    }
                    int serialStart = SSLCert.readTag(buf, serialTag, dataPos);
                    int algTag = dataPos[0];
                    int serialLength = algTag - serialStart;
                    serialNumbers[i] = new byte[serialLength];
                    System.arraycopy(buf, serialStart, serialNumbers[i], 0, serialLength);
                    int keyTag;
                    // The key encryption algorithm must match the RSA identifier from its offset 2
                    // on, and the encrypted key must follow as an OCTET STRING.
                    if (buf[algTag] != 48 || !CL.regionEquals(RSA_ENCRYPTION_ALGORITHM_ID, 2, buf,
                            SSLCert.readTag(buf, algTag, dataPos), 11) || buf[keyTag = dataPos[0]] != 4) {
                        break;
                    }
                    int keyStart = SSLCert.readTag(buf, keyTag, dataPos);
                    SSLCert cert = findMatchingCert(certs, buf, issuerStart, issuerLength, serialStart, serialLength);
                    if (cert != null) {
                        signerCerts[i] = cert;
                        // Only the first usable certificate decrypts the key; verified marks which
                        // recipient that was.
                        if (contentKey == null && cert.kind == 2) {
                            contentKey = cert.privateDecrypt(buf, keyStart, dataPos[0] - keyStart);
                            verified[i] = true;
                        }
                    }
                    // dataPos[0] still holds the end of the encrypted key, the last field read
                    // here, so the next RecipientInfo is read from there.
                    recipientPos = dataPos[0];
                }
            }
        }
        throw new SSLRuntimeException(2);
    }

    /**
     * Parses SignedData: version 1, digestAlgorithms (skipped), contentInfo, optional certificates
     * in [0], optional CRLs in [1] (skipped), then the SET of SignerInfos. Each signer is matched
     * to a certificate and, when one is found, verified; results fill the per-signer arrays from
     * the last index down. Content embedded in the DER is rejected when a detached part already
     * set contentBytes. Any mismatch leaves the labelled block and throws SSLRuntimeException(2).
     */
    void parseSignedData(byte[] buf, int pos, SSLCert[] certs) {
        int[] dataPos = new int[2];
        int contentBytesStart = 0;
        int contentBytesLength = -1;
        // contentBytes is non-null here only when a constructor supplied detached content.
        contentType = (contentBytes == null ? CONTENT_SIGNED : CONTENT_MULTIPART_SIGNED);
        loop: {
            int p;
            if (buf[pos] == 48 && CL.regionEquals(VERSION_1, 0, buf, p = SSLCert.readTag(buf, pos, dataPos), 3)) {
                p += 3;
                if (buf[p] == 49) {
                    // readTag on the SET leaves its end in dataPos[0], which is where contentInfo
                    // starts; the digest algorithms themselves are not read.
                    SSLCert.readTag(buf, p, dataPos);
                    int contentInfo = dataPos[0];
                    if (buf[contentInfo] == 48) {
                        int oidPos = SSLCert.readTag(buf, contentInfo, dataPos);
                        int endContentInfo = dataPos[0];
                        SSLCert.readTag(buf, oidPos, dataPos);
                        int q = dataPos[0];
                        // For an indefinite-length ContentInfo, 00 00 right after the OID means
                        // there is no content, and the terminator is stepped over. Otherwise the
                        // end is unknown and the buffer end serves as the limit.
                        if (endContentInfo == -1) {
                            if (buf[q] == 0) {
                                q += 2;
                                endContentInfo = q;
                            } else {
                                endContentInfo = buf.length;
                            }
                        }
                        if (q < endContentInfo && buf[q] == (byte)0xa0) {
                            if (contentBytes != null) {
                                break loop;
                            }
                            int inner;
                            if (buf[inner = SSLCert.readTag(buf, q, dataPos)] != 4 && buf[inner] != 36) {
                                // content is kept with its tag; only its value is hashed
                                dataPos[1] = inner;
                                q = dataPos[0];
                                int valueStart = SSLCert.readTag(buf, dataPos[1], dataPos);
                                contentBytesLength = dataPos[0] - valueStart;
                                // contentBytesStart is the value's offset inside contentBytes; for
                                // a SEQUENCE with a two-byte header it is 2, and the length is the
                                // size of its value.
                                contentBytesStart = valueStart - dataPos[1];
                                dataPos[0] = q;
                            } else {
                                // OCTET STRING content, segmented or not, is joined, and
                                // contentBytes takes just its value; q moves past it and any
                                // end-of-contents pairs.
                                q = readTlvContentStart(buf, inner, dataPos);
                            }
                            contentBytes = new byte[dataPos[0] - dataPos[1]];
                            System.arraycopy(buf, dataPos[1], contentBytes, 0, dataPos[0] - dataPos[1]);
                        }
                        // With no inner offset the whole of contentBytes is hashed, which covers
                        // both embedded octet content and detached content.
                        if (contentBytesLength == -1 && contentBytes != null) {
                            contentBytesLength = contentBytes.length;
                        }
                        if (buf[q] == (byte)0xa0) {

                            // !!! all items are interpreted as certificates for now !!!

                            int i = countItems(buf, q, dataPos);
                            int endCertificates = dataPos[0];
                            int certPos = dataPos[1];
                            // Certificates are stored from the last slot down, so attachedCerts
                            // lists them in reverse order of appearance; each is copied out of buf
                            // before construction.
                            attachedCerts = new SSLCert[i];
                            while (i > 0) {
                                if (buf[certPos] != 48) {
                                    break loop;
                                }
                                SSLCert.readTag(buf, certPos, dataPos);
                                byte[] encodedCert = new byte[dataPos[0] - certPos];
                                System.arraycopy(buf, certPos, encodedCert, 0, dataPos[0] - certPos);
                                attachedCerts[--i] = new SSLCert(encodedCert, null);
                                certPos = dataPos[0];
                            }
                            q = endCertificates;
                        }
                        // CRLs in [1] are counted only to find their end.
                        if (buf[q] == (byte)0xa1) {
                            countItems(buf, q, dataPos);
                            q = dataPos[0];
                        }
                        if (buf[q] == 49) {
                            int i;
                            // The arrays are allocated only for a non-empty SET; with zero signers
                            // the loop below returns at once and the arrays stay null.
                            if ((i = countItems(buf, q, dataPos)) > 0) {
                                issuers = new SSLName[i];
                                serialNumbers = new byte[i][];
                                signerCerts = new SSLCert[i];
                                verified = new boolean[i];
                                digestIndexes = new int[i];
                                signingTimes = new Date[i];
                                preferredCiphers = new int[i];
                            }
                            int infoPos = dataPos[1];
                            while (true) {
                                if (i <= 0) {
                                    return;
                                }
                                // Without signed attributes the signature covers the content value
                                // directly; these locals switch to the attribute block when it is
                                // present and its digest matches.
                                byte[] signedBytes = contentBytes;
                                int signedStart = contentBytesStart;
                                int signedLength = contentBytesLength;
                                int r;
                                if (buf[infoPos] != 48 || !CL.regionEquals(VERSION_1, 0, buf,
                                        r = SSLCert.readTag(buf, infoPos, dataPos), 3)) {
                                    break;
                                }
                                r += 3;
                                if (buf[r] != 48) {
                                    break;
                                }
                                i--;
                                preferredCiphers[i] = -1;
                                int issuerStart = SSLCert.readTag(buf, r, dataPos);
                                SSLCert.readTag(buf, issuerStart, dataPos);
                                int serialTag = dataPos[0];
                                int issuerLength = serialTag - issuerStart;
                                issuers[i] = new SSLName(buf, issuerStart, issuerLength);
                                if (buf[serialTag] != 2) {
                                    break;
                                }
                                int serialStart = SSLCert.readTag(buf, serialTag, dataPos);
                                int algTag = dataPos[0];
                                int serialLength = algTag - serialStart;
                                serialNumbers[i] = new byte[serialLength];
                                System.arraycopy(buf, serialStart, serialNumbers[i], 0, serialLength);
                                // Certificates embedded in the message are tried first and the
                                // caller's list is the fallback; when neither matches, the slot
                                // stays null and the signer stays unverified.
                                if ((signerCerts[i] = findMatchingCert(attachedCerts, buf, issuerStart, issuerLength,
                                        serialStart, serialLength)) == null) {
                                    signerCerts[i] = findMatchingCert(certs, buf, issuerStart, issuerLength,
                                        serialStart, serialLength);
                                }
                                if (buf[algTag] != 48) {
                                    break;
                                }
                                int algOid;
                                // The SHA-1 identifier is tested from its offset 2, past the
                                // SEQUENCE header that readTag has already stepped into; a digest
                                // other than SHA-1 or MD5 breaks out.
                                if (CL.regionEquals(SHA1_ALGORITHM_ID, 2, buf, algOid = SSLCert.readTag(buf, algTag, dataPos), 7)) {
                                    digestIndexes[i] = HASH_SHA1;
                                } else {
                                    if (!CL.regionEquals(MD5_OID, 0, buf, algOid, 10)) {
                                        break;
                                    }
                                    digestIndexes[i] = HASH_MD5;
                                }
                                int attrPos = dataPos[0];
                                boolean isVerified = true;
                                if (buf[attrPos] == (byte)0xa0) {
                                    byte[] hash;
                                    // hash gets 20 or 16 bytes according to the signer's digest
                                    // index, so that parseSignerAttributes can test it against the
                                    // message-digest attribute.
                                    if (digestIndexes[i] == HASH_SHA1) {
                                        hash = new byte[20];
                                        CL.sha1Compress(null, contentBytes, contentBytesStart, contentBytesLength, hash, 0);
                                    } else {
                                        hash = new byte[16];
                                        CL.md5Compress((int[]) null, contentBytes, contentBytesStart, contentBytesLength, hash, 0);
                                    }
                                    if (isVerified = parseSignerAttributes(buf, attrPos, i, hash, dataPos)) {
                                        // the signature covers the attributes re-tagged as SET
                                        signedBytes = buf;
                                        signedStart = attrPos;
                                        signedLength = dataPos[0] - attrPos;
                                        buf[attrPos] = 49;
                                    }
                                    // A failed digest check leaves isVerified false, but the
                                    // attribute block is still skipped so the remaining fields can
                                    // be parsed.
                                    attrPos = dataPos[0];
                                }
                                int sigAlgOid = SSLCert.readTag(buf, attrPos, dataPos);
                                int sigTag = dataPos[0];
                                int oidHash;
                                // The digest-encryption identifier must be a SEQUENCE starting
                                // with an OID whose contentHash is one of the two accepted values,
                                // followed by the signature as an OCTET STRING.
                                if (buf[attrPos] != 48 || buf[sigAlgOid] != 6
                                        || (oidHash = SSLCert.contentHash(buf, sigAlgOid, dataPos)) != -863830301 && oidHash != 1744466510
                                        || buf[sigTag] != 4) {
                                    break;
                                }
                                int digestAlgorithm;
                                if (oidHash == -863830301) {
                                    digestAlgorithm = digestIndexes[i] == HASH_SHA1 ? 5 : 4;
                                } else {
                                    digestAlgorithm = 5;
                                }
                                int sigStart = SSLCert.readTag(buf, sigTag, dataPos);
                                // verified stays false when the digest attribute didn't match or
                                // no certificate was found.
                                if (isVerified && signerCerts[i] != null) {
                                    verified[i] = signerCerts[i].verifySignature(signedBytes, signedStart, signedLength,
                                        digestAlgorithm, buf, sigStart, dataPos[0] - sigStart);
                                }
                                infoPos = dataPos[0];
                                if (infoPos < sigTag && buf[infoPos] == (byte)0xa1) {
                                    parseSignerAttributes(buf, infoPos, i, null, dataPos);
                                    infoPos = dataPos[0];
                                }
                                // A signer with no recognised capability defaults to 40-bit RC2.
                                if (preferredCiphers[i] == -1) {
                                    preferredCiphers[i] = CIPHER_RC2_40;
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new SSLRuntimeException(2);
    }

    /**
     * Walks the attributes of the block at pos, storing the signing time and preferred cipher for
     * signer index and testing the content-hash attribute against contentHash. It returns true
     * when contentHash is null or a matching hash was found, and leaves the end of the block in
     * outResult[0]. Attributes are recognised by the template runs at offsets 31, 61 and 98, the
     * time, content-hash and preferred-algorithm entries; others are skipped. A malformed
     * recognised attribute or a second signing time throws SSLRuntimeException(2).
     */
    boolean parseSignerAttributes(byte[] buf, int pos, int index, byte[] contentHash, int[] outResult) {
        int[] dataPos = new int[1];
        boolean ok = contentHash == null;
        int p = SSLCert.readTag(buf, pos, dataPos);
        int end = dataPos[0];
        while (true) {
            if (p >= end) {
                outResult[0] = p;
                return ok;
            }
            if (buf[p] != 48) {
                break;
            }
            int oidPos = SSLCert.readTag(buf, p, dataPos);
            int next = dataPos[0];
            if (buf[oidPos] != 6) {
                break;
            }
            attribute: {
                if (CL.regionEquals(SIGNED_ATTRIBUTES_TEMPLATE, 31, buf, oidPos, 11)) {
                    oidPos += 11;
                    int valuePos;
                    // The time must be a UTCTime (23) or GeneralizedTime (24) inside the
                    // attribute's SET.
                    if (buf[oidPos] != 49 || buf[valuePos = SSLCert.readTag(buf, oidPos, dataPos)] != 23
                            && buf[valuePos] != 24 || signingTimes[index] != null) {
                        break;
                    }
                    signingTimes[index] = SSLCert.parseTime(buf, valuePos, dataPos);
                } else if (CL.regionEquals(SIGNED_ATTRIBUTES_TEMPLATE, 61, buf, oidPos, 11)) {
                    oidPos += 11;
                    int valuePos;
                    if (buf[oidPos] != 49 || buf[valuePos = SSLCert.readTag(buf, oidPos, dataPos)] != 4) {
                        break;
                    }
                    int hashStart = SSLCert.readTag(buf, valuePos, dataPos);
                    // A hash of the wrong length or value leaves ok unchanged, so a mismatch shows
                    // up only as a false return.
                    if (contentHash != null && dataPos[0] - hashStart == contentHash.length
                            && CL.regionEquals(buf, hashStart, contentHash, 0, contentHash.length)) {
                        ok = true;
                    }
                } else if (CL.regionEquals(SIGNED_ATTRIBUTES_TEMPLATE, 98, buf, oidPos, 11)) {
                    oidPos += 11;
                    int valuePos;
                    if (buf[oidPos] == 49 && buf[valuePos = SSLCert.readTag(buf, oidPos, dataPos)] == 48) {
                        int capPos = SSLCert.readTag(buf, valuePos, dataPos);
                        int capsEnd = dataPos[0];
                        while (true) {
                            if (capPos >= capsEnd) {
                                break attribute;
                            }
                            int pAlgOID;
                            if (buf[capPos] != 48 || buf[pAlgOID = SSLCert.readTag(buf, capPos, dataPos)] != 6) {
                                break;
                            }
                            int nextCap = dataPos[0];
                            // Only the first recognised capability is kept for each signer.
                            if (preferredCiphers[index] == -1) {
                                if (CL.regionEquals(DES_EDE3_CBC_OID, 0, buf, pAlgOID, 10)) {
                                    preferredCiphers[index] = CIPHER_DES3_168;
                                } else if (CL.regionEquals(DES_CBC_OID, 0, buf, pAlgOID, 7)) {
                                    preferredCiphers[index] = CIPHER_DES_56;
                                } else if (CL.regionEquals(DES_EDE3_CBC_OID, 0, buf, pAlgOID, 9) && buf[pAlgOID + 9] == 2) {
                                    // RC2-CBC followed by its key size in bits
                                    pAlgOID += 10;
                                    if (buf[pAlgOID] != 2) {
                                        break;
                                    }
                                    SSLCert.readTag(buf, pAlgOID, dataPos);
                                    for (int j = 0; j < 3; j++) {
                                        if ((buf[dataPos[0] - 1] & 0xff) == KEY_LENGTHS[j] * 8) {
                                            preferredCiphers[index] = j;
                                            break;
                                        }
                                    }
                                }
                            }
                            capPos = nextCap;
                        }
                    }
                    // Reached only when the capability structure is malformed; it leaves the outer
                    // loop and ends in the exception.
                    break;
                }
            }
            p = next;
        }
        throw new SSLRuntimeException(2);
    }

    /**
     * Renders a multi-line report of the type, the signers or recipients, the attached
     * certificates and the content, recursing into innerMessage. Content is shown as text, up to
     * 800 bytes, when every byte is printable, and otherwise as hex of at most 250 bytes, with a
     * truncation note when it is longer.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(1024);
        buf.append("====================================================\n");
        buf.append("S/MIME type: ").append(CONTENT_TYPE_NAMES[contentType]).append("\n\n");
        switch (contentType) {
            case CONTENT_MULTIPART_SIGNED:
            case CONTENT_SIGNED:
                if (issuers != null) {
                    buf.append(issuers.length).append(" signers:\n");
                    for (int i = 0; i < issuers.length; i++) {
                        buf.append("----------\n").append("signer #").append(i);
                        if (verified[i]) buf.append(" (signature verified)");
                        buf.append("\n").append("  issuer:     ").append(issuers[i]);
                        buf.append("\n").append("  serial:     ").append(SSLCert.toHex(serialNumbers[i], 0, serialNumbers[i].length));
                        buf.append("\n").append("  subject:    ");
                        if (signerCerts[i] != null) {
                            buf.append(signerCerts[i].subjectName())
                               .append(" (").append(signerCerts[i].keyLength()).append("-bit ");
                            buf.append((signerCerts[i].keyAlgorithm() == 1 ? "RSA" : "DSA")).append(" key)");
                        } else buf.append("(unknown)");
                        buf.append("\n").append("  hash-alg:   ").append(CIPHER_NAMES[digestIndexes[i]]);
                        buf.append("\n").append("  time:       ").append(signingTimes[i]);
                        buf.append("\n").append("  pref. alg:  ").append(CIPHER_NAMES[preferredCiphers[i]]).append("\n");
                    }
                }
                if (attachedCerts != null) {
                    buf.append("\n").append(attachedCerts.length).append(" attached certificates:\n");
                    for (int i = 0; i < attachedCerts.length; i++) {
                        buf.append("----------\n").append(attachedCerts[i]);
                    }
                } break;
            case CONTENT_ENVELOPED:
                buf.append(issuers.length).append(" recipients:\n");
                for (int i = 0; i < issuers.length; i++) {
                    buf.append("----------\n").append("recipient #").append(i);
                    if (verified[i]) buf.append(" (decrypted)");
                    buf.append("\n").append("  issuer:   ").append(issuers[i]);
                    buf.append("\n").append("  serial:   ").append(SSLCert.toHex(serialNumbers[i], 0, serialNumbers[i].length));
                    buf.append("\n").append("  subject:  ");
                    if (signerCerts[i] != null) {
                        buf.append(signerCerts[i].subjectName())
                           .append(" (").append(signerCerts[i].keyLength()).append("-bit ");
                        buf.append((signerCerts[i].keyAlgorithm() == 1 ? "RSA" : "DSA")).append(" key)").append("\n");
                    } else buf.append("(unknown)").append("\n");
                }
                buf.append("\n").append("content-encryption: ").append(CIPHER_NAMES[cipherIndex]).append("\n");
                break;
            default:
                break;
        }
        buf.append("\n").append("content:").append("\n");
        if (innerMessage != null) buf.append(innerMessage.toString());
        else if (contentBytes != null) {
            buf.append("====================================================\n");
            int i = 0;
            while (i < contentBytes.length && isPrintableByte(contentBytes[i])) i++;
            int maxlen;
            if (i == contentBytes.length) {
                maxlen = 800;
                buf.append(asciiString(contentBytes, 0, Math.min(contentBytes.length, maxlen)));
            } else {
                maxlen = 250;
                buf.append(SSLCert.toHex(contentBytes, 0, Math.min(contentBytes.length, maxlen)));
            }
            if (contentBytes.length > maxlen) buf.append("\n\n...\n(truncated)\n");
        }
        return buf.toString();
    }

    /**
     * Tab through CR and printable ASCII count as printable; bytes above 127 are negative as Java
     * bytes and fail both ranges.
     */
    boolean isPrintableByte(byte b) {
        if (b >= 9 && b <= 13 || b >= 32 && b <= 126) return true;
        return false;
    }

    /**
     * Sends data as one message over a plain SMTP session on port 25: greeting, MAIL FROM, RCPT
     * TO, DATA, the optional header and the body, the terminating dot, then QUIT. Any unexpected
     * reply code throws IOException from sendSmtpCommand.
     */
    public static void sendByEmail(String server, String from, String to,
            String mimeHeader, byte[] data) throws IOException {
        Socket s = new Socket(server, 25);
        InputStream sockInput = s.getInputStream();
        OutputStream sockOutput = s.getOutputStream();
        sendSmtpCommand(sockOutput, null, sockInput, "220");
        sendSmtpCommand(sockOutput, "MAIL FROM: " + from, sockInput, "250");
        sendSmtpCommand(sockOutput, "RCPT TO: " + to, sockInput, "250");
        sendSmtpCommand(sockOutput, "DATA", sockInput, "354");
        if (mimeHeader != null) sockOutput.write(toAsciiBytes(mimeHeader));
        // a dot at the start of a line is doubled
        int p0 = 0, p1, p2;
        // When a dot starts a line, the bytes up to and including it are written and p0 is set
        // back to the dot, so the next write sends it again: "a\n.b" goes out as "a\n." then ".b",
        // which makes "a\n..b".
        for (p1 = 0; p1 < data.length; p1++) {
            if (data[p1] == '.' && (p1 == 0 || data[p1 - 1] == 10)) {
                p2 = p1 + 1;
                sockOutput.write(data, p0, p2 - p0);
                p0 = p1;
            }
        } if (p0 != data.length) sockOutput.write(data, p0, data.length - p0);
        // The terminating dot must start its own line, so a body that is empty or doesn't end in
        // LF gets a CRLF.
        if (p1 < 1 || data[p1 - 1] != 10) {
            sockOutput.write('\r');
            sockOutput.write('\n');
        }
        sendSmtpCommand(sockOutput, ".", sockInput, "250");
        sendSmtpCommand(sockOutput, "QUIT", sockInput, "221");
        s.close();
    }

    /**
     * Wraps a signed-data structure, always with signed attributes, in MIME. Detached output is
     * multipart/signed: the content as given, then a base64 application/pkcs7-signature part,
     * between boundaries named from the current time in milliseconds. Otherwise the whole
     * structure is base64 under the signed-data header, or under the certs-only header when
     * content is null. Detached output needs content, since buildSignedDataBlob rejects detached
     * without it.
     */
    public static byte[] buildSignedMessage(byte[] content, SSLCert[] signature, SSLCert[] certificates, boolean detachContent) {
        byte[] contentInfo = buildSignedDataBlob(content, signature, certificates, detachContent, true);
        // The first four bytes give the start of the DER; the bytes before that are the unused
        // space of the backwards build.
        int pos = CL.readIntN(contentInfo, 0, 4);
        int length = contentInfo.length - pos;
        byte[] encoded, header;
        if (detachContent) {
            String boundaryID = "-------------" + System.currentTimeMillis();
            byte[] detachedMimeHeader = toAsciiBytes(
                "Mime-Version: 1.0\r\n" +
                "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha1; boundary=\"" + boundaryID + "\"\r\n\r\n" +
                "--" + boundaryID + "\r\n"
            );
            byte[] signedDataMimeHeader = toAsciiBytes(
                "\r\n--" + boundaryID + "\r\n" +
                "Mime-Version: 1.0\r\n" +
                "Content-Type: application/pkcs7-signature; name=smime.p7s\r\n" +
                "Content-Transfer-Encoding: base64\r\n" +
                "Content-Disposition: attachment; filename=smime.p7s\r\n\r\n"
            );
            byte[] boundaryEnd = toAsciiBytes("\r\n\r\n--" + boundaryID + "--\r\n");
            // The array is sized exactly from the pieces, with base64Encode called on a null
            // output just to get the encoded size; boundaryEnd then fills the last bytes.
            encoded = new byte[detachedMimeHeader.length + content.length +
                signedDataMimeHeader.length + base64Encode(null, 0, length, null, 0) + boundaryEnd.length];
            System.arraycopy(detachedMimeHeader, 0, encoded, 0, detachedMimeHeader.length);
            System.arraycopy(content, 0, encoded, detachedMimeHeader.length, content.length);
            System.arraycopy(signedDataMimeHeader, 0, encoded, detachedMimeHeader.length + content.length, signedDataMimeHeader.length);
            base64Encode(contentInfo, pos, length, encoded,
                detachedMimeHeader.length + content.length + signedDataMimeHeader.length);
            System.arraycopy(boundaryEnd, 0, encoded, encoded.length - boundaryEnd.length, boundaryEnd.length);
        } else {
            header = (content != null ? SIGNED_MIME_HEADER : CERTS_ONLY_MIME_HEADER);
            encoded = new byte[header.length + base64Encode(null, 0, length, null, 0)];
            System.arraycopy(header, 0, encoded, 0, header.length);
            base64Encode(contentInfo, pos, length, encoded, header.length);
        }
        return encoded;
    }

    /**
     * Returns the bare DER ContentInfo with no MIME wrapping or base64. includeContent false
     * produces detached signed data, which still needs content when signers are given.
     */
    public static byte[] encodeSignedData(byte[] content, SSLCert[] signature,
            SSLCert[] certificates, boolean includeContent, boolean withAttributes) {
        byte[] contentInfo = buildSignedDataBlob(content, signature, certificates, !includeContent, withAttributes);
        int pos = CL.readIntN(contentInfo, 0, 4);
        int length = contentInfo.length - pos;
        byte[] h = new byte[length];
        System.arraycopy(contentInfo, pos, h, 0, length);
        return h;
    }

    /**
     * Builds a base64 S/MIME enveloped-data message. A random key of
     * KEY_LENGTHS[encryptionAlgorithm] bytes is passed with the padded message to the DES or RC2
     * routine chosen by the index, and each recipient's publicEncrypt result for that key is
     * embedded. Null or empty input, an algorithm outside 0..4, or a recipient of kind 5 or with
     * keyAlgo other than 1 throws SSLRuntimeException(1). The structure is built backwards from
     * the buffer end, like buildSignedDataBlob.
     */
    public static byte[] encryptEnvelope(byte[] message, SSLCert[] recipients, int encryptionAlgorithm) {
        if (message == null || recipients == null || recipients.length == 0 ||
                encryptionAlgorithm < 0 || encryptionAlgorithm > 4) {
            throw new SSLRuntimeException(1);
        }
        byte[] buf = new byte[message.length + recipients.length * 1024 + 1024];
        byte[] cekey = new byte[KEY_LENGTHS[encryptionAlgorithm]];
        CL.random(cekey, 0, cekey.length);

        // Eight random IV bytes are duplicated into the upper half; the IV written into the
        // algorithm parameters is read from that upper half after the cipher call has run.
        byte[] iv = new byte[16];
        CL.random(iv, 0, 8);
        System.arraycopy(iv, 0, iv, 8, 8);

        // Padding always adds 1 to 8 bytes, each holding the pad count: 13 bytes become 16 with
        // three 03 bytes, and 16 bytes become 24 with eight 08 bytes. The parser strips padding by
        // the last byte.
        byte[] data = new byte[(message.length / 8 + 1) * 8];
        System.arraycopy(message, 0, data, 0, message.length);
        for (int i = message.length; i < data.length;) data[i++] = (byte)(data.length - message.length);
        if (encryptionAlgorithm >= CIPHER_DES_56) {
            CL.desCrypt(true, CL.desKeySchedule(true, cekey, 0, cekey.length), iv, data, 0, data.length, data, 0);
        } else {
            CL.rc2Crypt(true, CL.rc2KeySchedule(true, cekey, 0, cekey.length, cekey.length * 8), iv, data, 0, data.length, data, 0);
        }

        int pos = buf.length;
        // The encrypted content goes in as primitive [0] (0x80); eciPos marks its start, which is
        // also where the algorithm identifier ends.
        pos = SSLCert.transform(buf, pos, 0x80, -1, data);
        int eciPos = pos;
        pos -= 8;
        System.arraycopy(iv, 8, buf, pos, 8);
        pos = SSLCert.transform(buf, pos, 4, 8, null);
        if (encryptionAlgorithm == CIPHER_DES3_168) {
            System.arraycopy(DES_EDE3_CBC_OID, 0, buf, pos -= DES_EDE3_CBC_OID.length, DES_EDE3_CBC_OID.length);
        } else if (encryptionAlgorithm == CIPHER_DES_56) {
            System.arraycopy(DES_CBC_OID, 0, buf, pos -= DES_CBC_OID.length, DES_CBC_OID.length);
        } else {
            // The RC2 version INTEGER is written as 02 02 00 followed by the tag byte, so a tag
            // byte with its top bit set still reads as positive. The SEQUENCE then wraps it
            // together with the IV OCTET STRING already in place.
            buf[--pos] = CIPHER_TAGS[encryptionAlgorithm];
            buf[--pos] = 0;
            buf[--pos] = 2;
            buf[--pos] = 2;
            pos = SSLCert.transform(buf, pos, 0x30, eciPos - pos, null);
            // 1.2.840.113549.3.2 (RC2-CBC)
            buf[--pos] = 2;
            System.arraycopy(DES_EDE3_CBC_OID, 0, buf, pos -= 9, 9);
        }
        // For every cipher, the algorithm identifier SEQUENCE spans from the OID to eciPos and
        // takes in the IV or RC2 parameters. The data content-type OID follows, and then the
        // EncryptedContentInfo SEQUENCE up to the buffer end.
        pos = SSLCert.transform(buf, pos, 0x30, eciPos - pos, null);
        System.arraycopy(DATA_CONTENT_OID, 0, buf, pos -= DATA_CONTENT_OID.length, DATA_CONTENT_OID.length);
        pos = SSLCert.transform(buf, pos, 0x30, buf.length - pos, null);

        int recipientsEnd = pos;
        // RecipientInfos are prepended, so they appear in reverse array order. Each is written as
        // encrypted key, RSA identifier, issuer and serial, version 0, then its SEQUENCE.
        for (int i = 0; i < recipients.length; i++) {
            SSLCert recipient = recipients[i];
            if (recipient.kind == 5 || recipient.keyAlgo != 1) {
                throw new SSLRuntimeException(1);
            }
            int recipientEnd = pos;
            pos = SSLCert.transform(buf, pos, 4, -1, recipient.publicEncrypt(cekey, 0, cekey.length));
            System.arraycopy(RSA_ENCRYPTION_ALGORITHM_ID, 0, buf, pos -= RSA_ENCRYPTION_ALGORITHM_ID.length, RSA_ENCRYPTION_ALGORITHM_ID.length);
            int recipientInfosDataEnd = pos;
            System.arraycopy(recipient.encoded, recipient.serialStart, buf, pos -= recipient.serialLength, recipient.serialLength);
            pos = SSLCert.transform(buf, pos, 2, recipient.serialLength, null);
            System.arraycopy(recipient.encoded, recipient.issuerStart, buf, pos -= recipient.issuerLength, recipient.issuerLength);
            pos = SSLCert.transform(buf, pos, 0x30, recipientInfosDataEnd - pos, null);
            System.arraycopy(VERSION_0, 0, buf, pos -= 3, 3);
            pos = SSLCert.transform(buf, pos, 0x30, recipientEnd - pos, null);
        }
        pos = SSLCert.transform(buf, pos, 0x31, recipientsEnd - pos, null);
        System.arraycopy(VERSION_0, 0, buf, pos -= 3, 3);
        pos = SSLCert.transform(buf, pos, 0x30, buf.length - pos, null);
        pos = SSLCert.transform(buf, pos, 0xa0, buf.length - pos, null);
        // 1.2.840.113549.1.7.3 (enveloped data)
        System.arraycopy(DATA_CONTENT_OID, 0, buf, pos -= DATA_CONTENT_OID.length, DATA_CONTENT_OID.length - 1);
        buf[pos + DATA_CONTENT_OID.length - 1] = 3;
        pos = SSLCert.transform(buf, pos, 0x30, buf.length - pos, null);
        byte[] result = new byte[ENVELOPED_MIME_HEADER.length + base64Encode(null, 0, buf.length - pos, null, 0)];
        System.arraycopy(ENVELOPED_MIME_HEADER, 0, result, 0, ENVELOPED_MIME_HEADER.length);
        base64Encode(buf, pos, buf.length - pos, result, ENVELOPED_MIME_HEADER.length);
        return result;
    }


    /**
     * Signs and/or encrypts content. signingCert and encryptionCert each accept one SSLCert, an
     * SSLCert[] or null; anything else throws SSLRuntimeException(1). Signing, or certificates
     * alone, runs first: the output is detached multipart/signed when there is no encryption and
     * embedded signed data when there is, and that whole MIME message becomes the plaintext of the
     * envelope. With neither step, content comes back unchanged.
     */
    public static byte[] buildMessage(byte[] content, Object signingCert, SSLCert[] certificates,
            Object encryptionCert, int encryptionAlgorithm) {
        SSLCert[] signingCerts = null;
        if (signingCert != null) {
            if (signingCert instanceof SSLCert) {
                signingCerts = new SSLCert[1];
                signingCerts[0] = (SSLCert)signingCert;
            } else if (signingCert instanceof SSLCert[]) {
                signingCerts = (SSLCert[])signingCert;
            } else throw new SSLRuntimeException(1);
        }

        SSLCert[] encryptionCerts = null;
        if (encryptionCert != null) {
            if (encryptionCert instanceof SSLCert) {
                encryptionCerts = new SSLCert[1];
                encryptionCerts[0] = (SSLCert)encryptionCert;
            } else if (encryptionCert instanceof SSLCert[]) {
                encryptionCerts = (SSLCert[])encryptionCert;
            } else throw new SSLRuntimeException(1);
        }

        if (signingCerts != null || certificates != null) {
            content = buildSignedMessage(content, signingCerts, certificates, encryptionCerts == null);
        }
        if (encryptionCerts != null) {
            content = encryptEnvelope(content, encryptionCerts, encryptionAlgorithm);
        }
        return content;
    }

    /**
     * Parses a complete MIME message; see the MIME constructor.
     */
    public static SignatureVerifier parseMessage(byte[] message, SSLCert[] decryptWith, boolean parseInner) {
        return new SignatureVerifier(message, decryptWith, parseInner);
    }

    /**
     * Parses a raw DER ContentInfo without MIME. For signed data, a non-null content is treated as
     * the detached signed content, which makes the type CONTENT_MULTIPART_SIGNED.
     */
    public SignatureVerifier(byte[] data, byte[] content, SSLCert[] decryptWith) {
        this.contentBytes = content;
        parseContentInfo(data, decryptWith);
    }

    /**
     * Parses a MIME message. It reads the headers, and for multipart/signed it takes the first
     * part as contentBytes and continues with the second part's headers and body. The part must
     * then be one of the four PKCS#7 content types with base64 transfer encoding, or
     * SSLRuntimeException(2) is thrown. The decoded DER goes to parseContentInfo, and with
     * parseInner the resulting content is itself parsed as MIME.
     */
    public SignatureVerifier(byte[] data, SSLCert[] decryptWith, boolean parseInner) {
        int[] dataPos = parseMimeHeaders(data, 0, data.length, null);
        rawBytes = data;
        // The three header strings come from the outer headers even for multipart input; an absent
        // header gives an empty string because its slots are zero.
        mimeContentType = asciiString(data, dataPos[0], dataPos[1]);
        transferEncoding = asciiString(data, dataPos[2], dataPos[3]);
        contentDisposition = asciiString(data, dataPos[4], dataPos[5]);

        parse: {
            if (matchesIgnoreCase(data, dataPos[0], 0, "multipart/signed")) {
                int[] parts = splitMultipartParts(data, dataPos[6], dataPos[6] + dataPos[7],
                    dataPos[0], dataPos[0] + dataPos[1], null);
                if (parts == null) break parse;
                contentBytes = new byte[parts[1]];
                System.arraycopy(data, parts[0], contentBytes, 0, parts[1]);
                // The second part's headers overwrite dataPos, so the checks below and the body
                // offsets refer to the signature part.
                parseMimeHeaders(data, parts[2], parts[3], dataPos);
            }

            // The type check is a prefix match, so parameters after the type are allowed; a
            // transfer-encoding value that is present must be exactly base64, ignoring case.
            if ((matchesIgnoreCase(data, dataPos[0], 0, "application/pkcs7-mime")
                || matchesIgnoreCase(data, dataPos[0], 0, "application/x-pkcs7-mime")
                || matchesIgnoreCase(data, dataPos[0], 0, "application/pkcs7-signature")
                || matchesIgnoreCase(data, dataPos[0], 0, "application/x-pkcs7-signature"))
                && matchesIgnoreCase(data, dataPos[2], dataPos[3], "base64")) {

                // Three quarters of the body length bounds the decoded size, because line breaks
                // and padding only reduce it; the unused tail stays zero.
                byte[] buf = new byte[dataPos[7] * 3 / 4];
                base64Decode(data, dataPos[6], dataPos[7], buf, 0);
                parseContentInfo(buf, decryptWith);

                if (parseInner) {
                    try { innerMessage = new SignatureVerifier(contentBytes, decryptWith, parseInner); }
                    catch (Exception e) {} // probably doesn't contain an S/MIME message
                }
                return;
            }
        }
        throw new SSLRuntimeException(2);
    }

    /**
     * Adds every attached certificate to token, passing null as the second argument, and returns
     * the same token so calls can be chained; with no attached certificates the token is returned
     * unchanged.
     */
    public SSLToken addCertificatesTo(SSLToken token) {
        for (int i = 0; attachedCerts != null && i < attachedCerts.length; i++) {
            token.add(attachedCerts[i], null);
        }
        return token;
    }
}
