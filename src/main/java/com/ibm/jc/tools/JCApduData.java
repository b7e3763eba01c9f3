/*
 * Turns option text into APDU byte arrays. parseData scans the input once and appends to a growing
 * buffer. It reads hex pairs or raw characters, and each '|' switches between the two modes. At
 * each '#(' or '%(' opener it reserves a length slot and fills that slot in at the matching
 * closer. '[ss-ee]' ranges and '[nnxvv]' repeats expand inline. parseDataToString follows much the
 * same grammar but collects one hex string per byte and joins them. As a StringData option, parse
 * and setValue store the parsed bytes in data, which reset clears and getData returns.
 */
package com.ibm.jc.tools;

import com.ibm.util.getopt.GetOptException;
import com.ibm.util.getopt.StringData;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 *
 *  Data is parsed according to the syntax described in the SYNTAX
 *  class constant.
 *  <pre>
 *  Data syntax: HEX[|CHARS[|HEX...]]
 *  where HEX is a possibly empty sequence of pairs of hex
 *  digits forming a byte sequence. CHARS is a possibly empty
 *  sequence of charaters. Their ASCII encoding forms a 
 *  sequence of bytes. The '|' switches modes (HEX/CHARS).
 *  Additionally, nested elements of the form '#(...)' are 
 *  parsed. Instead of () you can also use the braces [], {},
 *  <>. The '#(' element is replace by the number bytes 
 *  enclosed in the matching braces.
 *  Examples:
 *     "0102|ab|03 04|cd"    ==> 01 02 61 62 03 04 63 64
 *     "01#(|ab|#{FE FF})"   ==> 01 05 61 62 02 FE FF
 *  </pre>
 *  
 */
public class JCApduData extends StringData
{
    /** String describing the syntax of the data in APDUs. */
    public static final String SYNTAX =
        "Data syntax: HEX[|CHARS[|HEX...]]\n" +
        "where HEX is a possibly empty sequence of pairs of hex\n" +
        "digits forming a byte sequence. CHARS is a possibly empty\n" +
        "sequence of charaters. Their ASCII encoding forms a \n" +
        "sequence of bytes. The '|' switches modes (HEX/CHARS).\n" +
        "Additionally, nested elements of the form '#(...)' are \n" +
        "parsed. Instead of () you can also use the braces [], {},\n" +
        "<>. The '#(' element is replace by the number bytes \n" +
        "enclosed in the matching braces.\n" +
        "Examples:\n" +
        "   \"0102|ab|03 04|cd\"    ==> 01 02 61 62 03 04 63 64\n" +
        "   \"01#(|ab|#{FE FF})\"   ==> 01 05 61 62 02 FE FF"; 

    /**
     * Bytes parsed from the option's current string; null before parse or setValue has run and
     * again after reset.
     */
    private byte[] data;

    /**
     * Parses data. For a description of the syntax see constant SYNTAX .
     */    
    public static byte[] parseData( String in)
    {
        // Parses the whole string, from index 0 to its length.
        return parseData( in, 0, in.length());
    }
    
