/*
 * Parses a contactless Answer to Select, plus the UID, ATQ and SAK seen during anticollision, into
 * details stored through the ATR base class and into typed fields read by getters. setBytes resets
 * the fields, copies the input and reads TL and T0. It then walks the presence bits in T0's high
 * nibble into interfaceBytes and emits FSC, DS/DR, FWI/FWT/SFGI and NAD/CID details from those
 * slots via getInterfaceByte. A second pass over the same bytes, starting again at T0, fills the
 * TA1/TB1/TC1 fields and builds the aTRdenotation and aTRInfo display strings, then adds the
 * historical bytes and up to two CRC bytes that follow TL. setUID, setATQ and setSAK are
 * independent of setBytes and each add their own described detail.
 */
package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;

/**
 * Class representing and parsing an Answer to Select (ATS) according to ISO/IEC 14443-4
 */

public class ATRTcl extends ATR
{
    /**
     * Position of each interface byte within a group, as passed to getInterfaceByte; NA marks a
     * slot whose byte the ATS did not announce.
     */
    public static final int TA = 0;
    public static final int TB = 1;
    public static final int TC = 2;
    public static final int TD = 3;
    public static final int NA = -1;

    /**
     * Detail keys for setBytes and the three anticollision setters; each has a matching
     * ATR_HASH_DESCR_ description below.
     */
    public static final String ATR_HASHKEY_T            = "1";
    public static final String ATR_HASHKEY_FSCI         = "2";
    public static final String ATR_HASHKEY_DS           = "3";
    public static final String ATR_HASHKEY_DR           = "4";
    public static final String ATR_HASHKEY_FWI          = "5";
    public static final String ATR_HASHKEY_FWT          = "6";
    public static final String ATR_HASHKEY_SFGI         = "7";
    public static final String ATR_HASHKEY_NAD          = "8";
    public static final String ATR_HASHKEY_CID          = "9";
    public static final String ATR_HASHKEY_HISTCHARS    = "15";
    public static final String ATR_HASHKEY_UID          = "UID";
    public static final String ATR_HASHKEY_ATQ          = "ATQ";
    public static final String ATR_HASHKEY_SAK          = "SAK";

    public static final String ATR_HASH_DESCR_T         = "protocol/interface type";
    public static final String ATR_HASH_DESCR_FSCI      = "FSCI";
    public static final String ATR_HASH_DESCR_DS        = "DS";
    public static final String ATR_HASH_DESCR_DR        = "clk/etu";
    public static final String ATR_HASH_DESCR_FWI       = "FWI";
    public static final String ATR_HASH_DESCR_FWT       = "FWT";
    public static final String ATR_HASH_DESCR_SFGI      = "SFGI";
    public static final String ATR_HASH_DESCR_NAD       = "NAD";
    public static final String ATR_HASH_DESCR_CID       = "CID";
    public static final String ATR_HASH_DESCR_HISTCHARS = "historical character (JCOP Version)";
    public static final String ATR_HASH_DESCR_UID       = "Unique Identifier";
    public static final String ATR_HASH_DESCR_ATQ       = "Answer To Request";
    public static final String ATR_HASH_DESCR_SAK       = "Select Acknowledge";

    /**
     * One bit per protocol number, set from the low nibble of the byte in the last slot of each
     * walked group.
     */
    private int protocolMask;
    /**
     * Slots for TA, TB and TC of the first group, filled in that order; a slot stays NA when T0
     * does not announce its byte.
     */
    private int[] interfaceBytes;
    /**
     * Counts the slots walked, whether present or not, three per round; getInterfaceByte treats a
     * group as reached only while its start index is below this count.
     */
    private int interfaceCount;
    /** UID, see ATRTcl.setUID */
    private     byte[]  uid;
    /** ATQ, see ATRTcl.setATQ */
    private     byte[]  atq;
    /** SAK, see ATRTcl.setSAK */
    private     byte[]  sak;

