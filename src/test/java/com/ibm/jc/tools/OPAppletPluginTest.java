/*
 * Drives the applet plugin's commands through JCShell.lineInput against a card server started per
 * test, whose initial key set uses the protocol passed to connect. ok runs lines that must
 * succeed, checking both the return of lineInput and the static errorMsg, while run returns the
 * printed output for content checks. Each test must call connect before any command, since connect
 * assigns card and close stops it after the test; tests that switch protocols close and stop the
 * first server before connecting again. out is reset only by run, so a failing ok reports the
 * whole session.
 */
package com.ibm.jc.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Properties;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.CardServer;

/** The applet plugin's key and secure channel commands, typed in jcshell against the stand-in card. */
public class OPAppletPluginTest {

    /**
     * Given to send after the command, in the place where other calls pass a status such as 9000
     * that the command must return.
     */
    static final String E0 = "E012*03FF8?109000";   // GET DATA key information (DES or AES keys), unwrapped
    /**
     * A 16-byte value unlike any key the card holds, used by auth to make the card cryptogram fail
     * to verify.
     */
    static final String WRONG = "0102030405060708090A0B0C0D0E0F10";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by connect and stopped by close; a test that never calls connect leaves it null.
     */
    CardServer card;
    /**
     * Output of every line since initialize; ok never resets it.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        JCShell.initialize(new PrintStream(out, true), new String[] {"-n"});
    }

    @After
    public void close() {
        // Trace is switched off and the card closed while the server is still running, and only
        // then is the server stopped.
        JCShell.lineInput("/mode trace=off");
        JCShell.lineInput("/close");
        card.stop();
    }

    /** Starts a card whose initial key set has protocol scp (01, 02, 03) and connects jcshell to it. */
    void connect(String scp) throws Exception {
        Properties p = new Properties();
        // Read by the server to pick the protocol of its initial key set.
        p.setProperty("standin.scp", scp);
        card = CardServer.start("localhost", 0, p);
        // /terminal points jcshell at the server's port and /card connects to the card there.
        ok("/terminal Remote|localhost:" + card.getPort(), "/card");
    }

    /** Runs each line, which must succeed without an error. */
    void ok(String... lines) {
        for (String l : lines) {
            boolean done = JCShell.lineInput(l);
            // A failure shows the line, the shell's error message and all output so far.
            assertTrue(l + ": " + JCShell.errorMsg + "\n" + out, done && JCShell.errorMsg == null);
        }
    }

    /** Output of the lines. */
    String run(String... lines) {
        // Unlike ok, run starts with an empty buffer, so the result is this call's output only.
        out.reset();
        for (String l : lines)
            JCShell.lineInput(l);
        return out.toString();
    }

    /**
     * Opens a channel at each level and sends a command without and one with data in it; then lowers the
     * level of an encrypting channel to C-MAC, where the MACs still chain.
     */
    void levels(String scp, String... levels) {
        // scp is "" or starts with a space, so the first line becomes "init-update 255" or, say,
        // "init-update 255 SCP_01_15"; each level gets a new session with one reading and one
        // writing command.
        for (String level : levels)
            ok("init-update 255" + scp, "ext-auth " + level, "send 80CA00E000 " + E0, "send 80DA00700401020304 9000");
        // The last session starts at enc with the default key version and is lowered with
        // set-security; two identical commands then pass only if the MAC carries over from the
        // first to the second.
        ok("init-update", "ext-auth enc", "set-security mac", "send 80CA00E000 " + E0, "send 80CA00E000 " + E0);
    }

    @Test
    public void keyStore() throws Exception {
        connect("02");
        // After 1/1 is deleted, both print-key 1/2 and print-key with no argument print only the
        // remaining AES key.
        ok("set-key 1/1/DES/11111111111111111111111111111111 1/2/AES/22222222222222222222222222222222",
                "delete-key 1/1");
        String r = run("print-key 1/2", "print-key");
        assertEquals("1/2/AES/22222222222222222222222222222222\n1/2/AES/22222222222222222222222222222222\n", r);
    }

    @Test
    public void scp01Levels() throws Exception {
        connect("01");
        // levels runs first with the card's default protocol option, then with option 15 given to
        // init-update; session-info reads the session left by the final default init-update.
        levels("", "plain", "mac", "enc");
        levels(" SCP_01_15", "mac", "enc");
        assertTrue(run("session-info").contains("SCP 01 option 05"));
    }

