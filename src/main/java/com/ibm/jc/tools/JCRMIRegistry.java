package com.ibm.jc.tools;

import com.ibm.jc.JCInfo;
import com.ibm.jc.JCUtil;
import com.ibm.jc.OPApplet;
import com.ibm.jc.RemoteMethod;
import com.ibm.jc.RemoteObject;

/**
 * Contains a table of remote objects and remote methods. 
 * Some methods are provided which are used to create, display, and destroy 
 * remote objects. 
 * 
 * @see com.ibm.jc.RemoteObject
 * @see com.ibm.jc.RemoteMethod
 *
 */

public class JCRMIRegistry extends OpenPlatformCommands
{
    /** Remote objects in the system. */ 
    RemoteObject[] remoteObjects;
    
    /** Number of objects in <code>remoteObjects</code> array. */
    int remoteObjectCount;

    /** Remote methods in the system. */
    RemoteMethod[] remoteMethods;

    /** Number of methods in <code>remoteMethods</code> array. */
    int remoteMethodCount;

    /** Result of last method. */
    String refText = "";

    /** Last result, raw. */
    String valueText = "";

    public JCRMIRegistry()
    {
        super();
    }

    /**
     * Parses and creates a <code>RemoteObject</code> from the raw data given 
     * in <code>objectData</code>. If this fails, a second attempt is made
     * with a reference length of 0x38 or, if <code>fciUsesEncodedLength</code>
     * is set, the length given in the first byte of <code>refData</code>.
     * The created object is added to the table of known objects.
     *
     * @return String representation of the created object or an error message. 
     */
    public String parseObjectData(OPApplet oCard, byte[] objectData, boolean isFci,
        boolean fciUsesEncodedLength, byte[] refData)
    {
        RemoteObject c = null;
        
        // create remote object
        try {
            // First attempt with the default reference layout. Any Throwable leads to the retry
            // below.
            c = new RemoteObject(oCard, objectData, 0, isFci);
        }
        catch (Throwable t1) {
            try {
                int refLen = 0x38;
                if (fciUsesEncodedLength)
                    refLen = refData[0] & 0xFF;                
                c = new RemoteObject(oCard, refLen, 514, 
                    objectData, 0, isFci);
            }
            catch (Throwable t2) {
            }
        }
        
        // check result and store it
        if (c == null)
            return "Error parsing FCI or descriptor data";
        
        // Objects whose ref ID is already in the table are not added again.
        rememberObject(c);
        
        return c.toString();
    }
    
    /**
     * Resolves a method, creates the appropriate <code>RemoteMethod</code>
     * instance, and adds it to the table of known methods. 
     * Optionally stores the method ID in a variable.
     */
    public void resolveMethod(byte[] buffer, String ifaceDesc, String methodDesc, 
        boolean isSetId, String idVarName)
    {
        // Object ID from the first two bytes, most significant first, e.g. 0x01 0x23 gives 0x0123.
        int objectId = JCUtil.getMSBF(buffer, 0, 2);
        
        for (int a = 0; a < remoteObjectCount; a++) {
            if (remoteObjects[a].getRefID() == objectId) {

                // get method from object
                RemoteMethod rm = 
                    remoteObjects[a].getRemoteMethod(ifaceDesc, methodDesc);

                // already in table?
                int ok = 0; // 0 = isn't
                for (int b = 0; b < remoteMethodCount; b++) {
                    // Methods are matched by identifier only, whatever object they belong to.
                    if (remoteMethods[b].getIdentifier() == rm.getIdentifier()) {
                        ok = -1;
                        break;
                    }
                }

                // The array must already have room for one more entry.
                if (ok >= 0)
                    remoteMethods[remoteMethodCount++] = rm;
                    
                // print out method ID if wanted
                if (isSetId)
                    JCShell.setVariable(idVarName,
                    JCInfo.toHex(rm.getIdentifier(), 4));
                    
                // Stops at the first object with a matching ID. If none matches, nothing is stored
                // and no variable is set.
                break;
            }
        }
    }
    
    /**
     * Invokes the given remote method.
     * @return Result of the remote method or <code>null</code>.
     */
    public Object invokeMethod(RemoteMethod rm)
    {
        return rm.invoke();
    }
    
