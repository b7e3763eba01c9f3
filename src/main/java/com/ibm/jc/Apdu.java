package com.ibm.jc;

/** 
 * The class is used for functions related to the smart card APDUs.<br>
 * Below is a description of ISO 7816-4 Structure of Command Headers.<br>
 * Command-APDU structures are as follows:
 * <pre>
 * +-------------------+
 * | Command Header    |
 * | CLA INS P1 P2     |
 * +-------------------+
 * | Lc field          |
 * +-------------------+
 * | Command data      |
 * +-------------------+
 * </pre>
 * 
 * <p>Types of Command-APDUs according to ISO/IEC 7816-4:
 * <ul>
 *   <li>1) no command data AND no response data,</li>
 *   <li>2) no command data BUT availablilty of response data,</li>
 *   <li>3) availability of command data BUT expected response data is NULL,</li>
 *   <li>4) availability of command data AND expected response data.</li>
 * </ul>
 * </p>
 *
 * <p>CASE 1: no command data, NO expected response data
 * <pre>
 * +-----------+
 * | Command   |
 * | Header    |
 * +-----------+
 * </pre>
 * </p>
 *
 * <p>CASE 2: no command data AND ANY expected response data <code>Le</code>
 * <ul>
 *   <li>Short CASE 2: the Command Header is followed by a single Le byte (0x00 means 256).</li>
 *   <li>Extended CASE 2: the Command Header is followed by a 0x00 byte and a 2-byte Le.</li>
 * </ul>
 * </p>
 *
 * <p>CASE 3: available command data but NO expected response data, 
 * <code>Lc</code> length of command data.
 * <pre>
 * +-------------------+
 * | Command Header    |
 * | CLA INS P1 P2 Lc  |
 * +-------------------+
 * | Command data      |
 * +-------------------+
 * </pre>
 * </p>
 *
 * <p>CASE 4: command data AND expected (any) response data
 * Short CASE 4 format is CASE2 format followed by CASE3 format.
 * Extended CASE 4 format is CASE2 format followed by CASE3 format w.r.t. extended length.
 * </p>
 *
 * This leads us to the APDU cases listed below:
 * <table border="1">
 * <tr><th>CASE</th><th>Command</th><th>Sub-case</th><th>Length</th><th>Comment</th></tr>
 * <tr><td>  1  </td><td>  CASE1  </td><td>   --   </td><td>   =4  </td><td>No command or response data</td></tr>
 * <tr><td>  2  </td><td>  CASE2  </td><td>Short   </td><td>   =5  </td><td>Expected response data length byte (last byte)<br>Value from 0x01 to 0xFF + na<br>(256d is represented as 0x00)</td></tr>
 * <tr><td>  3  </td><td>  CASE3  </td><td>Short   </td><td>   >=6  </td><td>Length byte (s)<br>Value from 0x01 to 0xFF + nc</td></tr>
 * <tr><td>  4  </td><td>  CASE4  </td><td>Short   </td><td>   >=7 </td><td>Length byte (s)<br>Value from 0x01 to 0xFF + nc<br>+<br>Expected response data length byte (last byte)<br>Value from 0x01 to 0xFF + na<br>(256d is represented as 0x00)</td></tr>
 * <tr><td>  5  </td><td>  CASE2  </td><td>Extended</td><td>   =7  </td><td>Lc absent<br>Le element (3 bytes) 0x00 byte + 2 length bytes<br>Values from 0x0001 to 0xFFFF + na<br>(65536 is represented as 0x00's)</td></tr>
 * <tr><td>  6  </td><td>  CASE3  </td><td>Extended</td><td>   >=8  </td><td>Lc element (3 bytes) 0x00 byte + 2 length bytes<br>Values from 0x0001 to 0xFFFF<br>+<br>3 bytes of Lc byte + 2 length bytes + nc</td></tr>
 * <tr><td>  7  </td><td>  CASE4  </td><td>Extended</td><td>   >=10</td><td>Lc element (3 bytes) 0x00 byte + 2 length bytes<br>Values from 0x0001 to 0xFFFF<br>+<br>3 bytes of Lc byte + 2 length bytes + nc<br>+<br>2 bytes of Le element<br>Values from 0x0001 to 0xFFFF<br>(65536 is represented as 0x00's)</td></tr>
 * </table>
 */
public class Apdu {
    
    /** ISO7816-4 COMMAND HEADER length */
    public static final int ISO7816_4_COMMAND_HEADER_LENGTH = 4;
    
