package com.ibm.jc;

import com.ibm.p11.PKCS11Exception;
import com.ibm.p11.PKCS11Object;
import com.ibm.p11.Session;
import com.ibm.p11.Slot;
import com.ibm.p11.SlotInfo;
import com.ibm.p11.driver.Driver;

import java.math.BigInteger;

/** A class used to access the data on a PKCS#11 token (eg a chipcard or USB-token).
 */

public class SSLPKCS11Token extends SSLToken {
    static final BigInteger smallExponent = BigInteger.valueOf(3L);
    static final BigInteger defaultExponent = BigInteger.valueOf(65537);
    Slot slot;
    Session session;
    /** PIN states.
     */
    public static final int PIN_LOCKED = 0, PIN_FINAL_TRY = 1, PIN_COUNT_LOW = 2, PIN_COUNT_OK = 3;

    /**
     * Hashes the two's-complement bytes of the value with SHA-1 into 20 bytes; this digest is used
     * as the object ID that pairs a certificate with its private key.
     */
    static byte[] digestInteger(BigInteger i) {
        byte[] b = i.toByteArray();
        byte[] r = new byte[20];
        CL.sha1Compress(null, b, 0, b.length, r, 0);
        return r;
    }
    /**
     * A leading char of 0x80 or above encodes flags in the stored label. 0x81 is used when flag
     * bit 2 is set, and 0x83 when bit 1 is clear. Only plain certificates (kind 0) get a prefix,
     * and a null label becomes "".
     */
    static String prefixLabel(String label, SSLCert cert) {
        if (label==null) label="";
        if (cert!=null && cert.kind==0) {
            if ((cert.spare&PEER)!=0) return (char)(0x81)+label;
            if ((cert.spare&CA)==0) return (char)(0x83)+label;
        }
        return label;
    }
    /**
     * Reverses prefixLabel by dropping one leading char of 0x80 or above; null and empty labels
     * are returned unchanged.
     */
    static String stripLabelPrefix(String label) {
        return (label!=null && label.length()>0 && label.charAt(0)>=0x80) ? label.substring(1) : label;
    }
    /**
     * The certificate ID is the SHA-1 of public part 0. It must equal the ID that
     * createPrivateKeyObject and generateKeyPair give the matching key, or open() will not pair
     * them.
     */
    PKCS11Object createCertObject(SSLCert cert, String labelBase) {
        return session.createObject(
            new int[] { 0, 128, 1, 2, 258, 3, 257, 129, 130, 17 },
            new Object[] { PKCS11Object.CLASS_CERTIFICATE, PKCS11Object.CERT_TYPE_X509, PKCS11Object.TRUE,
                PKCS11Object.TRUE, digestInteger(cert.publicParts[0]), labelBase, 
                cert.subjectName().encode(), cert.issuerName().encode(), cert.serialNumber(),  cert.encoded });
    }
    PKCS11Object createDataObject(String label, byte[] b, byte[] app) {
        return session.createObject(
            new int[] { 0, 1, 2, 16, 3, 17 },
            new Object[] { PKCS11Object.CLASS_DATA, PKCS11Object.TRUE, PKCS11Object.TRUE, b, label, app });
    }
    /**
     * The ID is the SHA-1 of private part 0, so it matches the ID of the certificate built on the
     * same modulus.
     */
    PKCS11Object createPrivateKeyObject(SSLCert cert, String labelBase) {
        return session.createObject(
            new int[] { 0, 256, 1, 2, 259, 3, 258, 288, 290, 291, 292, 293, 294, 295, 296 },
            new Object[] { PKCS11Object.CLASS_PRIVATE_KEY, PKCS11Object.KEY_TYPE_RSA, PKCS11Object.TRUE,
                PKCS11Object.TRUE, PKCS11Object.TRUE, labelBase, digestInteger(cert.privateParts[0]),
                cert.privateParts[0], cert.privateParts[2], cert.privateParts[1], cert.privateParts[3],
                cert.privateParts[4], cert.privateParts[5], cert.privateParts[6], cert.privateParts[7] });
    }
    /** Return an equal entry already on the token, attach a certificate to a matching private key on the token,
     * or (unless generatePrivate is set, which then returns null) store the certificate or key as new objects.
     */
    synchronized SSLCert addOrFind(SSLCert cert, String label, boolean generatePrivate) {
        // Only RSA entries (keyAlgo 1) that are not already on this token are accepted. Entries
        // other than plain certificates may not already be native, and generatePrivate only
        // accepts plain certificates.
        if (cert==null || cert.token==this || cert.keyAlgo!=1 || 
                cert.kind!=0 && (cert instanceof SSLNativeCert || generatePrivate))
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        // An equal entry already held here is returned as is, so adding the same certificate twice
        // creates no new token objects.
        for (int i=certCount; --i>=0; ) if (cert.equals(certs[i])) return certs[i];
        if (cert.kind==0) { 
            // A plain certificate is matched to a lone key (kind 5) by comparing its modulus
            // digest with the key's ID attribute.
            byte[] m = digestInteger(cert.publicParts[0]);
            for (int i=certCount; --i>=0; ) {
                SSLNativeCert nc = (SSLNativeCert)certs[i];
                if (nc.kind!=5) continue;
                byte[] n = nc.keyHandle.getByteArrayAttributeValue(258);
                if (n==null || n.length!=m.length || !CL.regionEquals(n, 0, m, 0, n.length)) continue;
                SSLNativeCert m2 = new SSLNativeCert(this, createCertObject(cert, prefixLabel(label, null)), 
                    label, cert.encoded, nc.keyHandle); 
                // The key-only entry is replaced in place by the combined entry. Clearing the old
                // entry's token detaches it from this token.
                certs[i]=m2;
                m2.spare=PRIVATE; 
                linkToOthers(m2);
                nc.token=null;
                return m2;
            }
        }
        // The lookup found no key on the token, so nothing is stored and the caller gets null.
        if (generatePrivate) return null;
        switch(cert.kind) {
        case 0: cert=new SSLNativeCert(this, createCertObject(cert, prefixLabel(label, null)), 
                label, cert.encoded);
            break;
        case 2:
            PKCS11Object co=createCertObject(cert, prefixLabel(label, null));
            PKCS11Object po;
            // If storing the key fails, the certificate object already created is destroyed, so no
            // orphan certificate is left. The original exception is then rethrown.
            try { po=createPrivateKeyObject(cert, prefixLabel(label, null)); }
            catch(RuntimeException ex) {
                try { co.destroy(); } catch(Throwable t) { } throw ex;
            }
            cert=new SSLNativeCert(this, co, label, cert.encoded, po);
            cert.spare=PRIVATE;
            break;
        case 5:
            cert=new SSLNativeCert(this, label, createPrivateKeyObject(cert, prefixLabel(label, null)));
            cert.spare=KEY_PAIR;
            break;
        }
        return addCert(cert);
    }