    @Test
    public void scp02Levels() throws Exception {
        connect("02");
        // SCP02 adds the R-MAC levels; option 04 is tried at mac only.
        levels("", "plain", "mac", "enc", "rmac", "crmac", "crmacenc");
        levels(" SCP_02_04", "mac");
        // The level reads C-MAC because levels ends with set-security mac.
        assertTrue(run("session-info").contains("SCP 02 option 15\nSecurity Level          : C-MAC"));
    }

    @Test
    public void scp03Levels() throws Exception {
        connect("03");
        // SCP03 covers response encryption with crmacencrenc and has no rmac-only level here.
        levels("", "plain", "mac", "enc", "crmac", "crmacenc", "crmacencrenc");
        assertTrue(run("session-info").contains("SCP 03 option 10\nSecurity Level          : C-MAC"));
    }

    /** auth with the card's key, a wrong key (the card cryptogram does not verify) and commands outside a session. */
    void auth(String wrongKey) {
        // auth opens a session at mac; flush then ends it, as the next session-info shows.
        ok("auth mac");
        assertTrue(run("session-info").contains("Established & authenticated"));
        ok("send 80CA00E000 " + E0, "flush");
        assertTrue(run("session-info").contains("No session"));
        // wrongKey changes the keys the host uses, so the card's cryptogram does not verify: error
        // -5, with the card's response printed.
        String r = run(wrongKey, "auth");
        assertTrue(r, r.contains("Error code: -5") && r.contains("Wrong response APDU: 0102030405"));
        // ext-auth without init-update and put-key without a key encryption key both fail.
        r = run("ext-auth", "put-key 1/1/DES/11111111111111111111111111111111");
        assertTrue(r, r.contains("No previous initialize update") && r.contains("No key encryption key"));
    }

    @Test
    public void scp01Auth() throws Exception {
        connect("01");
        // SCP01 and SCP03 replace all three keys of version 255 with WRONG; SCP02 passes WRONG to
        // auth directly.
        auth("set-key 255/1/DES/" + WRONG + " 255/2/DES/" + WRONG + " 255/3/DES/" + WRONG);
    }

    @Test
    public void scp02Auth() throws Exception {
        connect("02");
        auth("auth " + WRONG);
    }

    @Test
    public void scp03Auth() throws Exception {
        connect("03");
        auth("set-key 255/1/AES/" + WRONG + " 255/2/AES/" + WRONG + " 255/3/AES/" + WRONG);
    }

    @Test
    public void scp03AuthWithKeyDataAndAes192KeySet() throws Exception {
        connect("03");
        // 24 bytes, an AES-192 key, used for all three keys of set 4.
        String k = "/000102030405060708090A0B0C0D0E0F1011121314151617";
        // auth mac takes an extra key argument here; put-key then stores set 4 on the card, and
        // the final init-update and ext-auth succeed only with it.
        ok("auth mac 404142434445464748494A4B4C4D4E4F", "set-key 4/1/AES" + k + " 4/2/AES" + k + " 4/3/AES" + k,
                "put-key 4/1 4/2 4/3", "init-update 4", "ext-auth mac");
    }

    /** Connects to an SCP02 card and sets the shell variables of SCP11 for its certificate and the OCE's. */
    void scp11Variables() throws Exception {
        // The card's own values come from the server's card object, so they match what the card
        // presents; the OCE certificate fields and key values are fixed.
        connect("02");
        ok("PK.CA-KLCC.ECDSA=" + card.getCard().caPublicKey(), "SK.CA-KLOC.ECDSA=" + card.getCard().caPrivateKey(),
                "SD.ID.NUMBER=" + card.getCard().sdIdNumber(), "SD.IMAGE.NUMBER=" + card.getCard().sdImageNumber(),
                "CERT.OCE.SERIAL=0102", "CERT.OCE.CAID=0102030405", "CERT.OCE.SUBJID=00000000000000000001",
                "CERT.OCE.KEYUSE=0080", "CERT.OCE.EFFECTIVEDATE=20200101", "CERT.OCE.EXPIRATIONDATE=20400101",
                "CERT.OCE.CASECDOMIMGNR=0000000001", "CERT.OCE.DISCRDATA=01", "CERT.OCE.DISCRDATAFORMAT=TLV",
                "PKX.OCE.ECKA=9ea95cecafa4c1381f3ef6daa3c934cf9750754b1896cea5072cb84fe70d4a09",
                "PKY.OCE.ECKA=e3017f83deabc5b203e953f405261465af5440af7f2ed9b2b3af50b6fb272c6b",
                "SK.OCE.ECKA=26dac1c8bba130c9e1ee857b831131c606e0524fa0b1fa07367f438851385ea6",
                "CERT.OCE.CURVE=00", "OCE.HOSTID=0102030405060708");
    }

