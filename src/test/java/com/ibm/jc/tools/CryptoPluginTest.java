/*
 * Drives the crypto plugin's commands through JCShell as typed lines and checks what they print or
 * leave in shell variables. Every line goes through error(), which clears the shared buffer, feeds
 * the line to the shell and returns only that line's output. ok() fails when that output contains
 * the "jcshell:" prefix, so a command whose trailing expected value does not match fails too.
 * start() must run first: it points the shell at the buffer and registers the plugin. keygen and
 * sign then read their results back with getVariable.
 */
package com.ibm.jc.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import org.junit.Before;
import org.junit.Test;

import standin.CardServer;

/**
 * The Crypto plugin's commands typed at jcshell's prompt. Expected values were computed beforehand with openssl
 * (and Python's cryptography on OpenSSL for RSA and EC).
 */
public class CryptoPluginTest {

    /**
     * Hex keys of 8, 16 and 24 bytes, each made by appending 16 hex digits to the previous one, so
     * K8 is the first third of K24.
     */
    static final String K8 = "0123456789ABCDEF", K16 = K8 + "FEDCBA9876543210", K24 = K16 + "0011223344556677";
    /**
     * A 16-byte AES key.
     */
    static final String AES = "000102030405060708090A0B0C0D0E0F";
    // RSA 512 bit key, its CRT parts and signatures of "hello world" (SHA-1, SHA-256)
    static final String N = "CF1139C7CB8F62FFBE412A2AE3F7E0B2A603ED5071E0AA4FE3AEE8EE12DDE29F2FC709950FA3701FD615FF2712F2FAA54DDBD5B9889A47A0541BACCE5AE483FF",
            D = "0EA0F2EA109182B6FAA3F3ECAFCA554F89B7014F0B9C89ABB73426349B949D6BECF9BC72E495995F86A9EA80FFD0B4D4BF5E863627BC6F971616E486C44F58B1",
            P = "FA065DC78EAFB373FB86B30395DC68583F3D6332C4CDF7DB5C1168ED99422713",
            Q = "D4040C4E9B934F92F872B3D0A4EA14D1BEEDC23824A2E152C114D8DA2F8C30E5",
            DP = "7C8B8B4F8AEE4F10296D51E329559FCCC5C3C89453A0DE24B15A22D0A895616D",
            DQ = "7D99DC54A153F6DB41B66A125BF094DEE136674DED5E55103A74883751DDC285",
            QI = "9B02797F824F7FE42D5505657825236CA5B6A25E57A11A74AD53B4DAA924E410",
            SIG1 = "518C05D9613F0330E7D02113E80C576DE2BC8BBE6D0FB7FAC26C70AA9D1C10889690C68F4B5BF4DAD6BAB8CF1519155A5575CDC7562087FA27DE41026FDAE46E",
            SIG2 = "A70784CFA4290D0730E28DF9A6EAC78371383B6D7E98EEAC91E8D9777558C78D430ADD22A2FEA726298CC9A6DAAF3F8746AC6E96E5544B6E5823384E021703BE",
            PUB = "#(" + N + ")#(010001)", PRIV = "#(" + N + ")#(" + D + ")";
    // P-256 key pair with an ECDSA signature of "hello world", and a second public key
    static final String ED = "1122334455667788990011223344556677889900112233445566778899001122",
            EX = "6413E370318A922CECFAA94BA2188DD419F586356FA774C766CD6C450295FEE9",
            EY = "5DCE9CE0557B0A8F1CEF5C663F362CFFFC910E3094AFC82BBBC7A0A92B0B6BDB",
            ER = "EF245F858B13D4803AA120FD123CA9998DDE1EF07008C21B909C1DB2090DC4CE",
            ES = "290D96A9315C388A2988DC8B08684C2A3D4AA77F73BB87E14E8AA93EC77BBD1E",
            PD = "0102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F20",
            PX = "515C3D6EB9E396B904D3FECA7F54FDCD0CC1E997BF375DCA515AD0A6C3B4035F",
            PY = "4536BE3A50F318FBF9A5475902A221502BEF0D57E08C53B2CC0A56F17D9F9354";

