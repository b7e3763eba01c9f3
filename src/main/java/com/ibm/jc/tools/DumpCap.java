/*
 * Prints a Java Card CAP archive, or a VM memory dump, as an annotated hex listing, or links a CAP
 * archive into a flat image file named IMAGE when a load address is also given. main picks the
 * mode; loadCapFile concatenates the component entries into the shared data array. The dump
 * methods then each read from the shared offset cursor, which dumpLine advances. Each dumper must
 * consume exactly its component's bytes, because the next one starts wherever the cursor was left.
 * linkImage copies components into image and writes an address table in the same layout that the
 * memory-dump branch of main reads back.
 */
package com.ibm.jc.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * All state is static and shared, so the methods depend on earlier calls having set data, offset,
 * isCapFile, capVersion and bytesPerLine.
 */
class DumpCap {
  private static final int SIZE_1 = 1;
  private static final int SIZE_2 = 2;

  private static final int SIZE_4 = 4;

  private static final int SIZE_0 = 0;

  private static final int SIZE_2_ALT = 2;

  private static final int SIZE_4_ALT = 4;

  private static final int SIZE_6 = 6;

  private static final int SIZE_8 = 8;

  private static final int SIZE_10 = 10;

  private static final int SIZE_12 = 12;

  private static final int SIZE_14 = 14;
  
  /**
   * Component tag values checked by expectComponent; COMPONENT_NAMES is indexed by tag minus one,
   * so TAG_HEADER through TAG_DESCRIPTOR bound the valid range.
   */
  private final static int TAG_HEADER = 1;
  private final static int TAG_DIRECTORY = 2;
  private final static int TAG_APPLET = 3;
  private final static int TAG_IMPORT = 4;
  private final static int TAG_CLASS = 6;
  private final static int TAG_METHODS = 7;
  private final static int TAG_STATICS = 8;
  private final static int TAG_EXPORT = 10;
  private final static int TAG_DESCRIPTOR = 11;
  
  static String HEX_DIGITS = "0123456789ABCDEF";

  /**
   * dumpLine and the column padding take prefixes of this string; the longest prefix used is 54
   * characters, for a zero-byte line at bytesPerLine 16: (16 + 1) * 3 + 3.
   */
  static String SPACES = "                                                                                                                                ";

  /**
   * offset is the read cursor into data; dumpLine advances it. A columnOffsets entry of -1 prints
   * as blanks; otherwise the column shows the distance from that base. Only index 0 is ever given
   * a base here.
   */
  static int offset, columnOffsets[] = { -1, -1, -1 };

  /**
   * Each columnWidths entry is the hex digit count for the matching columnOffsets entry.
   * bytesPerLine changes only through setBytesPerLine, which clamps it.
   */
  static int columnWidths[] = { 4, 4, 2 }, bytesPerLine = 16;

  /**
   * Holds the concatenated CAP components or the raw dump; linkImage points it at image for its
   * second pass, so the readImage methods then read the image.
   */
  static byte data[];

  /**
   * Chooses between file-relative addresses and addresses shifted by baseAddress, and whether
   * beginComponent prints a tag-and-length line.
   */
  static boolean isCapFile = true;

  /**
   * baseAddress is the memory address of data[0] in dump mode. capVersion is set only by
   * dumpHeader as (major << 8) + minor, so it stays 0 for dumps and the version 2.2 (0x202)
   * branches are skipped.
   */
  static int baseAddress, capVersion;

  /**
   * Emits the low numDigits nibbles, most significant first. Higher bits are dropped, so 0x12345
   * with 4 digits gives "2345", and a sign-extended byte -1 with 2 digits gives "FF".
   */
  static void appendHex(StringBuffer buffer, int value, int numDigits) {
    while (--numDigits >= 0)
      buffer.append(HEX_DIGITS.charAt((value >> (numDigits * 4)) & 0xf));
  }

  /**
   * Same digit extraction as appendHex, but into a new string.
   */
  static String toHex(int value, int numDigits) {
    StringBuffer buffer = new StringBuffer();
    while (--numDigits >= 0)
      buffer.append(HEX_DIGITS.charAt((value >> (numDigits * 4)) & 0xf));
    return buffer.toString();
  }

  /**
   * Unsigned read from an arbitrary array; resolveImport uses it on ROM pages, which are not the
   * shared data.
   */
  static int readU1(byte data[], int offset) {
    return data[offset] & 0xff;
  }

  /**
   * Big-endian unsigned 16-bit read; the mask removes the sign extension of the high byte, so
   * bytes CA FE give 0xCAFE.
   */
  static int readU2(byte data[], int offset) {
    return (((data[offset] << 8) | (data[offset + 1] & 0xff)) & 0xffff);
  }

  /**
   * Reads from the shared data array, which during linkImage's second pass is the image being
   * built.
   */
  static int readImageU1(int offset) {
    return data[offset] & 0xff;
  }

  static int readImageU2(int offset) {
    return (((data[offset] << 8) | (data[offset + 1] & 0xff)) & 0xffff);
  }