    //---------------------------------------------------------------
    // TL: the length byte of the ATS, the CRC bytes follow after it
    private     Byte    tl = null;

    //---------------------------------------------------------------
    // FSCI: low nibble of T0, the maximal frame size code
    private     int     fsci = 0x02;
    // frame size matching the FSCI
    private     int     fsc = 32;



    //---------------------------------------------------------------
    // TA1: the baud-rate byte
    private     Byte    ta1 = null;
    // bits of the TA1
    private     boolean divisor = true;
    // boolean true is 1, a support for 8,4,2 is given
    private     boolean ds8indicator = false;
    /**
     * ds8indicator, ds4indicator and ds2indicator follow TA1 bits 0x40, 0x20 and 0x10.
     */
    private     boolean ds4indicator = false;
    private     boolean ds2indicator = false;
    // boolean true is 1, a support for 8,4,2 is given
    private     boolean dr8indicator = false;
    /**
     * dr8indicator, dr4indicator and dr2indicator follow TA1 bits 0x04, 0x02 and 0x01.
     */
    private     boolean dr4indicator = false;
    private     boolean dr2indicator = false;

    //---------------------------------------------------------------
    // TB1: the byte for FWI and SFGI
    private     Byte    tb1 = null;
    /**
     * fwi is the high nibble of TB1 and sfgi its low nibble; reset assigns sfgi but not fwi.
     */
    private     int     fwi;
    private     int     sfgi = 0;

    //---------------------------------------------------------------
    // TC1: the byte for CID and NAD support
    private     Byte    tc1 = null;
    /**
     * Defaults of true and false stay in place when the ATS has no TC1; otherwise bits 0x02 and
     * 0x01 of TC1 set them.
     */
    private     boolean cidIndicator = true;
    private     boolean nadIndicator = false;

    //---------------------------------------------------------------
    // CRC1: checksum of ATS without CRC1 and CRC2
    private     Byte    crc1 = null;

    //---------------------------------------------------------------
    // CRC2: checksum of ATS without CRC1 and CRC2
    private     Byte    crc2 = null;

    // FSC values indexed by FSCI
    private static int[] fscTable = { 16, 24, 32, 40, 48, 64, 96, 128, 256, 0, 0, 0, 0, 0, 0, 0 };

    /** Constructor. Resets all fields. */
    public ATRTcl()
    {
        // Sets the inherited protocolType to 3, then reset puts the parse fields at their
        // defaults.
        protocolType = 3;
        reset();
    }

    /**
     * Sets the <code>uid</code> and adds a description of it depending on its length:<br>
     * 4 bytes: a first byte of 0x08 shows the remaining bytes, a low nibble below 8 means a
     * proprietary fixed number, anything else is RFU;<br>
     * 7 or 10 bytes: a first byte between 0x01 and 0x7E shows the remaining bytes, else it is illegal.
     * @param uidValue the <code>UID</code> field, if <code>uidValue</code> is null or 0-sized, "none" is recorded
     */
    @Override
    public void setUID(byte[] uidValue)
    {
        String description = "";
        if ((null == uidValue) || (0 >= uidValue.length)) {
            super.addDetail(ATR_HASHKEY_UID, "UID", "none", 0, ATR_HASH_DESCR_UID);
        } else {
            byte[] uidDetail;
            switch (uidValue.length) {
                case 4: {
                    // Example: {08 12 34 56} yields the hex of 12 34 56 as the description.
                    if (0x08 == uidValue[0]) {
                        uidDetail = new byte[uidValue.length - 1];
                        System.arraycopy(uidValue, 1, uidDetail, 0, uidValue.length - 1);
                        description = CardHelper.bytesToHex(uidDetail);
                    } else if (0x08 > (uidValue[0] & 0x0F)) {
                        description = "proprietary fixed number";
                    } else
                    if ((0x18 > uidValue[0]) || (0xF8 < uidValue[0])) {
                        description = "RFU";
                    } else {
                        description = "RFU";
                    }
                    break;
                }
                case 7:
                case 10:
                {
                    // Masked to 0..255, so first bytes from 0x80 up count as 128 and more and fail
                    // the 1..126 test with illegal uid0.
                    short uuid0 = (short)(uidValue[0] & 0xFF);
                    if ((1 <= uuid0) && (126 >= uuid0)) {
                        uidDetail = new byte[uidValue.length - 1];
                        System.arraycopy(uidValue, 1, uidDetail, 0, uidValue.length - 1);
                        description = CardHelper.bytesToHex(uidDetail);
                    } else {
                        description = "illegal uid0";
                    }
                    break;
                }
                default:
                    description = "unknown size";
                    break;
            }
            super.addDetail(ATR_HASHKEY_UID, "UID", description, 0, ATR_HASH_DESCR_UID);
        }
        // Stored after the detail is added, and stored as given, null or empty included.
        uid = uidValue;
    }

