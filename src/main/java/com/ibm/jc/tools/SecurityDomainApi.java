/*
 * Each action takes one token by index from the CAP file's token arrays and passes its fields to
 * the matching SecurityDomain install or delete call. Every field starts at offset 0, and an
 * absent (null) field is passed with length 0. Extradition also builds its install parameters from
 * the token's optional ids. The check methods all hand a label to checkReceipt, which turns the
 * receipt and its confirmation counter into text.
 */
package com.ibm.jc.tools;

import com.ibm.jc.CapFile;
import com.ibm.jc.DeleteToken;
import com.ibm.jc.ExtraditeToken;
import com.ibm.jc.InstallToken;
import com.ibm.jc.JCException;
import com.ibm.jc.LoadToken;
import com.ibm.jc.OPApplet;
import com.ibm.jc.RegistryupdateToken;
import com.ibm.jc.SecurityDomain;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * Delegated management through a Security Domain: load, install, registry update, delete and
 * extradition with the tokens stored in a CAP file. Each returns the card's receipt as combined by
 * SecurityDomain (null if the card sent none); the check methods describe it and, on request,
 * verify it with the receipt key put to the card (key set 0x71, index 1).
 */
public class SecurityDomainApi extends SecurityDomainApi2
{
    /**
     * compWise picks LOAD_COMP over LOAD_ALL and random adds LOAD_RND. Block data is traced to the
     * shell output only while JCShell.trace is set. blkLen is parsed only when blkLenSet, and a
     * non-number throws NumberFormatException.
     */
    public byte[] loadPackage(CapFile cap, SecurityDomain sd, int tokenIdx, boolean compWise, boolean random,
                              boolean blkLenSet, String blkLen, int[] progress)
    {
        // tokenIdx must be a valid index into the token array, or an
        // ArrayIndexOutOfBoundsException is thrown.
        LoadToken t = cap.loadTokens[tokenIdx];
        byte[] sdAID = t.getSDAID(), params = t.getLoadParams();
        // Install for load goes first and load follows. The package AID must not be null; the SD
        // AID and the load parameters may be.
        sd.installForLoad(t.getPkgAID(), 0, t.getPkgAID().length, sdAID, 0, sdAID == null ? 0 : sdAID.length,
                t.getSHA(), 0, params, 0, params == null ? 0 : params.length, t.getSignature(), 0);
        // A block length of 0 lets load use its default.
        return sd.load(cap, progress, (compWise ? SecurityDomain.LOAD_COMP : SecurityDomain.LOAD_ALL)
                | (random ? SecurityDomain.LOAD_RND : 0), JCShell.trace ? new PrintWriter(JCShell.getOutputStream(), true) : null,
                blkLenSet ? Integer.parseInt(blkLen) : 0);
    }

    public byte[] installApplet(CapFile cap, int tokenIdx, boolean installOnly, SecurityDomain sd)
    {
        InstallToken t = cap.installTokens[tokenIdx];
        byte[] pkg = t.getPkgAID(), app = t.getAppAID(), inst = t.getInstAID(), params = t.getInstParams();
        int instLen = inst == null ? 0 : inst.length, paramsLen = params == null ? 0 : params.length;
        // Both calls get the same arguments; installOnly only leaves out making the instance
        // selectable.
        return installOnly
                ? sd.installForInstall(pkg, 0, pkg.length, app, 0, app.length, inst, 0, instLen, t.getPrivs(),
                        params, 0, paramsLen, t.getSignature(), 0)
                : sd.installForInstallAndMakeSelectable(pkg, 0, pkg.length, app, 0, app.length, inst, 0, instLen,
                        t.getPrivs(), params, 0, paramsLen, t.getSignature(), 0);
    }

    public byte[] updateRegistry(SecurityDomain sd, CapFile cap, int tokenIdx)
    {
        // The token at this index must be a RegistryupdateToken, or a ClassCastException is
        // thrown.
        RegistryupdateToken t = (RegistryupdateToken) cap.installTokens[tokenIdx];
        byte[] sdAID = t.getSdAID(), app = t.getAppAID(), params = t.getRegistryUpdateParams();
        // A null SD AID is passed as length 0 together with the flag false.
        return sd.installForRegistryUpdate(sdAID, 0, sdAID == null ? 0 : sdAID.length, sdAID != null,
                app, 0, app == null ? 0 : app.length, t.getPrivs(), params, 0, params == null ? 0 : params.length,
                t.getSignature(), 0);
    }