    /**
     * Holds only the output of the last line run, because error() resets it; the assertion
     * messages print it.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        // Runs before each test, so the shell prints into this test instance's own buffer.
        JCShell.initialize(new PrintStream(out, true), new String[] {"-n"});
        // Registers the plugin under the name crypto. That name is the prefix of every command
        // below and the name that /applet selects in sessionKeyIsTheDefault.
        ok("/register crypto A000000003000000 Crypto");
    }

    /** Runs each line at the prompt; fails when one reports an error (a result not matching its pattern too). */
    void ok(String... lines) {
        // Stops at the first failing line; the message shows that line and its output.
        for (String l : lines)
            assertFalse(l + "\n" + out, error(l).contains("jcshell:"));
    }

    String error(String line) {
        // The buffer is reset first so the returned text belongs to this line alone. The boolean
        // from lineInput is not used; callers search the text instead.
        out.reset();
        JCShell.lineInput(line);
        return out.toString();
    }

    @Test
    public void encrypt() {
        // The last word of each line is the expected result. The first two lines share the first
        // block B4CC3FD9D8D95214, since key and first 8 data bytes agree; they differ only in the
        // second block, which holds the 3 remaining bytes plus padding. The RSA NOPAD input is 64
        // bytes, the modulus size, and its leading 00 keeps it below N. PKCS1 and OAEP lines give
        // no expected ciphertext; the next line decrypts ${last.return} back to |secret.
        ok("crypto:encrypt -k " + K8 + " 112233445566778899AABB B4CC3FD9D8D95214A4D9BCAD904780CD",
                "crypto:encrypt -m DES -k " + K8 + " -p M1 112233445566778899AABB B4CC3FD9D8D952145267AAF2C03D3D51",
                "crypto:encrypt -m DES/CBC -k " + K8 + " -i 1020304050607080 112233445566778899AABB E68F791BAB16D4E68A62EE88BBCFA568",
                "crypto:encrypt -m DES/CBC -k " + K16 + " -p NOPAD 11223344556677889900AABBCCDDEEFF 3EB3B72576BBBE832CAAF7C756DBCAC2",
                "crypto:encrypt -m DES/ECB -k " + K24 + " 11 7DC4064AF9417114",
                "crypto:encrypt -m AES -k " + AES + " -p NOPAD 00112233445566778899AABBCCDDEEFF 69C4E0D86A7B0430D8CDB78070B4C55A",
                "crypto:encrypt -m AES/ECB -k " + AES + " -p M4 00112233445566778899AABB E849971D6C1605A38A051AC52155408A",
                "crypto:encrypt -m AES/CBC -k " + AES + " -i 0F0E0D0C0B0A09080706050403020100 -p M4 00112233445566778899AABB B52B9FE1CCB2B6EA71D644FA21ABAD9E",
                "crypto:encrypt -m AES/CBC -k " + AES + " -p PKCS7 00112233445566778899AABB A800597A8466C1BA7F7D553110C8EECE",
                "crypto:encrypt -m RSA -k " + PUB + " -p NOPAD 00" + "11".repeat(63)
                        + " A7951BAB3CF975C6AB4043510DFB9A2BA2DD8FA9F5715AF82DA21F28689A93BA602B10DA5E7C2C27E80D4FAEBE484F6695A5BECA9E3BF81DBBD91F7B196E9A7C",
                "crypto:encrypt -m RSA -k " + PUB + " -p PKCS1 |secret", "crypto:decrypt -m RSA -k " + PRIV + " -p PKCS1 ${last.return} |secret",
                "crypto:encrypt -m RSA -k " + PUB + " -p OAEP |secret", "crypto:decrypt -m RSA -k " + PRIV + " -p OAEP ${last.return} |secret");
        // 0123456789ABCD is only 7 bytes.
        assertTrue(out.toString(), error("crypto:encrypt -m DES -k 0123456789ABCD 11").contains("DES key must be 8, 16 or 24 bytes long"));
    }

