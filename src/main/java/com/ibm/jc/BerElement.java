/*
 * Represents one BER element either as a decoded value or as a range of a shared byte array, and
 * converts between the two. decodeValue turns content octets into a BigInteger, Boolean, String or
 * Integer according to the type code, and encodeValue writes values back to front, so a structure
 * is built from its end toward its start. A small template language of tags, ( ) groups and [n]
 * element references drives both directions. encodeTemplate fills a buffer from an element array,
 * and encodeTemplateLen matches existing bytes and fills that array with ranges, tags and, where
 * asked, values. skipTlv and copyTlvs handle definite and indefinite lengths for both.
 */
package com.ibm.jc;

import java.math.BigInteger;

/**
 * Mutable holder that the template code reads from and writes into by index in an element array;
 * one instance can carry a value, a byte range, or both.
 */
public class BerElement {
    /**
     * Decoded form used by the & template flag: matching fills it through getValue, and encoding
     * reads it through encode.
     */
    public Object value;
    /**
     * The element's bytes are buffer[offset, offset+length). setRange stores the array reference
     * without copying. An optional element that did not match has buffer set to null, which the
     * template encoder treats as absent.
     */
    public byte[] buffer;
    public int offset, length;
    /**
     * Tag octet recorded during matching, or -1 after an optional element was missing; the X
     * template token reuses it when encoding.
     */
    public int tag;
    /**
     * One of the TYPE_ codes; 0 means unset, and the encoder's & flag skips an element whose type
     * is still 0 when no type letter is given.
     */
    public int type;
    
    public static final int TYPE_INTEGER      = 1;
    public static final int TYPE_BOOLEAN      = 2;
    public static final int TYPE_OID          = 3; // stored as String
    public static final int TYPE_LATIN1_STRING = 4; // stored as String
    public static final int TYPE_UTF16_STRING = 5; // stored as String
    public static final int TYPE_UTF8_STRING  = 6; // stored as String
    private static final int TYPE_STRING_AUTO  = 7; // resolved from the tag on decode
    public static final int TYPE_BIG_INTEGER   = 8; // stored as Integer
    public static final int TYPE_RAW          = 100;
    
    public Object getValue(){
        // Resolves the auto type once and overwrites type, so later calls and encoding use the
        // concrete string type. Tag 30 is the universal BMPString tag and 12 is UTF8String; any
        // other tag is read one octet per char.
        if(type == TYPE_STRING_AUTO){
            if(tag == 30) {
                type = TYPE_UTF16_STRING;
            } else if(tag == 12) {
                type = TYPE_UTF8_STRING;
            } else {
                type = TYPE_LATIN1_STRING;
            }
        }
        
        return decodeValue(type, buffer, offset, length);
    }

