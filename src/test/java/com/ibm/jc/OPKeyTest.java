package com.ibm.jc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

/** PUT KEY key data blocks: encrypted key under the key encryption key and the check value. */
public class OPKeyTest {
    private static final HexFormat HEX = HexFormat.of();
    private static final byte[] KEY = HEX.parseHex("404142434445464748494A4B4C4D4E4F");
    private static final byte[] KEK = HEX.parseHex("00112233445566778899AABBCCDDEEFF");

    private static String encode(OPKey key, int variant, int scp) {
        byte[] buf = new byte[40];
        int end = key.encodeKey(buf, 2, KEK, variant, scp);
        return HEX.formatHex(Arrays.copyOfRange(buf, 2, end));
    }

    @Test
    public void desKeyBlockEcbAndCbc() {
        OPKey des = new OPKey(1, 1, 129, KEY);
        assertEquals("10" + "ec7d057f48ecd963983d530214cbc40f" + "03" + "8baf47", encode(des, 1, 2));
        assertEquals("10" + "ec7d057f48ecd9637d00397423d1bd20" + "03" + "8baf47", encode(des, 2, 2));
        assertEquals(0x80, des.getKeyType(1));
        assertEquals(129, des.getKeyType(0));
    }

    @Test
    public void aesKeyBlockUnderScp03() {
        OPKey aes = new OPKey(1, 1, 136, KEY);
        assertEquals("11" + "10" + "32aac77881c62b9a9bc1141ca24e6e0d" + "03" + "504a77", encode(aes, 3, 3));
    }

    @Test
    public void rsaPublicKeyForDapLayout() {
        byte[] mat = new byte[131];
        Arrays.fill(mat, 0, 128, (byte) 0x5A);
        mat[128] = 1; mat[130] = 1;
        byte[] buf = new byte[133];
        OPKey rsa = new OPKey(0x73, 1, 161, mat);
        assertEquals(128, rsa.getByteLength());
        assertEquals(133, rsa.encodeKey(buf, 0, null, 0));
        assertEquals(3, buf[129]);
        assertArrayEquals(new byte[] {1, 0, 1}, Arrays.copyOfRange(buf, 130, 133));
    }
}