    /** Returns the UID Bytes (ISO 14443) representing the unique identifier
     * @return byte[] or null
     */
    @Override
    public byte[] getUID()
    {
        return uid;
    }

    /**
     * Sets the Answer to Request (ATQ) and adds a description of it
     * @param atqValue the ATQ bytes, if null or 0-sized, "none" is recorded
     */
    @Override
    public void setATQ(byte[] atqValue)
    {
        // atqValue[1] is read below, so a non-empty array is expected to hold at least two bytes.
        if ((null != atqValue) && (0 < atqValue.length)) {
            String description = "";
            description = "0x" + CardHelper.bytesToHex(atqValue) + " (";
            description += "prop.Coding: " + (atqValue[0] & 0x0F);
            // The top two bits of the first byte choose the UID size; e.g. 0x44 masks to 0x40
            // (double UID) and gives prop.Coding 4 from its low nibble, while 0xC0 adds no size
            // text.
            switch (atqValue[0] & 0xC0) {
                case 0x00:
                    description += ", single UID";
                    break;
                case 0x40:
                    description += ", double UID";
                    break;
                case 0x80:
                    description += ", triple UID";
                    break;
                // non-existing or reserved unique identifier size code
                case 0xC0:
                default:
                    // nothing to do;
                    break;
            }
            // The bit frame value is the low six bits of the second byte.
            description += ", bit frame: " + (atqValue[1] & 0x3F);
            description += ")";
            super.addDetail(ATR_HASHKEY_ATQ, "ATQ", description, 0, ATR_HASH_DESCR_ATQ);
        } else {
            super.addDetail(ATR_HASHKEY_ATQ, "ATQ", "none", 0, ATR_HASH_DESCR_ATQ);
        }
        atq = atqValue;

    }

    /** Returns the Answer to Request Type A (ATQ).
     * @return byte[] or null
     */
    @Override
    public byte[] getATQ()
    {
        return atq;
    }

    /** set the <code>sak</code> field and adds a description of it.
     * @param sakValue the <code>sak</code> field, if null or 0-sized, "none" is recorded
     */
    @Override
    public void setSAK(byte[] sakValue)
    {
        if ((null != sakValue) && (0 < sakValue.length)) {
            String description = "";
            description = "0x" + CardHelper.bytesToHex(sakValue) + " (";
            // Tested in order: bit 0x04 first. SAK 0x20 has 0x04 clear and a non-zero 0x24 mask,
            // so it reads compliant; 0x08 masks to 0 and reads not compliant.
            if (0 < (sakValue[0] & 0x04)) {
                description += "UID not complete)";
            } else if (0x00 == (sakValue[0] & 0x24)) {
                description += "UID complete, PICC not compliant with ISO/IEC 14443-4)";
            } else {
                description += "UID complete, PICC compliant with ISO/IEC 14443-4)";
            }
            super.addDetail(ATR_HASHKEY_SAK, "SAK", description, 0, ATR_HASH_DESCR_SAK);
        } else {
            super.addDetail(ATR_HASHKEY_SAK, "SAK", "none", 0, ATR_HASH_DESCR_SAK);
        }
        sak = sakValue;
    }

