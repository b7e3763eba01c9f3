/*
 * Builds GlobalPlatform card manager commands (INSTALL, LOAD, DELETE) in the inherited apdu buffer
 * and sends them. Each command calls setHeader, writes its data from offset 5, and passes the data
 * length (the end offset minus 5) to sendAPDU. Most fields are written by copyData as a length
 * byte followed by the bytes, and a null array gives a zero length. installForLoad keeps its
 * length-prefixed AIDs in inf, and a following load consumes them, so the two must run in that
 * order on the same object. Commands that can return a delegated-operation receipt pass the
 * response and their own AID data to combineResponse, whose output verifyReceipt checks.
 */
package com.ibm.jc;

import java.io.PrintWriter;
import java.util.Arrays;

import com.ibm.jc.tools.CryptoHelper;

/**
* This class provides access to card manager (globalPlatform) commands for application management.
*/

public class SecurityDomain extends OPApplet {

    /**
     * Option bits for the INSTALL P1 byte. INSTALL_OPT, MAKE_SELECTABLE_OPT, EXTRADITION_OPT and
     * PERSONALIZATION_OPT equal the P1 values the install methods below write, and 0x0C is the
     * install and make-selectable bits together.
     */
    static final int PERSONALIZATION_OPT = 32;
    static final int EXTRADITION_OPT = 0x10;
    static final int LOAD_OPT = 0x02;
    static final int INSTALL_OPT = 0x04;
    static final int INSTALL_AND_MAKE_SELECTABLE_OPT = 0x0C;
    static final int MAKE_SELECTABLE_OPT = 0x08;

    /**
     * Bits of load's messageMode argument, which may be combined. With LOAD_COMP set, components
     * are sent one by one; otherwise the header and the code go as one stream cut by the block
     * size.
     */
    public static final int LOAD_ALL = 1;  // one message sequence for the whole code
    public static final int LOAD_COMP = 2; // message per Component
    public static final int LOAD_RND = 4;  // use random size of APDU
    /**
     * LOAD_DEBUG selects cap.getCodeDebug() and cap.allComponents instead of cap.code and
     * cap.components, and asks getCodeHeader for the debug header.
     */
    public static final int LOAD_DEBUG = 8;

    /**
     * Pending data left by installForLoad: the length-prefixed package AID, then the
     * length-prefixed security domain AID. load hands it to combineResponse and then clears it, so
     * each installForLoad feeds at most one load.
     */
    byte[] inf = null;

    /** Set by the ciphered load for the load it runs; sent in place of the code under tag D4. */
    private byte[] cipheredCode;

    //
    public void installForLoad(byte[] packageAID, int ofp, int lp,
                               byte[] securityDomain, int ofsd, int lsd,
                               byte[] loadFileDataBlockHash, int hdb,
                               byte[] loadParameters, int ofs, int len,
                               byte[] loadToken, int oft) {
        // Passes hashLength false, so a non-null hash is sent as 0x14 bytes starting at hdb.
        installForLoad(packageAID, ofp, lp, securityDomain, ofsd, lsd, loadFileDataBlockHash, hdb,
                loadParameters, ofs, len, loadToken, oft, false);
    }

    /** With hashLength set, the hash is sent with its own length (SHA-256 has 32 bytes). */
    public void installForLoad(byte[] packageAID, int ofp, int lp,
                               byte[] securityDomain, int ofsd, int lsd,
                               byte[] loadFileDataBlockHash, int hdb,
                               byte[] loadParameters, int ofs, int len,
                               byte[] loadToken, int oft, boolean hashLength) {
        // The AID must be 5 to 16 bytes. The check runs before setHeader, so a rejected call
        // leaves the apdu buffer untouched.
        if(packageAID == null || lp < 5 || lp > 16) throw new JCException(-3, null, "Package AID invalid.");

        setHeader(0x80, 0xE6, 0x02, 0x00);
        int o = copyData(apdu, 5, packageAID, ofp, lp);
        int len_so = copyData(apdu, o, securityDomain, ofsd, lsd);
        // inf covers both length bytes and both AIDs. For example, a 7-byte package AID and an
        // 8-byte domain AID give 2 + 7 + 8 = 17 bytes, copied from apdu[5], where they were just
        // written.
        inf = new byte[2 + lp + lsd];
        System.arraycopy(apdu, 5, inf, 0, inf.length);
        // Without hashLength a non-null hash is written as 0x14 bytes; a non-null token is always
        // written as 0x80 bytes, whatever the arrays hold.
        o = copyData(apdu, len_so, loadFileDataBlockHash, hdb, hashLength && loadFileDataBlockHash != null ? loadFileDataBlockHash.length - hdb : 0x14);
        o = copyData(apdu, o, loadParameters, ofs, len);
        o = copyData(apdu, o, loadToken, oft, 0x80);
        // o includes the 5 header bytes, so the data may take at most 250 bytes.
        if(o > 255)
            throw new JCException(-3, null, "Command does not fit in one APDU.");
        // This response is not combined here. The AIDs kept in inf are combined later with the
        // last LOAD response inside load.
        byte[] authCode = JCUtil.check9000(sendAPDU(o - 5, 0));
        if(authCode[0] != 0) { }
    }

