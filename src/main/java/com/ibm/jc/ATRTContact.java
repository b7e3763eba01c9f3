/*
 * Parses a contact smart-card Answer-to-Reset (ISO/IEC 7816-3) into decoded values. Results are
 * recorded two ways: as named details through the inherited addDetail, and as fields read by the
 * getters. setBytes works in two passes over the same byte array. The first pass collects every
 * T[ABCD]i group into a flat table of four slots per group, checks the total length and the TCK,
 * and emits the details. The second pass walks the bytes again to build the aligned
 * aTRdenotation/aTRInfo text and to fill the TA1, TC1, TA2 and later-group fields. Problems are
 * reported through atrStatus and errorReport rather than exceptions, and the constructor and every
 * setBytes call start with reset.
 */
package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;

public class ATRTContact extends ATR
{
    /**
     * Protocol numbers compared against the T nibble of TD bytes; T_0 is the value that lets TC2
     * become WI in the second pass.
     */
    public static final int T_0 = 0;
    public static final int T_1 = 1;
    /**
     * Slot offsets inside each four-entry group of interfaceByteValues, in the TA, TB, TC, TD
     * order in which bits 0x10, 0x20, 0x40 and 0x80 of T0 or TDi announce them; getInterfaceByte
     * takes one of these as its first argument.
     */
    public static final int TA = 0;
    public static final int TB = 1;
    public static final int TC = 2;
    public static final int TD = 3;
    /**
     * Marks an absent byte or value: absent interface bytes are stored as -1, TCK is set to it
     * when no checksum is expected, and the TD getters return it for positions past the end.
     */
    public static final int NA = -1;
    
    /**
     * Keys handed to addDetail together with a label, a value text and one of the ATR_HASH_DESCR_
     * strings; the protocol entries are keyed "1_" plus the T number rather than by ATR_HASHKEY_T
     * itself.
     */
    public static final String ATR_HASHKEY_T       = "1";
    public static final String ATR_HASHKEY_FI      = "2";
    public static final String ATR_HASHKEY_DI      = "3";
    public static final String ATR_HASHKEY_CLK_ETU = "4";
    public static final String ATR_HASHKEY_N       = "5";
    public static final String ATR_HASHKEY_SMT     = "6";
    public static final String ATR_HASHKEY_X       = "7";
    public static final String ATR_HASHKEY_U       = "8";
    public static final String ATR_HASHKEY_C6      = "9";
    public static final String ATR_HASHKEY_WI      = "10";
    public static final String ATR_HASHKEY_IFSC    = "11";
    public static final String ATR_HASHKEY_BWI     = "12";
    public static final String ATR_HASHKEY_CWI     = "13";
    public static final String ATR_HASHKEY_EDC     = "14";
    public static final String ATR_HASHKEY_HISTCHARS = "15";
    public static final String ATR_HASH_DESCR_T       = "protocol/interface type";
    public static final String ATR_HASH_DESCR_FI      = "clock rate conversion integer";
    public static final String ATR_HASH_DESCR_DI      = "baudrate adjustment integer";
    public static final String ATR_HASH_DESCR_CLK_ETU = "clk/etu";
    public static final String ATR_HASH_DESCR_N       = "N";
    public static final String ATR_HASH_DESCR_SMT     = "specific mode byte";
    public static final String ATR_HASH_DESCR_X       = "X";
    public static final String ATR_HASH_DESCR_U       = "U";
    public static final String ATR_HASH_DESCR_C6      = "U";
    public static final String ATR_HASH_DESCR_WI      = "WI";
    public static final String ATR_HASH_DESCR_IFSC    = "IFSC";
    public static final String ATR_HASH_DESCR_BWI     = "BWI";
    public static final String ATR_HASH_DESCR_CWI     = "CWI";
    public static final String ATR_HASH_DESCR_EDC     = "EDC";
    public static final String ATR_HASH_DESCR_HISTCHARS = "historical character (JCOP Version)";
    
    /**
     * bit mask of the protocol types announced in the TD bytes:
     * bit n is set if some TDi indicates T=n.
     * @see interfaceCount
     * @see getInterfaceByte
     */
    private int     interfaceMask;
    
    /**
     * the T[ABCD]i values, four per interface level in ATR order,
     * -1 where a byte is absent.
     * @see interfaceMask
     */
    private int[]   interfaceByteValues;
    /**
     * Number of slots filled in interfaceByteValues; each recorded group adds exactly four, so it
     * stays a multiple of four and interfaceCount divides it by four.
     */
    private int     interfaceByteCount;

    // TS byte
    private Byte ts = null;
    
    // FI and DI tables
    private static int fiTable[] = { 372,372,558,744,1116,1488,1860, 0,  0,512,768,1024,1536,2048, 0, 0 };
    /**
     * D values indexed by the DI nibble (lower half of TA1); zero marks reserved indices, which is
     * why clk/etu is skipped for them and getD can return 0.
     */
    private static int diTable[] = {   0,  1,  2,  4,   8,  16,  32,64, 12, 20,  0,   0,   0,   0, 0, 0 };
        
    // variables for TA1 interface byte
    private Byte ta1 = null;
    private int fiIndex;
    /**
     * F, maximum frequency in MHz and D default to 372, 5 and 1, the values kept when no TA1 is
     * present; reset restores them.
     */
    private int clockConversion = 372;
    private float frequency = 5.0f;
    private int diIndex;
    private int baudDivisor = 1;
    
    // variables for TB1 interface byte
    private Byte tb1 = null;
    
    // variables for TC1 interface byte
    private Byte tc1 = null;
    /**
     * TC1 taken unsigned, 0 to 255, so 0xFF is 255 here while the N detail reports it as -1.
     */
    private int extraGuardTime = 0;
    