    /** returns the <code>sak</code> field.
     * @return byte[] or null
     */
    @Override
    public byte[] getSAK()
    {
        return sak;
    }

    @Override
    public void setBytes(byte[] bytes)
    {
        // i is the read cursor into atr for the first pass and ends on the first historical byte.
        int i = 0;
        int tdi = -1;

        // Runs before the copy so that no TA1/TB1/TC1, CRC or display text from an earlier parse
        // survives in the fields reset assigns.
        reset();
        atr = (byte[]) bytes.clone();

        // ____________________________________________________________________
        // TL
        tl = (byte)(atr[i++] & 0xff);

        // ____________________________________________________________________
        // T0
        T0 = (byte)(atr[i++] & 0xff);
        // tdi starts as the signed T0 value; only its high nibble drives the walk below.
        tdi = T0.byteValue();

        // parse the interface bytes TA, TB, TC announced by the high nibble
        interfaceBytes = new int[3];
        interfaceCount = 0;
        protocolMask = 0;

        // An array shorter than TL sets atrStatus 1 and ends parsing, after TL and T0 were already
        // read.
        if (atr.length < tl.intValue()) {
            atrStatus = 1;
            return;
        }

        for (int a = 0; a < interfaceBytes.length; a++) {
            interfaceBytes[a] = NA;
        }

        try {
            // stopBit 0x80 ends the inner walk after bits 0x10, 0x20 and 0x40, so each round
            // visits the TA, TB and TC slots and adds three to interfaceCount.
            int stopBit = 1 << 7;
            while ((tdi != NA) && (0 != (tdi & 0xF0))) {
                int tibit = 0x10;
                while (tibit != stopBit) {
                    if (0 != (tdi & tibit)) {
                        // Announced bytes are taken from atr in TA, TB, TC order; e.g. T0 0x78
                        // reads indices 2, 3 and 4 and leaves i at 5.
                        interfaceBytes[interfaceCount] = (atr[i++] & 0xFF);
                    }
                    tibit <<= 1;
                    interfaceCount++;
                }
                // The byte in the last slot of the round becomes the next tdi; if TC was absent it
                // is NA and the walk ends, otherwise its low nibble sets a bit in protocolMask.
                tdi = interfaceBytes[interfaceCount - 1];
                if (0 <= tdi) {
                    protocolMask |= (1 << (tdi & 0x0F));
                }
            }
        } catch (ArrayIndexOutOfBoundsException exc) {
            // Reading past the end of atr or of interfaceBytes lands here and marks status 1
            // before any detail past the earlier ones is added.
            atrStatus = 1;
            return;
        }

        // TL
        aTRdenotation += "TL ";
        aTRInfo += CardHelper.byteToHex(tl.byteValue()) + " ";
        super.addDetail(ATR_HASHKEY_T, "T", "CL", 0, ATR_HASH_DESCR_T);
        // The FSC detail looks up fscTable by T0's low nibble; e.g. 0x78 gives index 8 and 256,
        // while indices 9 to 15 give 0.
        super.addDetail(ATR_HASHKEY_FSCI, "FSC", new StringBuffer().append(fscTable[T0.byteValue() & 0x0F]).toString(), 1,
                ATR_HASH_DESCR_FSCI);
        int td;
        // TA of group 1 always lists 1, and bits 0x10 to 0x40 add DS 2, 4 and 8 while bits 0x01 to
        // 0x04 add DR 2, 4 and 8; e.g. TA 0x77 gives DS 1,2,4,8 and DR 1,2,4,8.
        if (NA != (td = getInterfaceByte(0, 1))) {
            String details = "1";
            if (0 != (td & 0x10)) details += ",2";
            if (0 != (td & 0x20)) details += ",4";
            if (0 != (td & 0x40)) details += ",8";
            super.addDetail(ATR_HASHKEY_DS, "DS", details, 1, ATR_HASH_DESCR_DS);

            String dr = "1";
            if (0 != (td & 0x01)) dr += ",2";
            if (0 != (td & 0x02)) dr += ",4";
            if (0 != (td & 0x04)) dr += ",8";
            // case when same baudrates (symmetric mode) is supported.
            if (0 != (td & 0x80)) dr += " (symmetrical)";
            super.addDetail(ATR_HASHKEY_DR, "DR", dr, 1, ATR_HASH_DESCR_DR);
        }

        int tb;
        if (NA != (tb = getInterfaceByte(1, 1))) {
            int fwiVal = (tb >> 4) & 0x0F;
            final double E = 0.00030206489675516226;
            // Example: TB 0x81 gives fwi 8, so fwt is 256 * E, about 0.0773, shown as 0.077 sec,
            // with SFGI 1. For fwi 0 and 1 Double.toString uses E notation, so the five characters
            // read like 3.020.
            double fwt = E * (1 << fwiVal);
            super.addDetail(ATR_HASHKEY_FWI, "FWI", new StringBuffer().append(fwiVal).toString(), 1, ATR_HASH_DESCR_FWI);
            // The appended zeros keep substring(0, 5) within range when the number text is shorter
            // than five characters.
            String fwtStr = Double.toString(fwt) + "0000";
            fwtStr = fwtStr.substring(0, 5);
            super.addDetail(ATR_HASHKEY_FWT, "FWT", fwtStr + " sec", 1, ATR_HASH_DESCR_FWT);
            super.addDetail(ATR_HASHKEY_SFGI, "SFGI", new StringBuffer().append(tb & 0x0F).toString(), 1, ATR_HASH_DESCR_SFGI);
        }

        int tc;
        if (NA != (tc = getInterfaceByte(2, 1))) {
            // NAD follows bit 0x01 of TC and CID follows bit 0x02, each shown as 1 or 0.
            super.addDetail(ATR_HASHKEY_NAD, "NAD", new StringBuffer().append((0 != (tc & 0x01)) ? "1" : "0").toString(), 1,
                    ATR_HASH_DESCR_NAD);
            super.addDetail(ATR_HASHKEY_CID, "CID", new StringBuffer().append((0 != (tc & 0x02)) ? "1" : "0").toString(), 1,
                    ATR_HASH_DESCR_CID);
        }

        // starts HISTORICAL BYTES
        int endpos = atr[0]/*TL*/ - i;
        int pos = endpos;

        histChars = new byte[pos];
        System.arraycopy((byte[]) atr, i, histChars, 0, pos);
        super.addDetail(ATR_HASHKEY_HISTCHARS, "Hist", new String(histChars), 1, ATR_HASH_DESCR_HISTCHARS);

        // The second pass restarts at T0 (index 1) and steps through the TA1, TB1 and TC1 bytes in
        // the same order the first pass consumed them.
        pos = 1;
        aTRdenotation += "T0 ";
        aTRInfo += CardHelper.byteToHex((byte) atr[pos]) + " ";

        // the format byte T0 is extracted
        TC1indicator = ((T0.byteValue() & 0x40) > 0);
        TB1indicator = ((T0.byteValue() & 0x20) > 0);
        TA1indicator = ((T0.byteValue() & 0x10) > 0);
        fsci = T0.byteValue() & 0x0F;
        // FSCI 9 to 15 fall to 256 in this field, while the FSC detail above showed 0 for them.
        switch (fsci) {
            case 0:
                fsc = 16;
                break;
            case 1:
                fsc = 24;
                break;
            case 2:
                fsc = 32;
                break;
            case 3:
                fsc = 40;
                break;
            case 4:
                fsc = 48;
                break;
            case 5:
                fsc = 64;
                break;
            case 6:
                fsc = 96;
                break;
            case 7:
                fsc = 128;
                break;
            case 8:
                fsc = 256;
                break;
            default:
                fsc = 256;
                break;
        }

        // ____________________________________________________________________
        // TA1
        if (TA1indicator) {
            pos++;

            // Each present byte advances pos by one; if that runs off the array, the message goes
            // to errorReport and atrStatus becomes 1.
            if (atr.length <= pos) {
                errorReport += "ATS is to short, TA(1) byte is expected";
                atrStatus = 1;
                return;
            }

            aTRdenotation += "TA(1) ";
            aTRInfo += " " + CardHelper.byteToHex((byte) atr[pos]) + "   ";

            ta1 = new Byte(atr[pos]);

            // Bit 0x80 of TA1 sets divisor; the DS and DR flags below read the same bits as the
            // DS/DR detail.
            divisor = ((ta1.byteValue() & 0x80) > 0);

            ds8indicator = ((ta1.byteValue() & 0x40) > 0);
            ds4indicator = ((ta1.byteValue() & 0x20) > 0);
            ds2indicator = ((ta1.byteValue() & 0x10) > 0);

            dr8indicator = ((ta1.byteValue() & 0x04) > 0);
            dr4indicator = ((ta1.byteValue() & 0x02) > 0);
            dr2indicator = ((ta1.byteValue() & 0x01) > 0);
        }

        // ____________________________________________________________________
        // TB1
        if (TB1indicator) {
            pos++;

            if (atr.length <= pos) {
                errorReport += "ATS is to short, TB(1) byte is expected";
                atrStatus = 1;
                return;
            }

            aTRdenotation += "TB(1) ";
            aTRInfo += " " + CardHelper.byteToHex((byte) atr[pos]) + "   ";

            tb1 = new Byte(atr[pos]);

            // Same split as the FWI and SFGI details above: high nibble, then low nibble.
            fwi = (tb1.byteValue() & 0xF0) >> 4;
            sfgi = tb1.byteValue() & 0x0F;
        }

        // ____________________________________________________________________
        // TC1
        if (TC1indicator) {
            pos++;

            if (atr.length <= pos) {
                errorReport += "ATS is to short, TC(1) byte is expected";
                atrStatus = 1;
                return;
            }

            aTRdenotation += "TC(1) ";
            aTRInfo += " " + CardHelper.byteToHex((byte) atr[pos]) + "   ";

            tc1 = new Byte(atr[pos]);
            cidIndicator = ((tc1.byteValue() & 0x02) > 0);
            nadIndicator = ((tc1.byteValue() & 0x01) > 0);
        }

        // ____________________________________________________________________
        // HISTORICAL BYTES
        if (histChars.length > 0) {
            // Each historical byte adds a label T1, T2, ... and its hex value; from the tenth byte
            // on (k of 9 and up) two spaces follow instead of one.
            for (int k = 0; k < histChars.length; k++) {
                aTRdenotation += ("T" + (k + 1)) + " ";
                aTRInfo += CardHelper.byteToHex(histChars[k]);

                if (k < 9) {
                    aTRInfo += " ";
                } else {
                    aTRInfo += "  ";
                }
            }
        }

        // ____________________________________________________________________
        // CRC1
        if (atr.length > tl.intValue()/*TL*/) {
            // The Byte tl is unboxed to its int value and used as the index of CRC1.
            pos = tl;
            aTRdenotation += "CRC1 ";
            aTRInfo += CardHelper.byteToHex((byte) atr[pos]) + "   ";

            crc1 = new Byte(atr[pos]);
        }

        // ____________________________________________________________________
        // CRC2
        if (atr.length > tl.intValue()/*TL*/ + 1) {
            aTRdenotation += "CRC2 ";
            aTRInfo += CardHelper.byteToHex((byte) atr[(byte) (pos + 1)]) + "   ";

            crc2 = new Byte(atr[(byte) (pos + 1)]);
        }
    }

