/*
 * Shell commands "method" and "invoke" over one JCRMIRegistry that holds the known remote objects
 * and methods. "method" asks the registry to resolve a method of an object reference and prints
 * the entry it adds. "invoke" looks up a resolved method by its two-byte ID and joins the hex
 * parameter arguments into one byte string. setParameters decodes that string into typed
 * parameters, and then the registry invokes the method and records its result. The result's text
 * is printed, and its reference text becomes the shell's return value.
 */
package com.ibm.jc.tools;

import com.ibm.jc.JCInfo;
import com.ibm.jc.JCUtil;
import com.ibm.jc.RemoteMethod;
import com.ibm.jc.RemoteObject;
import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;

/**
* AppletPlugin for JCShell talking to a Java Card RMI server applet. The shell loads it
* (nickname "rmi") when the FCI of a /select holds a remote object reference.
*/
public class JCRMIPlugin
  extends JCShellPlugin {

  /**
   * The position of each name is the command number that execute switches on: 0 is method and 1 is
   * invoke.
   */
  private static String commandNames[] = { "method", "invoke" };

  /** Room in the registry's tables. */
  static final int MAX_OBJECTS = 32;
  static final int MAX_METHODS = 128;

  /**
   * One registry per plugin, shared by both commands; the constructor replaces its tables.
   */
  JCRMIRegistry rmiApi = new JCRMIRegistry();

  static StringData methVar = new StringData("var",
   "Variable that receives the method ID.", null);
  static Option methVarOpt = new Option("--method-id", 'm',
   "Store the method ID in a variable.", methVar);
  static OptionSet methOpts = new OptionSet(new Option[] { methVarOpt }, null);
  /**
   * These argument descriptors are static, so all plugin instances share them; their values are
   * read only after execute(mode, name, args, spec) has parsed into them.
   */
  static JCApduData methRef = new JCApduData("objref",
   "Remote reference ID of the object (2 bytes).", null);
  static StringData methName = new StringData("name", "Method name.", null);
  static StringData methSig = new StringData("signature",
   "Method signature, e.g. \"short(short,byte[])\".", null);
  static ArgBlock methSpec = new ArgBlock(
   new ArgEater[] { methOpts, methRef, methName, methSig },
   "Resolves a method of a remote object and prints its ID.");

  static JCApduData invMethod = new JCApduData("method-id",
   "ID of a method resolved with the method command.", null);
  static JCApduData invParam = new JCApduData("params", null, null);
  /**
   * Takes from zero to any number of parameter arguments.
   */
  static ArgList invParams = new ArgList("params",
   "Parameters in their JC RMI encoding: short 2 bytes, byte and boolean 1 byte,\n" +
   "arrays a length byte (FF = null) and their elements.",
   invParam, 0, Integer.MAX_VALUE, false);
  static ArgBlock invSpec = new ArgBlock(
   new ArgEater[] { invMethod, invParams },
   "Invokes a remote method on the card and prints its result.");

  /**
   * Gives the registry tables of 32 object slots and 128 method slots.
   */
  public JCRMIPlugin() {
    rmiApi.remoteObjects = new RemoteObject[MAX_OBJECTS];
    rmiApi.remoteMethods = new RemoteMethod[MAX_METHODS];
  }

  /** Adds a remote object (the one of the select FCI) to the known objects. */
  public void addObject(RemoteObject object) {
    rmiApi.rememberObject(object);
  }

  @Override
  public String[] getCommands() {
    return commandNames;
  }

  @Override
  public void execute(int mode, String name, int cmd, String args[]) {
    switch (cmd) {
      case 0 : methodCMD(mode, name, cmd, args); break;
      case 1 : invokeCMD(mode, name, cmd, args); break;
      default : throw new IllegalArgumentException(
                  "Internal error - unhandled command: " + name);
    }
  }

  protected void methodCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, methSpec)) return;
    // The count is taken before resolving. If resolveMethod appended an entry, that entry sits at
    // index count and is printed; if not, nothing is printed.
    int count = rmiApi.remoteMethodCount;
    rmiApi.resolveMethod(methRef.getData(), methName.getString(), methSig.getString(),
      methVarOpt.isSet(), methVar.getString());
    if (rmiApi.remoteMethodCount > count)
      JCShell.println(rmiApi.remoteMethods[count].toString());
  }

  protected void invokeCMD(int mode, String name, int cmd, String args[]) {
    if (!execute(mode, name, args, invSpec)) return;
    // The first two bytes are read big-endian, so method-id 01 2A gives 0x012A.
    int id = JCUtil.getMSBF(invMethod.getData(), 0, 2);
    RemoteMethod rm = null;
    // The loop has no break, so if two entries share the ID, the last one wins.
    for (int i = 0; i < rmiApi.remoteMethodCount; i++)
      if (rmiApi.remoteMethods[i].getIdentifier() == id) rm = rmiApi.remoteMethods[i];
    if (rm == null) {
      JCShell.error(name + ": unknown method ID " + JCInfo.toHex(id, 4));
      return;
    }
    // All parameter arguments are joined with spaces and parsed as one byte string.
    String params = "";
    for (int i = 0; i < invParams.numberOfArgs(); i++) {
      invParams.getNthArg(i, invParam);
      params += invParam.getString() + " ";
    }
    // Parameter data that is too short or too long surfaces as ArrayIndexOutOfBoundsException and
    // is reported as a signature mismatch.
    try {
      setParameters(rm, JCApduData.parseData(params));
    } catch (ArrayIndexOutOfBoundsException e) {
      JCShell.error(name + ": parameters do not match " + rm.getSignature());
      return;
    }
    Object result = rmiApi.invokeMethod(rm);
    rmiApi.recordResult(rm, result, MAX_OBJECTS);
    JCShell.println(rmiApi.valueText);
    JCShell.setReturnValue(rmiApi.refText);
  }

  /** Sets the parameters of rm from p, the parameters in their encoding on the wire. */
  static void setParameters(RemoteMethod rm, byte[] p) {
    // off walks p; parameters are numbered from 1.
    int off = 0;
    for (int i = 1; i <= rm.numberParams(); i++) {
      String type = rm.getParamType(i);
      // The first byte of a parameter is read before its type is known; it counts only as an array
      // length or as the FF null marker.
      int n = p[off] & 0xff;
      // Scalar types are tested first, so a byte or boolean with value FF is not taken as null. An
      // FF length for any array type sets a null array.
      if (type.equals("short")) rm.setParameter(i, (short) JCUtil.getMSBF(p, off, 2));
      else if (type.equals("byte")) rm.setParameter(i, p[off]);
      else if (type.equals("boolean")) rm.setParameter(i, p[off] != 0);
      else if (n == 0xff) rm.setNullArrayParameter(i);
      else if (type.equals("byte[]")) rm.setParameter(i, p, off + 1, n);
      else if (type.equals("boolean[]")) {
        boolean[] b = new boolean[n];
        for (int k = 0; k < n; k++) b[k] = p[off + 1 + k] != 0;
        rm.setParameter(i, b);
      } else {
        // Any array type other than byte[] and boolean[] is decoded as short[], two big-endian
        // bytes per element.
        short[] s = new short[n];
        for (int k = 0; k < n; k++) s[k] = (short) JCUtil.getMSBF(p, off + 1 + 2 * k, 2);
        rm.setParameter(i, s);
      }
      // Advances past the parameter. For short(short,byte[]) with p = 00 05 02 AA BB, the short
      // takes 2 bytes (off 2) and the byte[] takes 1+2 (off 5).
      off += type.equals("short") ? 2 : n == 0xff || type.indexOf('[') < 0 ? 1
           : type.equals("short[]") ? 1 + 2 * n : 1 + n;
    }
    // Bytes left over after the last parameter are rejected the same way as missing ones.
    if (off != p.length) throw new ArrayIndexOutOfBoundsException(off);
  }
}