    /**
     * 
     * Parses a (part of a) string. For a description of the syntax 
     * see constant SYNTAX.
     */    
    public static byte[] parseData( 
        String in,
        int p,
        int end)
    {
        // out is the next free index in outp, and op is the top of the open-group stack, with -1
        // meaning no group is open. cls holds each level's expected closing brace and pos holds
        // the index of its reserved length slot. ln records whether the level was opened by '%',
        // and lnc is its own stack top. mode 1 is HEX and 0 is CHARS. The stacks have 25 entries,
        // which caps the nesting depth.
        int out = 0;
        int op = -1;
        char cls[] = new char[25];
        int pos[] = new int[25];
        byte[] outp = new byte[256];
        int mode = 1;
        boolean ln[]=new boolean[25];
        int lnc=-1;
        
        
        // Openers, closers and '[..]' sequences are checked before the mode, so they are
        // recognised in CHARS mode too. A closing brace inside CHARS text ends the group instead
        // of being emitted.
        while( p < end)
        {
            char c1 = in.charAt(p++);
            char c2;
            // Check for the '#(', '#<', '#{' or '#[' tokens...
            if( (c1 == '#' || c1=='%') 
             && p < end
             && ((c2 = in.charAt(p)) == '(' 
              || c2 == '<'
              || c2 == '{'
              || c2 == '[' ))
            {
                op++;
                cls [op] = 
                    c2 == '(' ? ')' :
                    c2 == '<' ? '>' :
                    c2 == '{' ? '}' :
                               ']'
                               ;
                // Reserves one slot for the length and moves past it. For example, in "01#(|ab|)"
                // the 01 lands at index 0, the slot at 1 and 61 62 at 2 and 3. At ')' out is 4, so
                // the slot gets 4-1-1 = 2.
                pos [op] = out++;
                p++;
                if (c1=='%') {
                	lnc++;
                	ln[lnc]=true;
                } else {
                	lnc++;
                	ln[lnc]=false;
                }
                continue;
            }
            // '#(' match found, compute parenthesis...
            if( op >= 0 && c1 == cls [op])
            {
                // skip starts at the reserved slot, where the length marker is written if longer
                // forms are needed.
                int skip=pos[op];
                if (ln[lnc--]) {
                	// Counts only the bytes written after the slot.
                	int length=out-pos[op]-1;
                	// Lengths up to 127 fit in the single reserved byte, so no shifting is needed.
                	if (length<=127) {
                		outp[pos[op]]=(byte) (length);
                	} else {
                		// we need to replace pos within the array
                		byte[] bb= ByteBuffer.allocate(4).putInt(length).array();
                		
                		// For example, a 200-byte body opens a 1-byte gap after the slot. The slot
                		// becomes 0x81, the next byte becomes 200 (0xC8), and out grows by 1 to
                		// account for the shifted body.
                		if (length>=0x80 && length <=0xff) {
                			// 1 byte 
                			outp=insertGap(outp,skip+1,1,out);
                			outp[skip++]=(byte) 0x81;
                			outp[skip]=(byte) (length);
                			out+=1;
                		} else if (length>=0x100 && length <=0xffff) {
                			// 2 bytes
                			outp=insertGap(outp,skip+1,2,out);
                			outp[skip++]=(byte) 0x82;
                			// bb is the length as 4 big-endian bytes, so copying from index 2
                			// takes its low two bytes.
                			System.arraycopy(bb, 2, outp, skip, 2);
                			out+=2;
                		} else if  (length>=0x10000 && length <=0xffffff) {
                			// 3 bytes 
                			outp=insertGap(outp,skip+1,3,out);
                			outp[skip++]=(byte) 0x83;
                			// Copies the low three bytes of the big-endian length after the 0x83
                			// marker.
                			System.arraycopy(bb, 1, outp, skip, 3);
                			out+=3;
                		}
                	}
                } else {
	                // '#' groups always store a single byte, so a count above 255 keeps only its
	                // low 8 bits.
	                outp [pos [op]] = 
	                    (byte) (out - pos [op] - 1);
                }
                // Pops this level; ln's stack was already popped by the lnc-- above.
                op--;
                continue;
            }
            
            // Mode switch...
            if( c1 == '|')
            {
                mode = mode == 0 ? 1 : 0;
                continue;
            }


    			
            // Check for '[ss-ee]' range or '[nnxvv]' repeat sequence
            if( c1 == '[' 
                && p + 6 <= end
                && in.charAt( p + 5) == ']'
                )
            {
                // Character.digit gives -1 for a non-hex character, and combining -1 by shift or
                // OR yields a negative value. A negative s or e therefore marks bad digits for the
                // check below.
                int s = Character.digit( 
                                    in.charAt( p + 0),
                                    16) << 4
                      | Character.digit( 
                                    in.charAt( p + 1),
                                    16);
                int e = Character.digit( 
                                    in.charAt( p + 3),
                                    16) << 4
                      | Character.digit( 
                                    in.charAt( p + 4),
                                    16);
                if( s < 0 || e < 0)
                {
                    throw new IllegalArgumentException(
                        "Illegal hex digits at pos: " + p
                        + "v1=" + s + " v2=" + e);
                }
                
                // The character between the two hex pairs picks the operation.
                switch( in.charAt( p + 2))
                {
                case '-':
                    // Ranges include both ends and count down when s exceeds e. For example,
                    // [05-03] gives 05 04 03.
                    int incr = s < e ? 1 : -1;
                    // (e-s)*incr+1 is the absolute difference plus one, which is the number of
                    // bytes the loop writes.
                    outp = resize( outp, out + (e - s) * incr + 1);
                    while( s != e)
                    {
                        outp[out++]=(byte) s;
                        s += incr;
                    }
                    outp[out++]=(byte) e;
                    break;

                case 'x':
                	// Writes s copies of the byte e. For example, [03xFF] gives FF FF FF, and
                	// [00xFF] writes nothing.
                	outp = resize( outp, out + s);
                	while (s-->0) {
                        outp[out++]=(byte) e;
                	}
                	break;
                default:
                    throw new IllegalArgumentException( 
                        "Illegal operator [ "
                            +in.charAt( p + 2)+" ]");
                }
                // p already points past '[', so 6 skips the two hex pairs, the operator and the
                // closing ']'.
                p += 6;
                continue;
            }
            // Just a normal character...
            outp = resize( outp, out + 1);
            // In HEX mode spaces are ignored, and every other character must pair with the next
            // one to form a byte.
            if( mode != 0)
            {
                if( c1 == ' ')
                {
                    continue;
                }
                else 
                {
                    // A lone final digit has no partner to complete its byte.
                    if( p >= end)
                    {
                        throw new IllegalArgumentException( 
                            "Odd number of hex digits at pos: " + p);
                    }
                    int a = 
                        Character.digit( 
                            c1, 
                            16) << 4
                      | Character.digit( 
                            in.charAt( p),
                            16);
                    if( a < 0)
                    {
                        throw new IllegalArgumentException( 
                            "Illegal hex digits at pos: " + p);
                    }
                    outp[ out++] = (byte) a;
                    p++;
                }
            }
            else 
            {
                // In CHARS mode only the low 8 bits of each char are kept, which equals the ASCII
                // code for ASCII text.
                outp[ out++] = (byte) c1;
                
            }
        }
        // Any group still open at the end of input is rejected, and the message names the
        // innermost missing closer.
        if( op >= 0)
        {
            throw new IllegalArgumentException( 
                "Unmatched #" + cls [op] + ".");
        }
        // Compress array...
        if( out < outp.length)
        {
            // Trims the slack left by resize so the array length equals the number of bytes
            // produced.
            byte[] cmps = new byte[ out];
            System.arraycopy( outp, 0, cmps, 0, out);
            outp = cmps;
        }
        
        return outp;
    }    
    