    /**
     * Shared builder for the install forms. Only faked uses P1 0x0C and accepts privilege bit
     * 0x04. The privileges are 1 or 3 bytes.
     */
    byte[] handleInstall(byte[] packageAID, int ofp, int lp,
                         byte[] applet, int offac, int lac,
                         byte[] instanceAID, int ofsi, int lsi,
                         byte[] privileges,
                         byte[] installParameters, int ofs, int len,
                         byte[] installToken, int offt,
                         boolean faked) {

        if(packageAID == null || lp < 5 || lp > 16) throw new JCException(-3, null, "Package AID invalid.");
        if(applet == null || lac < 5 || lac > 16) throw new JCException(-3, null, "Applet AID invalid.");
        // The faked form accepts bit 0x04 of the first privilege byte, because it sends P1 0x0C,
        // which includes the make-selectable bit.
        if(!faked && (privileges[0] & 0x04) != 0) throw new JCException(-3, null, "Privilege implicit selectable not allowed here.");

        setHeader(0x80, 0xE6, faked? 0xC: 0x04, 0x00);
        // generate data object for pending information
        int o = copyData(apdu, 5, packageAID, ofp, lp);
        int o2 = copyData(apdu, o, applet, offac, lac);
        // tmp holds the length-prefixed package AID and the length-prefixed instance AID. For
        // example, a 7-byte package AID, no instance AID and a 9-byte applet AID give 2 + 7 + 9 =
        // 18 bytes.
        byte[] tmp =  new byte[2 + lp + (instanceAID == null? lac: lsi)];
        // Copies the length byte and the package AID (1 + lp bytes) already written at apdu[5].
        System.arraycopy(apdu, 5, tmp, 0, 1 + lp);

        // fill data object
        if(instanceAID != null) {
            o = copyData(tmp, 1 + lp, instanceAID, ofsi, lsi);
            o2 = copyData(apdu, o2, instanceAID, ofsi, lsi);
        }
        else {
            // Without an instance AID, the applet AID stands as the instance AID in both the
            // command and the receipt data.
            o = copyData(tmp, 1 + lp, applet, offac, lac);
            o2 = copyData(apdu, o2, applet, offac, lac); // declare same application and instance
        }
        // The whole privileges array is used with its own length, so it must not be null.
        o2 = copyData(apdu, o2, privileges, 0, privileges.length);

        o2 = copyData(apdu, o2, installParameters, ofs, len);
        // A non-null token is written as exactly 0x80 bytes from offt. A null token adds one zero
        // byte.
        o2 = copyData(apdu, o2, installToken, offt, 0x80);
        if(o2 > 255)
            throw new JCException(-3, null, "Command does not fit in one APDU.");
        byte[] appSession = JCUtil.check9000(sendAPDU(o2 - 5, 0));
        // Returns null unless the card answers with more than 3 bytes. In that case the result is
        // the receipt block followed by tmp.
        return combineResponse(appSession, tmp);
    }

    //
    public byte[] installForInstall(byte[] packageAID, int ofp, int lp,
                                    byte[] applet, int offac, int lac,
                                    byte[] instanceAID, int ofsi, int lsi,
                                    int privileges,
                                    byte[] installParameters, int ofs, int len,
                                    byte[] installToken, int offt) {
        return installForInstall(packageAID, ofp, lp,
                applet, offac, lac,
                instanceAID, ofsi, lsi,
                privileges,
                installParameters, ofs, len,
                installToken, offt, false  );
    }

    /** With makeSelectable set, this is INSTALL [for install and make selectable]. */
    public byte[] installForInstall(byte[] packageAID, int ofp, int lp,
                                    byte[] applet, int offac, int lac,
                                    byte[] instanceAID, int ofsi, int lsi,
                                    int privileges,
                                    byte[] installParameters, int ofs, int len,
                                    byte[] installToken, int offt, boolean makeSelectable) {
        // The int privileges is cut to its low byte as a one-byte field. makeSelectable is passed
        // as faked, so true selects P1 0x0C.
        return handleInstall(packageAID, ofp, lp, applet, offac, lac, instanceAID, ofsi, lsi,
                new byte[] {(byte)privileges}, installParameters, ofs, len, installToken, offt, makeSelectable);
    }