  /**
   * Prints byteCount bytes starting at offset, bytesPerLine per row. Each row starts with an
   * address and the column fields, and the annotation goes on the first row only. The whole text
   * is printed in one go, then offset advances by byteCount. A count of 0 prints only the address
   * and annotation; a negative count prints nothing and leaves offset alone.
   */
  static void dumpLine(int byteCount, String annotation) {
    StringBuffer buffer = new StringBuffer();
    int i = 0;
    if (byteCount < 0)
      return;
    while (true) {
      // A new row starts at i = 0 and at each multiple of bytesPerLine. The address adds
      // baseAddress for dumps so it shows the real memory address.
      if (i % bytesPerLine == 0) {
        appendHex(buffer, offset + i + (isCapFile ? 0 : baseAddress), 4);
        buffer.append(' ');
        for (int column = 0; column < columnOffsets.length; column++) {
          // Column 0 shows the offset inside the current component, measured from the base set by
          // beginComponent.
          if (columnOffsets[column] == -1)
            buffer.append(SPACES.substring(0, columnWidths[column]));
          else
            appendHex(buffer, (offset + i) - columnOffsets[column], columnWidths[column]);
          buffer.append(' ');
        }
      }
      // With byteCount 0 no byte is read, and the next check falls through with i == byteCount ==
      // 0.
      if (byteCount > 0) {
        appendHex(buffer, data[offset + i++], 2);
        buffer.append(' ');
      }
      // Keeps appending bytes until the row is full or the bytes run out.
      if (i != byteCount && i % bytesPerLine != 0)
        continue;
      if (annotation != null) {
        // Pads so annotations start at the same column whatever the row holds; at 8 per row with 3
        // bytes written, (8 - 2) * 3 + 3 = 21 spaces follow 9 characters of hex.
        buffer.append(SPACES.substring(0, (bytesPerLine - (i - 1) % bytesPerLine) * 3 + 3));
        buffer.append(annotation);
        annotation = null;
      }
      buffer.append('\n');
      // Only the last row advances offset, so the annotation texts built by callers before the
      // call still see the old offset.
      if (i == byteCount) {
        offset += byteCount;
        System.out.print(buffer.toString());
        return;
      }
    }
  }

  /**
   * Both bounds are inclusive; a value below min becomes min, and one at or above max becomes max.
   */
  static void setBytesPerLine(int value, int min, int max) {
    if (value < min)
      value = min;
    if (value >= max)
      value = max;
    bytesPerLine = value;
  }

  /**
   * In CAP mode the 3-byte tag and u2 length are dumped first, so column 0 then counts from the
   * first body byte.
   */
  static void beginComponent(String name) {
    System.out.println("----" + name + " component --------------------------------------");
    if (isCapFile)
      dumpLine(3, name + " component  1:tag 2:len");
    columnOffsets[0] = offset;
  }

  /**
   * Fields are dumped in header order: magic, version, flags, package record, and for 2.2 the
   * package name.
   */
  static void dumpHeader() {
    setBytesPerLine(8, 3, 16);
    beginComponent("header");
    dumpLine(4, "magic");
    // Read before the next dumpLine moves offset: the minor byte is at offset and the major at
    // offset + 1, so version 2.1 gives 0x201.
    capVersion = (readImageU1(offset + 1) << 8) + readImageU1(offset);
    dumpLine(2, "minor/major");
    dumpLine(1, "flags");
    // A package record is minor, major, AID length and AID, so it spans 3 + length bytes; the
    // label is built from the bytes before dumpLine advances past them.
    dumpLine(3 + readImageU1(offset + 2), "package minor/major/aid: " + readImageU1(offset + 1) + "." + readImageU1(offset) + " " + toHexString(data, offset + 3, readImageU1(offset + 2), ""));
    if (capVersion == 0x202) {
      int size = readImageU1(offset);
      dumpLine(1, "package name info length");
      dumpLine(size, "package name info: " + readUtf8(offset, size));      
    }
  }

  /**
   * Dumps the component size list (12 entries for 2.2, including debug, else 11), the static and
   * applet counts, then each custom component's tag, size and AID.
   */
  static void dumpDirectory() {
    setBytesPerLine(8, 3, 16);
    beginComponent("directory");
    String names[] = { "hdr", "dir", "app", "imp", "cpool", "class", "meth", "statics", "refloc", "exp", "descr", "debug" };
    int count = capVersion == 0x202 ? 12 : 11;
    for (int i = 0; i < count; i++)
      dumpLine(2, "size of component " + names[i] + ": " + readImageU2(offset));
    dumpLine(2, "static image size: " + readImageU2(offset));
    dumpLine(2, "array init count: " + readImageU2(offset));
    dumpLine(2, "array init size: " + readImageU2(offset));
    dumpLine(1, "import count: " + readImageU1(offset));
    dumpLine(1, "applet count: " + readImageU1(offset));
    // count is reused to hold the custom component count for the loop below.
    dumpLine(1, "custom count: " + (count = readImageU1(offset)));
    while (--count >= 0) {
      dumpLine(1, "  component tag");
      dumpLine(2, "  size");
      dumpLine(1, "  aid len");
      // The AID length is read back at offset - 1 because the previous dumpLine already moved past
      // it.
      dumpLine(readImageU1(offset - 1), "  aid " +
          toHexString(data, offset, readImageU1(offset - 1), ""));
    }
  }

  /**
   * An import count byte is followed by one package record per import, each 3 + AID length bytes.
   */
  static void dumpImport() {
    setBytesPerLine(8, 3, 16);
    beginComponent("import");
    int packages;
    dumpLine(1, "import count: " + (packages = readImageU1(offset)));
    while (--packages >= 0)
      dumpLine(3 + readImageU1(offset + 2), "package minor/major/aid: " + readImageU1(offset + 1) + "." + readImageU1(offset) + " " + toHexString(data, offset + 3, readImageU1(offset + 2), ""));
  }

  static void dumpApplet() {
    setBytesPerLine(8, 3, 16);
    beginComponent("applet");
    int count;
    dumpLine(1, "applet count: " + (count = readImageU1(offset)));
    while (--count >= 0) {
      dumpLine(1, "--aid len");
      // Each applet entry is an AID length byte, the AID, then a u2 install method offset.
      dumpLine(readImageU1(offset - 1), "  aid " +
          toHexString(data, offset, readImageU1(offset - 1), ""));
      dumpLine(2, "  install meth");
    }
  }