    @Test
    public void scp11Auth() throws Exception {
        scp11Variables();
        // SK.CA-KLOC.ECDSA now holds the OCE private key; put-key-ecc loads the OCE public point,
        // X followed by Y, with the curve given by -p, -a, -b, -g and -n.
        ok("SK.CA-KLOC.ECDSA=${SK.OCE.ECKA}", "auth", "put-key-ecc -s 16 -i 1 -t ECC-PUB"   // the OCE key as the CA's
                + " -p FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF"
                + " -a FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC"
                + " -b 5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B -g 046B17D1F2E12C4247F8BCE6E563A440F2"
                + "77037D812DEB33A0F4A13945D898C2964FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5"
                + " -n FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551 ${PKX.OCE.ECKA}${PKY.OCE.ECKA}");
        // mutual-authenticate then runs at the highest level, followed by short and
        // extended-length (-e) commands inside the session.
        ok("get-sd-cert", "perform-security-operation", "mutual-authenticate SCP_11_A_01 crmacencrenc",
                "send 80CA00E000 E018*9000", "send 80DA00700401020304 9000", "send -e 80DA0101000003AABBCC 9000",
                "send -e 80F280000000024F000100 08A000000003000000*9000");
        assertTrue(run("session-info").contains("SCP 11_A option 01"));
        // internal-authenticate starts a new session after another certificate exchange.
        ok("get-sd-cert", "internal-authenticate SCP_11_B_00 crmac", "send 80CA00E000 E018*9000");
        // With the CA public key replaced by the OCE point, the card certificate no longer
        // verifies.
        String r = run("PK.CA-KLCC.ECDSA=04${PKX.OCE.ECKA}${PKY.OCE.ECKA}", "get-sd-cert");
        assertTrue(r, r.contains("Certificate signature verification failed"));
    }

    @Test
    public void scp11SecondAuthentication() throws Exception {
        scp11Variables();
        // Two mutual-authenticate calls in a row and then internal-authenticate, each replacing
        // the session before, must all succeed; the final send runs in the last one.
        ok("get-sd-cert", "perform-security-operation", "mutual-authenticate SCP_11_A_01 crmac",
                "mutual-authenticate SCP_11_A_01 crmacencrenc", "internal-authenticate SCP_11_B_00 crmac", "send 80CA00E000 " + E0);
    }

    @Test
    public void putKeySetsAddAndReplace() throws Exception {
        connect("02");
        // Three DES sets, versions 1, 2 and 3, are defined on the host; set 2 is added and
        // authenticates, then set 1 is replaced by set 3, which authenticates.
        ok("set-key 1/1/DES/11111111111111111111111111111111 1/2/DES/22222222222222222222222222222222 1/3/DES/33333333333333333333333333333333",
                "set-key 2/1/DES/44444444444444444444444444444444 2/2/DES/55555555555555555555555555555555 2/3/DES/66666666666666666666666666666666",
                "set-key 3/1/DES/77777777777777777777777777777777 3/2/DES/88888888888888888888888888888888 3/3/DES/99999999999999999999999999999999",
                "auth", "put-keyset -m add 1 2", "init-update 2", "ext-auth mac", "put-keyset -m replace -r 1 3",
                "init-update 3", "ext-auth mac");
        // Once replaced, version 1 is gone and init-update 1 gets status 6A88.
        assertTrue(run("init-update 1").contains("6A88"));
    }

    @Test
    public void putKeyAddAndReplace() throws Exception {
        connect("03");
        // After set 4 has been added, only key 4/1 is changed on the host and replaced on the card
        // with -r 4; ext-auth enc then works with the new key 1 and the old keys 2 and 3.
        ok("set-key 4/1/AES/77777777777777777777777777777777 4/2/AES/88888888888888888888888888888888 4/3/AES/99999999999999999999999999999999",
                "auth", "put-key 4/1 4/2 4/3", "init-update 4", "ext-auth mac",
                "set-key 4/1/AES/44444444444444444444444444444444", "put-key -m replace -r 4 4/1",
                "init-update 4", "ext-auth enc");
    }