    /**
     * Byte-array privileges with faked false: P1 0x04, and bit 0x04 of the first byte is rejected.
     */
    public byte[] installForInstall(byte[] packageAID, int ofp, int lp,
                                    byte[] applet, int offac, int lac,
                                    byte[] instanceAID, int ofsi, int lsi,
                                    byte[] privileges,
                                    byte[] installParameters, int ofs, int len,
                                    byte[] installToken, int offt) {
        return handleInstall(packageAID, ofp, lp, applet, offac, lac, instanceAID, ofsi, lsi,
                privileges, installParameters, ofs, len, installToken, offt, false);
    }

    /**
     * Sends P1 0x0C and allows bit 0x04 in the first privilege byte.
     */
    public byte[] installForInstallAndMakeSelectable(byte[] packageAID, int ofp, int lp,
                                                     byte[] applet, int offac, int lac,
                                                     byte[] instanceAID, int ofsi, int lsi,
                                                     byte[] privileges,
                                                     byte[] installParameters, int ofs, int len,
                                                     byte[] installToken, int offt) {
        return handleInstall(packageAID, ofp, lp, applet, offac, lac, instanceAID, ofsi, lsi,
                privileges, installParameters, ofs, len, installToken, offt, true);
    }

    public byte[] installForInstallAndMakeSelectable(byte[] packageAID, int ofp, int lp,
                                                     byte[] applet, int offac, int lac,
                                                     byte[] instanceAID, int ofsi, int lsi,
                                                     int privileges,
                                                     byte[] installParameters, int ofs, int len,
                                                     byte[] installToken, int offt) {
        // Goes through the int overload with makeSelectable true, which reaches handleInstall as
        // faked.
        return installForInstall(packageAID, ofp, lp,
                applet, offac, lac,
                instanceAID, ofsi, lsi,
                privileges, installParameters, ofs, len,
                installToken, offt, true  );
    }

    //
    public void installForMakeSelectable(byte[] applicationAID, int ofs, int len,
                                         int privileges,
                                         byte[] installParameters, int ofsi) {
        // Passes null application parameters, which copyData writes as a zero length.
        installForMakeSelectable(applicationAID, ofs, len, privileges, null, 0, 0, installParameters, ofsi);
    }

    public void installForMakeSelectable(byte[] applicationAID, int ofs, int len,
                                         int privileges,
                                         byte[] appParameters, int ofsp, int lenp,
                                         byte[] installParameters, int ofsi) {
        if(applicationAID == null || len < 5 || len > 16) throw new JCException(-3, null, "Instance AID invalid.");
        // Only 0x00 and 0x04 are accepted, and they are always sent as a one-byte privilege field.
        if(privileges != 0x04 && privileges != 0x00) throw new JCException(-3, null, "Application privilege invalid.");
        setHeader(0x80, 0xE6, 0x08, 0x00);
        int o = 5;
        // Two zero length bytes leave the load file AID and module AID fields empty before the
        // instance AID.
        apdu[o++] = 0x00;
        apdu[o++] = 0x00;
        o = copyData(apdu, o, applicationAID, ofs, len);
        apdu[o++] = 0x01;	// length of privilege
        apdu[o++] = (byte)privileges;
        o = copyData(apdu, o, appParameters, ofsp, lenp);	// application parameters
        // A non-null installParameters (the token) is copied as exactly 128 bytes. A null one
        // adds a single zero byte.
        o = copyData(apdu, o, installParameters, ofsi, 0x80);
        // This form returns no receipt. Only a status other than 9000 is reported, through
        // check9000.
        byte[] authCode = JCUtil.check9000(sendAPDU(o - 5, 0));
        if(authCode[0] != 0) { }
    } // make selectable

    //
    public byte[] installForExtradition(byte[] existing, int ofsexist, int lexist,
                                        byte[] newSecDomain, int ofsnsd, int lnsd,
                                        byte[] token, int offt) {
        return installForExtradition(existing, ofsexist, lexist, newSecDomain, ofsnsd, lnsd, null, token, offt);
    }