    @Test
    public void decrypt() {
        // The M3 ciphertext is the M1 one with one extra leading block, F7B9F51FDC1C60C2: the
        // encrypted length block that M3 puts first (see pad). Decryption removes it and returns
        // the 11 data bytes.
        ok("crypto:decrypt -k " + K8 + " B4CC3FD9D8D95214A4D9BCAD904780CD 112233445566778899AABB",
                "crypto:decrypt -m DES -k " + K8 + " -p M3 F7B9F51FDC1C60C2B4CC3FD9D8D952145267AAF2C03D3D51 112233445566778899AABB",
                "crypto:decrypt -m AES -k " + AES + " -p NOPAD 69C4E0D86A7B0430D8CDB78070B4C55A 00112233445566778899AABBCCDDEEFF",
                "crypto:decrypt -m AES/ECB -k " + AES + " -p M4 E849971D6C1605A38A051AC52155408A 00112233445566778899AABB",
                "crypto:decrypt -m AES/CBC -k " + AES + " -i 0F0E0D0C0B0A09080706050403020100 -p M4 B52B9FE1CCB2B6EA71D644FA21ABAD9E 00112233445566778899AABB",
                "crypto:decrypt -m AES/CBC -k " + AES + " -p PKCS7 A800597A8466C1BA7F7D553110C8EECE 00112233445566778899AABB",
                "crypto:decrypt -m RSA -k " + PRIV + " -p NOPAD A7951BAB3CF975C6AB4043510DFB9A2BA2DD8FA9F5715AF82DA21F28689A93BA602B10DA5E7C2C27E80D4FAEBE484F6695A5BECA9E3BF81DBBD91F7B196E9A7C 00" + "11".repeat(63),
                "crypto:decrypt -m RSA -k " + PRIV + " -p PKCS1 5252ADDD2A7343EA6A9003E5BE107D3940ABCF07BF836CADD83292E06BF8427EC0EC70A348331F725C10C6D2B47E576DFC123C2412FDE584FA490E522412A57A |secret",
                "crypto:decrypt -m RSA -k " + PRIV + " -p OAEP C5DF766261A59900AA8589F3DEDEF9082FE70EB7985517F2886999E9A73569B8E1C12F02E967EC4789382ADDAAC02855E6E96F986DFF81A8D472CE4FD11B8403 |secret");
    }

    @Test
    public void mac() {
        // The spaces on both sides let the 17 data bytes sit between the options and the expected
        // MAC.
        String data = " 112233445566778899AABBCCDDEEFF0011 ";
        // The last word is the expected MAC. M1 runs with an 8-byte key. M2, M3, M5 and M7 get 16
        // bytes and M4 gets 24. M6 gets K24 followed by 24 more bytes.
        ok("crypto:mac -m M1 -k " + K8 + data + "0FE6C4CA7632F700",
                "crypto:mac -m M1 -k " + K8 + " -i 1020304050607080 -p M1" + data + "07E16E5E6F462FBA",
                "crypto:mac -m M2 -k " + K16 + data + "9BFF2AAF4F084A9D",
                "crypto:mac -k " + K16 + data + "09D6D7782A462951",
                "crypto:mac -m M3 -k " + K16 + " -p M3" + data + "9269579675BA0D88",
                "crypto:mac -m M4 -k " + K24 + data + "47387B02A65161A6",
                "crypto:mac -m M5 -k " + K16 + data + "FBD24BB7FA9F8637",
                "crypto:mac -m M6 -k " + K24 + "F0E1D2C3B4A5968778695A4B3C2D1E0F8899AABBCCDDEEFF" + data + "224B32A2CD911DD9",
                "crypto:mac -m M7 -k 2B7E151628AED2A6ABF7158809CF4F3C 6BC1BEE22E409F96E93D7E117393172A 070A16B46B4D4144F79BDD9DD04A287C");
        // M3 with an 8-byte key is refused by its key length check.
        assertTrue(out.toString(), error("crypto:mac -m M3 -k " + K8 + data).contains("Insufficiant key length provided"));
    }

