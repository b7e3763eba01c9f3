/*
 * Drives jcshell in-process against a CardServer card. Each test starts a card on port 0,
 * reinitializes the shell so it writes into out, opens a Remote terminal and authenticates. It
 * then types command lines through run and asserts on the captured text, trace lines and shell
 * variables. Several tests turn on /mode trace and check APDU headers, and traced joins the hex of
 * those lines for byte-level checks. cap and rsaKey make per-test copies and keys in a temporary
 * folder. delegatedManagement builds a CAP file carrying tokens and opens a provider security
 * domain session for the delegated-management tests.
 */
package com.ibm.jc.tools;

import static org.junit.Assert.*;

import com.ibm.jc.CapFile;
import com.ibm.jc.CardManager;
import com.ibm.jc.GX211CardManager;
import com.ibm.jc.OPApplet;
import com.ibm.jc.OPKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.CardServer;

/**
 * Card content and card manager commands of jcshell (SecurityDomainPlugin through the Card
 * Manager's plugin, ProviderSecurityDomainPlugin, CardManagerPlugin) against the stand-in card.
 */
public class CardContentTest {
    /**
     * PKG is the load file AID, APP the applet class AID in it and INST the instance AID, matching
     * the order install -i INST PKG APP uses.
     */
    static final String CAP = "../shared/data/helloworld.cap", PKG = "D0D1D2D3D4D501",
            APP = "D0D1D2D3D4D50101", INST = "D0D1D2D3D4D50102";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    CardServer card;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void connect() throws Exception {
        card = CardServer.start(0);
        JCShell.initialize(new PrintStream(out, true), new String[] {"-n"});
        // Every test starts with the terminal open on this card and a session authenticated by
        // auth.
        run("/terminal Remote|localhost:" + card.getPort(), "/card", "auth");
    }

    @After
    public void stop() {
        // The terminal is closed before the card server stops.
        run("/close");
        card.stop();
    }

    /** Output of the lines typed at jcshell's prompt (errors included). */
    String run(String... lines) {
        // Resetting first keeps earlier output out of the result.
        out.reset();
        for (String l : lines)
            JCShell.lineInput(l);
        return out.toString();
    }

    @Test
    public void uploadInstallSelectDelete() {
        assertFalse(run("ls").contains(PKG));
        // With trace on, the install parameter given by -q shows up as C9 02 01 02 in the traced
        // APDU.
        String r = run("/mode trace=on", "upload " + CAP, "install -s -a -v -q C9020102 -i " + INST + " " + PKG + " " + APP,
                "/mode trace=off", "ls -f");
        assertTrue(r, r.contains("C9 02 01 02") && r.contains("Load File  :        0x01 (--------) " + PKG));
        assertTrue(r, r.contains("Sec. Domain:        0x07 (S-------) (-AM------) (RG---) " + INST));
        // Throughout these tests, output containing jcshell marks an error message, so its absence
        // means the command succeeded.
        assertFalse(r, run("/select " + INST).contains("jcshell"));
        // Deleting the instance leaves the load file in place.
        r = run("/card", "auth", "delete " + INST, "ls");
        assertTrue(r, !r.contains(INST) && r.contains(PKG));
        assertFalse(run("delete " + PKG, "ls").contains(PKG));
    }

    @Test
    public void uploadWithAutoInstall() {
        String r = run("upload -a " + CAP);
        assertTrue(r, r.contains("Installing applet " + APP) && r.contains("Selecting applet " + APP));
        r = run("/card", "auth", "ls -a");
        assertTrue(r, r.contains("Application:        0x07 (--------) (--------) (----) " + APP));
    }

    @Test
    public void uploadInstallMakeSelectableWithPrivileges() {
        String r = run("upload-install-make-selectable -d -p -P -i " + INST + " " + APP + " " + CAP, "ls -f");
        assertTrue(r, r.contains("Application:        0x07 (-----DP-) (--------) (----) " + INST));
    }