    // variables for TD1 byte
    // boolean TD1indicator defined in superclass
    
    // variables for TA2 interface byte
    private Byte ta2 = null;
    /**
     * Decoded from TA2: bit 0x80, bit 0x10 and the low nibble respectively.
     */
    private boolean modeChangeIndicator;
    private boolean paramDefIndicator;
    private int specificModeT;
    
    // variables for TB2 interface byte
    private Byte tb2 = null;
    
    // variables for TC2 interface byte
    private Byte tc2 = null;
    /**
     * WI defaults to 16 and is replaced by TC2 only when TD1 announces T=0.
     */
    private int wi = 16;
    
    // variable for TA3 or TA4 or .. byte
    private Byte[] taNArray = null;
    /**
     * Filled by applyTa3Byte from the first TA after a TD with T=15; otherwise they keep the
     * defaults set in reset.
     */
    private int xi = 0;
    private String xDescription = "Clock stop not supported";
    private int uiValue = 1;
    private String uDescription = "Only class A supported";
    
    // variable for TB3 or TB4 or .. byte
    private Byte[] tbNArray = null;
    /**
     * Decoded from the first TB after a TD with T=15: the top bit as the indicator, the low seven
     * bits as the value.
     */
    private boolean c6UseIndicator = false;
    private int c6UseValue;
    
    // variable for TC3 or TC4 or .. byte
    private Byte[] tcNArray = null;
    
    // TD bytes, in ATR order
    private TD[] tdArray = null;
    
    private final int naValue = -1;
    private final int invalidValue = -2;
    /**
     * Maximum clock frequency in MHz per FI index as in ISO/IEC 7816-3; reserved indices hold
     * invalidValue (-2), which getFrequency then returns.
     */
    private float[] frequencyTable = { 4, 5, 6, 8, 12, 16, 20, (float)invalidValue, (float)invalidValue, 5, 7.5f, 10, 15, 20, (float)invalidValue, (float)invalidValue};
    
    
    /** Creates new ATRTContact */
    public ATRTContact()
    {
        // protocolType is an inherited field set to 1 here; after reset every per-ATR field is
        // empty, so getTS and getTCK return null until setBytes runs.
        protocolType = 1;
        reset();
    }
    
   /**
    * The UID, ATQ and SAK setters ignore their input and the matching getters return null in this
    * class.
    */
   @Override
   public void setUID(byte[] buffer){return;}
   @Override
   public byte[] getUID(){ return null;}
   @Override
   public void setATQ(byte[] buffer){return;}
   @Override
   public byte[] getATQ(){return null;}
   @Override
   public void setSAK(byte[] buffer){return;}
   @Override
   public byte[] getSAK(){return null;}
    