    /** M4 of one block of data: expected value computed with openssl (DES-ECB steps of ISO 9797-1 MAC algorithm 4). */
    @Test
    public void macM4OfOneBlock() {
        // The 5 data bytes fill a single 8-byte block once padded.
        ok("crypto:mac -m M4 -k " + K24 + " 1122334455 9BD05EFAE0EA31D3");
    }

    @Test
    public void pad() {
        // The default pads 112233 to 8 bytes with 80 and then zeros. M1 fills with zeros only and
        // adds nothing to a full 4-byte block, where M2 adds a whole block 80000000. M3 with -b 16
        // first puts a block ending in 18 (3 bytes = 24 bits), then the zero-filled data. PKCS7
        // adds a whole block of 08 to 8 full bytes.
        ok("crypto:pad 112233 1122338000000000", "crypto:pad -p M1 112233 1122330000000000",
                "crypto:pad -p M1 -b 4 11223344 11223344", "crypto:pad -p M2 -b 4 11223344 1122334480000000",
                "crypto:pad -p M3 -b 16 112233 0000000000000000000000000000001811223300000000000000000000000000",
                "crypto:pad -p M4 -b 16 112233 11223380000000000000000000000000",
                "crypto:pad -p PKCS7 1122334455667788 11223344556677880808080808080808", "crypto:pad -p NOPAD 112233 112233",
                "crypto:encrypt -m DES -k " + K8 + " -p PKCS7 112233445566778899AABB B4CC3FD9D8D95214EEAB5A9EEE76453D");
        // PKCS1 is taken by encrypt for RSA but refused as a padding here.
        assertTrue(out.toString(), error("crypto:pad -p PKCS1 112233").contains("Invalid Padding algorithm selected: PKCS1"));
    }

    @Test
    public void unpad() {
        // Each line undoes a pad case; for example, PKCS7 with -b 16 strips thirteen 0D bytes,
        // since 3 + 13 = 16.
        ok("crypto:unpad 1122338000000000 112233", "crypto:unpad -p M1 1122330000000000 112233",
                "crypto:unpad -p M3 -b 16 0000000000000000000000000000001811223300000000000000000000000000 112233",
                "crypto:unpad -p M4 -b 16 11223380000000000000000000000000 112233",
                "crypto:unpad -p PKCS7 -b 16 1122330D0D0D0D0D0D0D0D0D0D0D0D0D 112233");
        // There is no 80 marker in the block, so the default padding is not found.
        assertTrue(out.toString(), error("crypto:unpad 0000000000000000").contains("Not sufficiant padding data for M2"));
        assertTrue(out.toString(), error("crypto:unpad -p M4 0000000000000000").contains("Invalid padding."));
        // A final byte of 00 is not a valid PKCS7 pad length.
        assertTrue(out.toString(), error("crypto:unpad -p PKCS7 1122330000000000").contains("Invalid padding."));
        // 7 bytes are not a multiple of the 8-byte block.
        assertTrue(out.toString(), error("crypto:unpad 11223380000000").contains("Unaligned input data provided"));
        // The first block states 0x48 = 72 bits, which is 9 bytes, but only 8 bytes follow.
        assertTrue(out.toString(), error("crypto:unpad -p M3 00000000000000481122330000000000").contains("Padding message to long"));
    }

    @Test
    public void hash() {
        // The default hash gives the same digest as -m SHA. The last line's expected value ends in
        // *, so it matches any digest that starts with A9993E36.
        ok("crypto:hash |abc A9993E364706816ABA3E25717850C26C9CD0D89D",
                "crypto:hash -m SHA-256 |abc BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                "crypto:hash -m SHA-384 |abc CB00753F45A35E8BB5A03D699AC65007272C32AB0EDED1631A8B605A43FF5BED8086072BA1E7CC2358BAECA134C825A7",
                "crypto:hash -m SHA-512 |abc DDAF35A193617ABACC417349AE20413112E6FA4E89A97EA20A9EEEE64B55D39A2192992A274FC1A836BA3C23A3FEEBBD454D4423643CE80E2A9AC94FA54CA49F",
                "crypto:hash -m MD5 |abc 900150983CD24FB0D6963F7D28E17F72", "crypto:hash -m MD2 |abc DA853B0D3F88D99B30283A69E6DED6BB",
                "crypto:hash -m SHA |abc A9993E36*");
        // The return value holds the full digest, not the pattern.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", JCShell.getReturnValue()[0]);
        // A leading ! negates the pattern, so the same digest now fails.
        assertTrue(out.toString(), error("crypto:hash |abc !A9993E36*").contains("Result did not match expected value!"));
    }

