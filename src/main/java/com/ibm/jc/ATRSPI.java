/*
 * Decodes an SPI answer to reset, built from tag-length-value entries, into named details held by
 * the ATR base class. setBytes keeps a copy of the raw bytes and records the interface type first.
 * It then walks the entries one by one: tags B8 to BC yield version, EDC, WTX, bitrate, protocol,
 * APDU type, historical or ID details, and any other tag sets the status and is skipped. The UID,
 * ATQ and SAK accessors do nothing here, and getType reports ATR.
 */
package com.ibm.jc;

/**
 * Class representing and parsing an SPI Answer to Reset (ATR).
 */
public class ATRSPI extends ATR
{
    /**
     * Keys under which setBytes stores each detail through addDetail; the matching ATR_HASH_DESCR_
     * strings below are passed as the description of the same detail.
     */
    public static final String ATR_HASHKEY_T                = "1";
    public static final String ATR_HASHKEY_VERS             = "2";
    public static final String ATR_HASHKEY_EDC              = "3";
    public static final String ATR_HASHKEY_WTX              = "4";
    public static final String ATR_HASHKEY_BITRATE          = "5";
    public static final String ATR_HASHKEY_PROT             = "6";
    public static final String ATR_HASHKEY_DEFPROT          = "7";
    public static final String ATR_HASHKEY_APDU             = "8";
    public static final String ATR_HASHKEY_HISTCHARS        = "9";
    public static final String ATR_HASHKEY_IDCHARS          = "10";

    public static final String ATR_HASH_DESCR_T             = "protocol/interface type";
    public static final String ATR_HASH_DESCR_VERS          = "version of the protocol interface";
    public static final String ATR_HASH_DESCR_EDC           = "error detection code support";
    public static final String ATR_HASH_DESCR_WTX           = "waiting time extension delay time";
    public static final String ATR_HASH_DESCR_BITRATE       = "SPI transmission bitrate";
    public static final String ATR_HASH_DESCR_PROT          = "protocol specification";
    public static final String ATR_HASH_DESCR_DEFPROT       = "default protocol specification";
    public static final String ATR_HASH_DESCR_APDU          = "supported APDU type";
    public static final String ATR_HASH_DESCR_HISTCHARS     = "historical character (JCOP Version)";
    public static final String ATR_HASH_DESCR_IDCHARS       = "ID- characters";

    public ATRSPI()
    {
        // Sets the protocolType field inherited from ATR to 5; ATRTcl sets 3 in its constructor.
        protocolType = 5;
    }

    /**
     * This class keeps no UID, ATQ or SAK: the setters discard their input and the getters return
     * null.
     */
    @Override
    public void setUID(byte[] newuid){};
    @Override
    public byte[] getUID(){return null;};
    @Override
    public void setATQ(byte[] newatq){};
    @Override
    public byte[] getATQ(){return null;};
    @Override
    public void setSAK(byte[] newsak){};
    @Override
    public byte[] getSAK(){return null;};