    /**
     * Parses bytes as a contact ATR. The atrStatus codes set here are: 1 when expected bytes are
     * missing, 2 for a surplus tail that is not a status word, 3 for a TCK mismatch, and 4 for
     * T=15 in TD1. Every code except the first-pass TCK mismatch returns at once.
     */
    @Override
    public void setBytes(byte[] bytes)
    {
        int i=0,j=2;     // i - position while describing the ATR, j - read position, ends at the historical bytes
        boolean genTCK = false;
        
        // Clearing comes first because the description strings below are built by appending.
        reset();
        atr = (byte[]) bytes.clone();  // the length is checked beyond
        // TCK starts as NA and is replaced only when a protocol other than T=0 is announced; the
        // TCK description near the end relies on this.
        TCK = (byte)ATRTContact.NA;
       
        //=============== TS ===================================================
        ts = (byte) (atr[i] & 0xff);
        // An unknown TS does not stop parsing. It is only flagged in the text, and its label is
        // padded to match the hex plus "(invalid) " so the two strings keep the same width.
        switch (ts)
        {
            case (byte)0x3F:
                // inverse convention
                aTRdenotation += "TS ";
                aTRInfo += CardHelper.byteToHex(ts.byteValue()) + " ";
                break;
            case (byte)0x3B:
                // direct convention
                aTRdenotation += "TS ";
                aTRInfo += CardHelper.byteToHex(ts.byteValue()) + " ";
                break;
            default:
                // invalid TS
                aTRdenotation += "TS          ";
                aTRInfo += CardHelper.byteToHex(ts.byteValue()) + "(invalid) ";
        }
        //======================================================================
        i++;
        
        //=============== T0 ===================================================
        T0 = (byte) (atr[i] & 0xff);
        // Each denotation label is padded to the width of its value text, here "T0 " against two
        // hex digits and a space, so aTRdenotation and aTRInfo line up column by column.
        aTRdenotation += "T0 ";
        aTRInfo += CardHelper.byteToHex(T0.byteValue()) + " ";
        //======================================================================
        
        int t0ByteValue = T0;
        // The low nibble of T0 is K, the count of historical bytes (0 to 15); the high nibble
        // announces TA1 to TD1.
        int histCharsLength = t0ByteValue & 0x0F;
        // Sized to (length - K) groups of four, an upper bound on the groups the input can hold;
        // for example, a 12-byte ATR with K = 4 gets 32 slots. Math.max keeps the size
        // non-negative when K exceeds the length.
        interfaceByteValues = new int[Math.max(0, atr.length - histCharsLength) * 4];
        interfaceByteCount = 0;
        interfaceMask = 0;
        for(int x = 0; x < interfaceByteValues.length; x++)
        	interfaceByteValues[x] = -1;
        
        /* collect the T[ABCD]i interface bytes */
        try
        {
        	// Shifting b from 0x10 up to 0x80 visits the presence bits in TA, TB, TC, TD order; b
        	// reaching 0x100 ends the group.
        	int lastInterfaceByteMask = 0x100;	// end of the T[ABCD] bit range
        	// Runs once per interface group, starting from T0 and continuing with each TDi value.
        	// It stops when the TD slot is -1 or the TD announces no further bytes. Example: T0 =
        	// 0x90, TD1 = 0x81, TD2 = 0x31 gives the groups {TA1, TD1}, {TD2} and {TA3, TB3}, so
        	// interfaceByteCount = 12 and interfaceMask = 0x2.
        	while(t0ByteValue != -1 && (t0ByteValue & 0xF0) != 0)
        	{
        		for(int b = 0x10; b != lastInterfaceByteMask; b <<= 1)
        		{
        			if((t0ByteValue & b) != 0)
        				interfaceByteValues[interfaceByteCount] = atr[j++] & 0xFF;
        			// Advanced for absent bytes as well, so each group occupies exactly four slots
        			// and group i starts at slot 4(i-1).
        			interfaceByteCount++;
        		}
        		/* get TD[ABCD] byte */
        		t0ByteValue = interfaceByteValues[interfaceByteCount - 1];
        		if(t0ByteValue >= 0)
        			interfaceMask |= (1 << (t0ByteValue & 0xF));
        	}
        }
        catch(ArrayIndexOutOfBoundsException ex)
       	{
        	// Indexing past the end of the input or of the slot table while collecting groups
        	// means the ATR is truncated, so nothing further is parsed.
        	atrStatus = 1;
        	return;
        }
        
        /* check format of atr data */
        if(j + histCharsLength + (onlyT_0() ? 0 : 1) > atr.length)
        {
        	atrStatus = 1;
        	return;
        }
        else if(j + histCharsLength + (onlyT_0() ? 0 : 1) < atr.length)
        {
            // Longer input is accepted only when exactly two bytes remain and JCUtil.getMSBF reads
            // them as 0x9000 or 0x9001 (the 0xfffe mask ignores the lowest bit); those two bytes
            // are cut off, and any other surplus is status 2.
            if(j + histCharsLength + (onlyT_0() ? 0 : 1) != atr.length - 2 ||
            		(JCUtil.getMSBF(atr, j + histCharsLength + (onlyT_0() ? 0 : 1), 2) & 0xfffe) != 0x9000)
            {
            	atrStatus = 2;
            	return;
            }

            /* OK - here we fix the length of the atr */
            byte[] xatr = new byte[j + histCharsLength + (onlyT_0() ? 0 : 1)];
            System.arraycopy(atr, 0, xatr, 0, xatr.length);
            atr = xatr;
        }

        // With no TD byte at all interfaceMask is 0, and T=0 is reported as the implied protocol.
        if(interfaceMask == 0)
        	super.addDetail("1_0", "T", "0", 0, ATR_HASH_DESCR_T);
        // Only T=0 to 3 get entries; other bits of interfaceMask, such as T=15, produce no
        // protocol detail.
        for(int x = 0; x < 4; x++)
        {
        	if((interfaceMask & (1 << x)) > 0)
    			super.addDetail("1_" + x, "T", "" + x, 0, ATR_HASH_DESCR_T);
        }

        /* TA1 (clock frequency and baud rate) */
        int a1Byte = -1;
        // interfaceCount() is checked first because getInterfaceByte throws for a group that was
        // never recorded, for example when T0's high nibble is 0.
        if(interfaceCount() >= 1 && (a1Byte = getInterfaceByte(TA, 1)) != -1)
        {
        	int fi = a1Byte >>> 4;
        	int di = a1Byte & 0xF;

        	super.addDetail(ATR_HASHKEY_FI, "FI", fi + "", 1, ATR_HASH_DESCR_FI);
        	super.addDetail(ATR_HASHKEY_DI, "DI", di + "", 1, ATR_HASH_DESCR_DI);
        	// clk/etu is F divided by D, e.g. TA1 = 0x11 gives 372 / 1 = 372, and TA1 = 0x96 gives
        	// 512 / 32 = 16. A DI index whose table entry is 0 gives no clk/etu value.
        	if (diTable[di] != 0)
        		super.addDetail(ATR_HASHKEY_CLK_ETU, "clk/etu", (fiTable[fi] / diTable[di]) + "", 1, ATR_HASH_DESCR_CLK_ETU);
        }

        /* TC1 (extra guard time / N) */
        int c1Byte = -1;
        if(interfaceCount() >= 1 && (c1Byte = getInterfaceByte(TC, 1)) != -1)
        	super.addDetail(ATR_HASHKEY_N, "N", (c1Byte == 0xFF ? -1 : c1Byte) + "", 1, ATR_HASH_DESCR_N);
        
        /* TA2 (Specific mode T selection) */
        int a2Byte = -1;
        // The value joins TA2's low nibble with the mode from bit 0x10; for example, TA2 = 0x11
        // gives "1/implicit".
        if(interfaceCount() >= 2 && (a2Byte = getInterfaceByte(TA, 2)) != -1)
        	super.addDetail(ATR_HASHKEY_SMT, "specific mode T", ((a2Byte & 0x0F) + ((a2Byte & 0x10) == 0 ? "/explicit" : "/implicit")), 1, ATR_HASH_DESCR_SMT);

        /* X and U (XI, UI) clock and class usage */
        int a3Byte = -1;
        // TDx announces group x+1, and group x+1 exists only when TDx was present, so x <
        // interfaceCount() guarantees both. The scan starts at TD2 because T=15 in TD1 is rejected
        // in the second pass. ++x moves to the announced group, and break stops after the first
        // T=15 group. For example, TD2 = 0x1F with TA3 = 0x41 gives X = L and U = A.
        for(int x = 2; x < interfaceCount(); x++)
        {
        	// check T==15
        	if((getInterfaceByte(TD, x) & 0x0F) != 15)
        		continue;

        	// check TA
        	if((a3Byte = getInterfaceByte(TA, ++x)) != -1)
        	{
        		int xi = a3Byte >>> 6;
            	int ui = a3Byte & 0x3F;
            	super.addDetail(ATR_HASHKEY_X, "X", (xi == 0 ? "unsupported" : (xi == 1 ? "L" : (xi == 2 ? "H" : "?"))), 1, ATR_HASH_DESCR_X);

                // U lists the classes from UI bits 0 to 2; a UI with none of them set gives an
                // empty string.
                String U = "";
                if((ui & 0x1) != 0) U += "A";
                if((ui & 0x2) != 0) U += "B";
                if((ui & 0x4) != 0) U += "C";
                super.addDetail(ATR_HASHKEY_U, "/U", U, 1, ATR_HASH_DESCR_U);
        	}

        	// check TB (use of contact C6)
        	int b3Byte = -1;
        	// A TB of 0 reads as unused; otherwise a clear bit 0x80 means standard and a set bit
        	// means proprietary.
        	if((b3Byte = getInterfaceByte(TB, x)) != -1)
        		super.addDetail(ATR_HASHKEY_C6, "X", (b3Byte == 0 ? "unused" : (((b3Byte & 0x80) == 0) ? "standard" : "proprietary")), 1, ATR_HASH_DESCR_U);
        	break;
        }

        /* WI (T=0) */
        int c2Byte = -1;
        // This detail takes TC2 whatever protocol TD1 announces, whereas the wi field in the
        // second pass is set only for T=0.
        if(interfaceCount() >= 2 && (c2Byte = getInterfaceByte(TC, 2)) != -1)
        {
        	super.addDetail(ATR_HASHKEY_WI, "WI", c2Byte + "", 1, ATR_HASH_DESCR_WI);
        }

        /* IFSC, BWI, CWI and EDC (T=1) */
        for(int x = 2; x < interfaceCount(); x++)
        {
        	// check T==1
        	if((getInterfaceByte(TD, x) & 0x0F) != 1)
        		continue;
        	
        	// IFSC
        	if((a3Byte = getInterfaceByte(TA, ++x)) != -1)
        		super.addDetail(ATR_HASHKEY_IFSC, "IFSC", a3Byte + "", 1, ATR_HASH_DESCR_IFSC);

        	// BWI & CWI
        	int b3Byte = -1;
        	if((b3Byte = getInterfaceByte(TB, x)) != -1)
        	{
        		super.addDetail(ATR_HASHKEY_BWI, "BWI", (b3Byte >>> 4) + "", 1, ATR_HASH_DESCR_BWI);
        		super.addDetail(ATR_HASHKEY_CWI, "CWI", (b3Byte & 0xF) + "", 1, ATR_HASH_DESCR_CWI);
        	}

        	// EDC
        	if((c2Byte = getInterfaceByte(TC, x)) != -1)
        		super.addDetail(ATR_HASHKEY_EDC, "EDC", ((c2Byte & 0x1) != 0 ? "CRC" : "LRC"), 1, ATR_HASH_DESCR_EDC);

        	// none beyond here
        	break;
        }
        
        //=============== hist chars ===========================================
        byte[] histCharsBytes = new byte[histCharsLength];
        // j now points just past the last interface byte, where the K historical bytes begin; the
        // length checks above keep them inside atr.
        System.arraycopy(atr, j, histCharsBytes, 0, histCharsLength);

        histChars = histCharsBytes;
        
        // The historical bytes are turned into text with the platform default charset.
        super.addDetail(ATR_HASHKEY_HISTCHARS, "Hist", new String(histCharsBytes), 1, ATR_HASH_DESCR_HISTCHARS);
        //======================================================================
        
        //=============== TCK ==================================================
        if(!onlyT_0())
        {
        	// A TCK exists only when some TD announces a protocol other than T=0, and it must
        	// equal the XOR of T0 through the byte before it. For example, 3B 80 01 needs TCK 0x80
        	// ^ 0x01 = 0x81. A mismatch sets status 3, but parsing goes on.
        	int xorSum = 0;
        	// j is reused as the loop index, starting at 1 so that TS is left out.
        	for(j = 1; j < atr.length - 1; j++)
        		xorSum ^= atr[j];
        
        	if(genTCK)
        		atr[atr.length - 1] = (byte)xorSum;
        	if(atr[atr.length - 1] != (byte)xorSum)
        		atrStatus = 3;
        	TCK = (byte) (atr[atr.length - 1] & 0xff);  
        }
        //======================================================================
        
        // walk the ATR again for its textual description
        // set indicators
        TD1indicator = ((T0 & 0x80) > 0);  // 1 -- TD1 is presented, 0 -- absent
        TC1indicator = ((T0 & 0x40) > 0);
        TB1indicator = ((T0 & 0x20) > 0);
        TA1indicator = ((T0 & 0x10) > 0);
        
        // From here i steps one byte per present interface byte, starting from T0 at index 1. The
        // length checks repeat the first pass's, so short input still ends with status 1 and a
        // message in errorReport.
        if (TA1indicator)
        {
            i++;
            if (atr.length <= i)
            {
                errorReport += "ATR is to short, TA1 inteface byte is expected";
                atrStatus = 1;
                return;
            }
            aTRdenotation += "TA1 ";
            aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
            ta1 = new Byte(atr[i]);
            // For example, TA1 = 0x96 gives FI 9, so F = 512 and 5 MHz, and DI 6, so D = 32;
            // reserved indices give F 0, frequency -2 or D 0.
            this.fiIndex = ((ta1 & 0xF0) >> 4);
            this.clockConversion = fiTable[fiIndex];
            this.frequency = frequencyTable[fiIndex];
            this.diIndex = (ta1 & 0x0F);
            this.baudDivisor = diTable[diIndex];
        }
        if (TB1indicator)
        {
            i++;
            if (atr.length <= i)
            {
                errorReport += "ATR is to short, TB1 inteface byte is expected";
                atrStatus = 1;
                return;
            }
            aTRdenotation += "TB1 ";
            aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
            tb1 = new Byte(atr[i]);
        }
        if (TC1indicator)
        {
            i++;
            if (atr.length <= i)
            {
                errorReport += "ATR is to short, TC1 inteface byte is expected";
                atrStatus = 1;
                return;
            }
            aTRdenotation += "TC1 ";
            aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
            tc1 = new Byte(atr[i]);
            this.extraGuardTime = (tc1 & 0xFF);
        }
        if (TD1indicator)
        {
            i++;
            if (atr.length <= i)
            {
                errorReport += "ATR is to short, TD1 inteface byte is expected";
                atrStatus = 1;
                return;
            }
            aTRdenotation += "TD1 ";
            aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
            tdArray = new TD[1];
            tdArray[0] = new TD(1, new Byte(atr[i]));
            // T=15 in TD1 ends parsing with status 4, leaving the later fields at their reset
            // values.
            if (tdArray[0].getT() == 15)
            {
                errorReport += "T=15 is forbidden in TD1";
                atrStatus = 4;
                return;
            }
        }
        else
        {
            // init first empty TD1
            tdArray = new TD[1];
            // An entry with null content is stored when TD1 is absent, so tdArray always holds at
            // least one entry and later code can read its last one.
            tdArray[0] = new TD(1, null);
        }
        
        // This holds on every path, since tdArray was just given one entry; the null check below
        // separates a real TD1 from the entry stored for an absent one. Group 2 (TA2 to TD2) is
        // read only in this block.
        if ( tdArray.length == 1)
        {
            // without TD1 no further interface bytes are expected
            if ( tdArray[0].TD_content != null)
            {
                //  the ATR is not terminated in this point of code
                
                if (tdArray[0].getTAindicator())    // TA2 interface char exists
                {
                    i++;
                    if (atr.length <= i)
                    {
                        errorReport += "ATR is to short, TA2 inteface byte is expected";
                        atrStatus = 1;
                        return;
                    }
                    aTRdenotation += "TA2 ";
                    aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
                    ta2 = new Byte(atr[i]);
                    this.modeChangeIndicator = ( (ta2 & 0x80) > 0);
                    this.paramDefIndicator = ( (ta2 & 0x10) > 0);
                    this.specificModeT = ta2 & 0x0F;
                }
                if (tdArray[0].getTBindicator())    // TB2 interface char exists
                {
                    i++;
                    
                    if (atr.length <= i)
                    {
                        errorReport += "ATR is to short, TB2 inteface byte is expected";
                        atrStatus = 1;
                        return;
                    }
                    aTRdenotation += "TB2 ";
                    aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
                    tb2 = new Byte(atr[i]);
                }
                if (tdArray[0].getTCindicator())    // TC2 interface char exists
                {
                    i++;
                    
                    if (atr.length <= i)
                    {
                        errorReport += "ATR is to short, TC2 inteface byte is expected";
                        atrStatus = 1;
                        return;
                    }
                    aTRdenotation += "TC2 ";
                    aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
                    tc2 = new Byte(atr[i]);
                    // wi keeps its default of 16 unless TD1 announces T=0.
                    if (tdArray[0].getT() == T_0)
                        this.wi = (tc2 & 0xFF);
                }
                if (tdArray[0].getTDindicator())
                {
                    // generate TD2
                    i++;
                    if (atr.length <= i)
                    {
                        errorReport += "ATR is to short, TD2 inteface byte is expected";
                        atrStatus = 1;
                        return;
                    }
                    aTRdenotation += "TD2 ";
                    aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
                    // tdArray is replaced by a two-entry copy with TD2 appended; the loop below
                    // grows it the same way.
                    TD[] tmpTDArray = new TD[1];
                    System.arraycopy(tdArray, 0, tmpTDArray, 0, 1);
                    tdArray = new TD[2];
                    System.arraycopy(tmpTDArray, 0 , tdArray, 0, 1);
                    tdArray[1] = new TD(2, new Byte(atr[i]));
                }
            }
        }
        
        // now the beginning is done and described.
        // the remaining interface bytes follow.
        int count_a = 0;
        // count_a, count_b and count_c count the TA, TB and TC bytes stored from group 3 on, which
        // is also the next free index of taNArray, tbNArray and tcNArray. The two flags let only
        // the first TA and TB after a T=15 TD be decoded, and dim tracks tdArray.length.
        int count_b = 0;
        int count_c = 0;
        boolean TA3onlyOnceFlag = true;
        boolean TB3onlyOnceFlag = true;
        int dim = tdArray.length;     // the num of already presented TDs

        // Each pass reads the group announced by the last entry of tdArray and appends that
        // group's TD, numbering the group tdArray.length + 1 in the text; with TD1 and TD2 stored,
        // TA3 to TD3 follow. The loop ends once the newest TD announces no further TD, and that
        // TD's own TA, TB and TC are read after the loop.
        while (tdArray[tdArray.length - 1].getTDindicator())
        {
            if (tdArray[tdArray.length - 1].getTAindicator())
            {
                i++;
                if (atr.length <= i)
                {
                    errorReport += "ATR is to short, TA3 or TA4 or .. inteface byte is expected";
                    atrStatus = 1;
                    return;
                }
                aTRdenotation += "TA" + (tdArray.length + 1) + " ";
                aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
                // Each array grows by one: the stored entries are copied into an array one longer
                // and the new byte goes at index count_a.
                if (this.taNArray != null)
                {
                    Byte[] tmpArray = new Byte[count_a];
                    System.arraycopy(this.taNArray, 0, tmpArray, 0, count_a);
                    this.taNArray = new Byte[count_a + 1];
                    System.arraycopy(tmpArray,0,this.taNArray,0,count_a);
                    this.taNArray[count_a] = new Byte(atr[i]);
                }
                else
                {
                    this.taNArray = new Byte[count_a + 1];
                    this.taNArray[count_a] = new Byte(atr[i]);
                }
                count_a++;
                // applyTa3Byte gets count_a - 1 because count_a has already been advanced past the
                // new byte.
                if ( (tdArray[tdArray.length - 1].getT() == 15) && TA3onlyOnceFlag)
                {
                    // the first TA after T=15 holds the clock stop and class indicators
                    applyTa3Byte(count_a - 1);
                    TA3onlyOnceFlag = false;
                }
            }
            if (tdArray[tdArray.length - 1].getTBindicator())
            {
                i++;
                if (atr.length <= i)
                {
                    errorReport += "ATR is to short, TB3 or TB4 or .. inteface byte is expected";
                    atrStatus = 1;
                    return;
                }
                aTRdenotation += "TB" + (tdArray.length + 1) + " ";
                aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
                if (tbNArray != null)
                {
                    Byte[] tmpArray = new Byte[count_b];
                    System.arraycopy(this.tbNArray, 0, tmpArray, 0, count_b);
                    tbNArray = new Byte[count_b + 1];
                    System.arraycopy(tmpArray,0,tbNArray,0,count_b);
                    tbNArray[count_b] = new Byte(atr[i]);
                }
                else
                {
                    tbNArray = new Byte[count_b + 1];
                    tbNArray[count_b] = new Byte(atr[i]);
                }
                count_b++;
                if ( (tdArray[tdArray.length - 1].getT() == 15) && TB3onlyOnceFlag)
                {
                    // For example, TB = 0x85 gives c6UseIndicator true and c6UseValue 5.
                    this.c6UseIndicator = ((tbNArray[count_b - 1] & 0x80) > 0);
                    this.c6UseValue = (tbNArray[count_b - 1] & 0x7F);
                    TB3onlyOnceFlag = false;
                }
            }
            if (tdArray[tdArray.length - 1].getTCindicator())
            {
                i++;
                if (atr.length <= i)
                {
                    errorReport += "ATR is to short, TC3 or TC4 or .. inteface byte is expected";
                    atrStatus = 1;
                    return;
                }
                aTRdenotation += "TC" + (tdArray.length + 1) + " ";
                aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
                if (tcNArray != null)
                {
                    Byte[] tmpArray = new Byte[count_c];
                    System.arraycopy(tcNArray, 0, tmpArray, 0, count_c);
                    tcNArray = new Byte[count_c + 1];
                    System.arraycopy(tmpArray,0,tcNArray,0,count_c);
                    tcNArray[count_c] = new Byte(atr[i]);
                }
                else
                {
                    tcNArray = new Byte[count_c + 1];
                    tcNArray[count_c] = new Byte(atr[i]);
                }
                count_c++;
            }
            if (tdArray[tdArray.length - 1].getTDindicator())
            {
                // generate more TDi
                i++;
                if (atr.length <= i)
                {
                    errorReport += "ATR is to short, TD3 or TD4 or .. inteface byte is expected";
                    atrStatus = 1;
                    return;
                }
                aTRdenotation += "TD" + (tdArray.length + 1) + " ";
                aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
                        
                // dim equals tdArray.length here, so the new TD goes at index dim and carries
                // number dim + 1.
                TD[] tmpTDArray = new TD[dim];
                System.arraycopy(tdArray, 0, tmpTDArray, 0, dim);
                tdArray = new TD[dim + 1];
                System.arraycopy(tmpTDArray, 0, tdArray, 0, dim);
                tdArray[dim] = new TD(dim + 1, new Byte(atr[i]));
                dim++;
            }
        }   /* end of while */
        
        
        // the above loop is left when the last TD announces no further TD,
        // so the interface bytes following the last TD are read here
        if (tdArray.length > 1 && tdArray[tdArray.length - 1].getTAindicator())
        {
            i++;
            if (atr.length <= i)
            {
                errorReport += "ATR is to short, last TA inteface byte is expected";
                atrStatus = 1;
                return;
            }

            aTRdenotation += "TA" + (tdArray.length + 1) + " ";
            aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
            if (this.taNArray != null)
            {
                Byte[] tmpArray = new Byte[count_a];
                System.arraycopy(this.taNArray, 0, tmpArray, 0, count_a);
                taNArray = new Byte[count_a + 1];
                System.arraycopy(tmpArray,0,taNArray,0,count_a);
                taNArray[count_a] = new Byte(atr[i]);
            }
            else
            {
                taNArray = new Byte[count_a + 1];
                taNArray[count_a] = new Byte(atr[i]);
            }
            if ( (tdArray[tdArray.length - 1].getT() == 15) && TA3onlyOnceFlag)
            {
                // the first TA after T=15 holds the clock stop and class indicators
                applyTa3Byte(count_a);
            }
        }
        if (tdArray.length > 1 && tdArray[tdArray.length - 1].getTBindicator())
        {
            i++;
            if (atr.length <= i)
            {
                errorReport += "ATR is to short, last TB inteface byte is expected";
                atrStatus = 1;
                return;
            }
            aTRdenotation += "TB" + (tdArray.length + 1) + " ";
            aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
            if (tbNArray != null)
            {
                Byte[] tmpArray = new Byte[count_b];
                System.arraycopy(tbNArray, 0, tmpArray, 0, count_b);
                tbNArray = new Byte[count_b + 1];
                System.arraycopy(tmpArray,0,tbNArray,0,count_b);
                tbNArray[count_b] = new Byte(atr[i]);
            }
            else
            {
                tbNArray = new Byte[count_b + 1];
                tbNArray[count_b] = new Byte(atr[i]);
            }

            if ( (tdArray[tdArray.length - 1].getT() == 15) && TB3onlyOnceFlag)
            {
                // Likewise count_b is not advanced here, so index count_b is the new byte.
                this.c6UseIndicator = ((tbNArray[count_b] & 0x80) > 0);
                this.c6UseValue = (tbNArray[count_b] & 0x7F);
            }
        }
        if (tdArray.length > 1 && tdArray[tdArray.length - 1].getTCindicator())
        {
            i++;
            if (atr.length <= i)
            {
                errorReport += "ATR is to short, last TC inteface byte is expected";
                atrStatus = 1;
                return;
            }
            aTRdenotation += "TC" + (tdArray.length + 1) + " ";
            aTRInfo += CardHelper.byteToHex(atr[i]) + "  ";
            if (tcNArray != null)
            {
                Byte[] tmpArray = new Byte[count_c];
                System.arraycopy(tcNArray, 0, tmpArray, 0, count_c);
                tcNArray = new Byte[count_c + 1];
                System.arraycopy(tmpArray,0,tcNArray,0,count_c);
                tcNArray[count_c] = new Byte(atr[i]);
            }
            else
            {
                tcNArray = new Byte[count_c + 1];
                tcNArray[count_c] = new Byte(atr[i]);
            }
        }

        // the historical bytes follow the last interface byte
        if (histCharsLength != 0 )
        {
            // Historical bytes start at i + 1, right after the last interface byte read. Labels T1
            // to T9 take three characters and T10 onward four, so each hex value gets one or two
            // trailing spaces to keep the columns aligned.
            for (int k=0; k< histCharsLength; k++)
            {
                aTRdenotation += "T" + (k+1) + " ";
                aTRInfo += CardHelper.byteToHex(atr[i + 1 + k]);
                if(k < 9)
                    aTRInfo +=" ";
                    else
                    aTRInfo +="  ";
            }

        }

        // TCK is still NA when only T=0 was announced, so only an ATR that carries a checksum gets
        // a TCK entry.
        if (TCK != NA)
        {
            // TCK is present
            aTRdenotation += "TCK ";
            aTRInfo += CardHelper.byteToHex(TCK);

            /* Check exclusive ordering T0 .. TCK */
            byte sum = atr[1];
            for(int x = 2; x < atr.length; x++) sum ^= atr[x];
            if(sum != 0)
            {
                errorReport += "Test for exclusive ordering T0 .. TCK failed";
                atrStatus = 3;
                return;
            }
        }
    }
    