    /** params, if not null, go into the install parameters field. */
    public byte[] installForExtradition(byte[] existing, int ofsexist, int lexist,
                                        byte[] newSecDomain, int ofsnsd, int lnsd,
                                        byte[] params, byte[] token, int offt) {
        // Both AIDs must be 5 to 16 bytes. existing is sent first as the load file field, and
        // newSecDomain as the instance field.
        if(existing == null || lexist < 5 || lexist > 16) throw new JCException(-3, null, "Security Domain AID invalid.");
        if(newSecDomain == null || lnsd < 5 || lnsd > 16) throw new JCException(-3, null, "Instance AID invalid.");

        setHeader(0x80, 0xE6, 0x10, 0x00);
        int o = copyData(apdu, 5, existing, ofsexist, lexist);
        // Empty field between the two AIDs.
        apdu[o++] = 0x00;
        o = copyData(apdu, o, newSecDomain, ofsnsd, lnsd);
        // Zero-length privileges field.
        apdu[o++] = 0x00;
        // All of params from offset 0 is sent. A null params writes a zero length.
        o = copyData(apdu, o, params, 0, params == null ? 0 : params.length);
        // len_so is the end offset, including the 5 header bytes. Unlike the other install forms,
        // it is not checked against 255 here.
        int len_so = copyData(apdu, o, token, offt, 0x80);
        // Receipt data is this domain's own AID, then newSecDomain, then existing, each
        // length-prefixed. For example, AIDs of 8, 9 and 8 bytes give 3 + 8 + 9 + 8 = 28 bytes.
        byte[] authCode = new byte[3 + this.getAID().length + lexist + lnsd];
        o = copyData(authCode, 0, this.getAID(), 0, this.getAID().length);
        o = copyData(authCode, o, newSecDomain, ofsnsd, lnsd);
        o = copyData(authCode, o, existing, ofsexist, lexist);
        byte[] appSession = JCUtil.check9000(sendAPDU(len_so - 5, 0));
        return combineResponse(appSession, authCode);
    }

    //
    public void installForPersonalization(byte[] applicationAID, int ofs, int len) {
        if(applicationAID == null || len < 5 || len > 16) throw new JCException(-3, null, "Instance AID invalid.");
        // P1 0x20 equals PERSONALIZATION_OPT, and every field except the instance AID is empty.
        setHeader(0x80, 0xE6, 0x20, 0x00);
        int o = 5;
        apdu[o++] = 0x00;
        apdu[o++] = 0x00;
        o = copyData(apdu, o, applicationAID, ofs, len);
        apdu[o++] = 0x00;	// length of privilege
        apdu[o++] = 0x00;	// length application parameter
        apdu[o++] = 0x00;	// length of token

        JCUtil.check9000(sendAPDU(o - 5, 0));
    }

    /**
     * INSTALL [for registry update]: the security domain AID is sent only with extradite, then
     * the application AID, the privileges (null leaves them unchanged), the registry update
     * parameters and the token. Returns the receipt over both AIDs, or null.
     */
    public byte[] installForRegistryUpdate(byte[] sdAID, int ofsd, int lsd, boolean extradite,
                                         byte[] applicationAID, int ofs, int len,
                                         byte[] privileges,
                                         byte[] params, int ofsp, int lenp,
                                         byte[] token, int offt) {
        // P1 0x40, with no AID length check in this form.
        setHeader(0x80, 0xE6, 0x40, 0x00);
        // When extradite is false, a zero length is written even if sdAID is given.
        int o = copyData(apdu, 5, extradite ? sdAID : null, ofsd, lsd);
        // Empty field before the application AID.
        apdu[o++] = 0x00;
        o = copyData(apdu, o, applicationAID, ofs, len);
        o = copyData(apdu, o, privileges, 0, privileges == null ? 0 : privileges.length);
        o = copyData(apdu, o, params, ofsp, lenp);
        o = copyData(apdu, o, token, offt, 0x80);
        // o counts the 5 header bytes, so the data is limited to 250 bytes.
        if(o > 255)
            throw new JCException(-3, null, "Command does not fit in one APDU.");
        // Without extradite, info is a zero length byte and the length-prefixed application AID.
        // For example, an 8-byte AID gives 2 + 8 = 10 bytes. The inner copyData returns the offset
        // at which the application AID goes.
        byte[] info = new byte[2 + (extradite ? lsd : 0) + len];
        copyData(info, copyData(info, 0, extradite ? sdAID : null, ofsd, lsd), applicationAID, ofs, len);
        return combineResponse(JCUtil.check9000(sendAPDU(o - 5, 0)), info);
    }

    /**
     * load with a ciphered load file data block when cipher ("DES/CBC", "AES/ECB", "RSA", ...) is
     * given: the code is padded and enciphered by CryptoHelper.encryptWithPadding, as crypto:encrypt
     * does (same padding ids), and sent under tag D4. Without cipher this is the load above.
     */
    public byte[] load(CapFile cap, int[] progress, int messageMode, PrintWriter status, int blocksize,
                       String cipher, byte[] key, int paddingId, byte[] iv) {
        // Without a cipher name this is exactly the plain load.
        if(cipher == null) return load(cap, progress, messageMode, status, blocksize);
        // The code to encipher is chosen the same way the plain path chooses it, by LOAD_DEBUG.
        byte[] code = (messageMode & LOAD_DEBUG) == 0? cap.code: cap.getCodeDebug();
        try {
            // cipheredCode is set before the inner load. That load then sends it in place of the
            // code and builds its header with getCodeHeaderCLFDB over the ciphered length.
            cipheredCode = new CryptoHelper().encryptWithPadding(code, cipher, key, paddingId, iv);
        } catch(Exception e) {
            throw new JCException(-3, null, "Cannot encipher the load file data block: " + e);
        }
        try {
            // LOAD_COMP is cleared because only the whole-stream path reads cipheredCode.
            return load(cap, progress, messageMode & ~LOAD_COMP, status, blocksize);
        } finally {
            // Cleared in finally, even on failure, so later plain loads on this object do not send
            // this block.
            cipheredCode = null;
        }
    }

