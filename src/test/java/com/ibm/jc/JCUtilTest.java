/*
 * Pins down how JCUtil reads the status word from the last two bytes of a response. check9000
 * hands back the very same array when they are 90 00, and any other status word becomes a
 * JCException carrying that word as errorCode and the response as apdu. A null or one-byte
 * response fails with errorCode -4.
 */
package com.ibm.jc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Status word rules the card commands rest on. */
public class JCUtilTest {

    @Test
    public void check9000PassesTheResponseWithItsStatusWord() {
        byte[] r = {0x6F, 0x00, (byte) 0x90, 0x00};
        assertSame(r, JCUtil.check9000(r));
        assertEquals(0x9000, JCUtil.getStatus(r));
    }

    @Test
    public void otherStatusWordIsTheErrorCodeWithTheWholeResponse() {
        byte[] r = {0x01, 0x02, 0x63, 0x10};
        try {
            JCUtil.check9000(r);
            fail();
        } catch (JCException e) {
            assertEquals(0x6310, e.errorCode);
            assertSame(r, e.apdu);
        }
    }

    @Test
    public void responseWithoutStatusWordIsAnUnexpectedResponse() {
        for (byte[] r : new byte[][] {null, {(byte) 0x90}}) {
            try {
                JCUtil.getStatus(r);
                fail();
            } catch (JCException e) {
                assertEquals(-4, e.errorCode);
            }
        }
    }
}
