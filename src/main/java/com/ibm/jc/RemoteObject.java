package com.ibm.jc;

import java.io.UnsupportedEncodingException;

/** Instances of this class represent a JC RMI remote object reference on a smart card and
associated information about the server applet in which the remote object resides.
@see RemoteMethod */
public class RemoteObject {
private int ins;
private int jcrmiVersion;
private int refId;
/**
 * Null when the descriptor carries a zero-length hash modifier; method identifiers are then hashed
 * without one.
 */
private byte[] hashModifier;
/**
 * After a reference is parsed exactly one of classNames and interfaceNames is non-null.
 */
private String[] classNames;
private String[][] interfaceNames;
private JCApplet applet;

/** Selects the server applet and reads the JC RMI remote object from the returned FCI.
  * @param applet The applet instance containing the JC RMI properties of the relevant server applet.
  * @param allowClassType Flag to enable that the FCI can contain class type descriptor.
  * @throws JCException If any problems occur.
  * @see RemoteObject */
public RemoteObject(JCApplet applet, boolean allowClassType) {
byte[] aid = applet.getAID();
// Five header bytes, the AID and a trailing Le byte left at zero.
byte[] out_bytes = new byte[5 + aid.length + 1];
// CLA stays 0; INS 0xA4 with P1 0x04 is the ISO 7816-4 SELECT by name.
out_bytes[1] = (byte) 0xA4;
out_bytes[2] = (byte) 0x04;
// P2 depends on whether a class type descriptor is allowed in the response.
out_bytes[3] = (allowClassType ? (byte) 0x00 : (byte) 0x10);
out_bytes[4] = (byte) aid.length;
System.arraycopy(aid, 0, out_bytes, 5, aid.length);
byte[] in_bytes = applet.getCard().send(0, out_bytes, 0, out_bytes.length);
JCUtil.check9000(in_bytes);
// The FCI is parsed from the start of the response.
parseFci(applet, in_bytes, 0, allowClassType);
}

/** Reads the JC RMI remote object associated with the server applet from an FCI response.
  * @param applet The applet instance containing the JC RMI properties of the relevant server applet.
  * @param fci The initial remote object descriptor request response ADPU.
  * @param offset The offset into the fci array where the FCI encoding begins.
  * @param allowClassType Flag to enable that the FCI can contain class type descriptor.
  * @throws JCException If any problems occur.
  * @see RemoteObject */
public RemoteObject(JCApplet applet, byte[] fci, int offset, boolean allowClassType) {
parseFci(applet, fci, offset, allowClassType);
}

/** Reads the JC RMI remote object from a remote object descriptor embedded in a remote
object response APDU.
  * @param applet The applet instance containing the JC RMI properties of the relevant server applet.
  * @param ins The INVOKE instruction byte.
  * @param rmiVersion The JC RMI version in MSBF notation.
  * @param data The data bytes of the remote object descriptor response to a certain remote method
  * invocation.
  * @param offset The offset into the data array where the reference descriptor begins.
  * @param allowClassType True if and only if class types may be present in the remote object descriptor.
  * @throws JCException If any problems occur.
  * @see RemoteObject */
public RemoteObject(JCApplet applet, int ins, int rmiVersion, byte[] data, int offset, boolean allowClassType) {
this.applet = applet;
this.ins = ins;
this.jcrmiVersion = rmiVersion;
try { parseReference(data, offset, allowClassType); }
catch (Exception e) {
  // JCExceptions pass through unchanged; anything else, such as an index error on short data, is
  // wrapped with code -3.
  if (e instanceof JCException) throw (JCException) e;
  throw new JCException(-3, null, "Unexpected exception during remote reference descriptor decoding: " + e.toString());
}
}

/*package*/ RemoteObject(RemoteObject remoteObject, byte[] data, int offset) {
this.applet = remoteObject.getApplet();
this.ins = remoteObject.getINS();
this.jcrmiVersion = remoteObject.getJCRMIVersion();
// getName() yields a String[] only when the parent holds class names, so the returned reference is
// parsed in the parent's form.
try { parseReference(data, offset, remoteObject.getName() instanceof String[]); }
catch (Exception e) {
  if (e instanceof JCException) throw (JCException) e;
  throw new JCException(-3, null, "Unexpected exception during remote reference descriptor decoding: " + e.toString());
}
}

/** Returns the INVOKE instruction byte.
  * @return the INVOKE instruction byte that was used to acquire this reference.
  * @see RemoteObject */
public int getINS() { return this.ins; }

/** Changes the INVOKE instruction byte used.
  * @param ins the ins to set.
  * @see RemoteObject */
public void setINS(int ins) { this.ins = ins & 0xff; }

/** Returns the JC RMI version.
  * @return the JC RMI version in MSBF notation.
  * @see RemoteObject */
public int getJCRMIVersion() { return this.jcrmiVersion; }

/** Returns the remote reference ID.
  * @return the remote reference ID.
  * @see RemoteObject */
public int getRefID() { return this.refId; }

/** Returns the hash modifier data if existent.
  * @return the hash modifier data if existent.
  * @see RemoteObject */
public byte[] getHashModifier() { return this.hashModifier; }

/** Returns the JCApplet instance of this RemoteObject instance.
  * @return The JCApplet instance of this RemoteObject instance.
  * @see RemoteObject */
public JCApplet getApplet() { return this.applet; }

/** Returns the class name or the interface names of the RemoteObject instance.
  * @return A String[][] array for interface names or a single String[] array w/ package and class name.
  * @see RemoteObject */
public Object getName() { if (this.classNames != null) return this.classNames; else return this.interfaceNames; }

/** Returns the string representation of this instance.
  * @return the string representation of this instance.
  * @see RemoteObject */
@Override
public String toString() {
String t = "Remote Object: \n";
t += "  JC RMI server applet: " + JCInfo.dataToString(this.applet.getAID()) + "\n";
t += "  JC RMI version: '" + JCInfo.toHex(this.jcrmiVersion, 4) + "'\n";
t += "  INVOKE instruction byte: '" + JCInfo.toHex(this.ins, 2) + "'\n";
t += "  Remote ref. ID: '" + JCInfo.toHex(this.refId, 4) + "'\n";
t += "  Hash modifier: '";
t += (this.hashModifier == null ? "null" : JCInfo.toHex(this.hashModifier, 0, this.hashModifier.length)) +"'";
// The interface number is printed only when there is more than one interface.
if (this.classNames != null) t += "\n  Class: " + this.classNames[0] + "." + this.classNames[1];
else for (int j = 0; j < this.interfaceNames.length; j++)
  t += "\n  Interface " + (this.interfaceNames.length > 1 ? "" + (j + 1) : "") + ": " + this.interfaceNames[j][0] + "." + this.interfaceNames[j][1];
return t;
}

/** Returns a remote method object of this remote reference.
  * @param method The method name of this remote method.
  * @param signature The signature of this method in plain-text Java notation
  * (w/ or w/o return type, parameter types separated by a comma).
  * @return A client side remote method of this remote reference.
  * @see RemoteObject */
public RemoteMethod getRemoteMethod(String method, String signature) {
return new RemoteMethod(this, method, signature);
}

/** Returns a remote method object of this remote reference.
  * @param method The method name of this remote method.
  * @param signature The method signature in the JVM descriptor format, e.g. "()V".
  * @return A remote method corresponding to this descriptor encoding.
  * @see RemoteObject */
public RemoteMethod getRemoteMethodIntl(String method, String signature) {
// The JVM descriptor is turned into a Java signature, which RemoteMethod parses back into
// descriptors.
return getRemoteMethod(method, RemoteMethod.convertSignature(signature));
}

/** Parses the FCI response parameter if it contains a JC RMI remote reference descriptor and
  * prepares the remote references for subsequent invocations of this reference.
  * @param applet The applet instance containing the JC RMI properties of the relevant server applet.
  * @param fci The initial remote object descriptor request response ADPU.
  * @param offset The offset into the fci array where the FCI encoding begins.
  * @param allowClassType True if and only if class types shall be allowed in the remote object descriptor.
  * @throws JCException If any problems occur.
  * @see RemoteObject */
private void parseFci(JCApplet applet, byte[] fci, int offset, boolean allowClassType) {
if (applet == null || fci == null) throw new JCException(-3, null, "Parameter missing");
this.applet = applet;
try {
  // The FCI must begin with tag 0x6F at offset.
  if (fci[offset] != (byte) 0x6F) throw new JCException(-3, null, "Invalid FCI encoding, FCI tag 0x6F not found.");
  int len = 0;
  // Skip the FCI tag and length bytes
  if (fci[offset + 1] < 0) { len = offset + 3 + (fci[offset + 2] & 0xff); offset += 3; } else { len = offset + 2 + fci[offset + 1]; offset += 2; }
  // Search the FCI for the JC RMI remote object descriptor
  for (; offset < len - 4; offset++)
    if ((fci[offset] == (byte) 0x5E && fci[offset + 2] == (byte) 0x02 && fci[offset + 3] == (byte) 0x02)
      || (fci[offset + 1] == (byte) 0x81 && fci[offset + 3] == (byte) 0x02 && fci[offset + 4] == (byte) 0x02)) {
      // A candidate has version bytes 02 02 after a one-byte or 0x81-prefixed length; the version
      // is recorded as 0x0202.
      this.jcrmiVersion = 0x0202;
      // Found JC RMI related value, extract the JC RMI parameters
      try {
        int pos = 0;
        // Skips tag, length (one or two bytes) and the two version bytes to reach the INS byte.
        pos = offset + (fci[offset + 1] == (byte) 0x81 ? 5 : 4);
        // This INS byte is reused for every later INVOKE command on this reference.
        this.ins = fci[pos++] & 0xff;
        // 0x99 is the error tag, also used by invoke; only 0x81 introduces a normal reference.
        if (fci[pos] == (byte) 0x99) throw new JCRMIErrorException(fci, pos, null);
        else if (fci[pos] != (byte) 0x81) throw new JCException(-3, null, "Invalid initial reference.");
        // The reference descriptor starts right after the 0x81 tag.
        pos++;
        parseReference(fci, pos, allowClassType);
        // Success: Leave
        return;
      }
      catch (Throwable t) {
        // Other failures are ignored and the search continues
        if (t instanceof JCRMIErrorException) throw (JCRMIErrorException) t;
        if (t instanceof JCException) throw (JCException) t;
      }
    }
  // Reached only when no candidate parsed successfully.
  throw new JCException(-3, null, "No valid JC RMI remote object descriptor found in FCI.");
}
catch (Throwable t) {
  if (t instanceof JCRMIErrorException) throw (JCRMIErrorException) t;
  if (t instanceof JCException) throw (JCException) t;
  // Anything not already a JCException, such as an index error from a truncated FCI, is wrapped
  // with code -3.
  throw new JCException(-3, null, "Unexpected exception during FCI decoding: " + t.toString());
}
}

/** Parses the remote object reference descriptor.
  * @param fci The data containing the reference descriptor.
  * @param pos The offset into the fci array where the reference descriptor begins.
  * @param allowClassType True if a package and class name is expected instead of interface names.
  * @throws JCException If any problems occur.
  * @see RemoteObject */
private void parseReference(byte[] fci, int pos, boolean allowClassType) {
// Reference ID
this.refId = JCUtil.getMSBF(fci, pos, 2);
// 0xFFFF marks a null reference, which cannot be invoked.
if (this.refId == 0xffff) throw new JCException(-3, null, "FCI includes a null reference.");
pos += 2;
// A zero length leaves hashModifier unchanged, which is null on a new instance.
int hashLen = fci[pos++] & 0xff;
if (hashLen != 0) {
  this.hashModifier = new byte[hashLen];
  System.arraycopy(fci, pos, this.hashModifier, 0, hashLen);
  pos += hashLen;
}
// Package name length or interface count
int len1 = fci[pos++] & 0xff;
try {
if (allowClassType) {
  // Package name
  if (len1 == 0) throw new JCException(-3, null, "Zero package name length.");
  this.classNames = new String[2];
  // Package and class names are read as UTF-8, with '/' replaced by '.'.
  this.classNames[0] = new String(fci, pos, len1, "UTF-8").replace('/', '.');
  pos += len1;
  // Single class name
  if ((len1 = fci[pos++] & 0xff) == 0) throw new JCException(-3, null, "Zero class name length.");
  this.classNames[1] = new String(fci, pos, len1, "UTF-8").replace('/', '.');
  this.interfaceNames = null;
}
else {
  // At most 15 interfaces are accepted.
  if (len1 > 15) throw new JCException(-3, null, "Remote Interface count must be less than 16.");
  this.interfaceNames = new String[len1][2];
  for (int j = 0; j < len1; j++) {
    // Interface package
    int len2 = fci[pos++] & 0xff;
    // A zero package length reuses the previous interface's package, so the first interface must
    // name one.
    if (len2 == 0 && j == 0) throw new JCException(-3, null, "First interface requires a package name.");
    if (len2 != 0) {
      this.interfaceNames[j][0] = new String(fci, pos, len2, "UTF-8").replace('/', '.');
      pos += len2;
    }
    else this.interfaceNames[j][0] = this.interfaceNames[j - 1][0];
    // Interface name
    if ((len2 = fci[pos++] & 0xff) == 0) throw new JCException(-3, null, "Zero interface name length.");
    this.interfaceNames[j][1] = new String(fci, pos, len2, "UTF-8").replace('/', '.');
    pos += len2;
  }
  this.classNames = null;
}
}
catch (UnsupportedEncodingException e) { throw new JCException(-3, null, "Error during UTF-8 decoding: " + e.toString()); }
}

}