    /**
     * Reads length content octets at offset with no bounds check against the range. An unknown
     * type code, TYPE_RAW included, leaves the result null.
     */
    public static Object decodeValue(int type, byte[] buffer, int offset, int length){
        Object v = null;
        long num;
        int i, j;
        switch(type){
        case TYPE_INTEGER:
            // content octets are read as an unsigned magnitude
            byte[] val = new byte[length];
            System.arraycopy(buffer, offset, val, 0, length);    
            v = new BigInteger(1, val);
            break;
        case TYPE_BOOLEAN:
            // Only the first octet is examined, and any nonzero value counts as true.
            v = (buffer[offset] != 0) ? Boolean.TRUE : Boolean.FALSE;
            break;
        case TYPE_OID:
            StringBuffer s = new StringBuffer(4 * length);
            if (length > 0) {
                // the first octet holds the first two arcs
                num = buffer[offset] & 0xFF;
                s.append(num / 40);
                s.append('.');
                s.append(num % 40);
                // Each later arc is base 128, with the high bit meaning another octet follows; j
                // keeps the signed octet, so j<0 tests that bit. Example 2A 86 48: 42 gives 1.2,
                // then 0x86 contributes 6 and continues, and 0x48 gives 6*128+72=840, so the
                // result is 1.2.840.
                for (i = 1; i < length; ) {
                    num = 0;
                    do {
                        num = (num << 7) | ((j=buffer[++offset]) & 127);
                    } while(++i<length && j<0);          
                    s.append('.');
                    s.append(num);
                }
            }
            v = s.toString();
            break;

        case TYPE_UTF8_STRING:
            s= new StringBuffer(length);
            for (i= length+offset; offset<i; ){
                j= buffer[offset] & 0xFF;
                // Lead octets from 0xE0 up take the first branch, so the second branch handles
                // 0xC0 to 0xDF. Example C3 A9: (3<<6)|41 = 233, which is 'é'.
                if (j>=0xE0) {
                    j= ((j   &15)<<12)
                     | ((buffer[offset+1]&63)<<6)
                     | ((buffer[offset+2]&63));
                    offset += 3;
                } else if (j>=0xC0 && j<=0xF0) {
                    j= ((j   &31)<<6)| ((buffer[offset+1]&63));
                    offset += 2;
                } else {
                    ++offset; // single-byte form
                }
                s.append((char)j);
            }
            v = s.toString();
            break;
        case TYPE_LATIN1_STRING:
        case TYPE_UTF16_STRING:
            s= new StringBuffer(length);
            for (i= length+offset; offset<i; ){
                if (type == TYPE_LATIN1_STRING) {
                    s.append((char)(buffer[offset++] & 0xff));
                 } else {
                    // Two octets per char, high octet first.
                    s.append((char)((buffer[offset] & 0xff) << 8 | (buffer[offset+1] & 0xff)));
                    offset += 2;
                 }
            }
            v = s.toString();
            break;
        case TYPE_BIG_INTEGER:
            int n= 0;
            for (i= length+offset; offset<i; ){
                // Octets accumulate big-endian into an int, so only the last four survive, and a
                // four-octet value with its top bit set comes out negative. Example 01 00 gives
                // 256.
                n = (n << 8) + (buffer[offset++] & 0xFF);
            }
            v= new Integer(n);
            break;
        }
       
        return v;
    }

    /**
     * Writes this element's value so that it ends just before offset1 and returns the new start;
     * the rules are those of encodeValue.
     */
    public int encode(byte[] buf, int offset1){
        return encodeValue(type, value, buf, offset1);
    }
    