    public byte[] load(CapFile cap, int[] progress,
                       int messageMode,
                       PrintWriter status,
                       int blocksize) {

        int bloc = 0;
        int o;
        int effSent = 0;
        int state;
        byte[]  loadParam,
                response = null;

        // An absent or empty cap.code fails before any command is sent.
        if(cap == null || cap.code == null || cap.code.length == 0)
            throw new JCException(-3, null, "No CAP-file code to load.");
        // A block size below 0x23 (35) is replaced by 0xF0 (240).
        if(blocksize < 0x23) blocksize = 0xF0;

        try {
            loadParam = cipheredCode != null ? cap.getCodeHeaderCLFDB(true, cipheredCode.length) : cap.getCodeHeader((messageMode & LOAD_DEBUG) != 0);

            // progress[0] counts bytes sent and progress[1] holds the total. Other threads may
            // wait on the array, which loadChunk notifies.
            if(progress != null) {
                progress[0] = 0;
                progress[1] = cap.code.length;
            }
            // Reserves 8 bytes when bit 0 of getMessageMode() is set, and 8 more when bits 0 and 1
            // are both set. For example, blocksize 240 gives 232 in mode 1 and 224 in mode 3.
            int mLoadMax = blocksize - (((getMessageMode() & 1) != 0)?8: 0) - (((getMessageMode() & 3) == 3)?8: 0);
            int mLoad = mLoadMax;   // remember max sized message
            // Explicit DAP: the DAP blocks go in LOAD commands of their own, then the code under
            // its own header (the one above without the DAP blocks) from a new LOAD command on.
            byte[] dap = CapFile.UPLOAD_EXPLICIT_DAP_LFDB ? cap.getEncodedDapBlocks() : null;
            // DAP chunks are sent with P1 0x00 and numbered blocks from 0. For example, 300 DAP
            // bytes with mLoadMax 232 go as 232 and 68 bytes in blocks 0 and 1, and the code
            // continues from block 2.
            for(int i = 0; dap != null && i < dap.length; i += mLoadMax)
                response = loadChunk(0x00, bloc++, dap, i, Math.min(mLoadMax, dap.length - i), progress);
            // Drops the first dap.length bytes of the header by count, leaving the header without
            // the DAP blocks.
            if(dap != null) loadParam = Arrays.copyOfRange(loadParam, dap.length, loadParam.length);
            int len, offset = 0;
            // Timing starts after header preparation and the DAP blocks.
            long start = System.currentTimeMillis(); // measure only actual loading
            if((messageMode & LOAD_COMP) != 0) {
                byte[][] comps = (messageMode & LOAD_DEBUG) == 0? cap.components: cap.allComponents;
                // last not null component
                int nnc = comps.length;
                // Scans back from the end for the last non-null component. If every entry is null,
                // the index goes below zero and the resulting exception is handled by the
                // RuntimeException branch below.
                do { } while(comps[--nnc] == null);
                // send component by component
                for(int i = 0; i < comps.length; i++) {
                    if(comps[i] == null) continue; // skip non-component in CAP file

                    byte[] code;
                    // The load header is sent only in front of the component at index 0.
                    if(i == 0) { // concat headerComp and header.cap
                        code = new byte[comps[i].length + loadParam.length];
                        System.arraycopy(loadParam, 0, code, 0, loadParam.length);
                        System.arraycopy(comps[i], 0, code, loadParam.length, comps[0].length);
                    }
                    else code = comps[i];
                    o = 0;
                    effSent += (len = code.length);
                    // mLoad is reset for each component, so a short final chunk or a random size
                    // does not carry into the next component.
                    mLoad = mLoadMax;
                    boolean inside = true;
                    if(status != null) status.println("Start loading " + CapFile.componentFiles[i] + " (" + code.length + " byte)");
                    while(inside) {
                        state = 0x00;
                        // With LOAD_RND, each chunk takes a fresh size from 1 to mLoadMax.
                        if((messageMode & LOAD_RND) != 0) mLoad = randomBelow(mLoadMax);
                        // For example, len 500 with mLoad 232 gives chunks of 232, 232 and then
                        // 36. A chunk ending exactly at len is also the last.
                        if(o + mLoad >= len)
                        {
                            mLoad = len - o;
					        inside = false;
                            // Only the final chunk of the last non-null component carries P1 0x80;
                            // all others carry 0x00.
                            if(i == nnc) state |= 0x80; // last block of the last component
				        }
                        response = loadChunk(state, bloc++, code, o, mLoad, progress);
                        o += mLoad;
                    }
                    if(status != null) status.println(CapFile.componentFiles[i] + " loaded (" + code.length + " byte)");
                }
            }
            else {
                // The ciphered block replaces the code when set; otherwise LOAD_DEBUG picks the
                // debug code.
                byte[] code = cipheredCode != null ? cipheredCode : (messageMode & LOAD_DEBUG) == 0? cap.code: cap.getCodeDebug();
                byte[] loadCmdBuf = new byte[loadParam.length + code.length];
                System.arraycopy(loadParam, 0, loadCmdBuf, 0, loadParam.length);
                System.arraycopy(code, 0, loadCmdBuf, loadParam.length, code.length);
                // effSent here counts the header bytes as well as the code.
                effSent = len = loadCmdBuf.length;

                state = 0x00;
                // The loop ends after sending the chunk flagged 0x80.
                while(state == 0x00) {
                    if((messageMode & LOAD_RND) != 0) mLoad = randomBelow(mLoadMax);
                    if(offset + mLoad >= len)
                    {
                        mLoad = len - offset;
		                state = 0x80;
                    }

                    response = loadChunk(state, bloc++, loadCmdBuf, offset, mLoad, progress);
                    offset += mLoad;
                }
            }
            // Seconds are shown with one decimal. For example, 12345 ms prints as "12.3".
            long millis = System.currentTimeMillis() - start;
            if(status != null)
                status.println(
                        "Load report:\n" +
                        "  " + effSent + " bytes loaded in " + (millis/1000) + "." + (millis/100)%10 + " seconds\n" +
                        "  effective code size on card:\n" +
                        "      + package AID       " + cap.s_pkgAID + "\n" +
                        "      + applet AIDs       " + cap.s_applets + "\n" +
                        "      + classes           " + cap.s_classes + "\n" +
                        "      + methods           " + cap.s_methods + "\n" +
                        "      + statics           " + cap.s_statics + "\n" +
                        "      + exports           " + cap.s_exports + "\n" +
                        "     ------------------------------\n" +
                        "        overall           " + cap.effCodeSize + "  bytes"
            );

            // Only the last LOAD response is combined with inf. If that response is long and inf
            // is null, combineResponse throws -7.
            response = combineResponse(response, inf);
            inf = null;
            return response;
        } // try to load
        catch(RuntimeException e) {
            // On failure both counters are zeroed, so waiters see a stop rather than completion.
            if(progress != null) synchronized(progress) { progress[1] = progress[0] = 0; } // stop and return
            throw e; // re-throw exception
        } finally {
            // On success, progress[0] is set equal to the total; on failure both stay 0. Either
            // way, waiting threads are woken.
            if(progress != null) synchronized(progress) { progress[0] = progress[1]; progress.notifyAll(); }
        }
    }