    /**
     * Records the result of a remote method invocation as text and
     * remembers returned remote objects.
     */
    public void recordResult(RemoteMethod rm, 
        Object result, int maximumNumberOfRemoteObjects)
    {
        if (result == null) {
            // A null result from a void method gives an empty ref and "void"; a null from any
            // other method gives "null" for both.
            if (rm.getReturnType().equals("void")) {
                refText = "";
                valueText = "void";
            }
            else {
                refText = "null";
                valueText = "null";
            }
        }
        else if (result instanceof RemoteObject) {
            valueText = ((RemoteObject)result).toString();
            refText = JCInfo.toHex(((RemoteObject)result).getRefID(), 4); 
                
            // record object ref
            if (remoteObjectCount == maximumNumberOfRemoteObjects) 
                JCShell.println("Warning: Cannot remember object reference, "
                    + "maximum number of objects (" 
                    + maximumNumberOfRemoteObjects + ") reached.");
            rememberObject((RemoteObject)result);
            
        }
        else if (result instanceof Byte) {
            // Fixed-width hex: 2 digits for a byte, 4 for a short. Results of types not listed
            // here leave both texts as they were.
            valueText = refText = 
                JCInfo.toHex(((Byte)result).byteValue(), 2);
        }
        else if (result instanceof Short) {
            valueText = refText = 
                JCInfo.toHex(((Short)result).shortValue(), 4);
        }
        else if (result instanceof Boolean) {
            valueText = refText =
                (((Boolean)result).booleanValue() ? "01" : "00");
        }
        else if (result instanceof byte[]) {
            valueText = refText =
                JCInfo.toHex((byte[])result, 0, ((byte[])result).length);
        }
        else if (result instanceof short[]) {
            refText = "";
            // Elements are joined without a separator, e.g. {1, 0x20} gives "00010020".
            for (int k = 0; k < ((short[])result).length; k++)
                refText += JCInfo.toHex(
                    ((short[])result)[k], 4);
            valueText = refText;
        }
        else if (result instanceof boolean[]) {
            refText = "";
            for (int k = 0; k < ((boolean[])result).length; k++)
                refText += (((boolean[])result)[k] ? "01" : "00");
            valueText = refText;
        }
    }

    /**
     * Removes all stored objects and methods from our lists.
     */
    public void reset()
    {
        // delete remote objects from list
        remoteMethodCount = remoteObjectCount = 0;
    }
    
    /**
     * Prints out all known objects and their associated methods.
     */
    public void dumpObjects()
    {
        for (int a = 0; a < remoteObjectCount; a++) {
            RemoteObject c = remoteObjects[a];
            JCShell.println("------- Remote Object " + (a + 1) 
                + " -------");
            JCShell.println(c.toString());
            for (int b = 0; b < remoteMethodCount; b++) {
                // Methods are tied to objects by reference identity, not by ref ID.
                if (remoteMethods[b].getObject() == c) {
                    JCShell.println("\n" + remoteMethods[b].toString());
                }
            }
        }
    }

    /**
     * Creates a <code>RemoteObject</code> for the applet with the given AID.
     * Optionally stores the object ID in a variable. Unless
     * <code>removeOldObjects</code> is set, all previously known objects and
     * methods are forgotten first. The new object is added to the table of
     * known objects.
     *
     * @param isPersistent passed on to the <code>RemoteObject</code>
     * @param isSetId true -> ID is saved in variable with name varName 
     * @param removeOldObjects false -> forget all previously known objects
     *  and methods before the new object is created
     * @param packageAID AID set on the applet before the object is created
     */
    public String createObject(OPApplet oCard, boolean isPersistent, 
        boolean isSetId, String varName, boolean removeOldObjects, 
        byte[] packageAID)
    {
        // set the target AID
        oCard.setAID(packageAID);
        
        // The counts are reset only when removeOldObjects is false. Old entries then get
        // overwritten.
        if (!removeOldObjects)
            remoteMethodCount = remoteObjectCount = 0;

        // Created after setAID, so the object belongs to the AID just set.
        RemoteObject c = new RemoteObject(oCard, isPersistent);

        // store in table
        rememberObject(c);
        
        // print out object ref if wanted
        if (isSetId)
            JCShell.setVariable(varName, 
                JCInfo.toHex(c.getRefID(), 4));

        return c.toString();
    }
    
    /**
     * If necessary, adds the given object to the table of known objects.
     */
    void rememberObject(RemoteObject c)
    {
        // duplicate?
        int ok = 0; // 0 = isn't
        // Duplicates are found by ref ID; the entry stored first is kept.
        for (int a = 0; a < remoteObjectCount; a++) {
            if (remoteObjects[a].getRefID() == c.getRefID()) {
                ok = -1;
                break;
            }
        }

        // The array must already have room for one more entry.
        if (ok >= 0)
            remoteObjects[remoteObjectCount++] = c;
    }
}