    // Writes the content octets backwards so that they end just before offset; returns the new start.
    public static int encodeValue(int type, Object value, byte[] buf, int offset){
        // Every write checks its index first, but offset keeps moving. When buf is too short,
        // nothing lands below index 0, and a negative return tells how many octets were missing.
        int i, j, num;
        switch(type){
          case TYPE_INTEGER:
              // toByteArray gives the minimal two's-complement form, so 128 becomes 00 80. A
              // negative value keeps its sign octets, whereas decodeValue reads content as
              // unsigned.
              byte[] b = ((BigInteger)value).toByteArray();
              i = offset - b.length;
              if (i >= 0) {
                  System.arraycopy(b, 0, buf, i, b.length);
              }
              offset = i;
              break;
          case TYPE_BOOLEAN:
              if(--offset>=0) 
                  buf[offset]=(byte)(((Boolean)value).booleanValue() ? -1 : 0);  
              break;
          case TYPE_OID:
              String s=(String)value;
              // arcs are read right to left; j is the decimal place, num the arc value
              num= 0;
              // Example 1.2.840 read from the right: 840 flushes as 48 and then 86 in front of it,
              // because only the first-written octet lacks the continuation bit. 2 flushes as 02,
              // and the leftover 1 adds 40 to that octet, giving 2A 86 48.
              for (j= 1, i= s.length(); --i >= 0; ) {
                  char c= s.charAt(i);
                  // A dot with no digits since the last flush (j==1), such as two dots in a row or
                  // a trailing dot, falls through to the throw below, as does any character other
                  // than a digit or a dot.
                  if (c=='.' && j!=1) {
                      int m= 0;
                      do {
                          if (--offset>=0) buf[offset]=(byte)((num & 127) | m);
                          num >>= 7;
                          m= 128;
                      } while (num>0);
                      j= 1;
                  } else if (c>='0' && c<='9') {
                      num += (c-'0') * j;
                      j *= 10;
                  } else {
                      throw new SSLRuntimeException2(-2147483645);
                  }
              }
              // the first two arcs share one octet
              if (offset>=0) buf[offset] += num*40; 
              break;
          case TYPE_LATIN1_STRING:
          case TYPE_UTF16_STRING:
            s=(String)value;
            // Chars are taken from the last one back. For UTF-16 the low octet is written first,
            // so the high one lands before it and the output is big-endian. The Latin-1 form keeps
            // only the low eight bits of each char.
            for (j= s.length(); --j>=0; ) {
                int c= s.charAt(j);
                if (type==TYPE_UTF16_STRING && --offset>=0) buf[offset]=(byte)(c>>8);
                if (--offset>=0) buf[offset]=(byte)c;
            }
            break;
          case TYPE_UTF8_STRING:
            s=(String)value;
            for (j= s.length(); --j>=0; ) {
                int c= s.charAt(j) & 65535;
                // One to three octets per char, chosen by its value: up to 127, up to 2047, else
                // three. The multi-octet forms first step offset back by the full size and then
                // write forward.
                if (c<=127) {
                    if (--offset>=0) buf[offset]=(byte)c;
                } else if (c<=2047) {
                    offset-=2;
                    if (offset>=0) buf[offset]=(byte)(0xC0  |(c>>6));                        
                    if (offset+1>=0) buf[offset+1]=(byte)(0x80   |(c   &63));
                } else if (c<=65535) {
                    offset-=3;
                    if (offset>=0) buf[offset]=(byte)(0xE0  |(c>>12));
                    if (offset+1>=0) buf[offset+1]=(byte)(0x80   |((c>>6) &63));
                    if (offset+2>=0) buf[offset+2]=(byte)(0x80   |(c   &63));
                }
            }
            break;
          case TYPE_BIG_INTEGER:
              int n= offset;
              // The unsigned shift brings a negative int to zero after four octets.
              for (num= ((Integer)value).intValue(); num!=0; num >>>= 8) {
                  if (--offset>=0) buf[offset]=(byte)num;
              }
              // a leading zero octet encodes zero and keeps a set high bit from reading as negative
              if ((offset==n || offset>=0 && buf[offset]<0) && --offset>=0) buf[offset]=0;
              break;
        }
        return offset;
    }
    
    /**
     * Keeps a reference to src, not a copy, so later changes to src show through, and the template
     * encoder copies straight out of it.
     */
    public void setRange(byte[] src, int offset, int length) {
        buffer= src;
        this.offset= offset;
        this.length= length;    
    }
     
    
    public BerElement(byte[] src) {
        this(src, 0, src.length);
    }
    
    public BerElement(byte[] src, int offset, int length) {
        setRange(src, offset, length);
    }
    
    /**
     * Element meant for encoding through & or encodeValue; it has no byte range.
     */
    public BerElement(int type, Object value){
    	this.type = type;
    	this.value = value;
    }
    
    public BerElement(int type){
    	this.type = type;
    }
    
    public BerElement(){
        type = 0;
    }

    /**
     * A negative length means up to the end of buffer, and then j is buffer.length whatever start
     * is. The output is uppercase with two digits per octet, so octets 0A FF give "0AFF".
     */
    public static String toHex(byte[] buffer, int start, int length) {
        int i;
        int j= length<0 ? buffer.length : start+length;
        StringBuffer buf= new StringBuffer(j*2);
        while (start<j) {
            i= buffer[start++] & 255;
            buf.append("0123456789ABCDEF".charAt(i>>4 & 15));
            buf.append("0123456789ABCDEF".charAt(i & 15));
        }
        return buf.toString();
    }

