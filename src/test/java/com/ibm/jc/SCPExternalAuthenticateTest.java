package com.ibm.jc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.ibm.jc.tools.CardHelper;

/** EXTERNAL AUTHENTICATE built for a caller that sends it itself, a path no shell command takes. */
public class SCPExternalAuthenticateTest {

    @Test
    public void builtApduCarriesTheMacAndTheSessionKeepsTheLevel() throws Exception {
        byte[] macKey = CardHelper.parseHex("404142434445464748494A4B4C4D4E4F");
        byte[] hostCryptogram = CardHelper.parseHex("1122334455667788");

        SCPversion01 scp01 = new SCPversion01(SCPversion01.SCP_01_05);
        scp01.sessionState = SCP.SESSION_OK;
        scp01.hostCryptogram = hostCryptogram;
        scp01.macKey = macKey;
        byte[] apdu = scp01.getExternalAuthenticationAPDU(SCP.APDU_CMAC_CDECRYTION);
        // C-MAC of SCP01: last block of 3DES-CBC with a zero ICV over the padded command
        Cipher des3 = Cipher.getInstance("DESede/CBC/NoPadding");
        des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CardHelper.concat(macKey, Arrays.copyOf(macKey, 8)), "DESede"),
                new IvParameterSpec(new byte[8]));
        byte[] cbc = des3.doFinal(CardHelper.parseHex("84820300101122334455667788800000"));
        assertArrayEquals(CardHelper.concat(CardHelper.parseHex("84820300101122334455667788"),
                Arrays.copyOfRange(cbc, 8, 16)), apdu);
        scp01.processExternalAuthenticationAPDUResponse(new byte[] { (byte) 0x90, 0 });
        assertEquals(0x83, scp01.getMessageMode());

        SCPversion02 scp02 = new SCPversion02();
        scp02.init(0, 0, new JCApplet());
        scp02.sessionState = SCP.SESSION_OK;
        scp02.hostCryptogram = hostCryptogram;
        scp02.macKey = macKey;
        scp02.getExternalAuthenticationAPDU(SCP.APDU_CMAC_CDECRYTION);
        scp02.processExternalAuthenticationAPDUResponse(new byte[] { (byte) 0x90, 0 });
        assertEquals(0x83, scp02.getMessageMode());
    }
}