    /** Open the access to the driver and the module.
     * @param slotId The name of the module, followed by a colon and the label of the token or the index of the slot.
     */
    public SSLPKCS11Token(String slotId) {
        String libName;
        // The search for the colon starts at index 2, so a colon at index 0 or 1 never splits the
        // string. Without a usable colon, or when the colon is the last char, the whole string is
        // the library name and slot 0 is used.
        int i=slotId.indexOf(':', 2);
        if (i==-1 || i>=slotId.length()-1) { i=0; libName=slotId; slotId=null; }
        else { libName=slotId.substring(0,i); slotId=slotId.substring(i+1); i=-1; }
        Driver lib=new Driver(libName);
        try { lib.libInitialize(); } 
        catch(PKCS11Exception ex) { if (ex.getErrorCode()!=401) throw ex; }
        Slot[] slots=lib.getSlotList(false);
        if (slotId!=null) {
            for(int k=0; k<slots.length; ++k) {
                // A token label match takes priority. Only if no present token carries that label
                // is the text parsed as a slot index.
                if (slots[k].getInfo().isTokenPresent() && slots[k].getTokenInfo().getLabel().equals(slotId)){ 
                    slot=slots[k]; return; 
                }
            }
            try { i=Integer.parseInt(slotId); } catch(NumberFormatException ex1) { i=-1; }
        }
        if (i>=0 && i<slots.length) { slot=slots[i]; return; }
        // The index is out of range or not a number.
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

    /** Utility function to create descriptive text for debugging.
     * @return A short program description with interesting information about the djriver and the slot.
     */
    public String toString() {
        SlotInfo slotInfo=slot.getInfo();
        return slot.getDriver().getInfo()+"\n\n"+slotInfo+"\n\n"+
            (slotInfo.isTokenPresent() ? slot.getTokenInfo().toString() : "No token present.");
    }
    /** Undo what the constructor did.
     */
    public synchronized void libFinalize() {
        slot.getDriver().libFinalize();
        slot=null;
    }
    /** Return true iff there is a token in the corresponding slot.
     */
    public synchronized boolean present() {
        return slot.getInfo().isTokenPresent();
    }
    /** Return true iff a token is present and ready to be used, ie properly initialized and logged-in.
     * @return Whether the token is ready.
     */
    public synchronized boolean ready() {
        try {
            if (!slot.getInfo().isTokenPresent() || session==null) return false;
            slot.getInfo();
            int s=session.getInfo().getState();
            // 1 and 3 are the read-only and read-write user session states.
            if (s!=1 && s!=3) return false;
            return true;
        } catch(Exception ex) {
            return false;
        }
    }
    /** Change the PIN.
     * @param oldPin The old PIN as defined when present() is true, and open() faile otherwise.
     * @param newPin The new PIN.
     */
    public synchronized void setPIN(String oldPin, String newPin) {
        session.setPIN(oldPin, newPin);
    }

    /** Initialize the PIN.
     * @param soPin The SO PIN to use.
     * @param newUserPin The new user PIN.
     */
    public synchronized void initPIN(String soPin, String newUserPin) {
        // An open user session would be lost, because closeAllSessions below runs in all cases.
        if (session!=null) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        try {
            Session adminSession=slot.openSession(6, null, null);
            adminSession.login(true, soPin);
            adminSession.initPIN(newUserPin);
        } finally { slot.closeAllSessions(); }
    }

    /** Return the pin state. 
     * @param isSOPin true if the state of the SO pin is to be retrieved, otherwise that of the user PIN.
     * @return The pin state. 
     */
    public synchronized int getPinState(boolean isSOPin) {
        // Checks the most severe state first: locked, then final try, then count low. The SO bits
        // are those shifted left by four.
        int flags=slot.getTokenInfo().getFlags();
        if (isSOPin) {
            if ((flags&0x400000)!=0) return PIN_LOCKED;
            if ((flags&0x200000)!=0) return PIN_FINAL_TRY;
            if ((flags&0x100000)!=0) return PIN_COUNT_LOW;
        } else {
            if ((flags&0x40000)!=0) return PIN_LOCKED;
            if ((flags&0x20000)!=0) return PIN_FINAL_TRY;
            if ((flags&0x10000)!=0) return PIN_COUNT_LOW;
        }
        return PIN_COUNT_OK;
    }
    /** Delete a certificate (and the corresponding object(s) from the token).
     * @param cert The certificate or keypair.
     */
    public synchronized void delete(SSLCert cert) throws SSLRuntimeException {
        super.delete(cert);
        SSLNativeCert nc=(SSLNativeCert)cert;
        // The native objects are destroyed only after the base class removed the entry, so a
        // refused delete leaves the token untouched.
        if (nc.keyHandle!=null) { nc.keyHandle.destroy(); nc.keyHandle=null; }
        if (nc.nativeKey!=null) { nc.nativeKey.destroy(); nc.nativeKey=null; }
    }
    /** Set the flags of a certificate. 
     * @param cert The certificate or keypair.
     * @param flags The new flags.
     */
    public void setFlags(SSLCert cert, int flags) throws SSLRuntimeException {
        int oldflags=cert.spare;
        super.setFlags(cert, flags);
        // Label prefixes encode flag bits 0 and 1, so the stored label is rewritten when either
        // bit changes.
        if (((oldflags^flags)&3)!=0) setLabel(cert, cert.label);
    }
    /** Set the label of a certificate. 
     * @param cert The certificate or keypair.
     * @param label The new label.
     */
    public synchronized void setLabel(SSLCert cert, String label) throws SSLRuntimeException {
        super.setLabel(cert, label);
        SSLNativeCert nc=(SSLNativeCert)cert;
        if (nc.nativeKey!=null) nc.nativeKey.setAttributeValue(3, prefixLabel(label, nc));
        if (nc.keyHandle!=null) nc.keyHandle.setAttributeValue(3, prefixLabel(label, nc));
    }
    /** Add a certificate to the token.
     * @param cert The certificate to add.
     * @param label Its label.
     * @return The new SSLCert object, or the equal one already on the token.
     */
    public synchronized SSLCert add(SSLCert cert, String label) throws SSLRuntimeException {
        return addOrFind(cert, label, false);
    }
    /** Open a session and login with the user(!) pin.
     * @param pin The user PIN.
     */
    public synchronized void open(String pin) {
        // Reloads everything from scratch. Any earlier session is closed and the cached entry list
        // is emptied first.
        slot.closeAllSessions();
        certCount=0;
        try {
            session=slot.openSession(6, null, null);
            session.login(false, pin);
            Object[] certObjs=null, keyObjs=null;
            Object[] certIds=null, keyIds=null; 
            int certN=0, keyN=0;
            PKCS11Object obj;
            dataSize=0;
            session.findObjectsInit(null, null);
            while((obj=session.findObject())!=null) {
                if (obj.getIntAttributeValue(0)==PKCS11Object.CLASS_CERTIFICATE.intValue() && 
                        obj.getIntAttributeValue(128)==PKCS11Object.CERT_TYPE_X509.intValue() &&
                        obj.getBoolAttributeValue(1)) {
                    certObjs=growArray(certObjs, certN+1, 8);
                    certObjs[certN]=obj;
                    certIds=growArray(certIds, certN+1, 8);
                    certIds[certN++]=obj.getByteArrayAttributeValue(258);
                } else if (obj.getIntAttributeValue(0)==PKCS11Object.CLASS_PRIVATE_KEY.intValue() &&
                        obj.getIntAttributeValue(256)==PKCS11Object.KEY_TYPE_RSA.intValue() &&
                        obj.getBoolAttributeValue(1)) {
                    keyObjs=growArray(keyObjs, keyN+1, 8);
                    keyObjs[keyN]=obj;
                    keyIds=growArray(keyIds, keyN+1, 8);
                    keyIds[keyN++]=obj.getByteArrayAttributeValue(258);
                } else if (obj.getIntAttributeValue(0)==PKCS11Object.CLASS_DATA.intValue() && obj.getBoolAttributeValue(1)) {
                    super.addData(obj.getStringAttributeValue(3),
                        obj.getByteArrayAttributeValue(16), 
                        obj.getByteArrayAttributeValue(17));
                    // The base addData stores four slots per item; the last slot is replaced with
                    // the token object so that deleteData can destroy it.
                    dataEntries[dataSize-1]=obj;
                }
            }
            session.findObjectsFinal();
            for(int i=0; i<certN; ++i) {
                PKCS11Object co=(PKCS11Object)certObjs[i];
                String label=co.getStringAttributeValue(3);
                byte[] value=co.getByteArrayAttributeValue(17);
                // Look for a private key with the same ID.
                int j=0;
                for(; j<keyN; ++j) {
                    byte[] cid=(byte[])certIds[i];
                    byte[] kid=(byte[])keyIds[j];
                    if (cid!=null && kid!=null && cid.length==kid.length && CL.regionEquals(cid, 0, kid, 0, cid.length)) break;
                }
                if (j<keyN) {
                    SSLCert cert=new SSLNativeCert(this, co, 
                        stripLabelPrefix(label), value, (PKCS11Object)keyObjs[j]); 
                    cert.spare=PRIVATE;
                    addCert(cert);
                    // Clearing the slots marks the key as consumed, so it is neither paired again
                    // nor listed as a lone key below.
                    keyIds[j]=null;
                    keyObjs[j]=null;
                } else {
                    // For an unpaired certificate, an unprefixed label means flag 1, a 0x81 prefix
                    // means flag 2, and a 0x83 prefix means flag 0. Any other high prefix keeps
                    // flag 1 but is still stripped.
                    int spare=CA;
                    if (label!=null && label.length()>0) {
                        char ch=label.charAt(0);
                        if (ch>=0x80) {
                            if (ch==0x81) spare=PEER; else
                            if (ch==0x83) spare=0;
                            label=stripLabelPrefix(label);
                        }
                    }
                    SSLCert cert=new SSLNativeCert(this, co, label, value);
                    cert.spare=spare;
                    addCert(cert);
                }
            }
            // The keys left over have no certificate and become key-only entries with flag 8.
            for(int i=0; i<keyN; ++i) if (keyObjs[i]!=null) {
                PKCS11Object ko=(PKCS11Object)keyObjs[i];
                String label=ko.getStringAttributeValue(3);
                label=stripLabelPrefix(label);
                SSLCert cert=new SSLNativeCert(this, label, ko);
                cert.spare=KEY_PAIR;
                addCert(cert);
            }
        } catch(PKCS11Exception ex) { 
            slot.closeAllSessions();
            session=null;
            certCount=0;
            throw ex;
        }
    }
    /** Close the session and logoff.
     */
    public synchronized void close() {
        slot.closeAllSessions();
        session=null;
        certCount=0;
    }
    /** Returns len random bytes generated from the card's RNG, or null on failure. 
     * @param len Number of bytes to return.
     * @return The random values. 
     */
    public synchronized byte[] random(int len) {
        try {
            byte[] result=new byte[len];
            session.generateRandom(result, 0, len);
            return result;
        } catch(Throwable ex) {
            return null;
        }
    }
    /** Generate a key-pair onboard (the new private key of course never leaves the card/token).
     * @param type Must be KEY_RSA (1) for now.
     * @param length The size of the modulus, in bits. Allowed values vary.
     * @param exponent The exponent to be usd, or null for the default (65537).
     * @param labelBase The label of the key-pair.
     * @return The new entry for the private key.
     */
    public synchronized SSLCert generateKeyPair(int type, int length, byte[] exponent, String labelBase) {
        // Accepts only RSA with the exponent 3 given as one byte, or 65537 given as the three
        // bytes 1,0,1. A null exponent means 65537.
        if (type!=1 || exponent!=null && (exponent.length!=1 && exponent.length!=3 || 
                exponent.length==1 && exponent[0]!=3 || 
                exponent.length==3 && (exponent[0]!=1 || exponent[1]!=0 || exponent[2]!=1)))
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        PKCS11Object[] keys=session.generateKeyPair(0, null, 
            new int[] { 3, 289, 290, 1 },
            new Object[] { prefixLabel(labelBase, null), new Integer(length), 
                (exponent!=null && exponent.length==1 ? smallExponent : defaultExponent), PKCS11Object.FALSE },
            new int[] { 3, 259, 1, 2, 264 },
            new Object[] { prefixLabel(labelBase, null), PKCS11Object.TRUE, PKCS11Object.TRUE, PKCS11Object.TRUE,
                PKCS11Object.TRUE });
        // 0 is public key, 1 private key.
        BigInteger modulus=keys[0].getBigIntegerAttributeValue(288);
        // Gives the private key the modulus digest as its ID, so a certificate added later with
        // addOrFind pairs with this key.
        keys[1].setAttributeValue(258, digestInteger(modulus));
        SSLCert cert=new SSLNativeCert(this, labelBase, keys[1]);
        cert.spare=KEY_PAIR;
        return addCert(cert);
    }
    /** Generate an (external, full) certificate, requires the private key to exist onboard.
     * @param cs The certificate to attach to the private key.
     * @param lab The label to use.
     * @return The certificate, or null if the private key doesn't exist onboard.
     */
    public synchronized SSLCert generatePrivateCertificate(SSLCert cs, String lab) {
        return addOrFind(cs, lab, true);
    }
    public void addData(String label, byte[] value, byte[] application) {
        // Labels are unique, so an existing item with the same label is replaced.
        deleteData(label);
        // Grows the array to hold four more slots: label, value, application and the token object.
        dataEntries=SSLToken.growArray(dataEntries, dataSize, 12);
        dataEntries[dataSize]=label;
        dataEntries[dataSize+1]=value;
        dataEntries[dataSize+2]=application;
        dataEntries[dataSize+3]=createDataObject(label, value, application);
        dataSize+=4;
    }
    /** Delete a generic data item from the token.
     * @param label The label of the item to delete. If no such item exists, nothing happens.
     */
    public void deleteData(String label) {
        int i;
        if ((i=indexOfLabel(label))<0) return;
        ((PKCS11Object)dataEntries[i+3]).destroy();
        // The entry's token object is destroyed first, then the following four-slot groups are
        // shifted down over the gap.
        System.arraycopy(dataEntries, i+4, dataEntries, i, (dataSize-=4)-i);
    }
} // SSLPKCS11Token