    //================= public methods =========================================
    @Override
    public String getType()
    {
        return new String("ATR");
    }
    
    /**
     * True when no TD is present (mask 0) or every TD announces T=0 (mask 1). It decides whether a
     * TCK byte is expected and is meaningful only after setBytes has built interfaceMask.
     */
    @Override
    public boolean onlyT_0()
    {
    	return interfaceMask <= 1;
    }

    /**
     * Number of complete four-slot groups recorded; group numbers 1 to interfaceCount() are the
     * ones valid for getInterfaceByte.
     */
    private int interfaceCount()
    {
    	return interfaceByteCount / 4;
    }
    
    /**
     * Returns slot 4(interfaceNo - 1) + index, or -1 when that byte was absent from a recorded
     * group; for example, (TB, 2) reads slot 5. It throws ArrayIndexOutOfBoundsException for an
     * index outside TA to TD or a group beyond those recorded.
     */
    private int getInterfaceByte(int index, int interfaceNo)
    {
    	int offset = 0;
    	if(index < 0 || index > 3 || interfaceNo < 0 || (offset = (interfaceNo-1) * 4) >= interfaceByteCount)
    		throw new ArrayIndexOutOfBoundsException("Bad T[ABCD](i) index: " + index + " for i = " + interfaceNo + "; j = " + offset);
    	return interfaceByteValues[offset + index];
    }
    
