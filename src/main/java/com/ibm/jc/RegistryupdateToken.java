/*
 * Decodes and re-encodes a length-prefixed byte record that carries a signature, a security-domain
 * AID, an application AID, requested privileges and registry-update parameters, and exposes them
 * through the InstallToken accessors. One constructor parses the record from a buffer and the
 * other takes the parts directly. Both fill the same fields, which getCapInfo then writes back in
 * the same order. The signature version follows the signature length: 128 bytes pairs with version
 * 0 and 64 bytes with version 1. The string getters format the stored arrays through
 * CardHelper.bytesToHexRange.
 */
package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;

public class RegistryupdateToken extends InstallToken{
	
	/**
	 * Both constructors guarantee this is non-null and either 128 or 64 bytes long.
	 */
	private byte[] signature2;
	
    /** AID of application package
     */
    private byte[] appAid;

    /** AID of security domain
     */
    private byte[] sdAid;

    /** Requested privileges
     */
    private byte[] privs2;
    
    /**
     * Set only when the given hash has 64 characters, which also forces sigVersion to 1.
     */
    private String tokenHash;
    
    /**
     * Written as the first byte of getCapInfo's output; 0 goes with a 128-byte signature and 1
     * with a 64-byte one.
     */
    private int sigVersion = 0;
    private String tokenInfo2 = new String("RegistryUpdate");
    
    /**
     * Trailing optional field; stays null when its length byte in the parsed record is zero.
     */
    private byte[] registryUpdateParams;
	
	/**
	 * Expected layout: version byte, signature length byte, signature, then four fields. Each
	 * field is a length byte plus that many bytes, and a zero length means absent. One extra byte
	 * is skipped after the SD AID. Version and length are read from the bytes at offset and offset + 1.
	 */
	public RegistryupdateToken(byte[] registryToken, int offset, int length) throws JCException{
        super();
        try {
            int start = offset;
            sigVersion = registryToken[offset];
            int sigLength = registryToken[offset + 1];
            // Java bytes are signed, so a length byte of 0x80 reads as -128; masking turns it back
            // into 128, which a version-0 signature needs.
            if (sigLength<0) sigLength= sigLength & 0xFF;
            offset+=2;

            // Since && binds tighter than ||, this pairs version 0 only with length 128 and
            // version 1 only with length 64.
            if (sigVersion==0 && sigLength!=128  ||
                sigVersion==1 && sigLength !=64) {
                    throw new JCException(-3, null, "Signature length not matching with the expected length");
            }

            signature2 = new byte[sigLength];
            // A buffer too short for the signature makes arraycopy throw, and the catch below
            // turns that into the format error.
            System.arraycopy(registryToken, offset, signature2, 0, signature2.length);
            

            offset += signature2.length;
            // Each field is one length byte plus data; a zero length byte is consumed alone and
            // leaves the field null.
            if(registryToken[offset]!=0){
                // Masking keeps lengths from 128 to 255 positive instead of giving a negative
                // array size.
                sdAid = new byte[registryToken[offset++]&0xFF];
                System.arraycopy(registryToken, offset, sdAid, 0, sdAid.length);
                offset+= sdAid.length;
            } else offset++;
            // This byte is not stored; getCapInfo writes a 0 in its place.
            offset++; // skip GP2 security domain privileges byte

            if(registryToken[offset]!=0){
                appAid = new byte[registryToken[offset++]&0xFF];
                System.arraycopy(registryToken, offset, appAid, 0, appAid.length);
                offset+= appAid.length;
            } else offset++;

            if(registryToken[offset]!=0){
                privs2 = new byte[registryToken[offset++]&0xFF];
                System.arraycopy(registryToken, offset, privs2, 0, privs2.length);
                offset+= privs2.length;
            }else offset++;
            // Last field: when its length is zero the offset is not advanced, as nothing further
            // is read.
            if(registryToken[offset]!=0){
                registryUpdateParams= new byte[registryToken[offset++]&0xFF];
                System.arraycopy(registryToken, offset, registryUpdateParams, 0, registryUpdateParams.length);
                offset+= registryUpdateParams.length;
            }
            

        } catch (Exception e) {
            // Any failure, including an index past the end of a truncated buffer, surfaces as code
            // -3 with this message; the original exception is not attached.
            throw new JCException(-3, null, "Registry Update Token info format error.");
        }
    }
	
	
	public RegistryupdateToken(byte[] signature2, byte[] appAID, byte[] sdAID,
			byte[] requestedPrivs, byte[] regUpdateParams,  String tHash) throws JCException {
		super();
		
		// Rejects a missing signature or one that is neither 64 nor 128 bytes.
		if(signature2==null || (signature2.length!=128 &&  signature2.length!=64)) throw new JCException(-3, null, "Invalid parameters for Registry token object.");
		this.signature2 = signature2;
		if(signature2.length==64) this.sigVersion = 1;
		this.appAid = appAID;
		this.sdAid = sdAID;
		this.privs2 =  requestedPrivs;
		this.registryUpdateParams =regUpdateParams;
		
		// tHash must be non-null; a 64-character hash sets version 1 even when the signature has
		// 128 bytes.
		if(tHash.length()==64) {
			this.tokenHash = tHash;
			this.sigVersion = 1;
		}

	}
    