    /**
     * Turns a card response into a receipt record with the caller's pending data appended.
     */
    private byte[] combineResponse(byte[] secondResponse, byte[] pendingInfo) {
        byte[] result = null;
        // A response of 3 bytes or fewer, such as an empty answer, returns null, and pendingInfo
        // is not needed.
        if(secondResponse.length > 3) {
            if(pendingInfo == null) throw new JCException(-7, null, "No previous Install [for load].");
            // Offsets 1 and 10 must hold the lengths 8 and 2. The response must have at least 24
            // bytes for the copy below.
            if((secondResponse[1] & 0xFF) != 8) throw new JCException(-4, secondResponse, "Invalid response length. Expecting delegated operation response");
            if((secondResponse[10] & 0xFF) != 2) throw new JCException(-4, secondResponse, "Invalid response length. Expecting delegated operation response");

            // The result starts with the length byte 8 and the 8 bytes after it, at indexes 1 to
            // 8. This is the layout verifyReceipt reads.
            result = new byte[23 + pendingInfo.length];
            System.arraycopy(secondResponse, 1, result, 0, 23);
            System.arraycopy(pendingInfo, 0, result, 23, pendingInfo.length);
        }
        return result;
    }

    /**
     * Sends one LOAD block with p1 as the last-block flag and p2 as the block number. The data is
     * copied to apdu[5], and progress advances only after check9000 accepts the response.
     */
    private byte[] loadChunk(int p1, int p2, byte[] data, int offset, int len, int[] progress) {
        setHeader(0x80, 0xE8, p1, p2);
        System.arraycopy(data, offset, apdu, 5, len);
        byte[] response = JCUtil.check9000(sendAPDU(len, 0));
        if(progress != null) synchronized(progress) { progress[0] += len; progress.notifyAll(); }
        return response;
    }