    /** APDU case undefined. */
    public static final int ISO7816_4_UNKNOWN_CASE = 0x00;
    /** APDU case1 (no data) value. */
    public static final int ISO7816_4_CASE1 = 0x01;
    /** APDU case2 short value. */
    public static final int ISO7816_4_CASE2_SHORT = 0x02;
    /** APDU case3 short value. */
    public static final int ISO7816_4_CASE3_SHORT = 0x03;
    /** APDU case4 short value. */
    public static final int ISO7816_4_CASE4_SHORT = 0x04;
    /** APDU case2 extended value. */
    public static final int ISO7816_4_CASE2_EXTENDED = 0x05;
    /** APDU case3 extended value. */
    public static final int ISO7816_4_CASE3_EXTENDED = 0x06;
    /** APDU case4 extended value. */
    public static final int ISO7816_4_CASE4_EXTENDED = 0x07;

    /** 
     * Get CAPDU case type.<br>
     * @param buffer Command APDU.
     * @param offset Buffer offset.
     * @param len APDU length.
     * @return One of the ISO7816_4_CASE<b><I>n</I></b> or ISO7816_4_UNKNOWN_CASE.
     * @see Apdu#ISO7816_4_CASE1
     * @see Apdu#ISO7816_4_CASE2_SHORT
     * @see Apdu#ISO7816_4_CASE3_SHORT
     * @see Apdu#ISO7816_4_CASE4_SHORT
     * @see Apdu#ISO7816_4_CASE2_EXTENDED
     * @see Apdu#ISO7816_4_CASE3_EXTENDED
     * @see Apdu#ISO7816_4_CASE4_EXTENDED
     * @see Apdu#ISO7816_4_UNKNOWN_CASE
     */
     public static synchronized int getCAPDUCase(byte[] buffer, int offset, int len)
     {
       int case7816_4 = ISO7816_4_UNKNOWN_CASE; 
       // Rejects null, a negative offset, anything shorter than the 4-byte header, and a range
       // that runs past the buffer end. Nothing below reads beyond offset+len, so the Lc and
       // extended-length reads stay in bounds.
       if(buffer == null || offset < 0 || len < ISO7816_4_COMMAND_HEADER_LENGTH || buffer.length < len  || buffer.length < offset+len) // Invalid parameters
         return ISO7816_4_UNKNOWN_CASE;
       // From here len counts only the bytes after CLA INS P1 P2. For example, a 9-byte APDU
       // leaves len = 5.
       len -= ISO7816_4_COMMAND_HEADER_LENGTH;
       // No body means case 1. A single body byte is a short Le, so it is case 2 short whatever
       // its value, with 0x00 meaning 256.
       if(len == 0)
       {
         // CASE 1
         case7816_4 = ISO7816_4_CASE1;
       }
       else if(len == 1)
       {
         // CASE 2 SHORT
         case7816_4 = ISO7816_4_CASE2_SHORT; 
       }
       else if(len < 2)
       {
         // This branch is never taken, because len is at least 2 here. It is kept so that every
         // length range maps to a case.
         case7816_4 = ISO7816_4_UNKNOWN_CASE; 
       }
       else
       {
         // The first body byte is read as a short Lc. For example, 0x03 with len = 4 is case 3
         // short with 3 data bytes. The same byte being 0x00 marks an extended length field.
         int tmpLen = buffer[offset+ISO7816_4_COMMAND_HEADER_LENGTH] & 0xFF; // byte 5: Lc
         // Short case 3 is Lc plus Lc data bytes, and short case 4 adds one trailing Le byte. A
         // zero Lc is excluded so that the extended forms can claim it.
         if ( len == (tmpLen + 1) && tmpLen != 0)
         {
           // CASE 3 SHORT 
           case7816_4 = ISO7816_4_CASE3_SHORT;
         }
         else if (len == (tmpLen + 2) && tmpLen != 0)
         {
           // CASE 4 Short
           case7816_4 = ISO7816_4_CASE4_SHORT;
         }
         else if (len < 3) 
         {  
           // len equals 2 here, and no short form matched, so there are too few bytes for a 3-byte
           // extended field.
           case7816_4 = ISO7816_4_UNKNOWN_CASE; 
         } 
         else
         {
           // Reads the two bytes after the 0x00 marker as a big-endian length. For example, 0x01
           // 0x00 gives 256. It is safe to read because len >= 3 guarantees buffer[offset+6] is
           // inside the range.
           int extLen = (((buffer[offset+5] & 0xFF)  << 8) | (buffer[offset+6] & 0xFF)); //bytes 6, 7 extended length  
           // Exactly 0x00 plus two bytes is an extended Le with no data, and any two bytes are
           // accepted, including 0x0000 for 65536. This test must come before case 3, because for
           // a 3-byte body extLen would have to be 0 anyway.
           if (len == 3 && tmpLen == 0)
           {
             // CASE 2 Extended
             case7816_4 = ISO7816_4_CASE2_EXTENDED;
           }
           else if ((len == 3 + extLen) && tmpLen == 0 && extLen != 0)
           {
             // CASE 3 Extended
             case7816_4 = ISO7816_4_CASE3_EXTENDED;
           }
           else if (len == 5 + extLen && tmpLen == 0 && extLen != 0)
           {
             // CASE 4 Extended
             case7816_4 = ISO7816_4_CASE4_EXTENDED;
           }
           else
           {
             // Covers a leading 0x00 whose following lengths do not add up, and a nonzero first
             // byte that matches neither short form.
             case7816_4 = ISO7816_4_UNKNOWN_CASE; 
           }
         }
       }
       return case7816_4;
    }
    
