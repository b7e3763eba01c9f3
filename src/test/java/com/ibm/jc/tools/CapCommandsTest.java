/*
 * Tests the shell's CAP file commands by feeding command lines to JCShell and searching the text
 * it prints. Each test gets a fresh copy of the sample CAP file and fresh key files in a temporary
 * folder. The RSA and EC key pairs are made once for the whole class. shell() always finishes with
 * a CAP file info report, so most assertions read the CAP file's state after the commands have
 * run. The last test instead runs a script against a local card server and reads that run's
 * output.
 */
package com.ibm.jc.tools;

import static org.junit.Assert.*;

import com.ibm.jc.CapFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.CardServer;

/** The shell's CAP file commands, run through JCShell on a copy of the sample CAP file. */
public class CapCommandsTest {
  /**
   * Made once in makeKey and shared by every test; only the public halves are used in
   * verification, to check signatures the shell wrote.
   */
  static KeyPair rsa, ec;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  String cap, rsaKey, ecKey;
  /**
   * Collects everything JCShell prints from setUp on; JUnit makes a new instance per test, so
   * output never carries over between tests.
   */
  ByteArrayOutputStream out = new ByteArrayOutputStream();

  @BeforeClass
  public static void makeKey() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    rsa = g.generateKeyPair();
    g = KeyPairGenerator.getInstance("EC");
    g.initialize(256);  // P-256
    ec = g.generateKeyPair();
  }

  @Before
  public void setUp() throws Exception {
    File copy = tmp.newFile("hello.cap");
    // newFile has already created an empty hello.cap, so the copy needs REPLACE_EXISTING; signing
    // commands then change the copy and never the shared sample.
    Files.copy(new File("../shared/data/helloworld.cap").toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    cap = copy.getPath();
    File key = tmp.newFile("rsa.p8");
    Files.write(key.toPath(), rsa.getPrivate().getEncoded());  // PKCS#8 DER
    rsaKey = key.getPath();
    key = tmp.newFile("ec.p8");
    Files.write(key.toPath(), ec.getPrivate().getEncoded());
    ecKey = key.getPath();
    // Autoflush is on, so every line the shell prints is already in out when shell() reads it with
    // toString.
    JCShell.initialize(new PrintStream(out, true), new String[] { "--norc" });
  }

  /** Runs the lines in jcshell, then the info of the CAP file; returns all output. */
  String shell(String... lines) {
    // Lines run in the given order; later commands see the CAP file as earlier ones left it.
    for (String line : lines)
      JCShell.lineInput(line);
    JCShell.lineInput("/cap-file-info " + cap);
    return out.toString();
  }

  @Test
  public void capFileInfo() {
    String info = shell();
    // Passing the whole output as the message shows everything the shell printed when the first
    // check fails.
    assertTrue(info, info.contains("Method.cap (62 Bytes)"));
    assertTrue(info.contains("Package AID         :     D0D1D2D3D4D501"));
    assertTrue(info.contains("    D0D1D2D3D4D50101"));
    assertTrue(info.contains("SHA-1 (Load File data):     ECFA1E52BB1290D1004F116CF4210D0735B8EA02"));
    assertTrue(info.contains("DAP block(s)        :     none"));
  }

  @Test
  public void signWithDesKey() {
    // The key is 32 hex digits, 16 bytes, and the expected signature is 8 bytes.
    String info = shell("/cap-sign " + cap + " A000000003000000 404142434445464748494A4B4C4D4E4F");
    assertTrue(info, info.contains("Signature       :     88159CA4E1CE8B02"));
    assertTrue(info.contains("DES receipt over the load file data block"));
  }

  @Test
  public void signWithRsaKeyFile() throws Exception {
    String info = shell("/cap-sign -a GP211 " + cap + " A000000003000000 " + rsaKey);
    assertTrue(info, info.contains("RSA signature over the load file data block hash"));
    CapFile read = new CapFile(cap, null);
    Signature verifier = Signature.getInstance("SHA1withRSA");
    verifier.initVerify(rsa.getPublic());
    verifier.update(read.getLoadFileDataHash());
    // SHA1withRSA over the hash value itself: the shell's RSA DAP signs the load file data hash
    // bytes, which the verifier hashes again.
    assertTrue(verifier.verify(read.dapBlocks[0].getSignature()));

    // A 2048-bit key: its modulus and exponent are 256 bytes long.
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair rsa2048 = g.generateKeyPair();
    File key = tmp.newFile("rsa2048.p8");
    Files.write(key.toPath(), rsa2048.getPrivate().getEncoded());
    // Clearing first removes the 1024-bit DAP block, so dapBlocks[0] of the freshly read file is
    // the 2048-bit signature.
    shell("/cap-clear " + cap, "/cap-sign -a GP211 " + cap + " A000000003000000 " + key.getPath());
    verifier.initVerify(rsa2048.getPublic());
    verifier.update(read.getLoadFileDataHash());
    assertTrue(verifier.verify(new CapFile(cap, null).dapBlocks[0].getSignature()));
  }

  @Test
  public void signWithEcKeyFile() {
    String info = shell("/cap-sign " + cap + " A000000003000000 " + ecKey);
    assertTrue(info, info.contains("ECDSA signature over the load file data block hash"));
  }

  /** -d signs code, Descriptor and Debug; a ready-made signature keeps -a GP211; a ready-made extradition token is one. */
  @Test
  public void debugSignaturesAndReadyMadeSignatureAndExtraditionToken() throws Exception {
    // The ready-made signature is 128 bytes, 256 hex digits, the size of a 1024-bit RSA signature;
    // it is used both as a DAP and as an extradition token.
    String sig = "5A".repeat(128), info = shell("/cap-sign -d " + cap + " A000000003000000 404142434445464748494A4B4C4D4E4F",
        "/cap-file-info " + cap, "/cap-clear " + cap, "/cap-sign -a GP211 " + cap + " A000000003000000 " + sig,
        "/cap-extradite-auth -s A000000151000000 D0D1D2D3D4D50101 " + cap + " " + sig, "/cap-file-info " + cap,
        "/cap-clear " + cap, "/cap-sign -d " + cap + " A000000003000000 " + rsaKey);
    assertTrue(info, info.contains("Signature       :     6DD8B00A2B1F539C"));  // retail MAC (openssl) of code + Descriptor
    assertTrue(info.contains("RSA signature over the load file data block hash"));
    assertTrue(info.contains("Extradite Token   :     1\n       Token           :     5A5A"));
    assertTrue(info.contains("Security Domain AID   :     A000000151000000\n       Load file AID         :     D0D1D2D3D4D50101"));
    CapFile read = new CapFile(cap, null);
    Signature verifier = Signature.getInstance("SHA1withRSA");
    verifier.initVerify(rsa.getPublic());
    // With -d the RSA signature covers the data from getCodeDebug rather than the load file data
    // hash.
    verifier.update(read.getCodeDebug());
    assertTrue(verifier.verify(read.dapBlocks[0].getSignature()));
  }

  @Test
  public void clearRemovesSignaturesAndTokens() {
    String info = shell("/cap-sign " + cap + " A000000003000000 404142434445464748494A4B4C4D4E4F",
        "/cap-inst-auth D0D1D2D3D4D50101 " + cap + " " + rsaKey, "/cap-clear " + cap);
    // Output accumulates across commands, so only the text after the final report's "CAP file
    // name" is checked; earlier reports still list the DAP block and token.
    info = info.substring(info.lastIndexOf("CAP file name"));
    assertTrue(info, info.contains("DAP block(s)        :     none"));
    assertTrue(info.contains("Install Token(s)    :     none"));
  }

  @Test
  public void loadToken() {
    String info = shell("/cap-load-auth -s A000000151000000 " + cap + " " + rsaKey);
    assertTrue(info, info.contains("send \"80D8000188"));  // PUT KEY for the token's public key
    // This matches the SHA-1 of the load file data checked in capFileInfo.
    assertTrue(info.contains("DAP (hash)      :     ECFA1E52BB1290D1004F116CF4210D0735B8EA02"));
    assertTrue(info.contains("Security Domain :     A000000151000000"));
  }

  @Test
  public void loadAndDeleteTokensWithEcKey() {
    String info = shell("/cap-load-auth -s A000000151000000 " + cap + " " + ecKey,
        "/cap-delete-auth D0D1D2D3D4D50101 " + cap + " " + ecKey);
    assertTrue(info, info.contains("DAP (hash)      :     ECFA1E52BB1290D1004F116CF4210D0735B8EA02"));
    assertTrue(info.contains("Delete Token   :     1"));
  }

  @Test
  public void installToken() {
    // Privileges read "Security Domain" because of -s; the -i and -u values come back as the
    // instance AID and install parameter.
    String info = shell("/cap-inst-auth -s -i D0D1D2D3D4D50102 -u C9020102 D0D1D2D3D4D50101 " + cap + " " + rsaKey);
    assertTrue(info, info.contains("Instance AID    :     D0D1D2D3D4D50102"));
    assertTrue(info.contains("Install Param.  :     C9020102"));
    assertTrue(info.contains("Privileges      :     Security Domain"));
  }

  @Test
  public void extraditionToken() {
    String info = shell("/cap-extradite-auth -s A000000151000000 D0D1D2D3D4D50101 " + cap + " " + rsaKey);
    assertTrue(info, info.contains("Security Domain AID   :     A000000151000000"));
    assertTrue(info.contains("Load file AID         :     D0D1D2D3D4D50101"));
  }

  @Test
  public void deleteToken() {
    String info = shell("/cap-delete-auth -s 0102 D0D1D2D3D4D50101 " + cap + " " + rsaKey);
    assertTrue(info, info.contains("Delete Token   :     1"));
    // The 0102 given after -s appears as the last two bytes of this value.
    assertTrue(info.contains("Control Reference Template for Digital Signature      :     42020102"));
  }

  @Test
  public void notACapFileAndWrongKeyLength() throws Exception {
    File text = tmp.newFile("notes.cap");
    Files.writeString(text.toPath(), "no CAP here");
    // A 15-byte key, 30 hex digits, makes signing fail; the final info report then still shows no
    // DAP block.
    String out = shell("/cap-file-info " + text, "/cap-sign " + cap + " A000000003000000 404142434445464748494A4B4C4D4E");
    assertTrue(out, out.contains("Cannot read file <" + text + ">"));
    assertTrue(out.contains("DAP generation failed !"));
    assertTrue(out.contains("DAP block(s)        :     none"));
  }

  /** After /card a card whose historical bytes mark the later generation gets a SHA-256 load file hash. */
  @Test
  public void uploadHashOfLaterCardGeneration() throws Exception {
    Properties settings = new Properties();
    settings.setProperty("standin.hist", "4E5850205354414E44494E");
    // Port 0 lets the system pick a free port, which getPort reports for the terminal line in the
    // script.
    CardServer card = CardServer.start("localhost", 0, settings);
    File script = tmp.newFile("upload.jcsh");
    // Trace mode is switched on just before upload so the commands sent to the card, including the
    // hash, appear in the output; the empty last element ends the script with a newline.
    Files.writeString(script.toPath(), String.join("\n", "/terminal Remote|localhost:" + card.getPort(), "/card", "auth",
        "/cap-sign -a GP211 " + cap + " A000000003000000 404142434445464748494A4B4C4D4E4F", "/mode trace=on", "upload " + cap, ""));
    try {
      String out = Jvm.run(tmp.getRoot(), null, "com.ibm.jc.tools.JCShell", "-n", "-f", script.getPath());
      assertTrue(out, out.contains("SHA256 hashing algorithm is selected"));
      assertTrue(out.contains("00 00 20 9C 8E 7F 3D A8 9B 91 42 6B"));  // length 32 and the SHA-256 of the load file data
    } finally {
      // In finally, so the server stops even when an assertion fails.
      card.stop();
    }
  }
}