  /**
   * Walks the class component until end, after a 2.2 signature pool. Each record's layout depends
   * on the interface and remote flags in its first byte.
   */
  static void dumpClass() {
    int i, j, end;
    setBytesPerLine(3, 2, 16);
    beginComponent("class");
    // In CAP mode end comes from the u2 length just before offset. In dump mode the class
    // component ends where the method component starts, whose address is at dump offset 10,
    // converted to a data index by subtracting baseAddress.
    if (isCapFile)
      end = offset + readImageU2(offset - 2);
    else
      end = readImageU2(10) - baseAddress;
    i = 0;
    // The pool is a u2 byte length followed by entries. Each entry is a nibble count byte plus the
    // nibbles packed two per byte.
    if (capVersion == 0x202) {
      int j2, sigPoolEnd = offset + 2 + readImageU2(offset);
      dumpLine(2, " sig pool length");
      int savedOffset;
      j2 = savedOffset = 0;
      int refType = 0;
      int pos;
      // pos is relative to offset and is reset after each entry, because the two dumpLine calls
      // move offset past that entry.
      for (pos = 0; offset + pos < sigPoolEnd;) {
        int j3;
        StringBuffer typeName;
        int sigLength = readImageU1(offset + pos++);
        // The number of bytes the nibbles fill, rounded up: 3 nibbles give (3 + 1) / 2 = 2 by
        // integer division.
        j3 = (sigLength + 1) / 2;
        if (offset + pos + j3 > sigPoolEnd + 1) {
          System.err.println("Broken signature pool!");
          System.exit(1);
        }
        typeName = new StringBuffer();
        int k;
        for (k = 0; k < sigLength;) {
          int symbol;
          // An even k reads a new byte and takes its high nibble; an odd k takes the low nibble of
          // the byte just read.
          if ((k++ & 0x1) == 0)
            symbol = readImageU1(offset + pos++) >> 4;
          else
            symbol = readImageU1(offset + pos - 1) & 0xf;
          // After R( or R[]( the next four nibbles form a u2 class reference. The 0xffff mask
          // keeps only those four even though savedOffset is never cleared, so nibbles 0,1,2,3
          // print as "0123)".
          if (j2 > 0) {
            savedOffset = (savedOffset << 4) | symbol;
            if (--j2 == 0) {
              typeName.append(toHex(savedOffset & 0xffff, 4));
              typeName.append(")");
            }
          } else
            switch (symbol) {
              case 0x1:
                typeName.append("V");
                break;
              case 0x2:
                typeName.append("Z");
                break;
              case 0x3:
                typeName.append("B");
                break;
              case 0x4:
                typeName.append("S");
                break;
              case 0x5:
                typeName.append("I");
                break;
              case 0x6:
                typeName.append("R(");
                j2 = 4;
                break;
              case 0xa:
                typeName.append("Z[]");
                break;
              case 0xb:
                typeName.append("B[]");
                break;
              case 0xc:
                typeName.append("S[]");
                break;
              case 0xd:
                typeName.append("I[]");
                break;
              case 0xe:
                typeName.append("R[](");
                j2 = 4;
                break;
              default:
                typeName.append("?(0x" + toHex(symbol, 1) + ")");
                break;
            }
        }
        // Emits this entry with its own type; the next entry is decoded from the new offset.
        dumpLine(1, "  nibble count");
        // Recomputes the entry's byte length from the nibble count just dumped, rounding up the
        // same way as j3.
        dumpLine((readImageU1(offset - 1) + 1) / 2, "    sig: " + typeName);
        pos = 0;
      }
    }
    // Bit 0x80 of the first byte marks an interface and 0x20 a remote type; the low nibble is the
    // interface count.
    while (offset < end) {
      int classHeader = readImageU1(offset);
      setBytesPerLine(3, 2, 16);
      boolean isRemote = (classHeader & 0x20) != 0;
      boolean isInterface = (classHeader & 0x80) != 0;
      dumpLine(1, "#" + i++ + (isRemote ? " remote" : "") +
          (isInterface ? " interface " : " class ") + "flags=0x" +
          toHex(classHeader >> 4, 1) + " ifc=" + (classHeader & 0xf));
      if (isInterface) {
        setBytesPerLine(8, 3, 16);
        // An interface lists 2 bytes per super interface, plus a name when remote.
        dumpLine(2 * (classHeader & 0xf), "  super interfaces");
        if (isRemote) {
          int length = readImageU1(offset);
          dumpLine(1, "  interface_name_info length");
          dumpLine(length, "  interface name: " + readUtf8(offset, length));
        }
      } else {
        // The fixed part of a class is 10 bytes: flags, super class u2, instance size, first ref
        // token, ref count, and the base and count of both method tables.
        dumpLine(2, "  super class");
        dumpLine(1, "  declared inst size");
        dumpLine(1, "  first ref token");
        dumpLine(1, "  ref count");
        readImageU1(offset);
        dumpLine(1, "  pub meth table base");
        int pubMeth;
        dumpLine(1, "  pub meth table count: " + (pubMeth = readImageU1(offset)));
        readImageU1(offset);
        dumpLine(1, "  pkg meth table base");
        int pkgMeth;
        dumpLine(1, "  pkg meth table count: " + (pkgMeth = readImageU1(offset)));
        setBytesPerLine(8, 3, 16);
        // Table sizes come from the counts captured while dumping, at 2 bytes per entry.
        dumpLine(2 * pubMeth, "  pub virt meth table");
        dumpLine(2 * pkgMeth, "  pkg virt meth table");
        // Each implemented-interface entry is a u2 class ref, a count byte, then that many index
        // bytes.
        j = classHeader & 0xf;
        while (j-- > 0) {
          dumpLine(2, "    class ref");
          dumpLine(1, "    count");
          dumpLine(readImageU1(offset - 1), "    index");
        }
        if (isRemote) {
          int remoteMethCount = readImageU1(offset);
          dumpLine(1, "  remote methods count");
          int m = 0;
          while (m++ < remoteMethCount) {
            // A zero-byte dumpLine prints only an address and a label, separating the remote
            // method entries.
            dumpLine(0, "    #" + m + " remote method");
            dumpLine(2, "    remote method hash");
            dumpLine(2, "    signature offset");
            dumpLine(1, "    virtual method token");
          }
          int hashModLen = readImageU1(offset);
          dumpLine(1, "  hash modifier length");
          dumpLine(hashModLen, "  hash modifier");
          int classNameLen = readImageU1(offset);
          dumpLine(1, "  class name length");
          dumpLine(classNameLen, "  class name: " + readUtf8(offset, classNameLen));
          int remoteInterfacesCount = readImageU1(offset);
          dumpLine(1, "  remote interfaces count");
          dumpLine(2 * remoteInterfacesCount, "  remote interfaces");
        }
      }
    }
  }