    /**
     * Clears the per-ATR text, bytes and indicators and restores the F, frequency, D, WI, XI/UI
     * and C6 defaults; the interface byte table is rebuilt by setBytes itself.
     */
    private void reset()
    {
        atr = null;
        aTRInfo = "";
        aTRdenotation = "";
        errorReport = "";
        
        ts = null;
        T0 = null;
                
        TD1indicator = false;
        TC1indicator = false;
        TB1indicator = false;
        TA1indicator = false;
        
        ta1 = null;
        this.clockConversion = 372;
        this.frequency = 5.0f;
        this.baudDivisor = 1;
        tb1 = null;
        tc1 = null;
        this.extraGuardTime = 0;
    
        ta2 = null;
        tb2 = null;
        tc2 = null;
        wi = 16;
        taNArray = null;
        xi = 0;
        xDescription = "Clock stop not supported";
        uiValue = 1;
        uDescription = "Only class A supported";
        tbNArray = null;
        c6UseIndicator = false;
        tcNArray = null;
        TCK = null;
    }
    
    /**
     * After setBytes this is NA (-1) when no TCK is expected, and null before the first setBytes.
     */
    public Byte getTCK()
    {
        return TCK;
    }
    
    /**
     * The raw TS byte, kept even when it is neither 0x3B nor 0x3F.
     */
    public Byte getTS()
    {
        return ts;
    }
    
