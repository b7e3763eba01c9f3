package com.ibm.jc;

import com.ibm.jc.tools.CryptoHelper;

import java.io.UnsupportedEncodingException;

/** Instances of this class represent a JC RMI remote method that can be invoked on a remote server applet.
 *  The parameters are set by their position in the method signature (starting w/ 1).
 *  @see RemoteObject */
public class RemoteMethod {
/** The remote object corresponding to this remote method. */
private RemoteObject remoteObject;

/** The identifier of this method. */
private int identifier;

/** The method return type (index 0) and parameter types encoded in the JC descriptor encoding.*/
private String[] descriptorTypes;

/** The signature of this method. */
private String signature;

/** The method name of this method. */
private String name;

/** The encoded method parameters.
 *  <UL>
 *  <LI> index [0] contains the parameter encoding (without parameter tag) of Java parameter 1</li>
 *  <LI> index [1] contains the parameter encoding (without parameter tag) of Java parameter 2</li>
 *  <LI> ...</li>
 *  <LI> index [n-1] contains the parameter encoding (without parameter tag) of Java parameter n</li>
 *  </UL>
 *  */
private byte[][] parameterBytes;

/** Package private constructor to be called by the RemoteObject class.
 *  @param remoteObject The remote object corresponding to this remote method.
 *  @param name The method name of this remote method.
 *  @param signature The signature of this method (w/ or w/o return type, parameter types separated by a comma).
 *  Supported types are byte, short, boolean, byte[], short[] and boolean[]; a fully qualified class name
 *  can be used as return type. */
RemoteMethod(RemoteObject remoteObject, String name, String signature) {
// Validated before any field is set, so a rejected call leaves no partly built instance.
if ((remoteObject == null) || (name == null) || (name.length() == 0) || (signature == null) || (signature.length() == 0)) throw new JCException(-3, null, "Null or zero length parameter detected.");
this.signature = signature;
// Must run first: descriptorTypes sizes parameterBytes below and feeds getDescriptor() in the hash
// input.
parseSignature(signature);
// Slot 0 of descriptorTypes is the return type, so there is one byte slot per parameter and none
// for it.
parameterBytes = new byte[this.descriptorTypes.length - 1][];
// calculate the hash
this.remoteObject = remoteObject;
this.name = name;
// May be null; the hash input is then only the method name and the descriptor.
byte[] hashModifier = remoteObject.getHashModifier();

byte[] methodName;
byte[] returnTypeAndParameterTypes;
try {
  methodName = name.getBytes("UTF-8");
  // The descriptor string is part of the method identity, so any change to getDescriptor() changes
  // every identifier.
  returnTypeAndParameterTypes = getDescriptor().getBytes("UTF-8");
}
catch (UnsupportedEncodingException e) { throw new JCException(-3, null, "Error during UTF-8 encoding: " + e.toString()); }

// Hash input is modifier || UTF-8 name || UTF-8 descriptor; for name "add" and "(SS)S" with no
// modifier that is 3 + 5 = 8 bytes.
byte[] data = new byte[(hashModifier == null ? 0 : hashModifier.length) + methodName.length + returnTypeAndParameterTypes.length];
int offset = 0;
if (hashModifier != null) {
  System.arraycopy(hashModifier, 0, data, offset, hashModifier.length);
  offset += hashModifier.length;
}
System.arraycopy(methodName, 0, data, offset, methodName.length);
offset += methodName.length;
System.arraycopy(returnTypeAndParameterTypes, 0, data, offset, returnTypeAndParameterTypes.length);
byte[] digest = new byte[20];
CryptoHelper helper = new CryptoHelper();
byte[] res;
// Digest failures surface as JCException code -8, not the -3 used for bad input.
try { res = helper.digest(data, "SHA1"); }
catch (Exception e) { throw new JCException(-8, null, e.getMessage()); }
// The method identifier is the first two digest bytes, read with JCUtil.getMSBF; the rest of the
// digest is discarded.
identifier = JCUtil.getMSBF(res, 0, 2);
}

/** Package private no-argument constructor. */
/*package*/ RemoteMethod() {
}

/** Sets the body parameters of this RemoteMethod instance.
  * @param index Method parameter number in the same order as defined in the method signature (starting w/ 1).
  * @param p The java short parameter which must be equal to the java short signature at the specified position.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public void setParameter(int index, short p) {
// The 1-based index is checked first, then the post-decrement makes it the 0-based slot in
// parameterBytes.
checkParamType(index--, "S");
parameterBytes[index] = new byte[2];
JCUtil.putMSBF(p, parameterBytes[index], 0, 2);
}

/** Sets the body parameters of this RemoteMethod instance.
  * @param index Method parameter number in the same order as defined in the method signature (starting w/ 1).
  * @param p The java short array parameter which must be equal to the java short array signature at the specified position.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public void setParameter(int index, short[] p) {
// A null array fails here on p.length; setNullArrayParameter encodes a null array.
setParameter(index, p, 0, p.length);
}

/** Sets the body parameters of this RemoteMethod instance.
  * @param index Method parameter number in the same order as defined in the method signature (starting w/ 1).
  * @param p The java short array parameter which must be equal to the java short array signature at the specified position.
  * @param offset The offset.
  * @param length The length.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public void setParameter(int index, short[] p, int offset, int length) {
checkParamType(index--, "[S");
// A null p is stored as the one-byte null marker and nothing more is written; a length over 254
// throws.
if (checkArrayParameter(index, p, length)) return;
// One length byte plus two bytes per element: a length of 3 gives 7 bytes.
parameterBytes[index] = new byte[1 + length * 2];
// The cast cannot wrap because the length was capped at 254, leaving 0xFF free as the null marker.
parameterBytes[index][0] = (byte) length;
// j advances two bytes per element while offset advances one, copying p[offset] through p[offset +
// length - 1].
for (int j = 1; j < parameterBytes[index].length;) {
  JCUtil.putMSBF(p[offset], parameterBytes[index], j, 2);
  j += 2; offset++;
}
}

/** Sets the body parameters of this RemoteMethod instance.
  * @param index Method parameter number in the same order as defined in the method signature (starting w/ 1).
  * @param p The java byte parameter which must be equal to the java byte signature at the specified position.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public void setParameter(int index, byte p) {
checkParamType(index--, "B");
parameterBytes[index] = new byte[1];
parameterBytes[index][0] = p;
}

/** Sets the body parameters of this RemoteMethod instance.
  * @param index Method parameter number in the same order as defined in the method signature (starting w/ 1).
  * @param p The java byte array parameter which must be equal to the java byte array signature at the specified position.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public void setParameter(int index, byte[] p) {
setParameter(index, p, 0, p.length);
}

/** Sets the body parameters of this RemoteMethod instance.
  * @param index Method parameter number in the same order as defined in the method signature (starting w/ 1).
  * @param p The java byte array parameter which must be equal to the java byte array signature at the specified position.
  * @param offset The offset.
  * @param length The length.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public void setParameter(int index, byte[] p, int offset, int length) {
checkParamType(index--, "[B");
if (checkArrayParameter(index, p, length)) return;
// One length byte plus one byte per element.
parameterBytes[index] = new byte[1 + length];
parameterBytes[index][0] = (byte) length;
// Copies length bytes starting at p[offset] behind the length byte.
System.arraycopy(p, offset, parameterBytes[index], 1, length);
}

/** Sets the body parameters of this RemoteMethod instance.
  * @param index Method parameter number in the same order as defined in the method signature (starting w/ 1).
  * @param p The java boolean parameter which must be equal to the java boolean signature at the specified position.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public void setParameter(int index, boolean p) {
checkParamType(index--, "Z");
parameterBytes[index] = new byte[1];
// A boolean travels as one byte, 1 for true and 0 for false.
parameterBytes[index][0] = (byte) (p ? 1 : 0);
}

/** Sets the body parameters of this RemoteMethod instance.
  * @param index Method parameter number in the same order as defined in the method signature (starting w/ 1).
  * @param p The java boolean array parameter which must be equal to the java boolean array signature at the specified position.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public void setParameter(int index, boolean[] p) {
setParameter(index, p, 0, p.length);
}

/** Sets the body parameters of this RemoteMethod instance.
  * @param index Method parameter number in the same order as defined in the method signature (starting w/ 1).
  * @param offset The offset.
  * @param length The length.
  * @param p The java boolean array parameter which must be equal to the java boolean array signature at the specified position.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public void setParameter(int index, boolean[] p, int offset, int length) {
checkParamType(index--, "[Z");
if (checkArrayParameter(index, p, length)) return;
parameterBytes[index] = new byte[1 + length];
parameterBytes[index][0] = (byte) length;
// Each element becomes one byte, 1 or 0, in the same order as in p.
for (int j = 1; j < parameterBytes[index].length; j++, offset++)
  parameterBytes[index][j] = (byte) (p[offset] ? 1 : 0);
}

/** Sets a null parameter for an array type.
  * @param index Method parameter number in the same order as defined in the method signature (starting w/ 1).
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public void setNullArrayParameter(int index) {
// Same 1-based range rule as checkParamType; the type is checked only for being an array, not
// which array.
if (index < 1 || index > (this.descriptorTypes.length - 1)) throw new JCException(-3, null, "Parameter number out of range: " + index);
if (!this.descriptorTypes[index].startsWith("[")) throw new JCException(-3, null, "Parameter type mismatch: parameter is not an array.");
// Converts to the 0-based slot; passing null makes checkArrayParameter store the 0xFF null marker.
checkArrayParameter(index - 1, null, 0);
}

/** Invokes this RemoteMethod instance.
  * @return The method return value parsed according to the method signature.
  * If the method return type is void or a null array or object reference is returned, null is returned.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public Object invoke() {
// Null when the method has no parameters, which gives an Lc data part of only the 4 header bytes.
byte[] out_bytes = getEncodedParameters();
int lc = (out_bytes == null ? 0 : out_bytes.length);
// Lc is one byte and also counts the 2-byte reference ID and 2-byte method ID, so parameters may
// use at most 251 bytes.
if (lc > (255 - 4)) throw new JCException(-7, null, "Parameters do not fit into APDU.");
// Five header bytes, up to 255 data bytes and one Le byte: 261 in all.
byte[] apdu_buffer = new byte[255 + 6];
apdu_buffer[0] = (byte) 0;
apdu_buffer[1] = (byte) this.remoteObject.getINS();
// The JC RMI version is carried in P1 and P2.
JCUtil.putMSBF(this.remoteObject.getJCRMIVersion(), apdu_buffer, 2, 2);
// Lc counts reference ID and method ID as well as the parameters; with 5 parameter bytes it is 9.
apdu_buffer[4] = (byte) (lc + 4);
JCUtil.putMSBF(this.remoteObject.getRefID(), apdu_buffer, 5, 2);
// Command data is reference ID, then method identifier, then the encoded parameters from offset 9.
JCUtil.putMSBF(this.identifier, apdu_buffer, 7, 2);
if (lc != 0) System.arraycopy(out_bytes, 0, apdu_buffer, 9, lc);
// send the APDU
byte[] in_bytes;
// The Le byte at offset 9 + lc stays zero because the buffer is newly allocated.
if (this.remoteObject.getApplet() instanceof OPApplet)
  in_bytes = ((OPApplet) this.remoteObject.getApplet()).send(apdu_buffer, 0, 9 + lc + 1);  // "+1" is used for the Le byte
else in_bytes = this.remoteObject.getApplet().getCard().send(0, apdu_buffer, 0, 9 + lc + 1);    // "+1" is used for the Le byte

JCUtil.check9000(in_bytes);
  // Every response length below includes the two trailing status bytes; the shortest, a void
  // return, is tag plus status word.
  if (in_bytes.length < 3) throw new JCException(-4, in_bytes, "Invalid response value encoding.");
  // Tag 0x81 is a normal return, 0x82 and 0x83 carry a thrown exception, and 0x99 a JC RMI error.
  switch (in_bytes[0] & 0xff) {
  case 0x81 : {
                if (this.descriptorTypes[0].equals("V")) {
										// Void return: only the tag and the status word.
										if (in_bytes.length != 3) throw new JCException(-4, in_bytes, "Return type mismatch, void expected.");
                    return null;
                }
								else if (this.descriptorTypes[0].equals("Z") || this.descriptorTypes[0].equals("B")) {
										// Tag, one value byte and status word: 4 bytes.
										if (in_bytes.length != (4)) throw new JCException(-4, in_bytes, "Return type mismatch, boolean/byte value expected.");
                    if (this.descriptorTypes[0].equals("Z")) {
											// Only 0 and 1 are accepted as boolean values.
											if (in_bytes[1] != 0 && in_bytes[1] != 1) throw new JCException(-4, in_bytes, "Return type mismatch, boolean value expected.");
                      return new Boolean(in_bytes[1] == 1 ? true : false );
										}
										else return new Byte((byte) in_bytes[1]);
                  }
                else if (this.descriptorTypes[0].equals("S")) {
								        // Tag, two value bytes and status word: 5 bytes.
								        if (in_bytes.length != (5)) throw new JCException(-4, in_bytes, "Return type mismatch, short value expected.");
                        return new Short((short) JCUtil.getMSBF(in_bytes, 1, 2));
								    }
								else {
                  byte[] bytes = null;
                  // For array and object return types a 0xFFFF value after the tag means a null
                  // reference, returned as null.
                  if ((in_bytes.length == 5) && (in_bytes[1] == (byte) 0xFF) && (in_bytes[2] == (byte) 0xFF)) return null;
                  else if (this.descriptorTypes[0].equals("[Z") || this.descriptorTypes[0].equals("[B")) {
								    int length = in_bytes[1] & 0xff;
								    // 0xFF in the length byte is the null marker, so real arrays
								    // hold at most 254 elements.
								    if ((length == 0xff) && (in_bytes.length == 4)) return null;
								    if (length == 0xff) throw new JCException(-4, in_bytes, "Return type mismatch, array length < 255 expected.");
								    // tag, length byte, array data and status word
								    if (in_bytes.length != (1 + 1 + length + 2)) throw new JCException(-4, in_bytes, "Return type mismatch, invalid array length.");
                    if (this.descriptorTypes[0].equals("[Z")) {
								        boolean[] boolVals = new boolean[length];
								        // Element bytes start at offset 2, after the tag and the
								        // length byte.
								        for (int j = 2; j < (2 + length); j++) {
                          if (in_bytes[j] != (byte) 0 && in_bytes[j] != (byte) 1) throw new JCException(-4, in_bytes, "Invalid booolean value in boolean array detected.");
									        boolVals[j - 2] = (in_bytes[j] == (byte) 1 ? true : false);
								        }
								        return boolVals;
								    }
								    else {
								      bytes = new byte[length];
								      System.arraycopy(in_bytes, 2, bytes, 0, length);
								      return bytes;
								    }
								}
                else if (this.descriptorTypes[0].equals("[S")) {
                  int length = in_bytes[1] & 0xff;
								  if ((length == 0xff) && (in_bytes.length == 4)) return null;
								  if (length == 0xff) throw new JCException(-4, in_bytes, "Return type mismatch, array length < 255 expected.");
								  // tag, length byte, array data and status word
								  if (in_bytes.length != (1 + 1 + 2 * length + 2)) throw new JCException(-4, in_bytes, "Return type mismatch, invalid array length.");
								  short[] boolVals = new short[length];
								  // j walks the response two bytes per element while k indexes the
								  // result array.
								  for (int j = 2, k = 0; j < (2 + 2 * length); j += 2, k++) {
								    boolVals[k] = (short) JCUtil.getMSBF(in_bytes, j, 2);
								  }
                  return boolVals;
                }
								else if (this.descriptorTypes[0].startsWith("L")) {
                  // The reference descriptor starts right after the tag; the new object uses the
                  // same class or interface form as this one.
                  try { return new RemoteObject(this.remoteObject, in_bytes, 1); }
                  catch (Exception e) { throw new JCException(-4, in_bytes, "Return type mismatch, error parsing expected remote object reference response: " + e.getMessage()); }
                }
								else throw new JCException(-4, in_bytes, "Return type mismatch, general error." );
							}
              }
  // The 0x81 block always returns or throws, so control never falls through into these cases.
  case 0x82 :
  case 0x83 : throw new RemoteException(in_bytes, 0, null);
	case 0x99 : throw new JCRMIErrorException(in_bytes, 0, null);
  default: throw new JCException(-3, null, "Invalid response tag: " + JCInfo.toHex(in_bytes[0], 2));
  }
}

/** Generates the encoded parameter bytes of this instance.
  * @return The byte encoding of the previously set body parameters.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public byte[] getEncodedParameters() {
// Returns null rather than an empty array when there are no parameters; invoke treats that as no
// parameter bytes.
if (this.parameterBytes.length == 0) return null;
int offset = 0;
byte[] result = null;
// first pass determines the parameter length, second pass copies the parameters
for (int i = 0; i < 2; i++) {
  for (int j = 0; j < this.parameterBytes.length; j++) {
    // Every parameter must have been set; a null array counts as set because it holds the one-byte
    // 0xFF marker.
    if ((this.parameterBytes[j] == null) || (this.parameterBytes[j].length == 0)) throw new JCException(-7, null, "Missing parameter " + (j + 1));
    if (i == 1) {
      System.arraycopy(this.parameterBytes[j], 0, result, offset, this.parameterBytes[j].length);
      offset += this.parameterBytes[j].length;
    }
    else offset += this.parameterBytes[j].length;
  }
  // After the first pass offset holds the total size; e.g. a short plus a 2-element byte[] gives 2
  // + 3 = 5 bytes.
  if (i == 0) { result = new byte[offset]; offset = 0; }
}
return result;
}

/** Returns the RemoteObject instance containing this instance.
  * @return the RemoteObject instance containing this RemoteMethod instance.
  * @see RemoteMethod */
public RemoteObject getObject() { return this.remoteObject; }

/** Returns the identifier of this method.
  * @return the identifier of this method.
  * @see RemoteMethod */
public int getIdentifier() { return this.identifier; }

/** Returns the method descriptor in the JVM descriptor format.
  * @return The method descriptor, e.g. "(SB)V".
  * @see RemoteMethod */
public String getDescriptor() {
String d = "(";
for (int j = 1; j < this.descriptorTypes.length; j++)
  d += this.descriptorTypes[j];
// For descriptorTypes {"S", "S", "[B"} this yields "(S[B)S".
return (d + ")" + this.descriptorTypes[0]);
}

/** Returns the signature of this method.
  * @return the signature of this method (w/ or w/o return type).
  * @see RemoteMethod */
public String getSignature() { return new String(this.signature); }

/** Returns the name of this method.
  * @return the name of this method.
  * @see RemoteMethod */
public String getName() { return new String(this.name); }

/** Returns the string representation of this instance.
  * @return the string representation of this instance.
  * @see RemoteMethod */
@Override
public String toString() {
  String s = "Remote Method: \n";
  s += "  Name: " + this.name + "\n";
  s += "  Signature: " + this.signature + "\n";
  s += "  Descriptor: " + getDescriptor() + "\n";
  // The identifier is shown as four hex digits.
  return (s + "  ID: '" + JCInfo.toHex(this.identifier, 4) + "'");
}

/** Returns the Java type name of the remote method parameter at the indicated position (e.g. "short[]").
  * @param index Method parameter number in the same order as defined in the method signature (starting w/ 1).
  * @return The Java type name of the remote method parameter at the indicated position.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public String getParamType(int index) {
if (index < 1 || index > (this.descriptorTypes.length - 1)) throw new JCException(-3, null, "Parameter number out of range: " + index);
// Object types are rejected here because they are only allowed as return types.
return toJavaType(this.descriptorTypes[index], false);
}

/** Returns the Java type name of the remote method return type.
  * Object types are returned as class names with periods ('.') as separators.
  * @return The Java type name of the remote method return type.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
public String getReturnType() {
return toJavaType(this.descriptorTypes[0], true);
}

/** Returns the number of parameters of this method object.
  * @return the number of parameters of this method object.
  * @see RemoteMethod */
public int numberParams() {
// Slot 0 holds the return type, so it is not counted.
return (this.descriptorTypes.length - 1);
}

/** Parses a method signature of this object and splits it into the return type and parameters
  * (Java types are encoded into their corresponding descriptor type).
  * @param s The method signature.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
private void parseSignature(String s) {
int p1 = 0, p2 = 0;
if ((p1 = s.indexOf('(')) < 0) throw new JCException(-3, null, "Method parameters not found.");
// Only the first '(' and first ')' are used, and the ')' must come after the '('.
if (((p2 = s.indexOf(')')) < 0) || (p2 < p1)) throw new JCException(-3, null, "Missing closing bracket.");
String returnType = null;
// Nothing or only whitespace before '(' means a void return type.
if (p1 == 0) returnType = "V";
else {
  String t = s.substring(0, p1);
  if (t.trim().length() == 0) returnType = "V";
  else returnType = toDescriptorType(t, true);
}
String parameters = s.substring(p1 + 1, p2);
int parameterCount = 0, sepIndex = 0;
// Holds at most 300 parameter types.
String[] strings = new String[300];
if ((parameters = parameters.trim()).length() > 0) {
  while (true) {
    // The last parameter has no trailing comma and takes the rest of the string.
    if ((sepIndex = parameters.indexOf(",")) < 0) sepIndex = parameters.length();
    // An empty piece, as in "short,,byte" or a trailing comma, matches no type and throws.
    strings[parameterCount++] = toDescriptorType(parameters.substring(0, sepIndex), false);
    if (sepIndex == parameters.length()) break;
    parameters = parameters.substring(sepIndex + 1, parameters.length()).trim();
  }
}
// Slot 0 receives the return type and slots 1..n the parameters in signature order.
this.descriptorTypes = new String[1 + parameterCount];
this.descriptorTypes[0] = returnType;
for (int j = 1; j <= parameterCount; j++) this.descriptorTypes[j] = strings[j - 1];
}

/** Parses a method signature in the JVM descriptor format and reformats it into a standard Java signature.
  * @param signature The method signature in the JVM descriptor format.
  * @return The method signature in the regular Java format (return type followed by the parameter types).
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
/*package*/ static String convertSignature(String signature) {
int p2 = 0;
if (!signature.startsWith("(")) throw new JCException(-3, null, "Method parameters not found.");
if ((p2 = signature.indexOf(')')) < 0) throw new JCException(-3, null, "Missing closing bracket.");
// The return type is converted first and may be an object type; "(S[B)V" becomes
// "void(short,byte[])".
String s = toJavaType(signature.substring(p2 + 1), true) + "(";
signature = signature.substring(1, p2);
while (signature.length() > 0) {
  int nr = 1;
  // A parameter descriptor is one character, or two for an array; an 'L' parameter is rejected by
  // toJavaType.
  if (signature.charAt(0) == '[') nr = 2;
  s += toJavaType(signature.substring(0, nr), false);
  signature = signature.substring(nr);
  if (signature.length() > 0) s += ",";
}
return (s + ")");
}

/** Converts a type in the JVM descriptor format into a Java type name.
  * @param s The descriptor type string.
  * @param returnType The return type.
  * @return The Java type name.
  * @throws JCException If any problems occur.
  * @see RemoteMethod */
private static String toJavaType(String s, boolean returnType) {
s = s.trim();
// Only a return type may be an object: "Lcom/x/Y;" loses the 'L' and ';' and becomes "com.x.Y".
if (returnType && s.startsWith("L")) return s.substring(1, s.length() - 1).replace('/', '.');
else if (s.equals("[S")) return "short[]";
else if (s.equals("S")) return "short";
else if (s.equals("[B")) return "byte[]";
else if (s.equals("B")) return "byte";
else if (s.equals("[Z")) return "boolean[]";
else if (s.equals("Z")) return "boolean";
else if (s.equals("V")) return "void";
throw new JCException(-3, null, "Invalid parameter type: "  + s);
}

/** Converts a Java type name to the JVM descriptor format.
 *  @param s The Java type name.
 *  @param returnType The return type.
 *  @return The descriptor type string.
 *  @throws JCException If any problems occur.
 *  @see RemoteMethod */
private String toDescriptorType(String s, boolean returnType) {
s = s.trim();
// Inner spaces are rejected, so "short []" is invalid while surrounding whitespace was trimmed.
if (s.indexOf(" ") >= 0) throw new JCException(-3, null, "Invalid " + (returnType ? "return" : "parameter") + " type: " + s  + ".");
// A return type containing '.' or '/' becomes an object descriptor, "com.x.Y" giving "Lcom/x/Y;".
// Matching is by substring, so each array type is tested before its element type.
if (returnType && (s.indexOf(".") >= 0 || s.indexOf("/") >= 0)) return  ("L" + s.replace('.', '/') + ";");
else if (s.indexOf("short[]") >= 0) return "[S";
else if (s.indexOf("short") >= 0) return "S";
else if (s.indexOf("byte[]") >= 0) return "[B";
else if (s.indexOf("byte") >= 0) return "B";
else if (s.indexOf("boolean[]") >= 0) return "[Z";
else if (s.indexOf("boolean") >= 0) return "Z";
else if (s.indexOf("boolean") >= 0) return "Z";
else if (s.indexOf("void") >= 0) return "V";
throw new JCException(-3, null, "Invalid " + (returnType ? "return" : "parameter") + " type: " + s  + ".");
}

/** Checks the Java parameter type.
  * @param index Method parameter number in the same order as defined in the method signature (starting w/ 1).
  * @param type The expected type in the JC parameter descriptor type encoding (array: [, byte: B, boolean: Z, short: S, void: V, object: L....;)
  * @throws JCException If the parameter type doesn't  match.
  * @see RemoteMethod */
private void checkParamType(int index, String type) {
// The 1-based index addresses descriptorTypes directly because slot 0 is the return type.
if (index < 1 || index > (this.descriptorTypes.length - 1)) throw new JCException(-3, null, "Parameter number out of range: " + index);
// Exact match, so an array setter cannot fill a scalar parameter and vice versa.
if (!this.descriptorTypes[index].equals(type)) throw new JCException(-3, null, "Parameter type mismatch.");
}

/** Checks an array parameter and encodes it as null parameter if it is null.
  * @param index Array index of the parameterBytes array according to the corresponding Java parameter number minus 1.
  * @param array The array object.
  * @param length Java array length parameter.
  * @return true if and only if the provided parameter is a null parameter.
  * @throws JCException If a check fails.
  * @see RemoteMethod */
private boolean checkArrayParameter(int index, Object array, int length) {
// A null array is encoded as the single length byte 0xFF.
if (array == null)  {
  this.parameterBytes[index] = new byte[1];
  this.parameterBytes[index][0] = (byte) 0xff;
  return true;
}
// 255 would collide with the 0xFF null marker.
if (length > (255 - 1)) throw new JCException(-3, null, "Array length exceeded (max. 254).");
return false;
}

}