    @Test
    public void putPubKeyFromModulusAndFile() throws Exception {
        connect("02");
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        java.security.KeyPair kp = g.generateKeyPair();
        File f = tmp.newFile("rsa.der");
        // The private key is written as DER for put-pub-key -t and store-dap-key.
        Files.write(f.toPath(), kp.getPrivate().getEncoded());
        // toByteArray of a positive 1024-bit modulus, whose top bit is set, gives 129 bytes with a
        // leading 00; substring(2) drops it, leaving 256 hex digits for the 128-byte modulus.
        String mod = CardHelper.bytesToHex(((RSAPublicKey) kp.getPublic()).getModulus().toByteArray()).substring(2);
        ok("auth", "/mode trace=on");
        String r = run("put-pub-key -m " + mod + " -e 010001 5", "put-pub-key -t " + f + " -d 2 5", "store-dap-key " + f,
                "get-data 00E0");
        // The regex puts a space after each byte pair except the last, so 0A1B2C becomes 0A 1B 2C,
        // matching the trace's first 8 modulus bytes after A1 80.
        assertTrue(r, r.contains(" A1 80 " + mod.substring(0, 16).replaceAll("(..)(?!$)", "$1 ")));
        // Collapsing whitespace lets the multi-line get-data listing be matched as one line.
        r = r.replaceAll("\\s+", " ");
        // One key per command: id 1 version 5 from the modulus, id 2 version 5 from the file, and
        // id 1 version 115 from store-dap-key.
        for (String key : new String[] {"1 Key version : 5", "2 Key version : 5", "1 Key version : 115"})
            assertTrue(r, r.contains("Key ID : " + key + " Key component 1 : Type : RSA Public Key - modulus Length : 128 bytes"));
    }

    @Test
    public void storeKeySetAddAndReplace() throws Exception {
        connect("02");
        // Set 7 is stored, used to authenticate, then replaced by itself with -r 7 7; get-data
        // still lists version 7.
        ok("set-key 7/1/DES/11111111111111111111111111111111 7/2/DES/22222222222222222222222222222222 7/3/DES/33333333333333333333333333333333",
                "auth", "store-keyset 7", "init-update 7", "ext-auth mac", "store-keyset -r 7 7", "init-update 7");
        assertTrue(run("get-data 00E0").contains("Key version     :   7"));
    }

    @Test
    public void getData() throws Exception {
        connect("02");
        // 4 + 9 + 4 + 283 bytes give 300 bytes of data, hex 012C as in the command header, more
        // than the 255 a short APDU carries, so it is sent with -e.
        String aid = "61820128" + "4F07A0000000031010" + "5082011B" + "41".repeat(283);
        // The first three get-data calls need no session; after auth the record is stored and read
        // back with get-data 2F00, whose listing names the AID A0000000031010.
        String r = run("get-data 00E0", "get-data 0066", "get-data 9F7F", "auth", "send -e 80DA2F0000012C" + aid, "get-data 2F00");
        assertTrue(r, r.replaceAll("\\s+", " ").contains("Key ID : 3 Key version : 255 Key component 1 : Type : DES Length : 16 bytes"));
        assertTrue(r, r.contains("Global Platform version                : 2.2.1") && r.contains("Protocol: 02 option 15"));
        assertTrue(r, r.contains("9F7F2A00010001") && r.contains("Application AID A0000000031010"));
    }

    @Test
    public void putDataAndStoreData() throws Exception {
        connect("02");
        ok("auth", "put-data 0070 0102", "/mode trace=on");
        // With trace on, the stored 0070 data comes back, the two store-data calls are shown as
        // sent, and put-data with empty data is refused.
        String r = run("get-data 0070", "store-data -m 0102", "store-data 0304", "put-data 0070 \"\"");
        assertTrue(r, r.contains("700201029000") && r.contains("80 E2 00 00 02 01 02") && r.contains("80 E2 80 01 02 03 04"));
        assertTrue(r, r.contains("Invalid data parameter."));
    }