    @Override
    public Byte getT0()
    {
        return T0;
    }
    
    public boolean getTA1indicator()
    {
        return TA1indicator;
    }
    
    /**
     * Returns the internal array itself: TA bytes from group 3 onward in ATR order, or null when
     * there are none. The TB and TC getters below work the same way.
     */
    public Byte[] getTA3nArray()
    {
        return taNArray;
    }
    
    public boolean getTB1indicator()
    {
        return TB1indicator;
    }
    
    public Byte[] getTB3nArray()
    {
        return tbNArray;
    }
    
    public boolean getTC1indicator()
    {
        return TC1indicator;
    }
    
    public Byte[] getTC3nArray()
    {
        return tcNArray;
    }
    
    @Override
    public boolean getTD1indicator()
    {
        return TD1indicator;
    }
    
    public int getNumbOfHistBytes()
    {
        return nHistChars;
    }
    
    public Byte getTA1()
    {
        return ta1;
    }
    
    /**
     * F from TA1's FI nibble: 372 when TA1 is absent, 0 for a reserved FI.
     */
    public int getF()
    {
        return clockConversion;
    }
    
    /**
     * D from TA1's DI nibble: 1 when TA1 is absent, 0 for a reserved DI.
     */
    public int getD()
    {
        return baudDivisor;
    }
    