	/** {@inheritDoc} */
	@Override
    public byte[] getCapInfo() {
	
        // privileges are left out when absent, too short or all zero
        int privsLength = 0;
        if(privs2!=null && privs2.length>1) {
            // Only the first three bytes are tested, so {00,00,00,01} is kept with length 4.
            if(privs2[0]==0x00 && privs2[1]==0x00 && privs2[2]==0x00) privsLength = 0;
            else privsLength = privs2.length;
        }
        // Example: 64-byte signature, 5-byte SD AID, 8-byte app AID, no privileges or params gives
        // 2+64 + 1+5+1 + 1+8 + 1+0 + 1+0 = 84.
        int len = 1 + 1 + signature2.length +                                                         /* SigVer, SigLen, Signature */
                  1  + ((sdAid!=null)?sdAid.length:0) + 1 +                                            /* AID of SD - SdAIDLen, SdAID, GP2SHSDPrivsLen */
                  1  + ((appAid!=null)?appAid.length:0) +                                                /* AppLen, AppAID */
                  1  + privsLength +   /* PrivsLen, Privs */
                  1  + ((registryUpdateParams!=null)?registryUpdateParams.length:0);   /* Registry Update Params */
        
        byte[] tokenInf = new byte[len];
        int offset = 0;

        tokenInf[offset++] = (byte) sigVersion;                                                         
        // A 128-byte signature gives (byte)128 = 0x80 here, which the parsing constructor masks
        // back to 128.
        tokenInf[offset++] = (byte) signature2.length;                                            
        System.arraycopy(signature2, 0, tokenInf, offset,signature2.length);
        offset += signature2.length;

        if(sdAid!=null){
            tokenInf[offset++] = (byte) sdAid.length;                                                  
            System.arraycopy(sdAid, 0, tokenInf, offset,sdAid.length);        
            offset += sdAid.length;
        }else tokenInf[offset++] = 0;
        // Placeholder for the byte the parsing constructor skips after the SD AID.
        tokenInf[offset++] = 0; /* GP2 security domain privs */

        if(appAid!=null){
            tokenInf[offset++] = (byte) appAid.length; 
            System.arraycopy(appAid, 0, tokenInf, offset,appAid.length);        
            offset += appAid.length;
        }else tokenInf[offset++] = 0;
        
        // When privileges are dropped a single zero length byte is still written, so a parser sees
        // the field as absent.
        if(privs2!=null && privsLength!=0) {
            tokenInf[offset++] = (byte) privsLength;
            System.arraycopy(privs2, 0, tokenInf, offset,privs2.length);        
            offset += privsLength;
        }   else tokenInf[offset++]=0;
        // A null value takes the one byte that len counted as 1 + 0.
        if(registryUpdateParams==null){
        	tokenInf[offset++] = (byte) 0;
        }
        else if(registryUpdateParams!=null &&registryUpdateParams.length>0){
        	tokenInf[offset++] = (byte) registryUpdateParams.length;                                                  
            System.arraycopy(registryUpdateParams, 0, tokenInf, offset,registryUpdateParams.length);        
            offset += registryUpdateParams.length;        	
        }
        
        // The byte order matches what the parsing constructor reads.
        return tokenInf;
	}
	
	@Override
	public String getTokenInfo() {
		// Always the fixed label "RegistryUpdate".
		return tokenInfo2;
	}
	
	 /** {@inheritDoc} */
    @Override
	public byte[] getAppAID() {
		// Returns the stored array itself, so changes by the caller show up in this token.
		return appAid;
	}
	 /** {@inheritDoc} */
	@Override
    public String getAppAIDString() {
        if(appAid!=null) return CardHelper.bytesToHexRange(appAid,0,appAid.length);
        else return "";
    }
	
    /**
     * Null when the record's SD AID length byte was zero or null was passed in.
     */
    public byte[] getSdAID() {
    	return sdAid;
	}
    public String getSdAIDString() {
        if(sdAid!=null) return CardHelper.bytesToHexRange(sdAid,0,sdAid.length);
        else return "";
    }
    
    /** {@inheritDoc} */
    @Override
    public byte[] getSignature() {
        return signature2;
    }
    
    /** {@inheritDoc} */
    @Override
    public String getSignatureString() {
        // No null check is needed because both constructors ensure a signature exists.
        return CardHelper.bytesToHexRange(signature2,0,signature2.length);
    }
    
    
    /** {@inheritDoc} */
    @Override
    public byte[] getPrivs() {
        // Returns the full stored array even where getCapInfo leaves the privileges out.
        return privs2;
    }
    
    public byte[] getRegistryUpdateParams(){
    	return registryUpdateParams;
    }
    
    /**
     * Unlike the AID string getters, which return "", this returns null when the field is absent.
     */
    public String getRegUpdateParamsString(){
    	if(registryUpdateParams!=null)
    		return CardHelper.bytesToHexRange(registryUpdateParams,0,registryUpdateParams.length);
    	return null;
    }
	

}