    @Test
    public void beginAndEndRmac() throws Exception {
        connect("02");
        // R-MAC can start and end more than once in one session, with or without -c; after flush
        // there is no session and begin-RMAC is refused.
        ok("auth mac", "begin-RMAC", "send 80CA00E000 " + E0, "end-RMAC", "begin-RMAC -c 0102", "end-RMAC", "flush");
        assertTrue(run("begin-RMAC").contains("Secure channel (SCP 02/03) required."));
    }

    @Test
    public void endRmacInAScriptIsACommand() throws Exception {
        connect("02");
        File s = tmp.newFile("rmac.jcsh");
        // In a script, end-RMAC is run as a command rather than read as the close of a block, so
        // the script ends normally.
        Files.writeString(s.toPath(), "auth\nbegin-RMAC\nsend 80CA006600\nend-RMAC\n");
        // Typing the script's path runs it.
        ok(s.getPath());
        String r = run("session-info");
        // After the script the session reports level plain.
        assertTrue(r, r.contains("Security Level          : plain"));
    }

    @Test
    public void setScpStartsAnImplicitChannel() throws Exception {
        connect("02");
        String key = "/404142434445464748494A4B4C4D4E4F";
        // set-scp starts a channel without init-update, using the version 255 keys just set; the
        // two sends then run in it.
        ok("set-key 255/1/DES" + key + " 255/2/DES" + key + " 255/3/DES" + key, "set-scp SCP_02_1B",
                "send 80CA00E000 " + E0, "send 80DA00700401020304 9000");
        assertTrue(run("session-info").contains("SCP 02 option 1B"));
        // Option 15 is refused by set-scp.
        assertTrue(run("set-scp SCP_02_15").contains("invalid secure channel protocol: SCP_02_15"));
    }

    @Test
    public void implicitScp02MacsEachCommandsOwnLc() throws Exception {
        connect("02");
        // Both commands must succeed in the implicit channel opened by set-scp.
        ok("set-scp SCP_02_0A", "get-data 0066", "get-data 0066");
    }

    @Test
    public void registeredAppletGetsTheDefaultPlugin() throws Exception {
        connect("02");
        // /register binds a name to an AID; the listing shows the default plugin class for it, and
        // /applet isd then makes auth and send available.
        ok("/register isd A000000003000000");
        assertTrue(out.toString(), run("/register").matches("(?s).*isd +A000000003000000 +com.ibm.jc.tools.OPAppletPlugin\n.*"));
        ok("/applet isd", "auth mac", "send 80CA00E000 " + E0);
        assertTrue(run("session-info").contains("Established & authenticated"));
    }

    /**
     * A 2048-bit public key put at plain, mac and enc (SCP02); on SCP03, store-keyset -r replaces a set of AES-128
     * keys by one of AES-192 keys, which authenticates.
     */
    @Test
    public void putPubKey2048AndStoreKeySetScp03() throws Exception {
        connect("02");
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        // A 2048-bit modulus: 257 bytes with the leading 00, 256 after substring(2), matching -l
        // 256.
        String mod = CardHelper.bytesToHex(((RSAPublicKey) g.generateKeyPair().getPublic()).getModulus().toByteArray()).substring(2);
        String[] levels = {"plain", "mac", "enc"};
        for (int i = 0; i < 3; i++)
            ok("init-update", "ext-auth " + levels[i], "put-pub-key -m " + mod + " -e 010001 -l 256 -d " + (i + 1) + " 5");
        String r = run("get-data 00E0").replaceAll("\\s+", " ");
        for (int i = 1; i <= 3; i++)
            assertTrue(r, r.contains("Key ID : " + i + " Key version : 5 Key component 1 : Type : RSA Public Key - modulus"));
        // The SCP02 card is closed and its server stopped before connect replaces card with an
        // SCP03 one.
        ok("/close");
        card.stop();
        connect("03");
        // k16 is 16 bytes (AES-128), k24 24 bytes (AES-192).
        String k16 = "/11111111111111111111111111111111", k24 = "/000102030405060708090A0B0C0D0E0F1011121314151617";
        // Set 48 is stored and used, then replaced by set 49, which authenticates; 48 is then
        // rejected with 6A88.
        ok("set-key 48/1/AES" + k16 + " 48/2/AES" + k16 + " 48/3/AES" + k16, "set-key 49/1/AES" + k24 + " 49/2/AES" + k24
                + " 49/3/AES" + k24, "auth", "store-keyset 48", "init-update 48", "ext-auth enc", "store-keyset -r 48 49",
                "init-update 49", "ext-auth mac");
        assertTrue(run("init-update 48").contains("6A88"));
    }