    /**
     * Maximum frequency in MHz: 5.0 without TA1, -2 for a reserved FI.
     */
    public float getFrequency()
    {
        return frequency;
    }
    
    public Byte getTB1()
    {
        return tb1;
    }
    
    public Byte getTC1()
    {
        return tc1;
    }
    
    /**
     * TC1 as 0 to 255, or 0 when TC1 is absent.
     */
    public int getN()
    {
        return extraGuardTime;
    }
    
    public Byte getTA2()
    {
        return ta2;
    }
    
    public boolean getModeChangeIndicator()
    {
        return modeChangeIndicator;
    }
    
    public boolean getParamDefIndicator()
    {
        return paramDefIndicator;
    }
    
    public int getT_TA2()
    {
        return specificModeT;
    }
    
    public Byte getTB2()
    {
        return tb2;
    }
    
    public Byte getTC2()
    {
        return tc2;
    }
    
    /**
     * 16 unless TC2 is present and TD1 announces T=0.
     */
    public int getWI()
    {
        return wi;
    }
    
    public int getXI()
    {
        return xi;
    }
    
    public String getX()
    {
        return xDescription;
    }
    
    public int getUI()
    {
        return uiValue;
    }
    
    public String getU()
    {
        return uDescription;
    }
    
    public boolean getC6useIndicator()
    {
        return c6UseIndicator;
    }
    