  /**
   * The method component is a handler count, 8 bytes per handler, then byte code filling the rest
   * of the component.
   */
  static void dumpMethod() {
    setBytesPerLine(3, 2, 16);
    beginComponent("method");
    int handlers, offsetMax;
    // For dumps the length is the statics address (offset 2) minus the method address (offset 10),
    // since statics follows methods in the image.
    if (isCapFile)
      offsetMax = readImageU2(offset - 2);
    else
      offsetMax = readImageU2(2) - readImageU2(10);
    dumpLine(1, "handler count: " + (handlers = readImageU1(offset)));
    // A component length of 100 with 2 handlers leaves 100 - (16 + 1) = 83 bytes of byte code.
    int byteCodeLength = offsetMax - ((handlers * 8) + 1);
    while (--handlers >= 0) {
      dumpLine(2, "--start offset");
      dumpLine(2, "  stop bit / active length");
      dumpLine(2, "  handler offset");
      dumpLine(2, "  catch type index");
    }
    setBytesPerLine(16, 2, 16);
    dumpLine(byteCodeLength, "byte code");
  }

  /**
   * In CAP files a set high bit means an external reference, with the package index in bits 8 to
   * 14 and a class token in the low byte, so 0x8103 gives pkg# 1 class# 3.
   */
  static String describeRef(int ref) {
    if (isCapFile)
      if ((ref & 0x8000) == 0)
        return "internal ref " + toHex(ref, 4);
      else
        return "external ref pkg# " + ((ref >> 8) & 0x7f) + " class# " + (ref & 0xff);
    else
      return "abs ref " + toHex(ref, 4);
  }

  /**
   * A u2 count is followed by fixed 4-byte entries whose first byte is a tag from 1 to 6, used as
   * types[tag - 1].
   */
  static void dumpConstantPool() {
    String types[] = { "Classref", "InstanceFieldref", "VirtualMethodref", "SuperMethodref", "StaticFieldref", "StaticMethodref" };
    setBytesPerLine(4, 2, 16);
    beginComponent("constant pool");
    int size;
    dumpLine(2, "count: " + (size = readImageU2(offset)));
    for (int i = 0; i < size; i++) {
      String type = "#" + i + " " + types[readImageU1(offset) - 1] + " ";
      switch (readImageU1(offset)) {
        case 0x1:
          dumpLine(4, type + describeRef(readImageU2(offset + 1)));
          break;
        case 0x2:
          dumpLine(4, type + describeRef(readImageU2(offset + 1)) + " field# " + readImageU1(offset + 3));
          break;
        case 0x3:
          dumpLine(4, type + describeRef(readImageU2(offset + 1)) + " meth# " + readImageU1(offset + 3));
          break;
        case 0x4:
          dumpLine(4, type + describeRef(readImageU2(offset + 1)) + " meth# " + readImageU1(offset + 3));
          break;
        case 0x5:
          // For static refs, a zero byte after the tag selects an internal u2 offset at +2;
          // otherwise bytes +1 to +2 are shown as a class ref and +3 as a token.
          dumpLine(4, type + " " + ((readImageU1(offset + 1) == 0) ? ("offset " + toHex(readImageU2(offset + 2), 4)) : (describeRef(readImageU2(offset + 1)) + " field# " + readImageU1(offset + 3))));
          break;
        case 0x6:
          dumpLine(4, type + " " + ((readImageU1(offset + 1) == 0) ? ("offset " + toHex(readImageU2(offset + 2), 4)) : (describeRef(readImageU2(offset + 1)) + " meth# " + readImageU1(offset + 3))));
          break;
      }
    }
  }

  /**
   * Each exported class has a u2 offset, a field count and a method count, followed by 2 bytes per
   * field and per method.
   */
  static void dumpExport() {
    setBytesPerLine(3, 2, 16);
    beginComponent("export");
    int count;
    dumpLine(1, "class count: " + (count = readImageU1(offset)));
    while (--count >= 0) {
      dumpLine(2, "class offset");
      int fields;
      dumpLine(1, "static field count:" + (fields = readImageU1(offset)));
      int methods;
      dumpLine(1, "static method count:" + (methods = readImageU1(offset)));
      // The offset tables are printed 8 bytes per row, and the width goes back to 3 for the next
      // class header.
      setBytesPerLine(8, 3, 16);
      dumpLine(2 * fields, "static field offsets");
      dumpLine(2 * methods, "static method offsets");
      setBytesPerLine(3, 2, 16);
    }
  }