    /**
     * Reads digit pairs, high nibble first, and drops an odd final character. A non-hex character
     * does not throw: hexDigit's -1 is fed into the result, and a bad second digit turns the whole
     * octet into FF.
     */
    public static  byte[] fromHex(String s){
        byte[] buffer= new byte[s.length()/2];
        for (int i= 0; i<buffer.length; i++) {
            buffer[i]= (byte)(hexDigit(s.charAt(2*i))<<4 |hexDigit(s.charAt(2*i+1)));
        }
        return buffer;
    }

    /**
     * Accepts either letter case and returns -1 for anything else. The template parsers turn that
     * -1 into a negative tag to detect a bad digit.
     */
    private static int hexDigit(int c){
        return (c>='0' && c<='9') ? c-'0' : (c>='A' && c<='F') ? 10+c-'A' : (c>='a' && c<='f') ? 10+c-'a' : -1;
    }
 
    // Returns the end of the TLV at start (-1 for indefinite length); _start[0] receives the content offset.
    private static int skipTlv(byte[] buffer, int start, int limit, int[] _start) throws SSLRuntimeException2 {
        int i;
        // A limit of 0 means the whole buffer. The tag is taken as one octet, so start+2 steps
        // over it and over the first length octet.
        int j= (limit==0) ? buffer.length : limit;
        l1: {
            if ((start+= 2)<=j) {
                i= buffer[start-1]&255;
                // For 0x80, i becomes -start-1, which passes the fit test below. start+i therefore
                // returns -1, while _start[0] still receives the content offset; copyTlvs and
                // matchTemplate rely on that pair.
                if (i==128) {
                    i= -start-1; // indefinite length
                }
                // Long form: the low seven bits count the length octets that follow. Example 82 01
                // 00: two octets give length 256, so with the tag at start the content begins at
                // start+4 and the returned end is start+260.
                if (i>128) {
                    int k= start;
                    if ((start+= (i&127))>j) {
                        break l1; // missing length octets
                    }
                    i= 0;
                    while (k<start) {
                        // Stops before a shift would carry bits past bit 30, so the length always
                        // stays a non-negative int.
                        if ((i>>>23)!=0) {
                            break l1; // length does not fit an int
                        }
                        i= i<<8 | buffer[k++]&255;
                    }
                }
                // The content must end at or before the limit; a short-form length that overruns
                // also falls through to the throw.
                if (i<=j-start) {
                    if (_start!=null) _start[0]= start;
                    return start+i;
                }
            }
        }
        throw new SSLRuntimeException2(-2147483627);
    }

    /**
     * Counts back-to-back TLVs in [start, start+length) by jumping to each end that skipTlv
     * returns; an element running past the range makes skipTlv throw.
     */
    public static int countTlvs(byte[] buffer, int start, int length){
        int j= start+length;
        int i= 0;
        while (start<j) {
            start= skipTlv(buffer, start, j, null);
            i++;
        }
        return i;
    }
    