    /** 
      * Get the case description.<br>
      * @param caseValue ISO/IEC 7816-4 defined case.
      * @return A Case string representation.
      */
    public static synchronized String getCaseDescription(int caseValue)
    {
      // The returned text depends only on the constant. Any value outside 1 to 7, including
      // ISO7816_4_UNKNOWN_CASE, falls to the default text.
      switch(caseValue)
      {
        case ISO7816_4_CASE1:
          return "ISO/IEC 7816-4, 5.3: CASE 1";
        case ISO7816_4_CASE2_SHORT:
          return "ISO/IEC 7816-4, 5.3: CASE 2 Short";
        case ISO7816_4_CASE3_SHORT:
          return "ISO/IEC 7816-4, 5.3: CASE 3 Short";
        case ISO7816_4_CASE4_SHORT:
          return "ISO/IEC 7816-4, 5.3: CASE 4 Short";
        case ISO7816_4_CASE2_EXTENDED:
          return "ISO/IEC 7816-4, 5.3: CASE 2 Extended";
        case ISO7816_4_CASE3_EXTENDED:
          return "ISO/IEC 7816-4, 5.3: CASE 3 Extended";
        case ISO7816_4_CASE4_EXTENDED:
          return "ISO/IEC 7816-4, 5.3: CASE 4 Extended";
        default:
          return "ISO/IEC 7816-4, 5.3: Unknown case";
      }
    }
    