    public Byte getTL()
    {
        return tl;
    }

    @Override
    public boolean getTD1indicator()
    {
        // Returns false in every case; setBytes does not record a TD1 indicator here.
        return false;
    }

    public boolean getTA1indicator()
    {
        return TA1indicator;
    }

    public boolean getTB1indicator()
    {
        return TB1indicator;
    }

    public boolean getTC1indicator()
    {
        return TC1indicator;
    }

    /**
     * Before any parse, or after reset, FSCI is 2 and FSC is 32.
     */
    public int getFSCI()
    {
        return fsci;
    }

    public int getFSC()
    {
        return fsc;
    }

    public Byte getTA1()
    {
        return ta1;
    }

    public boolean getDivisor()
    {
        return divisor;
    }

    public boolean getDS8indicator()
    {
        return ds8indicator;
    }

    public boolean getDS4indicator()
    {
        return ds4indicator;
    }

    public boolean getDS2indicator()
    {
        return ds2indicator;
    }

    public boolean getDR8indicator()
    {
        return dr8indicator;
    }

    public boolean getDR4indicator()
    {
        return dr4indicator;
    }

    public boolean getDR2indicator()
    {
        return dr2indicator;
    }

    public Byte getTB1()
    {
        return tb1;
    }

    public int getFWI()
    {
        return fwi;
    }