    public byte[] deleteContent(SecurityDomain sd, CapFile cap, int tokenIdx)
    {
        DeleteToken t = cap.deleteTokens[tokenIdx];
        byte[] id = t.getSecurityDomainId(), img = t.getSecurityDomainImgNo(), tid = t.getTokenId();
        // The package AID must not be null; a missing id, image number or token id is sent with
        // length 0.
        return sd.deleteObject(t.getPkgAID(), 0, t.getPkgAID().length, id, 0, id == null ? 0 : id.length,
                img, 0, img == null ? 0 : img.length, tid, 0, tid == null ? 0 : tid.length, t.getSignature(), 0, 0);
    }

    public byte[] extraditeApplet(SecurityDomain sd, CapFile cap, int tokenIdx)
    {
        // The token at this index must be an ExtraditeToken.
        ExtraditeToken t = (ExtraditeToken) cap.installTokens[tokenIdx];
        // The install parameters carry the token's control reference template: B6 {42, 45, 93}.
        ByteArrayOutputStream crt = new ByteArrayOutputStream();
        // parts and tags are paired by index, and a null part adds no tag.
        byte[][] parts = {t.getSecurityDomainId(), t.getSecurityDomainImgNo(), t.getTokenId()};
        int[] tags = {0x42, 0x45, 0x93};
        for (int i = 0; i < parts.length; i++)
            if (parts[i] != null) {
                crt.write(tags[i]);
                // The length is one byte, so a 3-byte id becomes 42 03 followed by its bytes.
                crt.write(parts[i].length);
                crt.writeBytes(parts[i]);
            }
        // With a 2-byte id and a 4-byte token id, crt holds 10 bytes and params is B6 0A followed
        // by them; with no parts, params is null.
        byte[] params = crt.size() == 0 ? null : CardHelper.concat(new byte[] {(byte) 0xB6, (byte) crt.size()}, crt.toByteArray());
        // Both the SD AID and the application AID must be present.
        return sd.installForExtradition(t.getSdAID(), 0, t.getSdAID().length, t.getAppAID(), 0, t.getAppAID().length,
                params, t.getSignature(), 0);
    }

    public String checkLoadReceipt(byte[] rec, boolean verify, SecurityDomain sd)
    {
        return checkReceipt("Load", rec, verify);
    }

    public String checkInstallReceipt(byte[] rec, boolean verify, SecurityDomain sd)
    {
        return checkReceipt("Install", rec, verify);
    }

    /** extradite: the registry update also extradites the application. */
    public String checkRegistryUpdateReceipt(SecurityDomain sd, boolean verify, byte[] rec, boolean extradite)
    {
        // Only the label changes with extradite; the receipt is checked the same way.
        return checkReceipt(extradite ? "Registry update (extradition)" : "Registry update", rec, verify);
    }

    public String checkDeleteReceipt(SecurityDomain sd, boolean verify, byte[] rec)
    {
        return checkReceipt("Delete", rec, verify);
    }

    public String checkExtraditeReceipt(SecurityDomain sd, boolean verify, byte[] rec)
    {
        return checkReceipt("Extradition", rec, verify);
    }

    /** rec as SecurityDomain combines it: 08, receipt (8), 02, confirmation counter (2), card data, info. */
    static String checkReceipt(String what, byte[] rec, boolean verify)
    {
        // A missing receipt is an error (-5) only when verification was asked for.
        if (rec == null) {
            if (verify)
                throw new JCException(-5, null, "No " + what + " receipt to verify.");
            return "No " + what + " receipt.";
        }
        if (verify)
            SecurityDomain.verifyReceipt(rec, 0, rec.length, OPApplet.DESKEY_RECEIPT_VERIFY);
        // Offsets follow the layout: byte 0 is 08, the receipt is bytes 1..8, byte 9 is 02 and the
        // counter is bytes 10..11.
        return what + " receipt " + CardHelper.bytesToHexRange(rec, 1, 8) + ", confirmation counter "
                + CardHelper.bytesToHexRange(rec, 10, 2) + (verify ? " (verified)" : "");
    }
}