    /** 
     * Get the status description.<br>
     * @param sw1 status word 1 (e.g. 0x90)
     * @param sw2 status word 2 (e.g. 0x00).
     * @return A Status string representation.
     */
    public static synchronized String getTrailerDescription(byte sw1, byte sw2)
    {
      /*
       * From ISO/IEC 7816 Part 4
       */
      switch(sw1)
      {
        // Normal processing
        case (byte)0x90:
          if(sw2 == (byte)0x00)
          {
            return "Normal processing: No further qualification";
          }
          else
          {
            return "Normal processing: Unknown coding of SW2";
          }
        case (byte)0x61:
          // SW2 is a signed byte, so it is masked to report 0 to 255. For example, 0x61 0x10
          // reports 16 bytes waiting.
          return "Normal processing: 'GET RESPONSE' requested with length of '" + String.valueOf(((int)sw2) & 0xFF) + "' bytes";
        
        // Warning Processing Coding of Trailer Bytes
        case (byte)0x62:
          switch(sw2)
          {
            case (byte)0x00:
              return "Warning processing: No information given";
            case (byte)0x81:
              return "Warning processing: Part of returned data may be corrupted";
            case (byte)0x82:
              return "Warning processing: End of file/record reached before reading Le bytes";
            case (byte)0x83:
              return "Warning processing: Selected file invalidated";
            case (byte)0x84:
              return "Warning processing: FCI not formatted according to 5.1.5";
            default:
              return "Warning processing: Unknown coding of SW2";
          }
        case (byte)0x63:
          switch(sw2)
          {
            case (byte)0x00:
              return "Warning processing: No information given";
            case (byte)0x81:
              return "Warning processing: File filled up by the last write";
            default:
              // The mask 0xC0 is applied to the sign-extended byte. It is true when SW2's top two
              // bits are set, meaning 0xC0 through 0xFF.
              if( (sw2 & (byte)0xC0) == (byte)0xC0)
              {
                // The low nibble of SW2 carries the counter. For example, 0x63 0xC3 gives 3.
                return "Warning processing: Counter provided by 'X' (" + String.valueOf(sw2 & 0xF) + ")";
              }
              return "Warning processing: Unknown coding of SW2";
              
          }
          
        // Execution error Coding of Trailer Bytes
        case (byte)0x64:
          if(sw2 == (byte)0x00)
          {
            return "Execution error: State of non-volatile memory unchanged"; 
          }
          else
          {
            return "Execution error: RFU value of SW2"; 
          }
        case (byte)0x65:
          switch(sw2)
          {
            case (byte)0x00:
              return "Execution error: No information given";
            case (byte)0x81:
              return "Execution error: Memory failure";
            default:
              return "Execution error: Unknown coding of SW2";
          }
          
        // Reserved Coding of Trailer Bytes
        case (byte)0x66:
          return "Reserved for security-related issues (not defined in ISO/IEC 7816 Part 4)";
          
        // Checking error Coding of Trailer Bytes
        case (byte)0x67:
          return "Checking error: Wrong length";
        case (byte)0x68:
          switch(sw2)
          {
            case (byte)0x00:
              return "Checking error: Functions in CLA not supported, no information given";
            case (byte)0x81:
              return "Checking error: Functions in CLA not supported, logical channel not supported";
            case (byte)0x82:
              return "Checking error: Functions in CLA not supported, secure messaging not supported";
            default:
              return "Checking error: Functions in CLA not supported, unknown coding of SW2";
          }
        case (byte)0x69:
          switch(sw2)
          {
            case (byte)0x00:
              return "Checking error: Command not allowed, no information given";
            case (byte)0x81:
              return "Checking error: Command not allowed, command incompatible with the file structure";
            case (byte)0x82:
              return "Checking error: Command not allowed, security status not satisfied";
            case (byte)0x83:
              return "Checking error: Command not allowed, authentication method blocked";
            case (byte)0x84:
              return "Checking error: Command not allowed, referenced data invalidated";
            case (byte)0x85:
              return "Checking error: Command not allowed, conditions of use not satisfied";
            case (byte)0x86:
              return "Checking error: Command not allowed, command not allowed (no current EF)";
            case (byte)0x87:
              return "Checking error: Command not allowed, expected SM data objects missing";
            case (byte)0x88:
              return "Checking error: Command not allowed, SM data objects incorrect";
            default:
              return "Checking error: Command not allowed, inknown coding of SW2";
              
          }
        case (byte)0x6A:
          switch(sw2)
          {
            case (byte)0x00:
              return "Checking error: Wrong parameter(s) P1-P2, no information given";
            case (byte)0x80:
              return "Checking error: Wrong parameter(s) P1-P2, incorrect parameters in the data field";
            case (byte)0x81:
              return "Checking error: Wrong parameter(s) P1-P2, function not supported";
            case (byte)0x82:
              return "Checking error: Wrong parameter(s) P1-P2, file not found";
            case (byte)0x83:
              return "Checking error: Wrong parameter(s) P1-P2, record not found";
            case (byte)0x84:
              return "Checking error: Wrong parameter(s) P1-P2, not enough memory space in the file";
            case (byte)0x85:
              return "Checking error: Wrong parameter(s) P1-P2, Lc inconsistent with TLV structure";
            case (byte)0x86:
              return "Checking error: Wrong parameter(s) P1-P2, incorrect parameters P1-P2";
            case (byte)0x87:
              return "Checking error: Wrong parameter(s) P1-P2, Lc inconsistent with P1-P2";
            case (byte)0x88:
              return "Checking error: Wrong parameter(s) P1-P2, referenced data not found";
            default:
              return "Checking error: Wrong parameter(s) P1-P2, unknown coding of SW2";
          }
        case (byte)0x6B:
          if(sw2 == (byte)0x00)
          {
            return "Checking error: Wrong parameter(s) P1-P2";
          }
          else
          {
            return "Checking error: Unknwon coding of SW2";
          }
        case (byte)0x6C:
          // SW2 is masked to 0 to 255 so that the exact Le is reported as unsigned. For example,
          // 0x6C 0x80 gives 128.
          return "Checking error: Wrong length Le: SW2 indicates the exact length (" + String.valueOf(((int)sw2) & 0xFF) + ")";
        case (byte)0x6D:
          if(sw2 == (byte)0x00)
          {
            return "Checking error: Instruction code not supported or invalid";
          }
          else
          {
            return "Checking error: Unknwon coding of SW2";
          }
        case (byte)0x6E:
          if(sw2 == (byte)0x00)
          {
            return "Checking error: Class not supported";
          }
          else
          {
            return "Checking error: Unknwon coding of SW2";
          }
        case (byte)0x6F:
          if(sw2 == (byte)0x00)
          {
            return "Checking error: No precise diagnosis";
          }
          else
          {
            return "Checking error: Unknwon coding of SW2";
          }
        default:
          // Any SW1 not listed above lands here, regardless of SW2.
          return "ISO/IEC 7816 Part 4: Unknwon coding of trailer (SW1, SW2)"; 
      }
    }
    
}