    // Encodes the template s[start..len] backwards into buf, ending before k.
    private static int encodeTemplateAt(String s, int start, int len, byte[] buf, int k, BerElement[] eout){
        // Items are read from the right end back to start, and each is emitted in front of what is
        // already in buf, so the output keeps template order. Example "30(02[0])" with element 0
        // holding 01 05: the bytes are copied, 02 02 is written before them, then 04 30, giving 30
        // 04 02 02 01 05.
        l1: while (true) {
            if (len < start) {
                return k;
            }
            int tmp0= -1; // start of a parenthesized group
            int tmp1= -1; // end of that group
            int tmp2= -1; // element index
            int e1= 0;    // type given in brackets
            int tag= 0;
            int mode= 0;
            char c= s.charAt(len);
            // Scans left to the matching '(' while counting nesting. tmp0..tmp1 then bound the
            // inner text, and c becomes the character before '(', the group's tag. Fewer than two
            // characters before '(' throws.
            if (c==')') {
                tmp1= len-1;
                int i= 0;
                do {
                    c=s.charAt(len--);
                    if (c==')') {
                        ++i;
                    } else if (c=='(') {
                        --i;
                    }
                    if (len <= start) {
                        break l1;// ( without )
                    }
                } while (i>0);
                tmp0=len+2;
                c=s.charAt(len);
            }
            // Suffix letters are read right to left until a non-flag character, which should be
            // the last index digit. The index is rebuilt with i as place value: [12] gives
            // 2*1+1*10=12. There is no s letter here, so [0s] makes the encoder throw.
            if (c==']') {
                while (true) {
                    if (len < start) break;
                    c= s.charAt(len-1);
                    if (c=='+') {
                        mode |= 1;// [0+]
                    } else if (c=='&') {
                        mode |= 8;// [0&]
                    } else if (c=='b') {
                        e1=TYPE_BOOLEAN;// [0b]
                    } else if (c=='j') {
                        e1=TYPE_BIG_INTEGER;// [0j]
                    } else if (c=='i') {
                        e1=TYPE_INTEGER;// [0i]
                    } else if (c=='o') {
                        e1=TYPE_OID;// [0o]
                    } else if (c=='a') {
                        e1=TYPE_LATIN1_STRING;// [0a]
                    } else if (c=='w') {
                        e1=TYPE_UTF16_STRING;// [0w]
                    } else if (c=='u') {
                        e1=TYPE_UTF8_STRING;// [0u]
                    } else {
                        break;
                    }
                    --len;
                }
                int i= 1;
                while (--len >= start && (c= s.charAt(len)) >= '0' && c <= '9') {
                    tmp2= (tmp2<0 ? 0 : tmp2) + i*(c-'0');
                    i *= 10;
                }
                if (len>start && c == '[') {
                    c= s.charAt(--len);
                } else {
                   break l1;
                }
            }
            // Walks left over ? @ : until it reaches the tag. The tag is two hex digits (low digit
            // read first), X to reuse the element's matched tag, or * for contents without a
            // header; X and * need an element index. ':' has no effect when encoding.
            while (true) {
                if (c=='?') {
                    mode |= 4;
                } else if (c=='@') {
                    mode |= 2;
                } else if (c!=':') {
                    if (c=='*') {
                        if (tmp2<0) break;
                        mode |= 16;// [0*] contents only, no header
                    } else if (c=='X') {
                        if (tmp2<0) break;
                        tag= eout[tmp2]==null ? -1 : eout[tmp2].tag;
                    } else {
                        if (len <= start) break;
                        tag= hexDigit(c) | hexDigit(s.charAt(--len))<<4;
                        if (tag < 0) break;// two hex digits expected
                    }
                    while (--len >= start && s.charAt(len)==' ') ;
                    // A ? item is dropped when it has no element index, or its element is null, or
                    // the part it would use (value under &, buffer otherwise) is null. A ? on an
                    // item without [n] is therefore never emitted.
                    if ((mode & 4) != 0 && (tmp2 < 0 || eout[tmp2]==null || (((mode & 8) != 0) ? eout[tmp2].value : eout[tmp2].buffer)==null)) {
                        continue l1; // optional element is absent
                    }
                    int i= k;
                    if (tmp0>=0) {
                        k= encodeTemplateAt(s, tmp0, tmp1, buf, k, eout);
                    } else if (tmp2<0) {
                        // A bare hex pair with no element, no group and no flag emits just that
                        // octet, with no length, so "05 00" yields the two octets 05 00. With a
                        // flag set, it emits nothing.
                        if (mode == 0 && --k >= 0) buf[k]=(byte)tag;
                        continue l1;
                    } else {
                        BerElement e= eout[tmp2];
                        // & encodes e.value through encodeValue. A bracket type letter is stored
                        // into e.type, so it also holds for later uses; with neither a letter nor
                        // a type set, the item is skipped.
                        if ((mode & 8) != 0) {
                            if (e1!=0) e.type=e1; else if (e.type==0) continue l1;
                            k=e.encode(buf, k);
                        } else if (e==null || e.buffer==null) {
                            continue l1;
                        } else {
                            if ((mode & 1) != 0) {
                                // + widens length to the whole TLV at e.offset, measured by
                                // skipTlv, and stores it back on e. The copy then carries its own
                                // header, so none is added below.
                                e.length= skipTlv(e.buffer, e.offset, 0,  null)-e.offset;
                            }
                            if ((k-= e.length) >= 0) {
                                // When source and destination are the same range, the copy is
                                // skipped.
                                if (buf!=e.buffer || k!=e.offset) {
                                    System.arraycopy(e.buffer, e.offset, buf, k, e.length);
                                }
                            }
                        }
                    }
                    // * and + items get no header: * by its meaning, and + because the copied
                    // bytes already include one.
                    if ((mode & (16|1))!=0) {
                        continue l1;
                    }
                    // A length below 128 is short form; otherwise its octets are written low byte
                    // first going backwards, with i counting them up from 128. Example 300 =
                    // 0x012C: 2C, then 01, then 130 = 0x82, giving 82 01 2C, then the tag in
                    // front.
                    int j= i-k;
                    if (j >= 128) {
                        i= 128;
                        while (j > 0) {
                            if (--k >= 0) buf[k]=(byte)j;
                            j >>= 8;
                            ++i;
                        }
                        j= i;
                    }
                    if (--k >= 0) buf[k]=(byte)j;
                    if (--k >= 0) buf[k]=(byte)tag;
                    continue l1;
                }
                if (--len <= start) break;
                c= s.charAt(len);
            }
            break;
        }
        // Every malformed template ends here, with the same code that matchTemplate uses for
        // template errors.
        throw new SSLRuntimeException2(-2147483643);
    }
    