    public int getUseOfContactC6()
    {
        return c6UseValue;
    }
    
    @Override
    public TD[] getTDArray()
    {
        return tdArray;
    }
    
    /**
     * Counts the entry stored for an absent TD1 too, so it returns at least 1 after any setBytes
     * that reached the TD1 step, even when the ATR has no TD1.
     */
    public int getNumOfTDs()
    {
        if ( this.tdArray == null)
            return 0;
        else
            return this.tdArray.length;
    }
    
    /**
     * The position-based TD getters take a 0-based index into tdArray and return -1, NA or false
     * past its end.
     */
    public int getTDindex(int idx)
    {
        if( (tdArray == null) || (idx >= tdArray.length) )
            return -1;
        return tdArray[idx].index;
    }
    
    /**
     * Returns NA as a Byte of value -1 past the end, and null for the entry stored when TD1 is
     * absent.
     */
    public Byte getTD(int idx)
    {
        if( (tdArray == null) || (idx >= tdArray.length) )
            return NA;
        return tdArray[idx].TD_content;
    }

   public boolean getTAindicator(int idx)
    {
        if( (tdArray == null) || (idx >= tdArray.length) )
            return false;
        return tdArray[idx].getTAindicator();
    }
    
   public boolean getTBindicator(int idx)
    {
        if( (tdArray == null) || (idx >= tdArray.length) )
            return false;
        return tdArray[idx].getTBindicator();
    }
    
   public boolean getTCindicator(int idx)
    {
        if( (tdArray == null) || (idx >= tdArray.length) )
            return false;
        return tdArray[idx].getTCindicator();
    }
    
    public boolean getTDindicator(int idx)
    {
        if( (tdArray == null) || (idx >= tdArray.length) )
            return false;
        return tdArray[idx].getTDindicator();
    }
    
    public int getT(int idx)
    {
        if( (tdArray == null) || (idx >= tdArray.length) )
            return NA;
        return tdArray[idx].getT();
    }
    
    /**
     * Assigned by setBytes only once the length checks pass; an earlier return leaves the previous
     * value in place.
     */
    public byte[] getHistoricalBytes()
    {
        return histChars;
    }
    
    /**
     * Decodes the clock stop indicator (XI) and class indicator (UI)
     * from the given TA byte.
     * @param idx index into the TA3..n array
     */
    private void applyTa3Byte(int idx)
    {
            // XI is the top two bits; for example, 0x43 gives XI 1, "State L".
            xi = (taNArray[idx] & 0xC0) >> 6;
            switch(xi){
                case 0:
                    xDescription = "Clock stop not supported";
                    break;
                case 1:
                    xDescription = "State L";
                    break;
                case 2:
                    xDescription = "State H";
                    break;
                case 3:
                    xDescription = "No preference";
                    break;
            }
            // UI is the low six bits; for example, 0x43 gives UI 3, classes A and B. UI 0, 5 and
            // anything above 7 give "RFU".
            uiValue = taNArray[idx] & 0x3F;
            switch(uiValue){
                case 1:
                    uDescription = "only class A supported";
                    break;
                case 2:
                    uDescription = "only class B supported";
                    break;
                case 3:
                    uDescription = "class A and B supported";
                    break;
                case 4:
                    uDescription = "only class C supported";
                    break;
                case 6:
                    uDescription = "class B and C supported";
                    break;
                case 7:
                    uDescription = "class A,B and C supported";
                    break;
                default:
                    uDescription = "RFU";
                    break;
            }
        }
} /* end of class ATRTContact  */
