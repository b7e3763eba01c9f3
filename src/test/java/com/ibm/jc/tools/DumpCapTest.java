/*
 * Tests the DumpCap tool by running its main in a separate JVM and reading back the exit code and
 * printed text. It covers dumping the sample CAP, linking it into an IMAGE file at a given
 * address, dumping that IMAGE again, and refusing bad input. linkDir() builds a directory holding
 * one ROM page for linking to resolve imports against. capVersion() and linksLibraryPackage copy
 * the sample's zip entries with edits to make variant CAP files.
 */
package com.ibm.jc.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpCapTest {
  /**
   * Resolved against the working directory the tests run in.
   */
  static final String CAP = new File("../shared/data/helloworld.cap").getAbsolutePath();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs DumpCap's main in its own JVM (it calls System.exit) in dir; returns exit code, newline, output. */
  static String run(File dir, String... args) throws Exception {
    return Jvm.run(dir, null, "com.ibm.jc.tools.DumpCap", args);
  }

  /** A ROM page at 0x8000 holding the package entry of the imported javacard.framework 1.0. */
  File linkDir() throws Exception {
    File dir = tmp.newFolder();
    // The page layout is a u2 at 2, a u2 at 8, minor and major at 10 and 11, then the
    // length-prefixed AID at 12 through 19.
    byte[] page = new byte[21];
    page[2] = page[8] = (byte) 0x80;
    page[3] = 0x14;                 // u2 0x8014: address just past the AID
    // page[8..9] u2 0x8001: the export component's address, inside the page
    page[9] = 0x01;
    page[11] = 0x01;                // minor 0, major 1
    // The length byte 7 and the seven AID bytes fill offsets 12 to 19, so the AID ends at 0x8000 +
    // 20 = 0x8014, the value stored at offset 2.
    System.arraycopy(new byte[] { 7, (byte) 0xA0, 0, 0, 0, 0x62, 1, 1 }, 0, page, 12, 8);
    new File(dir, "rom").mkdir();
    Files.write(new File(dir, "rom/rom-0.raw").toPath(), page);
    // The page's load address as hex text, matching the 0x80xx addresses written inside it.
    Files.writeString(new File(dir, "rom/rom-0.addr").toPath(), "8000");
    return dir;
  }

  @Test
  public void dumpsEachComponent() throws Exception {
    String out = run(tmp.getRoot(), CAP);
    // run puts the exit code on the first line, so 0 means success.
    assertTrue(out, out.startsWith("0\n"));
    assertTrue(out.contains("package minor/major/aid: 1.0 D0D1D2D3D4D501"));
    assertTrue(out.contains("aid D0D1D2D3D4D50101"));
    assertTrue(out.contains("#1 VirtualMethodref external ref pkg# 0 class# 3 meth# 1"));
    assertTrue(out.contains("----reference location component"));
  }

  @Test
  public void staticArrayType() throws Exception {
    assertTrue(run(tmp.getRoot(), CAP).contains("--type: byte\n"));  // the sample's "Hello World!" array
  }

  @Test
  public void linksIntoImage() throws Exception {
    File dir = linkDir();
    // Links at 0x9000 and writes the result to IMAGE in dir.
    String out = run(dir, CAP, "0x9000");
    assertTrue(out, out.startsWith("0\n"));
    byte[] image = Files.readAllBytes(new File(dir, "IMAGE").toPath());
    assertEquals(110, image.length);
    // load address, then the method component at 0x902E; the install method lies 0x0C into it
    assertEquals(0x9000, DumpCap.readU2(image, 0));
    assertEquals(0x902E, DumpCap.readU2(image, 10));
    assertEquals(0x903A, DumpCap.readU2(image, 0x22));
  }

  @Test
  public void linksLibraryPackage() throws Exception {
    // the sample without its applet component and without the header's applet flag
    File cap = tmp.newFile("lib.cap");
    try (ZipFile src = new ZipFile(CAP); ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(cap.toPath()))) {
      for (ZipEntry e : java.util.Collections.list(src.entries())) {
        byte[] d = src.getInputStream(e).readAllBytes();
        if (e.getName().endsWith("Applet.cap"))
          continue;
        if (e.getName().endsWith("Header.cap"))
          d[9] &= ~0x04;
        z.putNextEntry(new ZipEntry(e.getName()));
        z.write(d);
      }
    }
    String out = run(linkDir(), cap.getPath(), "0x9000");
    assertTrue(out, out.startsWith("0\n"));
  }

  @Test
  public void dumpsLinkedImage() throws Exception {
    File dir = linkDir();
    // Must run first: it creates the IMAGE file that the next call dumps.
    run(dir, CAP, "0x9000");
    String out = run(dir, "IMAGE");
    assertTrue(out, out.startsWith("0\n"));
    assertTrue(out.contains("Memory address: 9000"));
    assertTrue(out.contains("900C              00 01 07 D0 D1 D2 D3 D4       package minor/major/aid: 1.0 D0D1D2D3D4D501"));
    assertTrue(out.contains("9020 000A         90 3A                           install meth"));
    assertTrue(out.contains("902E 0000         00             handler count: 0"));
  }

  @Test
  public void nonCapFileFails() throws Exception {
    File zip = tmp.newFile("notes.zip");
    try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
      z.putNextEntry(new ZipEntry("notes.txt"));
      z.write("no CAP here".getBytes());
    }
    String out = run(tmp.getRoot(), zip.getPath());
    // Any exit code other than 0 counts as refused.
    assertFalse(out, out.startsWith("0\n"));
    assertTrue(out, out.contains("Incomplete CAP file"));
  }

  /** The sample made a CAP of version 2.minor, its class component led by a three-entry signature pool. */
  File capVersion(int minor) throws Exception {
    File cap = tmp.newFile("v2" + minor + ".cap");
    try (ZipFile src = new ZipFile(CAP); ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(cap.toPath()))) {
      for (ZipEntry e : java.util.Collections.list(src.entries())) {
        byte[] d = src.getInputStream(e).readAllBytes();
        String name = e.getName();
        if (name.endsWith("Header.cap"))
          d = splice(d, d.length, new byte[1]);   // package name info length 0
        if (name.endsWith("Directory.cap"))
          d = splice(d, 25, new byte[2]);         // debug component size
        if (name.endsWith("Class.cap"))
          d = splice(d, 3, new byte[] { 0, 8, 1, 0x10, 6, 0x60, 0, 0x31, 2, (byte) 0xB4 });
        // This is set after the splice, which only appended at the end, so byte 7 is still the
        // minor version.
        if (name.endsWith("Header.cap"))
          d[7] = (byte) minor;
        z.putNextEntry(new ZipEntry(name));
        z.write(d);
      }
    }
    return cap;
  }

  static byte[] splice(byte[] d, int at, byte[] ins) {
    byte[] r = new byte[d.length + ins.length];
    System.arraycopy(d, 0, r, 0, at);
    System.arraycopy(ins, 0, r, at, ins.length);
    System.arraycopy(d, at, r, at + ins.length, d.length - at);
    // Bytes 1 and 2 hold the component size after a one-byte tag, so the size is the total length
    // minus 3. Only byte 2, the low byte, is written.
    r[2] = (byte) (r.length - 3);
    return r;
  }

  @Test
  public void version22SignaturePoolAndNewerVersionRefused() throws Exception {
    String out = run(tmp.getRoot(), capVersion(2).getPath());
    // The three spliced pool entries print as V, R(0003)V and B[]S.
    assertTrue(out, out.contains("sig: V\n"));
    assertTrue(out.contains("sig: R(0003)V\n"));
    assertTrue(out.contains("sig: B[]S\n"));
    // Minor version 3 is refused when linking, with exit code 1.
    out = run(linkDir(), capVersion(3).getPath(), "0x9000");
    assertTrue(out, out.startsWith("1\n") && out.contains("Cannot handle CAP file version: 2.3 (>2.1)"));
  }
}
