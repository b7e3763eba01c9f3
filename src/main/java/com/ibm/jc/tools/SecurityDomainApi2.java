package com.ibm.jc.tools;

import com.ibm.jc.CapFile;
import com.ibm.jc.SecurityDomain;

import java.io.PrintWriter;

/**
 * Thin wrappers around SecurityDomain INSTALL calls. Offsets are passed as 0 and lengths are taken
 * from the arrays, with 0 for null arrays.
 */
public class SecurityDomainApi2 extends OpenPlatformCommands
{
    /**
     * Loads a CAP file by invoking
     * {@link SecurityDomain#installForLoad SecurityDomain.installForLoad(...)}.
     * 
     * @param sd
     * @param cf the CAP file to load
     * @param sdAID the security domain AID (may be <code>null</code>)
     * @param isSDSelect whether to pass the load file data hash even if the CAP file has no suitable DAP block
     * @param useHash selects the flag passed to <code>getLoadFileDataHash</code>
     * @param additionalParam if not null, it will be added to the "Additional Load Parameters" of the GP INSTALL [for load]
     */
    public void loadCapFile(SecurityDomain sd, CapFile cf, byte[] sdAID,
			boolean isSDSelect, boolean useHash, byte[] additionalParam)
    {
        // The load file data hash is passed only when the first DAP block reports algorithm 0, 1,
        // 3, 4 or 5, or when isSDSelect is set. Otherwise null is passed. useHash picks the flag
        // 0x8000 or 0.
        sd.installForLoad(
                        cf.pkgId,
                        0,
                        cf.pkgId.length,
                        sdAID,
                        0,
                        sdAID == null ? 0 : sdAID.length,
                        (cf.numDapBlocks > 0 && (cf.dapBlocks[0].getDAPAlgorithm() == 1 || cf.dapBlocks[0].getDAPAlgorithm() == 0 || cf.dapBlocks[0].getDAPAlgorithm() == 5 
                        		|| cf.dapBlocks[0].getDAPAlgorithm() == 3 || cf.dapBlocks[0].getDAPAlgorithm() == 4)) || isSDSelect
                        ? cf.getLoadFileDataHash(useHash ? 0x8000
                            : 0) : null,
                        0,
                        additionalParam,
                        0,
                        additionalParam == null ? 0 : additionalParam.length,
                        null,
                        0,
                        true);
        
    }
    
    /**
     * Loads a CAP file by invoking {@link SecurityDomain#load SecurityDomain.load(...)},
     * writing a trace to the shell output if tracing is enabled.
     * 
     * @param sd
     * @param cf the CAP file to load
     * @param install a list of applet indices to install
     * @param additionalParam if not null, it will be added to the "Additional Load Parameters" of the GP INSTALL [for load]
     */
    public void loadCapFileTraced(SecurityDomain sd, CapFile cf, int[] install, int anchor, int verbose,
			String root, byte[] sdaid, int tokenLength, byte[] additionalParam)
    {  
        // With tracing on, an autoflushing writer on the shell output is passed; otherwise null.
        PrintWriter sw = JCShell.trace ? new PrintWriter(JCShell.getOutputStream(), true) : null;
        sd.load(cf, install, anchor, sw, verbose, root, sdaid, tokenLength, additionalParam);     	
    }

    /**
     * Installs instance via Install [for Install] and Make selectable.
     * 
     * @param sd
     * @param instanceAID the instance AID
     * @param additionalParams the install parameters
     */
    public void installAndSelect(SecurityDomain sd, CapFile cf, 
        byte[] instanceAID, byte[] additionalParams) 
    {        
        // instanceAID and additionalParams must be non-null, because their lengths are read
        // directly. The plugin's default install parameters are always appended.
        sd.installForInstallAndMakeSelectable(
            cf.pkgId,
            0, 
            cf.pkgId.length,
            instanceAID,
            0,
            instanceAID.length,
            additionalParams,
            0, 
            additionalParams.length,
            0,
            SecurityDomainPlugin.defaultInstallParam,
            0,
            SecurityDomainPlugin.defaultInstallParam.length,
            null,
            0);
    }    
    