    public int getSFGI()
    {
        return sfgi;
    }

    public Byte getTC1()
    {
        return tc1;
    }

    public boolean getCIDindicator()
    {
        return cidIndicator;
    }

    public boolean getNADindicator()
    {
        return nadIndicator;
    }

    public Byte getCRC1()
    {
        return crc1;
    }

    public Byte getCRC2()
    {
        return crc2;
    }

    @Override
    public String getType() 
    {
        return new String("ATS");
    }

    ///////////////////////////////////////////////////
    // private helper methods
    ///////////////////////////////////////////////////
    /** Returns an interface byte.
     * @param i 0..3 for TA..TD
     * @param j group number, starting at 1
     * @return the byte value or NA if it is not present
     * @throws ArrayIndexOutOfBoundsException if <code>i</code> or <code>j</code> are out
     * of scope
     */
    private int getInterfaceByte(int i, int j)
    {
        int index = 0;
        // Group j starts at slot 4*(j-1). An i outside 0..3 throws, and a group the parse did not
        // reach returns NA.
        if ((0 > i) || (3 < i) || (0 > j)) {
            throw new ArrayIndexOutOfBoundsException(
                    "Bad T[ABCD](i) index: " + i + " for i = " + j + "; j = " + index);
        }
        // With j of 1 the index is 0, so slot i comes back directly once a round was walked; when
        // T0's high nibble is zero, interfaceCount stays 0 and NA comes back.
        if ((index = 4 * (j - 1)) >= interfaceCount) {
            return NA;
        }
        return interfaceBytes[index + i];
    }

    private void reset()
    {
        // Empties the display strings and restores the parse fields to their defaults;
        // interfaceBytes, interfaceCount and protocolMask are reassigned in setBytes instead.
        atr = null;
        aTRInfo = "";
        aTRdenotation = "";
        errorReport = "";

        tl = null;
        T0 = null;
        TC1indicator = false;
        TB1indicator = false;
        TA1indicator = false;
        fsci = 0x02;
        fsc = 32;
        ta1 = null;
        divisor = true;
        ds8indicator = false;
        ds4indicator = false;
        ds2indicator = false;
        dr8indicator = false;
        dr4indicator = false;
        dr2indicator = false;

        tb1 = null;
        sfgi = 0;
        tc1 = null;
        cidIndicator = true;
        nadIndicator = false;
        histChars = null;

        crc1 = null;
        crc2 = null;
    }


}