    /** Opens a gap of gapsz bytes at target by moving the following bytes up. The gap is not cleared, so old data may reside within. **/
    private static byte[] insertGap( byte[] array,int target,int gapsz,int nodata) {
    	// For example, with out=5, target=2 and gapsz=1, the array grows and the bytes from index
    	// 2 onward move up by one, leaving index 2 free. The caller then overwrites it.
    	byte[] a=array;
    	a=resize(a,nodata+gapsz);
    	System.arraycopy(a, target, a, target+gapsz, a.length-(target+gapsz));
    	return a;
    }
    
    
    /**
     * Parses data. For a description of the syntax see constant SYNTAX
     */    
    public static String parseDataToString( String in)
    {
        // Parses the whole string, from index 0 to its length.
        return parseDataToString( in, 0, in.length());
    }
    /**
     * 
     * Parses a (part of a) string. For a description of the syntax 
     * see constant SYNTAX.
     */    
    public static String parseDataToString( 
        String in,
        int p,
        int end)
    {
        // Uses the same state as parseData, except each output slot holds a hex string. Only '#'
        // opens a group here, so there is no multi-byte length form.
        int out = 0;
        int op = -1;
        char cls[] = new char[25];
        int pos[] = new int[25];
        String[] outp = new String[256];
        int mode = 1;

        while( p < end)
        {
            char c1 = in.charAt(p++);
            char c2;
            // Check for the '#(', '#<', '#{' or '#[' tokens...
            if( c1 == '#' && p < end
             && ((c2 = in.charAt(p)) == '(' 
              || c2 == '<'
              || c2 == '{'
              || c2 == '[' ))
            {
                op++;
                cls [op] = 
                    c2 == '(' ? ')' :
                    c2 == '<' ? '>' :
                    c2 == '{' ? '}' :
                               ']'
                               ;
                pos [op] = out++;
                p++;
                continue;
            }
        
            // '#(' match found, compute parenthesis...
            if( op >= 0 && c1 == cls [op])
            {
                // Stores the count as unpadded hex. joinHex pads only one-digit entries, so a
                // count above 0xFF adds three or more characters to the result.
                outp [pos [op]] = 
                    new String( 
                        Integer.toHexString(
                            out - pos [op] - 1));
                op--;
                continue;
            }
            
            // Mode switch...
            if( c1 == '|')
            {
                mode = mode == 0 ? 1 : 0;
                continue;
            }


    			
            // Check for '[ss-ee]' range or '[nnxvv]' repeat sequence
            if( c1 == '[' 
                && p + 6 <= end
                && in.charAt( p + 5) == ']'
                )
            {
                int s = Character.digit( 
                                    in.charAt( p + 0),
                                    16) << 4
                      | Character.digit( 
                                    in.charAt( p + 1),
                                    16);
                int e = Character.digit( 
                                    in.charAt( p + 3),
                                    16) << 4
                      | Character.digit( 
                                    in.charAt( p + 4),
                                    16);
                if( s < 0 || e < 0)
                {
                    throw new IllegalArgumentException(
                        "Illegal hex digits at pos: " + p
                        + "v1=" + s + " v2=" + e);
                }
                
                switch( in.charAt( p + 2))
                {
                case '-':
                    int incr = s < e ? 1 : -1;
                    outp = resize( outp, out + (e - s) * incr + 1);
                    while( s != e)
                    {
                        outp[ out++] = 
                            new String(
                                Integer.toHexString(s));
                        s += incr;
                    }
                    outp[ out++] = new String(
                                    Integer.toHexString(s));
                    break;

                case 'x':
                	outp = resize( outp, out + s);
                	while (s-->0) {
                        outp[out++]=new String(Integer.toHexString(e));
                	}
                	break;
                default:
                    throw new IllegalArgumentException( 
                        "Illegal operator [ "
                            +in.charAt( p + 2)+" ]");
                }
                p += 6;
                continue;
            }
            // Just a normal character...
            outp = resize( outp, out + 1);
            if( mode != 0)
            {
                if( c1 == ' ')
                {
                    continue;
                } else if( c1 == '?')
                {
                	// '?' and the character after it are kept verbatim as one two-character entry.
                	// It is passed through without hex conversion, and joinHex adds no padding.
                	outp[out++] = new String("?" + in.charAt(p)) ;
                	p++;
                	continue;
                    
                }
                else 
                {
                    if( p >= end)
                    {
                        throw new IllegalArgumentException( 
                            "Odd number of hex digits at pos: " + p);
                    }
                    int a = 
                        Character.digit( 
                            c1, 
                            16) << 4
                      | Character.digit( 
                            in.charAt( p),
                            16);
                    if( a < 0)
                    {
                        throw new IllegalArgumentException( 
                            "Illegal hex digits at pos: " + p);
                    }
                    outp[ out++] = new String( Integer.toHexString( a));
                    p++;
                }
            }
            else 
            {
                // A CHARS-mode character becomes the hex of its code, for example 'a' becomes
                // "61".
                outp[ out++] = new String( Integer.toHexString( c1));
            }
            

        }
        if( op >= 0)
        {
            throw new IllegalArgumentException( 
                "Unmatched #" + cls [op] + ".");
        }
        // Compress array...
        if( out < outp.length)
        {
            String cmps[] = new String[ out];
            System.arraycopy( outp, 0, cmps, 0, out);
            outp = cmps;
        }
        
        // Concatenates the entries with no separator into a single hex string.
        return joinHex( outp );
    }    
    
    
    /**
     * Pads one-digit entries with a leading zero so that each byte reads as two digits, for
     * example "a" becomes "0a".
     */
    private  static String joinHex(String[] hex) {
    	StringBuilder h=new StringBuilder();
    	for (int i=0;i<hex.length;i++) {
    		if (hex[i].length()==1) {
    			h.append("0");
    		}
    		h.append(hex[i]);
    	}
    	return h.toString();
    }
    
    
    public void reset ()
    {
        // Clears the base option state first, then drops the parsed bytes so they cannot outlive
        // the string they came from.
        super.reset ();
        data = null;
    }