    /** put-pub-key and store-dap-key of a token: the softhsm2 token that .ci/run makes, and "windows" (no key pair). */
    @Test
    public void putPubKeyAndDapKeyFromToken() throws Exception {
        connect("02");
        ok("auth", "/mode trace=on");
        String r = run("put-pub-key -t windows 113", "store-dap-key windows");
        // The message appears once per command, so splitting on it yields 3 parts.
        assertEquals(r, 3, r.split("No key pair found in the token.", -1).length);
        // The rest needs the softhsm2 token and is skipped when SOFTHSM2_CONF is not set.
        Assume.assumeNotNull(System.getenv("SOFTHSM2_CONF"));
        // pkcs11-tool prints the token's signer certificate, whose public key tells which modulus
        // to expect.
        Process p = new ProcessBuilder("pkcs11-tool", "--module", "/usr/lib/softhsm/libsofthsm2.so", "--token-label", "jcshell",
                "--read-object", "--type", "cert", "--label", "signer").start();
        RSAPublicKey key = (RSAPublicKey) CertificateFactory.getInstance("X.509").generateCertificate(p.getInputStream()).getPublicKey();
        String token = "-i 1234 pkcs11:/usr/lib/softhsm/libsofthsm2.so:jcshell";
        // put-pub-key wants the token after -t, so " pkcs11" becomes " -t pkcs11"; store-dap-key
        // gets the spec as is.
        r = run("put-pub-key " + token.replace(" pkcs11", " -t pkcs11") + " 113", "store-dap-key " + token, "get-data 00E0");
        // substring(2, 18) skips the leading 00 and keeps the first 8 modulus bytes, spaced as in
        // the trace.
        String mod = CardHelper.bytesToHex(key.getModulus().toByteArray()).substring(2, 18).replaceAll("(..)(?!$)", "$1 ");
        // The same modulus bytes must follow A1 80 and 91 02 83 in the trace, one for each
        // command.
        assertTrue(r, r.contains(" A1 80 " + mod) && r.contains(" 91 02 83 " + mod));
        r = r.replaceAll("\\s+", " ");
        for (String k : new String[] {"1 Key version : 113", "1 Key version : 115"})
            assertTrue(r, r.contains("Key ID : " + k + " Key component 1 : Type : RSA Public Key - modulus Length : 128 bytes"));
    }

    /**
     * send -e of a case 2, 3 (read back with a short send) and 4 command (2-byte Le): with no channel (the card
     * wants one for 3 and 4), and in SCP01/02/03 sessions at the plain, mac and enc levels and with R-MAC.
     */
    @Test
    public void sendExtendedLength() throws Exception {
        // Cases 0 to 3 follow the doc comment: case 2, case 3, its short read-back and case 4; ok
        // runs them all in order.
        String[] cases = {"send -e 80CA0066000100 66*9000", "send -e 80DA0101000003AABBCC 9000",
                "send 80CA010100 010103AABBCC9000", "send -e 80F280000000024F000100 08A000000003000000*9000"};
        connect("01");
        // With no channel, the trace shows cases 0 and 3 sent in extended form; send -e of a
        // 3-byte command is rejected as too short.
        String r = run("/mode trace=on", cases[0], cases[3], "send -e 80CA00", "/mode trace=off");
        assertTrue(r, r.contains("=> 80 CA 00 66 00 01 00") && r.contains("<= 66 31") && r.contains("02 4F 00 01 00")
                && r.contains("APDU too short/long"));
        // The first two characters name the protocol and the rest the levels; "01" reuses the
        // SCP01 card already connected, while the others close it and connect anew.
        for (String s : new String[] {"01 mac enc", "02 mac enc crmac", "03 plain mac enc crmac"}) {
            if (!s.startsWith("01")) {
                ok("/close");
                card.stop();
                connect(s.substring(0, 2));
            }
            // substring(3) of "02 mac enc crmac" gives mac, enc and crmac, each in a new session
            // running all four cases.
            for (String level : s.substring(3).split(" ")) {
                ok("init-update", "ext-auth " + level);
                ok(cases);
            }
        }
    }
}