    public static int encodeTemplate(String s, byte[] buf, int end, BerElement[] eout) {
      // Builds the template so that it ends at end, or at buf.length when end is negative, and
      // returns where the output starts. A negative return means buf was short by that many
      // octets.
      return encodeTemplateAt(s, 0, s.length()-1,buf,end<0 ? buf.length : end,eout);
    }
    
    // Walks indefinite-length contents up to the end-of-contents octets, optionally copying each element's contents to buffer.
    private static int copyTlvs(byte[] buffer, int start, byte[] src, int[] _start, int limit){
        // i starts at the content offset that skipTlv left in _start[0], and j is the nesting
        // depth. A 00 00 pair closes one level, and a nested indefinite element opens one and
        // continues from its content. A definite element is skipped; when buffer is given, its
        // content octets (not its header) are appended to buffer at k.
        int i= _start[0];
        int j= 1;
        int k= start;
        while (j>0) {
            if (i+2 > limit) {
                break;
            } else if (src[i]==0 && src[i+1]==0) {
                i += 2; // terminator
                j--;
            } else {
               if ((i = skipTlv(src, i, limit, _start)) < 0) {
                   i= _start[0];
                   j++;
               } else {
                   if (buffer!=null) {
                       System.arraycopy(src, _start[0], buffer, k, i-_start[0]);
                       k += i-_start[0];
                   }
               }
           }
        }
        // Running out of bytes before the depth returns to zero throws the same code as a skipTlv
        // overrun.
        if (j>0) {
            throw new SSLRuntimeException2(-2147483627);
        }
        // _start[0] is left just after the final terminator. The result is the end of the copied
        // octets when copying, and that same position otherwise.
        _start[0]= i;
        return (buffer!=null) ? k : i;
    }

    private static char charOrNul(String s, int i){
        // Reading past the template end yields NUL, which matchTemplate takes as the top-level
        // terminator, so a template needs no end marker.
        return i>=s.length() ? '\0' : s.charAt(i);
    }
    