    public byte[] getData()
    {
        return data;
    }

    /**
     * Re-parses immediately so data follows the new string. Parse errors surface here as
     * IllegalArgumentException, not GetOptException.
     */
    public void setValue( Object value)
    {
        super.setValue( value);
        data = parseData( getString());
    }

    /**
     * Lets StringData consume the argument first and then parses its text. A syntax error becomes
     * a GetOptException carrying the same message.
     */
    public int parse( Vector args, int current)
      throws GetOptException
    {
        int old = super.parse( args, current);
        try
        {
            data = parseData( getString());
        }
        catch( IllegalArgumentException ex)
        {
            throw new GetOptException( ex.getMessage());
        }
        return old;
    }

    public JCApduData (String name, String alias, String desc)
    {
        super (name, alias, desc);
    }

    /**
     * Grows to nsize plus 256 spare bytes so that repeated one-byte appends rarely copy. If the
     * array is already large enough it is returned unchanged, so callers must keep the returned
     * reference.
     */
    static byte[] resize( byte[] in, int nsize)
    {
        if( nsize > in.length)
        {
            byte[] out = new byte[ nsize + 256];
            System.arraycopy( in, 0, out, 0, in.length);
            in = out;
        }
        return in;
    }

    /**
     * String counterpart of the byte version, with the same 256-slot slack and the same rule that
     * callers keep the returned array.
     */
    static String[] resize( String[] in, int nsize)
    {
        if( nsize > in.length)
        {
            String[] out = new String[ nsize + 256];
            System.arraycopy( in, 0, out, 0, in.length);
            in = out;
        }
        return in;
    }

    
}