    @Test
    public void makeSelectableSendsOneInstall() {
        run("upload " + CAP, "install -o -i " + INST + " " + PKG + " " + APP);
        // Installed with -o only, the instance is in state 0x03; make-selectable must move it to
        // 0x07.
        assertTrue(run("ls -a").contains("0x03 (--------)"));
        String r = run("/mode trace=on", "make-selectable " + INST, "/mode trace=off", "ls -a");
        // Splitting on the header yields one piece more than the number of headers, so length - 1
        // must be exactly one install command.
        assertEquals(r, 1, r.split("80 E6 08 00").length - 1);
        assertTrue(r, r.contains("0x07 (--------) (--------) (----) " + INST));
    }

    @Test
    public void installWithTwoContactlessProtocolTypes() {
        // The --cpp value nests tags with #( ), here A2 holding an A0 and an A1 entry.
        String r = run("upload " + CAP, "install --cpp A2#(A0#(80#())A1#(80#())) -i " + INST + " " + PKG + " " + APP, "ls");
        assertTrue(r, r.contains(INST));
    }

    @Test
    public void deleteRelated() {
        String r = run("upload " + CAP, "install -i " + INST + " " + PKG + " " + APP, "delete " + PKG);
        // Deleting a load file that still has an instance returns 6985. delete -r also removes
        // related instances, so no AID with the D0D1D2D3D4D5 prefix is left.
        assertTrue(r, r.contains("6985"));
        assertFalse(run("delete -r " + PKG, "ls").contains("D0D1D2D3D4D5"));
    }

    @Test
    public void extraditeToSecurityDomain() {
        String sd = "D0D1D2D3D4D50103";
        run("upload " + CAP, "install -s -i " + sd + " " + PKG + " " + APP, "install -i " + INST + " " + PKG + " " + APP);
        // Before extradition nothing belongs to the security domain, so deleting it alone
        // succeeds; it is installed again next.
        assertFalse(run("delete " + sd).contains("6985"));
        run("install -s -i " + sd + " " + PKG + " " + APP, "extradite " + sd + " " + INST);
        // Now the applet belongs to that Security Domain: deleting it alone is refused.
        assertTrue(run("delete " + sd).contains("6985"));
        assertFalse(run("delete -r " + sd, "ls").contains(INST));
    }

    @Test
    public void personalizeRegistryUpdateAndRomPackage() {
        run("upload " + CAP, "install -i " + INST + " " + PKG + " " + APP);
        // personalize sends the header 80 E6 20 00 for INST, and an unknown AID gives 6A88.
        String r = run("/mode trace=on", "personalize " + INST, "/mode trace=off", "personalize D0D1D2D3D4D599");
        assertTrue(r, r.contains("80 E6 20 00") && r.contains("6A88"));
        // registry-update with -j -a gives INST the -AM privileges, and install-rom-package
        // registers A0000000620001 as a load file.
        r = run("registry-update -j -a -n " + INST, "install-rom-package A0000000620001 5", "ls -f");
        assertTrue(r, r.contains("(-AM------) (----) " + INST) && r.contains("Load File  :        0x01 (--------) A0000000620001"));
    }

    @Test
    public void cipheredUploadSendsTheWholeSha256Hash() {
        // The 0x34 comes from 1+7 for the package AID, 1+8 for A000000003000000, 1+32 for the hash
        // and 2 for the empty fields, 52 bytes in all.
        String r = run("/mode trace=on", "upload -h SHA2 -f -k 407269C2C00616003BC165B759A6D2B7 " + CAP, "/mode trace=off", "ls -p");
        // Lc 0x34: package AID, Security Domain AID and a 32-byte hash, each with its length, and two empty fields.
        assertTrue(r, r.contains("80 E6 02 00 34 07 " ) && r.contains("0x01 (--------) " + PKG));
    }