    // Matches the template against buf[k..len] and fills eout; returns the template position after tc.
    private static int matchTemplate(char tc, String s, int i, byte[] buf, int k, int len, BerElement[] eout, int[] _start) {
        // Items are read left to right, in byte order: a tag (two hex digits, X for any, * for the
        // rest), then flags ? (optional), @ (indefinite length allowed) and : (parse the whole
        // TLV), then an optional [n flags types], then an optional ( ) group matched recursively
        // against the content. A plain break throws the data-error code at the end; break l2,
        // break l4 and fall-throughs throw the template-error code.
        char c;
        BerElement e;
        while (true) {
            int tag= -1;
            int mode= 0;
            e= null;
            while ((c= charOrNul(s, i++))==' ') ;
            l2: {
                // NUL and ')' both end a group. The terminator must be the tc this call was
                // started for, and every octet up to len must have been used.
                if (c=='\0' || c==')') {
                    if ((c^tc)==0) {
                        if (k!=len) break;// input buffer remains
                        return i;
                    }
                } else {
                    if (c=='*') {
                        tag=-2;
                    } else if (c=='X') {
                        tag=-1;
                    } else {
                        // A bad hex digit makes tag negative through hexDigit's -1.
                        tag=hexDigit(c)<<4;
                        tag|=hexDigit(charOrNul(s, i++));
                        if (tag<0) break l2;
                    }
                    while (true) {
                        c= charOrNul(s, i++);
                        if (c=='?') {
                            mode |= 4;
                        } else if (c=='@') {
                            mode |= 2;
                        } else if (c==':') {
                            mode |= 32;
                        } else {
                            break;
                        }
                    }
                    l4: {
                        if (c=='[') {
                            int m=0;
                            while ((c= charOrNul(s, i++))>='0' && c<='9') m=m*10+c-'0';
                            // Elements are created on demand, so eout must be long enough for the
                            // highest index. The element's buffer always becomes buf.
                            if ((e= eout[m])==null) e= (eout[m]= new BerElement());
                            e.buffer=buf;
                            while (true) {
                                if (c=='&') {
                                    mode|=8;
                                } else if (c=='+') {
                                    mode|=1;
                                } else if (c==']') {
                                    c= charOrNul(s, i++);
                                    break;
                                } else if (c=='b') {
                                    e.type=TYPE_BOOLEAN;
                                } else if (c=='j') {
                                    e.type=TYPE_BIG_INTEGER;
                                } else if (c=='i') {
                                    e.type=TYPE_INTEGER;
                                } else if (c=='o') {
                                    e.type=TYPE_OID;
                                } else if (c=='a') {
                                    e.type=TYPE_LATIN1_STRING;
                                } else if (c=='w') {
                                    e.type=TYPE_UTF16_STRING;
                                } else if (c=='u') {
                                    e.type=TYPE_UTF8_STRING;
                                } else if (c=='s') {
                                    // s defers the choice between string forms to getValue, which
                                    // uses the matched tag.
                                    e.type=TYPE_STRING_AUTO;
                                } else {
                                    break l4;
                                }
                                c= charOrNul(s, i++);
                            }
                        }
                        if (tag!=-2) {
                            if (c!='(') {
                                // Puts back the character after the item so that the next pass
                                // reads it, unless that character opens a group.
                                i--;
                            }
                            // With len 0 the end check is skipped. A missing or mismatched item
                            // fails unless it is marked ?. Then its element is cleared, any group
                            // is skipped by counting parentheses, and k stays put so that the next
                            // item tries the same octet.
                            if ((len!=0 && k+1>len) || (tag!=-1 && tag!=(buf[k]&255))) {
                                // missing element or tag mismatch
                                if ((mode & 4)==0) break;
                                if (e!=null){
                                    e.buffer= null;
                                    e.offset= e.length=e.tag=-1;
                                }
                                if (c!='(') {
                                    continue;
                                }
                                int m= 0;
                                // m starts at 0 because the '(' is already consumed, so the first
                                // unmatched ')' ends the skip.
                                while (m>=0) {
                                    if ((c= charOrNul(s, i++))==')') m--; else if (c=='(' ) m++; else if (c=='\0') break l4;
                                }
                                continue;
                            }
                            if (tag==-1) tag=buf[k]&255;
                            // Only a plain tag with no flag, element or group falls through to k++
                            // below and consumes a single octet, which mirrors the encoder's bare
                            // hex pair. Everything else is parsed as a full TLV.
                            if ((mode & (32|4|2))!=0 || e!=null || c=='(') {
                                int tmp0=k;
                                k= skipTlv(buf, k, len,_start);
                                if (k<0) {
                                    // indefinite length: needs [0@]
                                    if ((mode & 2)==0) break;
                                    // With a group, the nested contents are copied over the
                                    // element's own octets from tmp0, so buf is rewritten in
                                    // place. The group is then matched against tmp0..end of that
                                    // rewritten range.
                                    if (c=='(') {
                                        int end=copyTlvs(buf, tmp0, buf,_start, len);
                                        if (e!=null) {
                                            e.tag=tag;
                                            e.offset=tmp0;
                                            e.length=end-tmp0;
                                        }
                                        k=_start[0];
                                        i=matchTemplate(')',s, i,buf, tmp0,end,eout,_start);
                                    } else {
                                        k=copyTlvs(null, 0, buf,_start, len);
                                        if (e!=null) {
                                            e.tag=tag;
                                            e.offset=((mode & 1)!=0) ? tmp0 : _start[0];
                                            // The length runs from the offset to two octets before
                                            // k, leaving out the end-of-contents pair.
                                            e.length=k-e.offset-2;
                                        }
                                    }
                                } else if (k>len) {
                                    break;// outside of boundaries
                                } else {
                                    if (e!=null) {
                                        e.tag=tag;
                                        // + records the whole TLV from its tag, otherwise only the
                                        // content. & with a type set decodes the value right away
                                        // through getValue.
                                        if ((mode & 1)!=0) {
                                            e.offset=tmp0; e.length=k-e.offset;
                                        } else {
                                            e.offset= _start[0];
                                            e.length=k-e.offset;
                                        }
                                        if ((mode & 8)!=0 && e.type!=0) {
                                            e.value= e.getValue();
                                        }
                                    }
                                    if (c=='(') {
                                        // The group must consume exactly the content range,
                                        // because the nested call checks k against its own len.
                                        i= matchTemplate(')', s, i, buf, _start[0], k,eout,_start);
                                    }
                                }
                                continue;
                            }
                            k++;
                            continue;// only the tag is checked
                        }
                        // * must be the last item of its group: the next character has to be the
                        // terminator, and its element receives the remaining octets k..len.
                        if (c==tc) {
                            if (e!=null){
                                e.offset=k;
                                e.length=len-k;
                            }
                            return i;
                        }
                    }
                }
            }
            throw new SSLRuntimeException2(-2147483643);
        }
        throw new SSLRuntimeException2(-2147483627);
    }

    // Matches the template against the TLV at start; returns the end of the matched range.
    public static int encodeTemplateLen(String s, byte[] buf, int start, int length, BerElement[] eout) {
        // A negative length takes exactly the one TLV at start, otherwise the given range, and the
        // template must consume all of it. Example: "30(02[0] 04[1])" against 30 06 02 01 05 04 01
        // 07 points element 0 at the octet 05 and element 1 at 07.
        int end= (length<0) ? skipTlv(buf,start,0,null) : start+length;
        matchTemplate('\0', s, 0, buf, start, end, eout, new int[1]);
        return end;
    }
    
    public int contentHash() {
        int n= 0;
        int k= offset;
        int j= this.offset+length;
        while (k<j) {
            // Hashes only the content octets, independent of where they sit in buffer. Each step
            // multiplies by 61, adds the octet and folds in the top 16 bits. Example 01 02: first
            // 1, then 0+61+2=63.
            n= (n >>> 16) + n * 61 +(buffer[k++] & 255);
        }
        return n;
    }

}