    @Test
    public void keygen() {
        // Key parts are checked against each other rather than against fixed values.
        ok("crypto:keygen -m RSA -p 010001 -l 512");
        BigInteger[] pub = packed("KEY_RSA_PublicKey"), priv = packed("KEY_RSA_PrivateKey");
        BigInteger p = num("KEY_RSA_PrivateKey_P"), q = num("KEY_RSA_PrivateKey_Q"), d = priv[1];
        assertEquals(p.multiply(q), pub[0]);
        assertEquals(pub[0], priv[0]);
        assertEquals(BigInteger.valueOf(65537), pub[1]);
        // d * e is 1 modulo p - 1, which is what makes d the inverse of e for the p half of a CRT
        // key.
        assertEquals(BigInteger.ONE, d.multiply(pub[1]).mod(p.subtract(BigInteger.ONE)));
        assertEquals(d.mod(p.subtract(BigInteger.ONE)), num("KEY_RSA_PrivateKey_dP"));
        assertEquals(d.mod(q.subtract(BigInteger.ONE)), num("KEY_RSA_PrivateKey_dQ"));
        // The variable ending in PQ holds q^-1 mod p.
        assertEquals(q.modInverse(p), num("KEY_RSA_PrivateKey_PQ"));
        // A fixed private scalar and a fixed public point give a known shared secret.
        ok("crypto:keygen -m ECC -o calcShs -d " + ED + " -x " + PX + " -y " + PY);
        assertEquals("23B2A62965D2D880FE680059118D267A3BB33EB81C13C7E05853309204C4BBAC", JCShell.getVariable("ECC_SharedSecret"));
        // This is a symmetry check: a new private key combined with (PX, PY) must give the same
        // secret as PD combined with the new public key. It relies on (PX, PY) being the public
        // point of PD. s keeps the first secret before the second call overwrites
        // ECC_SharedSecret.
        ok("crypto:keygen -m ECC -o keypairgen", "crypto:keygen -m ECC -o calcShs -d ${KEY_ECC_PrivateKey} -x " + PX + " -y " + PY,
                "s=${ECC_SharedSecret}", "crypto:keygen -m ECC -o calcShs -d " + PD + " -x ${KEY_ECC_PublicKeyX} -y ${KEY_ECC_PublicKeyY}");
        assertEquals(JCShell.getVariable("s"), JCShell.getVariable("ECC_SharedSecret"));
    }

    /**
     * Parses a variable as an unsigned hex number.
     */
    BigInteger num(String var) {
        return new BigInteger(JCShell.getVariable(var), 16);
    }

    /** Modulus and exponent of a key variable [len][modulus][len][exponent]. */
    BigInteger[] packed(String var) {
        String v = JCShell.getVariable(var);
        // The first byte is the modulus length in bytes, times 2 for hex digits. For a 512-bit
        // modulus that byte is 0x40, so n = 128 and the modulus is at [2, 130). The exponent's own
        // length byte at [130, 132) is skipped.
        int n = Integer.parseInt(v.substring(0, 2), 16) * 2;
        return new BigInteger[] {new BigInteger(v.substring(2, 2 + n), 16), new BigInteger(v.substring(4 + n), 16)};
    }