    /** The bytes of the trace's APDU lines, as one hex string. */
    static String traced(String r) {
        // Only lines that open with a space, then =>, <= or two spaces, then a space and a hex
        // pair are taken. Columns 4 to 51 hold up to 16 bytes written as a pair plus a space, so "
        // => 80 CA 9F 7F 00" adds 80CA9F7F00.
        StringBuilder b = new StringBuilder();
        for (String l : r.split("\n"))
            if (l.matches(" (=>|<=| {2}) [0-9A-F]{2} .*")) b.append(l.substring(4, Math.min(l.length(), 52)).replace(" ", ""));
        return b.toString();
    }

    /** Single DES ciphered upload, EC DAP hash in upload-install-make-selectable, cumulative delete, explicit DAP upload. */
    @Test
    public void cipheredExplicitAndEcSignedUploadsAndCumulativeDelete() throws Exception {
        // -j DES/ECB with the eight-byte key from -k ciphers the load file with single DES.
        String r = run("/mode trace=on", "upload -f -j DES/ECB -e M1 -k 0123456789ABCDEF " + CAP, "/mode trace=off", "ls");
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CardHelper.hexToBytes("0123456789ABCDEF"), "DES"));
        // The expected block is the first 248 bytes of the CAP code, zero-filled if shorter,
        // ciphered in ECB; 248 bytes is 31 DES blocks, so no padding is needed.
        String d4 = HexFormat.of().withUpperCase().formatHex(des.doFinal(Arrays.copyOf(new CapFile(CAP, null).code, 248)));
        // D4 with the two-byte length 81 F8, which is 248, must come right before that ciphertext
        // in the joined trace bytes.
        assertTrue(r, traced(r).contains("D481F8" + d4) && r.contains("Load File  :        0x01 (--------) " + PKG));
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        File ec = tmp.newFile("ec.p8");
        // The EC private key is written PKCS#8-encoded for /cap-sign.
        Files.write(ec.toPath(), g.generateKeyPair().getPrivate().getEncoded());
        String c = cap("ec.cap"), sd = "D0D1D2D3D4D50103";
        // The copy is signed for A000000003000000. The Lc 0x28 asserted next is 1+7 + 1+8 + 1+20 +
        // 2, 40 bytes.
        r = run("delete " + PKG, "/cap-sign " + c + " A000000003000000 " + ec, "/mode trace=on",
                "upload-install-make-selectable -i " + INST + " " + APP + " " + c, "/mode trace=off");
        // Lc 0x28: with the 20-byte load file data hash
        assertTrue(r, r.contains("80 E6 02 00 28 07 "));
        // delete -c on the security domain removes the extradited instance with it but keeps the
        // load file.
        r = run("install -s -i " + sd + " " + PKG + " " + APP, "extradite " + sd + " " + INST, "delete -c " + sd, "ls");
        assertTrue(r, !r.contains(sd) && !r.contains(INST) && r.contains(PKG));
        // With upload -x, block 0 has Lc 0x4E, which is the E2 block's 0x4C bytes plus its two
        // header bytes. The last block, number 01 with P1 0x80, has Lc 0xFA: C4 with length 81 F7
        // (247) plus three header bytes.
        r = run("delete " + PKG, "/mode trace=on", "upload -x " + c, "/mode trace=off", "ls");
        assertTrue(r, r.contains("80 E8 00 00 4E E2 4C") && r.contains("80 E8 80 01 FA C4 81 F7") && r.contains(PKG));
    }

    /** A 2048-bit RSA DAP signature (256 bytes) takes two length bytes in the CAP file and in upload -x. */
    @Test
    public void explicitUploadWith2048BitRsaDap() throws Exception {
        String c = cap("rsa.cap"), sig = "5A".repeat(256);
        // A 256-byte signature of 5A bytes is appended as a DAP block and must read back
        // unchanged.
        new CapFile(c, null).appendDapBlock(CardHelper.hexToBytes("A000000003000000"), CardHelper.hexToBytes(sig), null, 3, null);
        assertEquals(sig, CardHelper.bytesToHex(new CapFile(c, null).dapBlocks[0].getSignature()));
        String r = run("delete " + PKG, "/mode trace=on", "upload -x " + c, "/mode trace=off", "ls");
        // E2 length 82 01 0E is 270: 4F 08 with the eight-byte AID takes 10, and C3 82 01 00 with
        // 256 signature bytes takes 260.
        assertTrue(r, traced(r).contains("E282010E4F08A000000003000000C38201005A5A") && r.contains("Load File  :        0x01 (--------) " + PKG));
    }

    @Test
    public void changePinChecksTheExpectedStatus() {
        // The last argument of change-pin is the expected status word; a different status prints
        // the mismatch message.
        assertFalse(run("change-pin 5 1234 9000").contains("jcshell"));
        assertTrue(out.toString(), run("change-pin 5 1234 6A88").contains("Result did not match expected value!"));
    }

    @Test
    public void cardInfoListingOptions() {
        // Before any upload, the package listing holds A0000000035350 but not PKG.
        assertTrue(run("ls -p").contains("A0000000035350") && !out.toString().contains(PKG));
        run("upload " + CAP, "install -i " + INST + " " + PKG + " " + APP);
        String r = run("ls -o");
        assertTrue(r, r.contains("Application:        0x07 (--------) (--------) (----) " + INST) && r.contains(PKG));
        r = run("ls -a");
        assertTrue(r, r.contains(INST) && !r.contains("Load File"));
        // With -q the listing goes to last.return as space-separated AIDs, and -x drops INST from
        // it.
        r = run("ls -q -x " + INST, "/echo ret=${last.return}");
        assertTrue(r, r.startsWith("ret=") && r.contains(" A0000000035350 ") && r.endsWith(" " + PKG + " \n") && !r.contains(INST));
        // Only the named entries are listed; an AID the card lacks is simply absent.
        r = run("card-info -e " + INST + " D0D1D2D3D4D599");
        assertTrue(r, r.contains(INST) && !r.contains("Load File"));
        // ls -n lists everything except the named AIDs and puts the one the card lacks in
        // last.return.
        r = run("ls -n " + INST + " D0D1D2D3D4D599", "/echo ret=${last.return}");
        assertTrue(r, !r.contains(INST) && r.contains("Load File  :        0x01 (--------) " + PKG) && r.endsWith("ret=D0D1D2D3D4D599\n"));
    }

    @Test
    public void cplcAndSpecialVariables() {
        // get-cplc prints the OS release level 0211, and ls -q fills cm:state and cm:statex, here
        // 0x0000000F and 0F.
        String r = run("get-cplc", "/echo os=${cm:osinfo}", "ls -q", "/echo state=${cm:state} ${cm:statex}");
        assertTrue(r, r.contains("Operating System release level     : 0211") && r.contains("os=000123000211"));
        assertTrue(r, r.contains("state=0x0000000F 0F"));
    }

    @Test
    public void lifeCycleStates() {
        String sd = "D0D1D2D3D4D50103";
        run("upload " + CAP, "install -i " + INST + " " + PKG + " " + APP, "install -s -i " + sd + " " + PKG + " " + APP);
        // A locked application shows 0xFF, a locked security domain shows 0x83, and set-state
        // initialized moves the card manager to 0x07.
        String r = run("set-applet " + INST + " locked", "set-sd-state " + sd + " locked", "set-state initialized", "ls -a");
        assertTrue(r, r.contains("0xFF (--------) (--------) (----) " + INST) && r.contains("0x83 (S-------)"));
        assertTrue(r, r.contains("Card Manager state :  0x07"));
    }

    @Test
    public void setAndStoreAid() {
        assertTrue(run("set-aid A000000003000001", "ls").contains("Card Manager AID   :  A000000003000001"));
        assertTrue(run("store-aid A000000003000002", "ls").contains("Card Manager AID   :  A000000003000002"));
    }

    @Test
    public void pinAndCvm() {
        String r = run("/mode trace=on", "change-pin 3 1234", "unblock-pin", "cvm-update -l 5 -f BCD 1234",
                "cvm-block-unblock block", "/mode trace=off");
        assertTrue(r, r.contains("80 24 00 03 08") && r.contains("80 24 00 00") && r.contains("80 24 01")
                && r.contains("80 24 02 80") && !r.contains("jcshell"));
    }

    @Test
    public void crsState() {
        run("upload " + CAP, "install -i " + INST + " " + PKG + " " + APP);
        // After priority low and then activated, the state reads 0701, the priority 81 and the
        // update counter 0002.
        String r = run("set-crs-state -p low " + INST, "set-crs-state -s activated " + INST, "get-crs-state " + INST);
        assertTrue(r, r.contains("Application LifeCycle State : 0701") && r.contains("Selection Priority : 81"));
        assertTrue(r, r.contains("Application Update Counter (big endian): 0002"));
    }

    @Test
    public void gx211CardManagerOpensScp02WithDistinctKeys() {
        // k completes set-key so that key ids 1, 2 and 3 of version 1 get distinct DES keys of 1s,
        // 2s and 3s, which put-key adds to the card.
        String k = "/11111111111111111111111111111111 1/2/DES/22222222222222222222222222222222 1/3/DES/33333333333333333333333333333333";
        run("set-key 1/1/DES" + k, "put-key -m add 1/1 1/2 1/3");
        GX211CardManager cm = new GX211CardManager();
        cm.setCard(JCShell.card);
        cm.setAID(CardHelper.hexToBytes("A000000003000000", 0, 16), false);
        for (int id = 1; id <= 3; id++)
            cm.setKey(new OPKey(1, id, 0x80, CardHelper.hexToBytes(String.valueOf(id).repeat(32), 0, 32)));
        cm.initializeUpdate(1, 0, 0);   // verifies the card cryptogram
    }

    @Test
    public void crsConflictNamesTheApplications() {
        // The anonymous CardManager needs no card. Its setCRSStatus returns a fixed reply naming
        // INST and, in an A0 entry, the conflicting AID A001, followed by status 6330.
        CardManager cm = new CardManager(null, new byte[5]) {
            public byte[] setCRSStatus(byte p1, int p2, byte[] data) {
                return CardHelper.hexToBytes("61104F08" + INST + "A0044F02A0016330", 0, 40);
            }
        };
        out.reset();
        // setCrsStatus must turn that reply into the conflict report printed to the shell output.
        new CardAdminCommands().setCrsStatus(cm, 10, new byte[][] {new byte[8]}, true, false, false, "activated", null, null, null);
        assertTrue(out.toString(), out.toString().contains("Conflict(s) for AID " + INST + "\nBelow are AID(s) with Activation Conflicts :\n\tAID 1 : A001"));
    }

    /** A copy of the sample CAP file. */
    String cap(String name) throws Exception {
        File cap = tmp.newFile(name);
        // REPLACE_EXISTING is needed because newFile has already created the empty file.
        Files.copy(new File(CAP).toPath(), cap.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return cap.getPath();
    }

    /** A PKCS#8 file with a new RSA key. */
    String rsaKey(String name) throws Exception {
        File key = tmp.newFile(name);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit RSA key; only its private key is saved, PKCS#8-encoded.
        g.initialize(1024);
        Files.write(key.toPath(), g.generateKeyPair().getPrivate().getEncoded());
        return key.getPath();
    }

    /**
     * Path of the RSA key file made by delegatedManagement, used later to sign further tokens.
     */
    String k;

    /** A CAP file with load, install, extradition, registry update and delete tokens, the token and the receipt key. */
    String delegatedManagement() throws Exception {
        String c = cap("hello.cap");
        k = rsaKey("rsa.der");
        // CapFile.hashAlgorithm is static, so SHA1 stays set for later CapFile work in the same
        // JVM.
        CapFile.hashAlgorithm = "SHA1";
        // Each /cap-*-auth line adds a token signed with the RSA key to the CAP copy.
        run("/cap-load-auth " + c + " " + k, "/cap-inst-auth -i " + INST + " " + APP + " " + c + " " + k,
                "/cap-extradite-auth -s A000000003000000 " + INST + " " + c + " " + k,
                "/cap-delete-auth -s 0102 " + INST + " " + c + " " + k);
        // jcshell has no command that makes registry update tokens.
        new CapFile(c, null).regupdateAuthorize(null, CardHelper.hexToBytes(INST, 0, 16), new byte[] {0, 0x40, 0}, null,
                JCShell.openToken(k, null), null);
        // The RSA public key goes on as key version 112, and the DES key as version 113, the
        // version receipts are checked with. The session then moves to the provider security
        // domain registered under the card manager AID and authenticates there.
        run("put-pub-key -t " + k + " 112", "set-key 113/1/DES/505152535455565758595A5B5C5D5E5F", "put-key -m add 113/1",
                "/register psd A000000003000000 ProviderSecurityDomain", "/applet psd", "auth");
        return c;
    }

    @Test
    public void delegatedManagementWithVerifiedReceipts() throws Exception {
        String c = delegatedManagement();
        // Each command uses the token of its own kind from the CAP file, and -v checks the
        // receipt.
        String r = run("upload -v " + c, "install -v " + c, "registry-update -v " + c, "extradite -v " + c);
        for (String kind : new String[] {"Load", "Install", "Registry update", "Extradition"})
            assertTrue(r, r.contains(kind + " receipt ") && !r.contains("jcshell"));
        // Four (verified) markers, one for each receipt.
        assertEquals(r, 4, r.split("\\(verified\\)").length - 1);
        r = run("/applet cm", "auth", "ls -f");
        assertTrue(r, r.contains("Application:        0x07 (--------) (-AM------) (----) " + INST));
        // Delete is the fifth delegated command, and its receipt shows confirmation counter 0005.
        r = run("/applet psd", "delete -v " + c);
        assertTrue(r, r.contains("Delete receipt ") && r.contains("confirmation counter 0005 (verified)"));
        assertFalse(run("/applet cm", "auth", "ls").contains(INST));
    }

    @Test
    public void receiptWithAnotherKeyFails() throws Exception {
        String c = delegatedManagement();
        // 0x71 is 113, the receipt key's version, but the key value differs, so checking the load
        // receipt must fail.
        OPApplet.DESKEY_RECEIPT_VERIFY = new OPKey(0x71, 1, 0x80, CardHelper.hexToBytes("407269C2C00616003BC165B759A6D2B7", 0, 32));
        String r = run("upload -v " + c);
        assertTrue(r, r.contains("Receipt verification failed."));
    }

    @Test
    public void tokenOfAnotherKeyIsRefused() throws Exception {
        String c = delegatedManagement(), other = rsaKey("other.der");
        // Replacing version 112 with another key's public key makes the card refuse the token with
        // 6982 before any receipt.
        String r = run("/applet cm", "auth", "put-pub-key -t " + other + " 112", "/applet psd", "auth", "upload -v " + c);
        assertTrue(r, r.contains("6982") && !r.contains("Load receipt"));
    }

    @Test
    public void extraditionTokenOfAnInstance() throws Exception {
        String c = delegatedManagement(), x = cap("extradite.cap");
        // The second CAP copy holds only an extradition token naming the installed instance.
        run("upload -v " + c, "install -v " + c, "/cap-extradite-auth -s A000000003000000 -i " + INST + " " + APP + " " + x + " " + k);
        String r = run("extradite -v " + x);
        assertTrue(r, r.contains("Extradition receipt ") && r.contains("(verified)") && !r.contains("jcshell"));
    }

    @Test
    public void onlyTokenOfAnotherKindIsNotUsed() throws Exception {
        String c = delegatedManagement(), x = cap("extradite.cap");
        // x gets only an extradition token, so install and registry-update each report the missing
        // token of their own kind.
        run("/cap-extradite-auth -s A000000003000000 -i " + INST + " " + APP + " " + x + " " + k);
        String r = run("install -v " + x, "registry-update -v " + x);
        assertTrue(r, r.contains("Missing Install Token for delegated installation !")
                && r.contains("Missing Registry Update Token for delegated registry update !") && !r.contains("jcshell"));
    }
}
