/*
 * Exercises jcshell's CAP signing commands with several kinds of key token (a PKCS#11 module, the
 * "windows" store, a PKCS#12 file), and also ${random}. Before each test, the helloworld CAP is
 * copied into a temporary folder, so signing only ever writes to that copy, and JCShell is
 * reinitialized to write into out. out is never cleared, so shell returns everything printed since
 * setUp. The two PKCS#11 tests are skipped, not failed, when SOFTHSM2_CONF is not set.
 */
package com.ibm.jc.tools;

import static org.junit.Assert.*;

import com.ibm.jc.CapFile;
import com.ibm.jc.SSLCert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The key tokens of the CAP signing command and ${random}, tried through JCShell. */
public class TokenJobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  String cap;
  ByteArrayOutputStream out = new ByteArrayOutputStream();

  @Before
  public void setUp() throws Exception {
    cap = tmp.newFile("hello.cap").getPath();
    // newFile has already created an empty hello.cap, so without REPLACE_EXISTING the copy would
    // throw FileAlreadyExistsException. The source path is relative to the working directory of
    // the test run.
    Files.copy(new File("../shared/data/helloworld.cap").toPath(), new File(cap).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    JCShell.initialize(new PrintStream(out, true), new String[] { "--norc" });
  }

  String shell(String... lines) {
    for (String line : lines)
      JCShell.lineInput(line);
    // This is the whole output since setUp, so the checks look for substrings rather than exact
    // text.
    return out.toString();
  }

  /** Needs the softhsm2 token that .ci/run makes (label jcshell, PIN 1234, key and certificate "signer"). */
  @Test
  public void dapSignedOnPkcs11Token() throws Exception {
    Assume.assumeNotNull(System.getenv("SOFTHSM2_CONF"));
    String info = shell("/cap-sign -i 1234 -a GP211 " + cap + " A000000003000000 pkcs11:/usr/lib/softhsm/libsofthsm2.so:jcshell",
        "/cap-file-info " + cap);
    assertTrue(info, info.contains("Signed by       :     O=Test,CN=DAP Signer"));
    // Reads the signed file back and checks the signature with the JDK alone, independent of
    // jcshell's own report.
    CapFile read = new CapFile(cap, null);
    Signature verifier = Signature.getInstance("SHA1withRSA");
    // The certificate of the first DAP block provides the public key that verifies the signature
    // of that same block.
    byte[] cert = ((SSLCert) read.dapBlocks[0].getCert()).encode();
    verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
    // The DAP signature is computed over the load file data hash, not over the CAP file's bytes.
    verifier.update(read.getLoadFileDataHash());
    assertTrue(verifier.verify(read.dapBlocks[0].getSignature()));
  }

  /** The authorization commands end without output for a key on a PKCS#11 token, and close the token. */
  @Test
  public void loadAuthOnPkcs11TokenClosesIt() {
    Assume.assumeNotNull(System.getenv("SOFTHSM2_CONF"));
    String token = " pkcs11:/usr/lib/softhsm/libsofthsm2.so:jcshell";
    String info = shell("/cap-load-auth -i 1234 " + cap + token, "/cap-sign -i 1234 " + cap + " A000000003000000" + token,
        "/cap-file-info " + cap);
    assertTrue(info, info.contains("Signed by       :     O=Test,CN=DAP Signer"));
  }

  @Test
  public void windowsStoreHasNoKey() {
    // No matching certificate is found in the windows store, so signing fails and cap-file-info
    // reports no DAP block.
    String info = shell("/cap-sign " + cap + " A000000003000000 windows", "/cap-file-info " + cap);
    assertTrue(info, info.contains("Unable to find a matching certificate."));
    assertTrue(info.contains("DAP generation failed !"));
    assertTrue(info.contains("DAP block(s)        :     none"));
  }

  /** The hidden ASN.1 templates of SSLPKCS12Token stop every PKCS#12 file. */
  @Test
  public void pkcs12FileStoppedByHiddenTemplates() throws Exception {
    String p12 = tmp.getRoot() + "/k.p12";
    // keytool from the running JDK creates a PKCS#12 keystore holding a 1024-bit RSA key.
    // inheritIO sends its output to the console of the test run.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
        "-keysize", "1024", "-dname", "CN=P12", "-alias", "k", "-storetype", "PKCS12", "-keystore", p12,
        "-storepass", "secret", "-keypass", "secret").inheritIO().start();
    // A non-zero exit means no keystore was written, and the test stops here.
    assertEquals(0, keytool.waitFor());
    String info = shell("/cap-sign -i secret " + cap + " A000000003000000 " + p12);
    assertTrue(info, info.contains("Failed to open token: Unknown token format"));
    assertTrue(info.contains("DAP generation failed !"));
  }

  @Test
  public void randomHexOfTheAskedLength() {
    // The split on \R accepts any line break, and the last three lines are the three echoes.
    String[] lines = shell("/echo ${random;len=5}", "/echo ${random;len=5}", "/echo ${random}").split("\\R");
    int n = lines.length;
    // len=5 asks for 5 bytes, which gives 10 hex digits. ${random} without len gives 32 digits,
    // that is 16 bytes.
    assertTrue(lines[n - 3], lines[n - 3].matches("[0-9A-F]{10}"));
    assertTrue(lines[n - 2].matches("[0-9A-F]{10}"));
    // Two separate 5-byte draws are compared; they coincide only with a chance of 1 in 2^40.
    assertNotEquals(lines[n - 3], lines[n - 2]);
    assertTrue(lines[n - 1].matches("[0-9A-F]{32}"));
  }
}