    /**
     * Installs an applet, either "for Install" only or "for Install and Make Selectable".
     * 
     * @param sd
     * @param forInstall true -> install only, false -> install and make selectable
     * @param xToken if bytes 1 and 2 are zero, only byte 0 is passed on
     * @param instanceAID the instance AID (may be <code>null</code>)
     * @param additionalParams the install parameters (may be <code>null</code>)
     */
    public void installApplet(SecurityDomain sd, boolean forInstall, byte[] xToken, byte[] constAID, byte[] appAID, byte[] instanceAID, byte[] additionalParams)
    {
        if (forInstall) {
	    // xToken needs at least 3 bytes. When bytes 1 and 2 are zero, only byte 0 is passed as an
	    // unsigned int; otherwise the whole array is passed.
	    if (xToken[1] == 0 && xToken[2] == 0) {
		sd.installForInstall(
				     constAID,
				     0, 
				     constAID.length,
				     appAID,
				     0,
				     appAID.length,
				     instanceAID,
				     0,
				     instanceAID == null ? 0 : instanceAID.length,                             
				     xToken[0] & 0xFF, 
				     additionalParams,
				     0,
				     additionalParams == null ? 0 : additionalParams.length,
				     null,
				     0,
				     false);
	    } else {
		sd.installForInstall(
				     constAID,
				     0, 
				     constAID.length,
				     appAID,
				     0,
				     appAID.length,
				     instanceAID,
				     0,
				     instanceAID == null ? 0 : instanceAID.length,                             
				     xToken,
				     additionalParams,
				     0, 
				     additionalParams == null ? 0 : additionalParams.length,
				     null,
				     0);
	    }            
	    
	    
        } else {
        	if (xToken[1] == 0 && xToken[2] == 0) {
        		sd.installForInstallAndMakeSelectable(
        				constAID,
        				0,
        				constAID.length,
        				appAID,
        				0,
        				appAID.length,
        				instanceAID,
        				0,
        				instanceAID == null ? 0 : instanceAID.length,                              
        				xToken[0] & 0xFF,
        				additionalParams,
        				0, 
        				additionalParams == null ? 0 : additionalParams.length,
        				null,
        				0);
        		
        	} else {
		sd.installForInstallAndMakeSelectable(
				constAID,
				0, 
				constAID.length,
				appAID,
				0,
				appAID.length,
				instanceAID,
				0,
				instanceAID == null ? 0 : instanceAID.length,                              
				xToken,
				additionalParams,
				0,
				additionalParams == null ? 0 : additionalParams.length,
				null,
				0);
        	}
        } 
    }
    
    public void deleteObject(SecurityDomain sd, boolean useDepKey, boolean useReqKey, byte[] info)
    {
		// useDepKey wins over useReqKey: 2, then 1, else 0.
		int token = 0;
		
		if (useDepKey) {
			token = 2;
		} else if (useReqKey) {
			token = 1;
		}
    	   	
		// info must be non-null; its full length is sent.
		sd.deleteObject(info, 0, info.length, null, 0, 0, null,
				0, 0, null, 0, 0, null, 0,
				token);                        
    }
    
    public void extraditeObject(SecurityDomain sd, boolean pickTarget, byte[] targetAID, byte[] constAID, byte[] appAID)
    {
        // With pickTarget false, null is passed as the target.
        byte[] sdaid = pickTarget ? targetAID : null;
        sd.installForExtradition(
                constAID,
                0,
                constAID.length,
                appAID,
                0,
                appAID.length,
                sdaid,
                null,
                0);
    }

    public void setConfiguration (SecurityDomain sd,byte[] data)
    {
		    // data must be non-null; its full length is sent.
		    sd.installForPersonalization(data,0,data.length);
    }

    public void loadWithIndexParam(SecurityDomain sd, boolean chooseSDAID, byte[] targetSDAID, byte[] capFileHash, int index)
    {
        // Falls back to this security domain's own AID.
        byte[] sdaid = chooseSDAID ? targetSDAID : sd.getAID();
        byte[] codeHash = capFileHash;

        // Three-byte TLV: tag 0x35, length 1, and the low 8 bits of index. E.g. index 2 gives 35
        // 01 02, and index 258 gives the same bytes.
        byte[] appletParam = new byte[3];
        appletParam[0] = (byte) 0x35;
        appletParam[1] = (byte) 0x01; // Length is 1       
        appletParam[2] = (byte) index;
        
        sd.installForLoad(codeHash, 0, codeHash.length, sdaid, 0, sdaid == null ? 0 : sdaid.length, null, 0, appletParam, 0, appletParam.length, null, 0);
    }