  /**
   * Two lists, each a u2 count followed by that many bytes; offset - 2 reads back the count just
   * dumped.
   */
  static void dumpReferenceLocations() {
    setBytesPerLine(16, 2, 16);
    beginComponent("reference location");
    dumpLine(2, "byte index count");
    dumpLine(readImageU2(offset - 2), "offsets to bytes");
    dumpLine(2, "byte2 index count");
    dumpLine(readImageU2(offset - 2), "offsets to byte2s");
  }

  static void dumpStatic() {
    beginComponent("static");
    // CAP layout: image size, ref count, then array initializers, each a type byte, u2 count and
    // count bytes. After those come the default count and the non-default values. For dumps the
    // region runs from the statics address (offset 2) to the export address (offset 12).
    if (isCapFile) {
      String types[] = { "boolean", "byte", "short", "int" };
      int count;
      setBytesPerLine(3, 2, 16);
      dumpLine(2, "image size: " + readImageU2(offset));
      dumpLine(2, "ref count: " + readImageU2(offset));
      setBytesPerLine(16, 2, 16);
      dumpLine(2, "array init count: " + (count = readImageU2(offset)));
      setBytesPerLine(3, 2, 16);
      while (--count >= 0) {
        int size;
        // Type bytes 2 to 5 map to boolean, byte, short and int through types[type - 2].
        dumpLine(1, "--type: " + types[readImageU1(offset) - 2]);
        dumpLine(2, "count: " + (size = readImageU2(offset)));
        setBytesPerLine(16, 2, 16);
        dumpLine(size, "initializer values");
        setBytesPerLine(3, 2, 16);
      }
      dumpLine(2, "default value count: " + readImageU2(offset));
      dumpLine(2, "non default value count: " + (count = readImageU2(offset)));
      setBytesPerLine(16, 2, 16);
      dumpLine(count, "non default values");
    } else
      dumpLine(readImageU2(12) - readImageU2(2), "static data");
  }

  /**
   * Tags with no dumper get their tag, length and raw body, so the next component still starts at
   * the right offset.
   */
  static void dumpUnknownComponent() {
    dumpLine(3, "unknown component  1:tag 2:len");
    columnOffsets[0] = offset;
    dumpLine(readImageU2(offset - 2), "component data");
  }

  /**
   * Ordered so that COMPONENT_NAMES[tag - 1] names each tag from 1 to 11.
   */
  private final static String COMPONENT_NAMES[] = {"header", "directory", "applet",
      "import", "constant pool", "class", "methods", "statics", "reflocs",
      "export", "descriptor"};
  
  /**
   * Exits with status 1 if the byte at offset is not the wanted tag. Otherwise it moves past the
   * 3-byte header and returns the u2 length, leaving offset at the body.
   */
  private static int expectComponent(int tag) {
    String name;
    int found;
    if ((found = readImageU1(offset)) != tag) {
      if (found >= TAG_HEADER && found <= TAG_DESCRIPTOR)
        name = COMPONENT_NAMES[found - 1];
      else
        name = "#" + found;
      System.err.println("Unexpected component: " + name + 
          " (expected: " + COMPONENT_NAMES[tag - 1] + ")");
      System.exit(1);
    }
    offset += 3;
    return readImageU2(offset - 2);
  }
  
  /**
   * ROM pages are loaded once, on first use, from rom/rom-N.raw with their hex load addresses in
   * rom/rom-N.addr; at most 64 pages.
   */
  static byte[] rom[] = null;
  static int[] rom_addr;
  
  /**
   * offset points at an import record's AID length byte. The search matches that byte together
   * with the AID, then checks the ROM package's version. It exits the process if no page holds a
   * matching package whose export address lies inside a loaded page.
   */
  private static byte[] resolveImport(byte[] data, int offset) {
    int i, j;
    // Including the length byte means an AID of 5 bytes is matched as a 6-byte pattern, which also
    // rules out matches on a longer AID's prefix.
    int aidLen = readU1(data, offset) + 1;
    if (rom == null) {
      rom = new byte[64][];
      rom_addr = new int[64];
      // Loading stops at the first missing index, so pages must be numbered from 0 without gaps.
      for (i = 0; i < rom.length; i++) {
        String fname = "rom/rom-" + i + ".raw";
        if (! new File(fname).exists())
          break;
        rom[i] = readFile("rom/rom-" + i + ".raw");
        // Integer.parseInt accepts only hex digits, so the .addr file may hold no other
        // characters, not even a newline.
        rom_addr[i] = Integer.parseInt(new String(readFile("rom/rom-" + i + ".addr")), 16);
        System.err.println("ROM page #" + i + " loaded " +
            "(address 0x" + Integer.toString(rom_addr[i], 16) + " length " + 
            rom[i].length + ")");
      }
    }    
    for (i = 0; i < rom.length; i++) {
      if (rom[i] == null)
        break;
      byte[] buf = rom[i];
      // Tries every start position j, comparing aidLen bytes at each.
      for (j = 0; j < buf.length - aidLen; j++) {
        int k;
        for (k = 0; k < aidLen; k++)
          if (buf[j + k] != data[offset + k])
            break;
        if (k >= aidLen) {
          /* Found, check that it is a package entry pointing past its AID */
          if (j > 10) {
            // A match counts only if the u2 stored 10 bytes before it equals the absolute address
            // just past the AID, which marks a package entry.
            if (rom_addr[i] + (j + aidLen) == readU2(buf, j - 10)) {
              // The byte before the AID is the major version and the one before that the minor;
              // the ROM package must have the same major and at least the required minor.
              if (data[offset - 1] != buf[j - 1] || 
                  readU1(data, offset - 2) > readU1(buf, j - 2)) {
                System.err.println("Found package " + 
                    toHexString(buf, j, aidLen, "") + " version " +
                    readU1(buf, j - 1) + "." + readU1(buf, j - 2) + " but version " + 
                    readU1(data, offset - 1) + "." + readU1(data, offset - 2) +
                    " is required!");
                System.exit(1);
              }
              // The export component address is the u2 at j - 4, and it must fall strictly inside
              // one of the loaded pages.
              int exportAddress = readU2(buf, j - 14 + 10);
              for (k = 0; k < rom.length; k++) {
                if (rom[k] == null)
                  break;
                if (exportAddress > rom_addr[k] && exportAddress < rom_addr[k] + rom[k].length)
                  return null;
              }
              System.err.println("Unable to find export component at address 0x" + 
                  Integer.toString(exportAddress, 16));
              System.exit(1);
            }
          }
        }
      }
    }
    // The AID is printed without its length byte, hence offset + 1 and aidLen - 1.
    System.err.println("Package " + toHexString(data, offset + 1, aidLen - 1, "") + " not found!");
    System.exit(1);
    return null;
  }