    /**
     * Returns a value from 1 to max by drawing single bytes from CL.random and rejecting 0 and
     * anything above max. For example, with max 232, a byte of 240 is drawn again and 100 is
     * returned.
     */
    private int randomBelow(int max) {
        byte[] p0=new byte[1];

        do {
            CL.random(p0, 0, 1);
        } while(p0[0] == 0 || (p0[0] & 0xFF) > max);
        return p0[0] & 0xFF;
    }

    // DELETE command for a key object
    public void deleteKeyObject(int keyType, int keyIndex) {
        // The data is six bytes: two one-byte TLVs, D0 for the key type and D2 for the key index.
        setHeader(0x80, 0xe4, 0, 0);
        int l = 5;
        apdu[l++] = (byte)0xD0;
        apdu[l++] = 1;                      // length
        apdu[l++] = (byte)keyType;          // key type
        apdu[l++] = (byte)0xD2;
        apdu[l++] = 1;                      // length
        apdu[l++] = (byte)keyIndex;         // key index

        JCUtil.check9000(sendAPDU(l - 5, 0));
    }

    public byte[] deleteObject(byte[] AID, int ofs, int len, boolean related) {
        // related true maps to mode 1, which sends P2 0x80.
        return deleteObject(AID, ofs, len, related? 1: 0);
    }

    /** mode 1 also deletes related objects, mode 2 is a cumulative delete (P2 0x40). */
    public byte[] deleteObject(byte[] AID, int ofs, int len, int mode) {
        if(AID == null || len < 5 || len > 16) throw new JCException(-3, null, "AID invalid.");

        // P2 is 0x40 for mode 2, 0x80 for mode 1, and 0 for any other mode.
        setHeader(0x80, 0xE4, 0, mode == 2? 0x40: mode == 1? 0x80: 0);
        int l = 5;
        apdu[l++] = 0x4F;
        apdu[l++] = (byte)len;
        System.arraycopy(AID, ofs, apdu, l, len);
        byte[] res, sec = new byte[1 + len];
        // sec is the length byte at apdu[6] plus the AID, used as the receipt's pending data.
        System.arraycopy(apdu, 6, sec, 0, sec.length);
        // The data length is len + 2: the 0x4F tag, the length byte and the AID.
        res = JCUtil.check9000(sendAPDU(len + 2, 0));
        return combineResponse(res, sec);
    }

    public byte[] deleteObject(byte[] AID, int ofs, int len,
                               byte[] execLoadFile, int oflf, int llf,
                               byte[] module, int ofsm, int lm,
                               byte[] player, int ofsp, int lp,
                               byte[] token, int tofs,
                               int mode) {
        // With no extra arrays and no token, the short form is used.
        if(execLoadFile == null && module == null && player == null && token == null)
            return deleteObject(AID, ofs, len, mode);

        if(AID == null || len < 5 || len > 16) throw new JCException(-3, null, "Executable Load File or Application AID invalid.");

        setHeader(0x80, 0xE4, 0, mode == 2? 0x40: mode == 1? 0x80: 0);
        int l = 5;
        apdu[l++] = 0x4F;
        // copyData writes the AID length after the 0x4F tag.
        l = copyData(apdu, l, AID, ofs, len);
        if(llf > 0 || lm > 0 || lp > 0) {
            apdu[l++] = (byte)0xB6;
            // o remembers the template's length byte, which each present element raises by 2 plus
            // its length.
            int o = l;
            apdu[l++] = 0x00;
            if(llf > 0) {
                apdu[l++] = (byte)0x42;
                l = copyData(apdu, l, execLoadFile, oflf, llf);
                // For example, a 7-byte load file AID alone leaves the B6 length at 9.
                apdu[o] += 2 + llf;
            }
            if(lm > 0) {
                apdu[l++] = (byte)0x45;
                l = copyData(apdu, l, module, ofsm, lm);
                apdu[o] += 2 + lm;
            }
            if(lp > 0) {
                apdu[l++] = (byte)0x93;
                l = copyData(apdu, l, player, ofsp, lp);
                apdu[o] += 2 + lp;
            }
        }
        // Tag 9E is always written. A null token gives a zero length, and a non-null one is sent
        // as 0x80 bytes.
        apdu[l++] = (byte)0x9E;
        l = copyData(apdu, l, token, tofs, 0x80);
        if(l > 255)
            throw new JCException(-3, null, "Command does not fit in one APDU.");

        // One length byte for the AID and one for each element of the template.
        int len_list = 1;
        if(llf > 0) len_list += 1;
        if(lm > 0) len_list += 1;
        if(lp > 0) len_list += 1;
        byte[] sec = new byte[len_list + len + llf + lm + lp];
        int so = copyData(sec, 0, AID, ofs, len);
        if(llf > 0) so = copyData(sec, so, execLoadFile, oflf, llf);
        if(lm > 0) so = copyData(sec, so, module, ofsm, lm);
        if(lp > 0) copyData(sec, so, player, ofsp, lp);

        byte[] res = JCUtil.check9000(sendAPDU(l - 5, 0));
        return combineResponse(res, sec);
    }

