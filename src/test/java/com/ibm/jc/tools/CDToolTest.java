/*
 * Each job gets the card's Remote terminal address and a key set of three DES keys through -E, -M
 * and -K. The test checks the exit code on the first line of what Jvm.run returns and the text
 * after it. run uses key set 255 with KEY. runWith picks another set and key, so initialization
 * with new keys and a wrong key can also be checked.
 */
package com.ibm.jc.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.CardServer;

/** CDTool's jobs, each run in its own JVM (it calls System.exit) against a fresh stand-in card speaking SCP01. */
public class CDToolTest {
  /**
   * Made absolute so the path does not depend on the working directory of the child JVM.
   */
  static final String CAP = new File("../shared/data/helloworld.cap").getAbsolutePath();
  static final String KEY = "404142434445464748494A4B4C4D4E4F";

  CardServer card;

  @Before
  public void startCard() throws Exception {
    Properties settings = new Properties();
    settings.setProperty("standin.scp", "01");
    card = CardServer.start("localhost", 0, settings);
  }

  @After
  public void stopCard() {
    card.stop();
  }

  /** Runs CDTool with the stand-in card's terminal and three DES keys in a key set; returns exit code, newline, output. */
  String runWith(String keySet, String key, String... args) throws Exception {
    // Each key argument reads keySet/keyId/DES/hexKey, with ids 1, 2 and 3 for -E, -M and -K; run,
    // for example, gives 255/1/DES/404142434445464748494A4B4C4D4E4F.
    List<String> a = new ArrayList<>(Arrays.asList("-T", "Remote|localhost:" + card.getPort(),
        "-E", keySet + "/1/DES/" + key, "-M", keySet + "/2/DES/" + key, "-K", keySet + "/3/DES/" + key));
    a.addAll(Arrays.asList(args));
    return Jvm.run(null, null, "com.ibm.jc.tools.CDTool", a.toArray(new String[0]));
  }

  String run(String... args) throws Exception {
    return runWith("255", KEY, args);
  }

  @Test
  public void listsFreshCard() throws Exception {
    String out = run("-l");
    // Exit code 0 comes first, then the card manager's AID, state 0x0F and the entries the fresh
    // card already holds.
    assertTrue(out, out.startsWith("0\n"));
    assertTrue(out.contains("Card Manager AID   :  A000000003000000"));
    assertTrue(out.contains("Card Manager state :  0x0F"));
    assertTrue(out.contains("Application:        0x07 (--------) (--------) (----) D0D1D2D3D4D60201"));
    assertTrue(out.contains("Load File  :        0x01 (--------) D0D1D2D3D4D602"));
  }

  @Test
  public void uploadsAndListsPackageAndApplet() throws Exception {
    assertTrue(run("-U", CAP).startsWith("0\n"));
    String out = run("-l");
    assertTrue(out, out.contains("Application:        0x07 (--------) (--------) (----) D0D1D2D3D4D50101"));
    assertTrue(out.contains("Load File  :        0x01 (--------) D0D1D2D3D4D501"));
    // In the same run, -d and -t with the upload make the listing show the D privilege on the
    // applet.
    out = run("-U", CAP, "-d", "-t", "-l");
    assertTrue(out, out.contains("Application:        0x07 (-----D--) (--------) (----) D0D1D2D3D4D50101"));
  }

  @Test
  public void resetDeletesEveryApplet() throws Exception {
    run("-U", CAP);
    // After -r the listing has no Application entry, but the uploaded load file stays.
    assertTrue(run("-r").startsWith("0\n"));
    String out = run("-l");
    assertFalse(out, out.contains("Application:"));
    assertTrue(out.contains("Load File  :        0x01 (--------) D0D1D2D3D4D501"));
  }

  @Test
  public void initializePutsKeysAndSetsState() throws Exception {
    // Key set 1 with the 1122…88 keys puts new keys and moves the card manager from state 0x0F to
    // 0x07, and the same keys must then work for -l.
    String out = runWith("1", "11223344556677881122334455667788", "-i");
    assertTrue(out, out.startsWith("0\n") && out.contains("New keys injected. Card successfully initialized."));
    out = runWith("1", "11223344556677881122334455667788", "-l");
    assertTrue(out, out.startsWith("0\n") && out.contains("Card Manager state :  0x07"));
  }

  @Test
  public void identifiesCard() throws Exception {
    String out = run("-y");
    assertTrue(out, out.startsWith("0\n") && out.contains("Card type: JCOP01"));
  }

  @Test
  public void verboseTracesApdus() throws Exception {
    String out = run("-v", "-l");
    assertTrue(out, out.contains("=> 80 CA 9F 7F 00"));
    assertTrue(out.contains("<= 9F 7F 2A"));
    assertTrue(out.contains("=> 80 F2 40 00 02 4F 00 00"));
  }

  @Test
  public void missingTerminalOrWrongKeyFails() throws Exception {
    // With the card stopped the Remote terminal cannot open, so CDTool exits with 1 and names the
    // old port.
    card.stop();
    String out = run("-l");
    assertTrue(out, out.startsWith("1\n") && out.contains("Failed to open [localhost:" + card.getPort() + "]"));
    // startCard replaces the card field, so @After stops this new card.
    startCard();
    // A different key fails mutual authentication with exit code 255.
    out = runWith("255", "00112233445566778899AABBCCDDEEFF", "-l");
    assertTrue(out, out.startsWith("255\n") && out.contains("Mutual authentication failed."));
  }

  @Test
  public void listShowsSecurityDomainPrivilegesExactly() throws Exception {
    run("-U", CAP);
    // An in-process jcshell session on the same card installs a security domain instance,
    // asserting each line succeeds, and closes before CDTool runs again.
    JCShell.initialize(new PrintStream(new ByteArrayOutputStream()), new String[] {"-n"});
    for (String l : new String[] {"/terminal Remote|localhost:" + card.getPort(), "/card", "auth",
        "install -s -i D0D1D2D3D4D50109 D0D1D2D3D4D501 D0D1D2D3D4D50101", "/close"})
      assertTrue(l, JCShell.lineInput(l));
    String out = run("-l");
    // The S privilege appears in the first privilege group only.
    assertTrue(out, out.contains("Sec. Domain:        0x07 (S-------) (--------) (----) D0D1D2D3D4D50109"));
  }
}
