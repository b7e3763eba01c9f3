package com.ibm.jc;

import static org.junit.Assert.assertEquals;

import java.util.HexFormat;

import org.junit.Test;

/** The DES receipt that DES DAP blocks and delegated management receipts rest on. */
public class SecurityDomainTest {

    @Test
    public void receiptIsTheRetailMacOfThePaddedData() {
        HexFormat hex = HexFormat.of();
        OPKey key = new OPKey(0x71, 1, 129, hex.parseHex("404142434445464748494A4B4C4D4E4F"));
        byte[] data = hex.parseHex("000102030405060708090A0B0C0D0E0F10111213");
        assertEquals("6c8e69a1a4550e80", hex.formatHex(SecurityDomain.generateReceipt(data, 0, data.length, key)));
    }
}