  /**
   * Target address from the command line. After linkImage subtracts 2 it is the address of
   * image[0], so image offset k maps to loadAddress + k.
   */
  private static int loadAddress;
  /**
   * Output buffer, sized to the whole concatenated input.
   */
  private static byte image[];

  private static void copyToImage(int source, int target, int length) {
    System.arraycopy(data, source, image, target, length);
  }

  /**
   * Big-endian, matching readU2, so pass two and dump mode read these words back unchanged.
   */
  private static void writeImageU2(int offset, int value) {
    image[offset] = (byte) (value >> 8);
    image[offset + 1] = (byte) value;
  }

  /**
   * Write cursor into image during both passes of linkImage.
   */
  private static int imageOffset;
  
  /**
   * First pass: copies the header package record, applet, class, method, static values and export
   * components into image. It also fills a six-word table at offsets 2 to 13: statics address,
   * static ref count, and the applet, class, method and export addresses. Second pass: rewrites
   * applet install offsets as absolute addresses, then writes imageEnd bytes to IMAGE.
   */
  public static void linkImage() {
    int magic, methods, importLen, importOffset, componentSize;
    image = new byte[data.length];
    /* First pass: copy the components into the image and record their addresses */
    writeImageU2(0, loadAddress);
    imageOffset = SIZE_2;
    importOffset = imageOffset;
    // image[0..1] holds the given address for image[2], so subtracting 2 makes loadAddress +
    // imageOffset an absolute address.
    loadAddress -= SIZE_2;
    expectComponent(TAG_HEADER);
    // The magic is two u2 reads combined into 32 bits and compared with the CAP magic.
    if (
        ((readImageU2(offset) << 16) |
        (readImageU2(offset + 2))) != 0xdecaffed) {
      System.err.println("Not a CAP file (bad magic)");
      System.exit(1);
    }
    // Byte +4 is the minor and +5 the major version; only major 2 with minor 0 or 1 is accepted.
    if (readImageU1(offset + 4) > 1 || 
        readImageU1(offset + 5) != 2) {
      System.err.println("Cannot handle CAP file version: " + 
          readImageU1(offset + 5) + "." + readImageU1(offset + 4) + " (>2.1)");
      System.exit(1);
    }
    // The flags byte: 0x01 is rejected here, 0x04 below means an applet component is present, and
    // 0x02 an export component.
    magic = readImageU1(offset + 6);
    if ((magic & 0x01) != 0) {
      System.err.println("CAP file contains INT support.");
      System.exit(1);
    }
    // Copies the package record (minor, major, AID length, AID) right after the 12-byte table,
    // where dump mode expects it at offset 14.
    copyToImage(offset + 7, imageOffset + 12, 
        componentSize = 3 + readImageU1(offset + 9));
    // Skips magic (4), version (2), flags (1) and the package record; the directory is then
    // skipped by its length.
    offset += 7 + componentSize;
    imageOffset += 12 + componentSize;
    componentSize = expectComponent(TAG_DIRECTORY);
    offset += componentSize;
    // Each import record is minor, major, AID length and AID; resolveImport gets the AID length
    // position.
    expectComponent(TAG_IMPORT);
    importLen = readImageU1(offset);
    offset++;
    byte importBuf[][] = new byte[importLen][];
    while (importLen > 0) {
      importBuf[importBuf.length - importLen] = resolveImport(data, offset + 2);
      offset += 3 + readImageU1(offset + 2);
      importLen--;
    }
    int appletStart;
    // The applet address is recorded whether or not an applet component exists.
    writeImageU2(importOffset + SIZE_4, loadAddress + (appletStart = imageOffset));
    if ((magic & 0x04) != 0) {
      componentSize = expectComponent(TAG_APPLET);
      copyToImage(offset, imageOffset, componentSize);
      offset += componentSize;
    } else {
      // With no applet component, one zero byte is reserved, so pass two and dump mode read an
      // applet count of 0.
      componentSize = 1;
    }
    imageOffset += componentSize;
    // methods records where the class component starts in the image; pass two walks from there.
    componentSize = expectComponent(TAG_CLASS);
    methods = imageOffset;
    writeImageU2(importOffset + 6, loadAddress + imageOffset);
    copyToImage(offset, imageOffset, componentSize);
    offset += componentSize;
    imageOffset += componentSize;    
    // classEnd records the method component start, which is also where the class component ends.
    componentSize = expectComponent(TAG_METHODS);
    int classEnd;
    writeImageU2(importOffset + 8, loadAddress + (classEnd = imageOffset));
    copyToImage(offset, imageOffset, componentSize);
    offset += componentSize;
    imageOffset += componentSize;    
    // The statics component is rebuilt rather than copied: references and default values become
    // zeroed space, and only the non-default values are copied.
    expectComponent(TAG_STATICS);
    writeImageU2(importOffset + 0, loadAddress + imageOffset);
    // Within the statics body, +0 is the image size, +2 the ref count and +4 the array init count.
    writeImageU2(importOffset + 2, readImageU2(offset + 2));
    // Two bytes are reserved per static reference, left zero by the new array.
    imageOffset += readImageU2(offset + 2) * SIZE_2;
    int arrayInitCount = readImageU2(offset + 4);
    offset += 6;
    // Each array initializer is a type byte, a u2 count and count bytes, so 3 + count is skipped.
    while (arrayInitCount-- > 0)
      offset += readImageU2(offset + 1) + 3;
    // offset now points at the default value count, whose bytes stay zero; the non-default values
    // follow their u2 count.
    imageOffset += readImageU2(offset);
    componentSize = readImageU2(offset + 2);
    copyToImage(offset + 4, imageOffset, componentSize);
    offset += 4 + componentSize;
    // The export address is recorded before export is known to exist; without it a single zero
    // byte is reserved, read as an export class count of 0.
    writeImageU2(importOffset + 10, loadAddress + imageOffset);
    if ((magic & 0x02) != 0) {
      componentSize = expectComponent(TAG_EXPORT);
      copyToImage(offset, imageOffset, componentSize);
      offset += componentSize;
      imageOffset += componentSize;
    } else {
      imageOffset++;      
    }
    int imageEnd = imageOffset;
    /* Pass 2 -- relocate addresses inside the linked image */
    data = image;
    // Pass two reads the image: importLen is reused as the applet count at appletStart, and each
    // entry is an AID length byte, the AID and a u2 offset.
    imageOffset = appletStart + 1;
    importLen = readImageU1(imageOffset - 1);
    /* Relocate the install method address of each applet */
    while (importLen-- > 0) {
      // The install offset is relative to the method component and becomes loadAddress + classEnd
      // + offset. For a given address of 0x8000, classEnd 0x40 and offset 5, that is 0x7FFE + 0x40
      // + 5 = 0x8043.
      int copyFrom = readImageU1(imageOffset);
      imageOffset += copyFrom + 1;
      writeImageU2(imageOffset, loadAddress + classEnd + readImageU2(imageOffset));
      imageOffset += 2;
    }
    /* Walk the class component */
    imageOffset = methods;
    // Steps through the class records using the same field layout dumpClass prints.
    while (imageOffset < classEnd) {
      int classFlags;
      if (((classFlags = readImageU1(imageOffset)) & 0x80) != 0) {
        int interfaceCount = classFlags & 0xf;
        // An interface record is a flags byte plus 2 bytes per super interface.
        imageOffset += 1 + 2 * interfaceCount;
        continue;
      }
      // Skips the fixed part, both virtual method tables and each interface entry.
      int interfaceCount = readImageU1(imageOffset) & 0xf;
      imageOffset += 10 + 2 * (readImageU1(imageOffset + 7) + readImageU1(imageOffset + 9));
      while (interfaceCount-- > 0)
        imageOffset += 3 + readImageU1(imageOffset + 2);
    }
    // Only the first imageEnd bytes are written; any failure is reported and the process exits
    // with status 1.
    try {
      FileOutputStream fos = new FileOutputStream("IMAGE");
      fos.write(image, 0, imageEnd);
      fos.close();
    } catch (Exception e) {
      System.err.println("Unable to write file IMAGE: " + e);
      System.exit(1);
    }
  }
  