    public byte[] delete(byte[] AID, int ofs, int len, boolean teardown) {
        if(AID == null || len < 5 || len > 16) throw new JCException(-3, null, "AID invalid.");

        // P1 0x00 with teardown, 0x80 without; P2 stays 0.
        setHeader(0x80, 0xE4, teardown? 0x00: 0x80, 0);
        int l = 5;
        apdu[l++] = 0x4F;
        apdu[l++] = (byte)len;
        System.arraycopy(AID, ofs, apdu, l, len);
        byte[] res, sec = new byte[1 + len];
        System.arraycopy(apdu, 6, sec, 0, sec.length);
        res = JCUtil.check9000(sendAPDU(len + 2, 0));
        return combineResponse(res, sec);
    }

    /**
     * Compares bytes 1 to 8 of receipt with a receipt computed over bytes 9 to len, which is the
     * layout combineResponse returns. A mismatch throws -5.
     */
    public static void verifyReceipt(byte[] receipt, int ofs, int len, OPKey key) {
        if((key == null) || !key.isDESKey()) throw new JCException(-3, null, "Invalid receipt key.");
        if(JCUtil.cmp(generateReceipt(receipt, 9, len-9, key), 0, receipt, 1, 8) != 0) {
            throw new JCException(-5, null, "Receipt verification failed.");
        }
    }

    public static byte[] generateReceipt(byte[] data, int ofs, int len, OPKey key) {
        if((key == null) || !key.isDESKey()) throw new JCException(-3, null, "Invalid receipt key.");
        // msg leaves 20 spare bytes, more than the at most 8 that padData adds.
        byte[] receipt = new byte[8], msg = new byte[len + 20];
        System.arraycopy(data, ofs, msg, 0, len);
        // For example, 14 data bytes pad to 16, and 16 data bytes pad to 24.
        len = padData(msg, 0, len);
        // Blocks before the last use the first 8 key bytes, and the last block uses 16 key bytes,
        // all into the same 8-byte receipt (the retail MAC of the secure channels).
        try {
            // Any failure in the MAC calculation is rethrown as JCException -8.
            return desCrypto.calculateCmac(Arrays.copyOf(msg, len), key.getMaterial(), receipt);
        } catch(Exception e) {
            throw new JCException(-8, null, "Receipt generation failed: " + e);
        }
    }

    /**
     * Passes the life-cycle state and three privilege bytes on to OPApplet.
     */
    public SecurityDomain(JCard card, byte[] aid, int aidofs, int aidlen, byte state, byte priv1, byte priv2, byte priv3) {
        super(card, aid, aidofs, aidlen, state, priv1, priv2, priv3);
    } // constructor

    public SecurityDomain(JCard card, byte[] aid, int aidofs, int aidlen) {
        super(card, aid, aidofs, aidlen);
    } // constructor

    public SecurityDomain(JCApplet app) {
        // Takes the card and the whole AID of an existing applet object.
        super(app.getCard(), app.getAID(), 0, app.getAID().length);
    } // constructor

    public SecurityDomain() {
        // allow other class to inherit
    } // constructor

    //////////////////////////////////////////////////////////////////////////////////
    //   U t i l          Helper              U t i l                                //
    //////////////////////////////////////////////////////////////////////////////////
       // copy data preceded by its length byte; null data writes a zero length
    static int copyData(byte[]buffer, int ofs1, byte[]data, int ofs2, int len) {
        // A null array writes a single zero length byte and ignores len.
        if(data == null) {
            buffer[ofs1] = 0x00;
            return ofs1 + 1;
        }
        else {
            // len is written as one byte, so it must stay at or below 255.
            buffer[ofs1++] = (byte)len;
            System.arraycopy(data, ofs2, buffer, ofs1, len);
            return ofs1 + len;
        }
    }

    /**
     * Appends 0x80 and then zeros up to a multiple of 8, and returns the padded length. For
     * example, len 13 puts 0x80 at index 13 and two zeros, returning 16.
     */
    static int padData(byte[] data, int ofs, int len) {
        data[ofs + len++] = (byte) 0x80;
        int rem;
        if((rem = (len % 8)) > 0) {
            for(int i = 0; i < 8 - rem; i++) data[ofs + len + i] = (byte) 0x00;
        }
        else rem = 8;
        return len + (8 - rem);
    }

} // class