    /**
     * Update applet content registry.
     * 
     * 
     * @param useTargetSDAID whether <code>targetSDAID</code> should be used
     * @param targetSDAID the security domain AID
     * @param usePackageAID whether <code>packageAID</code> should be used
     * @param packageAID the package AID
     * @param useAppletAID whether <code>appletAID</code> should be used
     * @param appletAID the applet AID
     * @param useUpdateParam whether the package AID is passed on (otherwise none is)
     * @param updateParam the update parameters
      */
    public void updateRegistry(SecurityDomain sd, boolean useTargetSDAID,
        byte[] targetSDAID, boolean usePackageAID, byte[] packageAID, 
        boolean useAppletAID, byte[] appletAID, boolean useUpdateParam, 
        byte[] updateParam) 
    {
        byte[] sdaid = useTargetSDAID ? targetSDAID : null;
        byte[] pkgaid = usePackageAID ? packageAID : null;
        byte[] appaid = useAppletAID ? appletAID : null;

        // Only with useUpdateParam is the package AID passed, with the flag set to true.
        // updateParam is passed in both cases.
        if (useUpdateParam)
            sd.installForRegistryUpdate(
                pkgaid,
                0,
                pkgaid == null ? 0 : pkgaid.length,
                true,
                appaid,
                0,
                appaid == null ? 0 : appaid.length,
                updateParam,
                sdaid,
                0,
                sdaid == null ? 0 : sdaid.length,
                null,
                0);
        else
            sd.installForRegistryUpdate(
                null,
                0,
                0,
                false,
                appaid,
                0,
                appaid == null ? 0 : appaid.length,
                updateParam,
                sdaid,
                0,
                sdaid == null ? 0 : sdaid.length,
                null,
                0);
    }    
/**
 * Makes an applet selectable.
 * @param aid
 * @param aidLength
 * @param privLevel
 * @param appletParam
 * @param paramLength
 */
    public void makeSelectable(SecurityDomain sd, byte[] aid, int aidLength, int privLevel, byte[] appletParam, int paramLength) 
    {
        // A null appletParam is sent with length 0, whatever paramLength says.
        if (appletParam == null)
            sd.installForMakeSelectable(
                aid,
                0,
                aidLength,
                privLevel,
                appletParam,
                0,
                0,
                null,
                0);
        else
            sd.installForMakeSelectable(
                aid,
                0,
                aidLength,
                privLevel, 
                appletParam,
                0,
                paramLength,
                null,
                0);        
    }

    /**
     * Sends an INSTALL [for load] for the given package AID.
     * 
     * @param packageAID package AID
     * @param packageAIDLength length of the package AID
     * @param sdAID security domain AID (may be <code>null</code>)
     * @param hash load file data hash
     * @param loadParams load parameters (may be <code>null</code>)
     */
    public void loadPackage(SecurityDomain thisSD, byte[] packageAID, int packageAIDLength, byte[] sdAID, byte[] hash, byte[] loadParams) 
    {           
        // The trailing true selects the overload with the extra flag.
        thisSD.installForLoad(
                packageAID,
                0,
                packageAIDLength,
                sdAID,
                0,
                sdAID == null ? 0 : sdAID.length,
                hash,
                0,
                loadParams,
                0,
                loadParams == null ? 0 : loadParams.length,
                null,
                0,
                true);            
    }  
    
    /**
     * Loads a CAP file by invoking
     * {@link SecurityDomain#load SecurityDomain.load(...)}
     * 
     * @param sd
     * @param cf the CAP file to load
     * @param install a list of applet indices to install
     * @param sw the trace writer
     */
    public void loadWithWriter(SecurityDomain sd, CapFile cf, int[] install, int anchor, int verbose, PrintWriter sw)
    {              	
        // Passes no root, SD AID, token length or additional parameters.
        sd.load(cf, install, anchor, sw, verbose, null, null, 0, null);
    }    
            

    public void installWithParams(SecurityDomain sd, byte[] constAID, int constAIDLength,
            byte[] appAID, int appAIDLength, byte[] instanceAID, int instanceAIDLength, int extraditeSecurity, byte[] additionalParams, int offset)
    {
        sd.installForInstall(
            constAID,
            0, 
            constAIDLength,
            appAID,
            0,
            appAIDLength,
            instanceAID,
            0,
            instanceAIDLength,                             
            extraditeSecurity, 
            additionalParams,
            0,
            offset,
            null,
            0,
            true);         
    }
}