  /**
   * Returns the file's bytes in an array sized by File.length. Exceptions are ignored, so a
   * missing file yields an empty array.
   */
  private static byte[] readFile(String name) {
    File file = new File(name);
    byte[] array = new byte[(int) file.length()];
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      fis.read(array);
      fis.close();
    } catch (Exception e) {
    } finally {
      try {
        fis.close();
      } catch (Exception e) {
      }
    }
    return array;
  }

  /**
   * A name ending in .cap, .jar or .zip is read as a CAP archive and either linked (when a load
   * address follows) or dumped; anything else is read as a memory dump in the linked layout.
   */
  public static void main(String[] args) throws Exception {
    if (args[0].endsWith(".cap") || args[0].endsWith(".jar") || args[0].endsWith(".zip")) {
      System.out.println("Reading standard CAP file...");
      data = loadCapFile(args[0]);
      isCapFile = true;
      if (args.length > 1) {
        // The load address is hex with a 0x or 0X prefix, otherwise decimal.
        if (args[1].startsWith("0x") || args[1].startsWith("0X"))
          loadAddress = Integer.parseInt(args[1].substring(2), 16);
        else
          loadAddress = Integer.parseInt(args[1], 10);
        linkImage();
        System.exit(0);
      }
      // Dispatches on each component's tag byte. Every dumper must consume exactly its component,
      // or the next tag is read from the wrong place.
      for (offset = 0; offset < data.length;) {
        setBytesPerLine(16, 2, 16);
        switch (data[offset]) {
          case 1:
            dumpHeader();
            break;
          case 2:
            dumpDirectory();
            break;
          case 3:
            dumpApplet();
            break;
          case 4:
            dumpImport();
            break;
          case 5:
            dumpConstantPool();
            break;
          case 6:
            dumpClass();
            break;
          case 7:
            dumpMethod();
            break;
          case 8:
            dumpStatic();
            break;
          case 9:
            dumpReferenceLocations();
            break;
          case 10:
            dumpExport();
            break;
          default:
            dumpUnknownComponent();
            break;
        }
        // Column bases are cleared so the next component's header line prints with blank columns.
        for (int i = 0; i < columnOffsets.length; i++)
          columnOffsets[i] = -1;
        System.out.println();
      }
    } else {
      System.out.println("Reading VM memory dump...");
      FileInputStream fis = new FileInputStream(args[0]);
      data = new byte[(int) new File(args[0]).length()];
      fis.read(data);
      fis.close();
      isCapFile = false;
      // The first word is the memory address of the dump; subtracting 2 makes it the address of
      // data[0].
      System.out.println("Memory address: " + toHex(
          baseAddress = readImageU2(0), 4));
      /**
       * Adjust for the two-byte address at the start of the dump
       */
      baseAddress -= 2;
      // Offsets 2 to 13 hold the six-word table linkImage writes, followed by the package record.
      offset = 2;
      setBytesPerLine(2, 2, 16);
      dumpLine(2, "statics component");
      dumpLine(2, "statics ref count");
      dumpLine(2, "applet component");
      dumpLine(2, "class component");
      dumpLine(2, "method component");
      dumpLine(2, "export component");
      setBytesPerLine(8, 3, 16);
      dumpLine(3 + readImageU1(offset + 2), "package minor/major/aid: " + readImageU1(offset + 1) + "." + readImageU1(offset) + " " + toHexString(data, offset + 3, readImageU1(offset + 2), ""));
      setBytesPerLine(16, 2, 16);
      // The components are dumped in image order without tag headers; each dumper finds its own
      // length from the table words.
      dumpApplet();
      dumpClass();
      dumpMethod();
      dumpStatic();
      dumpExport();
    }
  }

  /**
   * Two hex digits per byte, with suffix between bytes but not after the last one.
   */
  static String toHexString(byte data[], int offset, int count, String suffix) {
    StringBuffer buffer = new StringBuffer(64);
    for (int i = 0; i < count; i++) {
      if (i > 0)
        buffer.append(suffix);
      int n = data[offset + i];
      buffer.append(HEX_DIGITS.charAt((n >> 4) & 0xf));
      buffer.append(HEX_DIGITS.charAt(n & 0xf));
    }
    return buffer.toString();
  }

  /**
   * Decodes size bytes from the shared data as UTF-8, returning "?????" if decoding fails.
   */
  static String readUtf8(int offset, int size) {
    try {
      return new String(data, offset, size, "UTF8");
    } catch (Exception e) {
      return "?????";
    }
  }

  /**
   * Concatenates the component entries in names order, which is also the order linkImage expects.
   * The prefix is whatever path precedes the entry ending in Header.cap. If there is no such entry
   * the prefix stays null, lookups use the text "null", and the Header component is reported
   * missing.
   */
  static byte[] loadCapFile(String filename) throws IOException {
    int i, j = 0, imageSize = 0;
    String names[] = { "Header.cap", "Directory.cap", "Import.cap",
        "Applet.cap", "Class.cap", "Method.cap", "StaticField.cap",
        "Export.cap", "ConstantPool.cap", "RefLocation.cap", "Descriptor.cap" };
    byte components[][] = new byte[names.length][];
    ZipFile zip = new ZipFile(filename);
    try {
      String prefix = null, name = null;
      if (prefix == null) {
        Enumeration e = zip.entries();
        while (e.hasMoreElements()) {
          name = ((ZipEntry) e.nextElement()).getName();
          if (name.endsWith("Header.cap")) {
            // 10 is the length of "Header.cap", so the prefix keeps everything before it,
            // including any trailing slash.
            prefix = name.substring(0, name.length() - 10);
            break;        
          }
        }
      } else 
        prefix = prefix.replace('.', '/') + "/javacard/";
      // Entries are read in 1 KiB chunks into buf, which starts at 64 KiB and doubles when the
      // next chunk would reach its end.
      byte buf[] = new byte[1 << 16], buf2[] = new byte[1 << 10];
      for (int index = 0; index < names.length; index++) {
        ZipEntry e = zip.getEntry(prefix + names[index]);
        if (e != null) {
          int start;
          start = j;
          InputStream is = zip.getInputStream(e);
          while ((i = is.read(buf2, 0, 1024)) != -1) {
            // One doubling is enough, since a chunk is at most 1024 bytes and buf is always
            // larger.
            if (j + i >= buf.length) {
              byte newBuf[] = new byte[buf.length * 2];
              System.arraycopy(buf, 0, newBuf, 0, buf.length);
              buf = newBuf;
            }
            System.arraycopy(buf2, 0, buf, j, i);
            j += i;
            if (index >= 4 && index <= 7)
              imageSize += i;
          }
          components[index] = new byte[j - start];
          System.arraycopy(buf, start, components[index], 0,
              components[index].length);
        } else {
          components[index] = null;
          /* Applet, Export and Descriptor components are optional */
          if (index != 3 && index != 7 && index != 10)
            throw new RuntimeException("Incomplete CAP file");
        }
      }
      // The result holds exactly the j bytes read, without the unused tail of buf.
      byte data[] = new byte[j];
      System.arraycopy(buf, 0, data, 0, j);
      return data;
    } finally {
      try {
        zip.close();
      } catch (Exception e) {
      }
    }
  }
}