    @Override
    public void setBytes(byte[] bytes)
    {
        // Holds the copied bytes of an ID entry; the other tags do not use it.
        byte[] buffer;
        byte lentotal;
        // A copy, so later changes to the caller's array do not alter what was parsed.
        atr = (byte[])bytes.clone();

        // Recorded before the loop, so it is present even when no tag in the input is recognised.
        super.addDetail(ATR_HASHKEY_T, "T", "SPI", 0, ATR_HASH_DESCR_T);

        int pos = 0;
        int endpos = atr.length; // exclusive!
        // At the top of each round pos points at a tag byte; every case leaves it on the last byte
        // of its entry, and the pos++ at the bottom moves to the next tag.
        while (pos < endpos) // endpos is exclusive!
        {
            // each entry is tag, length and value; after reading the length, pos points to the length byte
            switch (atr[pos])
            {
                // interface version, EDC, WTX and bitrate
                case (byte) 0xB8:
                    // Example: B8 04 01 01 05 02 gives lentotal 4 with pos at 1, Vers from 01, EDC
                    // LRC, tWTX 500, bitrate index 2 (2000kBit); pos then becomes 5, and 6 after
                    // the final increment.
                    lentotal = atr[++pos];
                    if (lentotal >= 2) {
                        super.addDetail(ATR_HASHKEY_VERS, "Vers", ATR.toHex(atr[pos+1], 2), 1, ATR_HASH_DESCR_VERS);
                        // The byte after the version selects LRC only when it is exactly 1; any
                        // other value records none.
                        if (atr[pos+2] == 1)
                                super.addDetail(ATR_HASHKEY_EDC, "EDC", "LRC", 1, ATR_HASH_DESCR_EDC);
                            else
                                super.addDetail(ATR_HASHKEY_EDC, "EDC", "none", 1, ATR_HASH_DESCR_EDC);
                    }
                    // The byte is compared signed, so values 0x80 to 0xFF are negative, fall below
                    // 11, and record 500 as well.
                    if (lentotal >= 3)
                        if (atr[pos+3] < 11)
                            super.addDetail(ATR_HASHKEY_WTX, "tWTX", "500", 1, ATR_HASH_DESCR_WTX);
                        else super.addDetail(ATR_HASHKEY_WTX, "tWTX", "RFU", 1, ATR_HASH_DESCR_WTX);
                    if (lentotal >= 4) {
                        // Bitrate table indexed by the fourth value byte: index 0 is 500 and index
                        // 6 is 12000.
                        int bit[] = {500,1000,2000,5000,8000,10000,12000};
                        // Bytes from 0x80 up are negative and bytes 7 and up overflow the table;
                        // both cases record illegal instead of indexing bit.
                        if ((atr[pos+4] >= bit.length) || (atr[pos+4] < 0))
                            super.addDetail(ATR_HASHKEY_BITRATE, "bitrate", "illegal", 1, ATR_HASH_DESCR_BITRATE);
                        else super.addDetail(ATR_HASHKEY_BITRATE, "bitrate", bit[atr[pos+4]] + "kBit", 1, ATR_HASH_DESCR_BITRATE);
                    }
                    // Masking with 0xFF reads the length as unsigned, so a length such as 0x90
                    // skips 144 bytes rather than moving backwards.
                    pos += lentotal & 0xFF;
                    break;

                // protocol specification
                case (byte) 0xB9:
                    lentotal = atr[++pos];
                    if (lentotal >= 2)
                        {
                            // The first value byte is the protocol and the second is the default
                            // protocol; a value of 1 means 7816-3 and anything else means out of
                            // scope.
                            if (atr[pos+1] == 1)
                                super.addDetail(ATR_HASHKEY_PROT, "Prot", "7816-3", 1, ATR_HASH_DESCR_PROT);
                            else super.addDetail(ATR_HASHKEY_PROT, "Prot", "out of scope", 1, ATR_HASH_DESCR_PROT);
                            if (atr[pos+2] == 1)
                                super.addDetail(ATR_HASHKEY_DEFPROT, "Def.Prot", "7816-3", 1, ATR_HASH_DESCR_DEFPROT);
                            else super.addDetail(ATR_HASHKEY_DEFPROT, "Def.Prot", "out of scope", 1, ATR_HASH_DESCR_DEFPROT);
                    }
                    pos += lentotal & 0xFF;
                    break;

                // supported APDU type
                case (byte) 0xBA:
                    lentotal = atr[++pos];
                    // A zero value byte means short APDUs only; any non-zero value means short
                    // plus extended.
                    if (lentotal >= 1)
                        if (atr[pos+1] == 0) super.addDetail(ATR_HASHKEY_APDU, "APDU Type", "Short APDUs", 1, ATR_HASH_DESCR_APDU);
                            else super.addDetail(ATR_HASHKEY_APDU, "APDU Type", "Short + Ext. APDUs", 1, ATR_HASH_DESCR_APDU);
                    pos += lentotal & 0xFF;
                    break;

                // ATR HISTORY
                case (byte) 0xBB:
                    lentotal = atr[++pos];
                    if (lentotal > 0)
                        {
                            // Fills the inherited histChars field with the entry's value bytes;
                            // the detail text comes from the platform default charset.
                            histChars = new byte[lentotal];
                            System.arraycopy(atr,pos+1,histChars,0,lentotal);
                            super.addDetail(ATR_HASHKEY_HISTCHARS, "Hist", new String(histChars), 1, ATR_HASH_DESCR_HISTCHARS);
                        }
                    pos += lentotal & 0xFF;
                    break;

                // ID
                case (byte) 0xBC:
                    lentotal = atr[++pos];
                    if (lentotal > 0)
                    {
                            buffer = new byte[lentotal];
                            System.arraycopy(atr,pos+1,buffer,0,lentotal);
                            super.addDetail(ATR_HASHKEY_IDCHARS, "ID", new String(buffer), 1, ATR_HASH_DESCR_IDCHARS);
                    }
                    pos += lentotal & 0xFF;
                    break;

                // unknown tags set the status and are skipped
                default:
                    // Status 4 marks an unknown tag; its length byte is still read, so parsing
                    // resumes at the next entry.
                    atrStatus = 4;
                    lentotal = atr[++pos];
                    pos += lentotal & 0xFF;
                    break;
            }
            pos++;
        }
    }

    @Override
    public String getType()
    {
        // ATRTcl returns ATS here, which lets callers tell the two answer kinds apart.
        return new String("ATR");
    }
}