    @Test
    public void sign() {
        // The quotes keep |hello world, space included, as one word.
        String msg = " -i \"|hello world\"";
        // Only the modulus and private exponent are given, with no -h; the result must equal SIG1.
        ok("crypto:sign -m RSA -o genSign" + msg + " -a " + N + " -e " + D);
        assertEquals(SIG1, JCShell.getVariable("SIGNATURE_RSA"));
        // -c adds the CRT parts, and -h SHA2 selects the hash that SIG2 was made with.
        ok("crypto:sign -m RSA -o genSign -c" + msg + " -a " + N + " -l 010001 -e " + D + " -p " + P + " -q " + Q + " -t " + DP + " -u " + DQ
                + " -v " + QI + " -h SHA2");
        assertEquals(SIG2, JCShell.getVariable("SIGNATURE_RSA"));
        assertEquals("TRUE", verify("crypto:sign -m RSA -o verifySign" + msg + " -k " + N + " -l 010001 -g " + SIG2 + " -h SHA2"));
        // A failed check is not a shell error: ok() passes and VERIFY_SIGN reads FALSE, here
        // because the hash differs from the one that was signed.
        assertEquals("FALSE", verify("crypto:sign -m RSA -o verifySign" + msg + " -k " + N + " -l 010001 -g " + SIG2 + " -h SHA1"));
        String ecPub = " -x " + EX + " -y " + EY;
        assertEquals("TRUE", verify("crypto:sign -m ECDSA -o verifySign" + msg + ecPub + " -r " + ER + " -s " + ES));
        // The added ! changes the message, so the same r and s no longer verify.
        assertEquals("FALSE", verify("crypto:sign -m ECDSA -o verifySign -i \"|hello world!\"" + ecPub + " -r " + ER + " -s " + ES));
        // The new signature is checked only by verifying it, not by comparing it with ER and ES.
        ok("crypto:sign -m ECDSA -o genSign" + msg + " -d " + ED);
        assertEquals("TRUE", verify("crypto:sign -m ECDSA -o verifySign" + msg + ecPub + " -r ${SIGNATURE_ECDSA_R} -s ${SIGNATURE_ECDSA_S}"));
    }

    /**
     * Runs a line that must not error and returns the TRUE or FALSE it leaves in VERIFY_SIGN.
     */
    String verify(String line) {
        ok(line);
        return JCShell.getVariable("VERIFY_SIGN");
    }

    /** A curve of another size than P-256 (here P-224): r and s each take half of the signature. */
    @Test
    public void signOnAnotherCurve() {
        // The curve parameters are set as shell variables before keygen and sign, which then use
        // them.
        ok("ECC_CURVEPARAM_P=FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001",
                "ECC_CURVEPARAM_A=FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFE",
                "ECC_CURVEPARAM_B=B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4",
                "ECC_CURVEPARAM_G=04B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34",
                "ECC_CURVEPARAM_N=FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D", "crypto:keygen -m ECC -o keypairgen",
                "crypto:sign -m ECDSA -o genSign -i |abc -d ${KEY_ECC_PrivateKey}");
        // 56 hex digits is 28 bytes, the same length as the order N given above.
        assertEquals(56, JCShell.getVariable("SIGNATURE_ECDSA_R").length());
        assertEquals("TRUE", verify("crypto:sign -m ECDSA -o verifySign -i |abc -x ${KEY_ECC_PublicKeyX} -y ${KEY_ECC_PublicKeyY}"
                + " -r ${SIGNATURE_ECDSA_R} -s ${SIGNATURE_ECDSA_S}"));
    }

    /** Without -k the session keys of `auth` serve: K_DEK for encrypt, K_MAC for mac (SCP02, sequence counter 1). */
    @Test
    public void sessionKeyIsTheDefault() throws Exception {
        CardServer card = CardServer.start(0);
        try {
            // /applet crypto makes the plugin current, so encrypt and mac run without the crypto:
            // prefix. auth must come first, because its session keys are what they use without -k.
            ok("/terminal Remote|localhost:" + card.getPort(), "/card", "/applet crypto", "auth",
                    "encrypt -p NOPAD 1122334455667788 051BDD3FB99E33DC", "mac 1122334455667788 CC63CB854752F87B");
        } finally {
            // This runs in finally so that a failing assertion still closes the terminal and stops
            // the server.
            JCShell.lineInput("/close");
            card.stop();
        }
    }
}
