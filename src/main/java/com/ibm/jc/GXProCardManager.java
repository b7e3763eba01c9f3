package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;

/**
 * Card manager that opens an SCP01-style secure channel for modes below 3 and SCP02 for modes 3
 * and above, and uses the resulting key encryption key for PUT KEY and PIN change.
 */
public class GXProCardManager extends CardManager {
	private static final byte[] defaultKeyData = new byte[16];
	public static final byte[] daid = {(byte) 0xA0, 0, 0, 0, 24, 'C', 'M'};

	/**
	 * Holds the first 10 bytes of the INITIALIZE UPDATE response and is set only on the
	 * mode-below-3 path. putKey and changeUnblockPIN derive their DEK from it.
	 */
	byte[] derivationData;
	
	public GXProCardManager(JCApplet app) {
		super(app.getCard(), app.getAID(), 0, app.getAID().length);
	}

	public GXProCardManager() {
		super();
	}
	
	/**
	 * Sets the card manager AID. If AID is set to null, daid is used.
	 * If storeAID is set, the AID is also written to the card (data object 4F).
	 */
	@Override
	public byte[] setAID(byte[] aid, boolean storeAID) {
		if(aid==null) aid = daid;
		// The length is checked before anything is written, so an invalid AID never reaches the
		// card.
		if(aid.length<5 || aid.length>16)
			throw new JCException(-3, null, "Invalid AID length (5-16 byte)");
		if(storeAID)
			putData(0, 0x4F, aid, 0, aid.length);
		return super.setAID(aid);
	}
	
	/**
	 * Selects the card manager, ignoring selection errors.
	 * Sets the maxBlockLen to 240.
	 */
	@Override
	public byte[] select() {
		byte[] find_status = null;
		// A failed select is ignored and returns null, but maxBlockLen is still set to 240.
		try {
			find_status = super.select();;
		}catch(JCException e) {}
		
		maxBlockLen = 240;
		return find_status;
	}
	

	/**
	 * Opens secure channel with card manager.
	 * @param keyVersion Key version, 0 to use the key set reported by the card or 0xFF for default keys
	 * @param keyId Key identifier
	 * @param wishedSecurity Wished secure channel mode, or 0 for autoselect
	 */
	@Override
	public void initializeUpdate(int keyVersion, int keyId, int wishedSecurity) {
		boolean useDefaultKeys = false;
		byte []response = null;
		flush();
		try {
			// 0xFF is sent as version 0, so the card reports its own key set, and default keys
			// stay selected.
			if(keyVersion==0xFF) {
				useDefaultKeys = true;
				keyVersion = 0;
			}
			setHeader(0x80, 0x50, keyVersion, keyId);
			byte []host_ch = new byte[8];
			new java.security.SecureRandom().nextBytes(host_ch);
			// The host challenge sits at apdu[5..12], and the cryptogram steps below read it back
			// from there. apdu must not be rebuilt before they run.
			System.arraycopy(host_ch, 0, apdu, 5, host_ch.length);
			response = sendAPDU(8, 0);
			JCUtil.check9000(response);
			// Expected layout is 28 data bytes plus the status word: 0-9 derivation data, 10 key
			// version, 11 protocol, 12-19 card challenge, 20-27 card cryptogram.
			if(response.length !=  30)
				throw new JCException(-4, response, "Wrong R-APDU length");
			
			// check if requested Security is supported 
			if(wishedSecurity<=0) {
				// no explicit mode requested, use Security level 1 for version 1 scp and  security level 8 for version 2 scp
				wishedSecurity = (response[11] == 0x02) ? 0x08 : 0x01;
			}else {
				// mode has explicidly been requested, so check if it matches with authenticate method
				if(wishedSecurity==0x05 || wishedSecurity==0x06 || wishedSecurity==0x09 || wishedSecurity==0x0a)
					throw new JCException(-3, null, "SCP cannot be iniated explicitly.");
				if(wishedSecurity>0x0a)
					throw new JCException(-3, null, "Secure Channel Protocol not supported.");
				// Modes 1 and 2 require a card that does not report protocol 2 at byte 11. Modes 3
				// and above require one that does.
				if(((wishedSecurity<3) && (response[11] == 0x02)) || ((wishedSecurity>=3) && (response[11] != 0x02)))
					throw new JCException(-3, null, "Secure Channel Protocol mismatch.");
			}
			
			// if key set is 0, use the key set version reported by the card
			if(keyVersion!=0) {
				// The version is compared as a signed byte, so a requested 0x80 matches a reported
				// (byte)0x80.
				if(response[10]!=(byte)keyVersion)						
					throw new JCException(-4, response, "Key set version mismatch");
			}else {
				keyVersion = response[10] & 0xFF;
				if(keyVersion==0xFF) useDefaultKeys = true;
			}
			// get required keys
			OPKey[] keys = getSCPKeys(wishedSecurity, keyVersion, useDefaultKeys);
			
			
			if(wishedSecurity<3) {	
				K_ea = new byte[16];
				K_m = new byte[16];
				// derive session keys
				// build derivation data from card and host challenges
				System.arraycopy(response, 16, K_ea, 0, 4);
				System.arraycopy(apdu, 5, K_ea, 4, 4);
			
				System.arraycopy(response, 12, K_ea, 8, 4);
				System.arraycopy(apdu, 9, K_ea, 12, 4);
				
				System.arraycopy(K_ea, 0, K_m, 0, 16);

				derivationData = new byte[10];
				System.arraycopy(response, 0, derivationData, 0, 10);

				try {
					// Key type 0x82 uses CBC with a zero IV, and other types use ECB. Index 1
					// gives the 0x01 tag in deriveKey.
					K_ea = desCrypto.encrypt(deriveKey(keys[0], response, 1), K_ea, (keys[0].getKeyType()==0x82) ? "CBC":"ECB", new byte[8]);
					if(useDefaultKeys) {
						System.arraycopy(K_ea, 0, K_m, 0, 16);
					}else {
						// Index 3 falls into the else branch of deriveKey, so the MAC key gets the
						// 0x02 tag.
						K_m  = desCrypto.encrypt(deriveKey(keys[1], response, 3), K_m, (keys[1].getKeyType()==0x82) ? "CBC":"ECB", new byte[8]);
					}
				}catch (Exception e) {
					throw new JCException(-8, null, "Failed to derive session keys.");
				}
				
				// check card cryptogram
				byte []tmp = new byte[24];
				// Cryptogram input is host challenge | card challenge | 80 00..00, 24 bytes in
				// all. The last 8 bytes of the CBC result are the MAC.
				System.arraycopy(apdu, 5, tmp, 0, 8);
				System.arraycopy(response, 12, tmp, 8, 8);
				tmp[16] = (byte)0x80;
				JCUtil.arrayFill(icv, 0, 8, (byte)0x00);
				
				try {
					icv = CardHelper.copyRange(desCrypto.encrypt(K_ea, tmp, "CBC", icv), tmp.length-8, 8);
				}catch (Exception e) {
					throw new JCException(-8, null, "Failed to calculate Card Cryptogram.");
				}
				if(JCUtil.cmp(response, 20, icv, 0, 8)!=0) 
					throw new JCException (-5, response, "Card cryptogram invalid");
	
				authData = new byte[8];
				// The host cryptogram reverses the order to card challenge | host challenge, and
				// reuses the 0x80 padding already at tmp[16].
				System.arraycopy(apdu, 5, tmp, 8, 8);
				System.arraycopy(response, 12, tmp, 0, 8);
				try {
					authData = CardHelper.copyRange(desCrypto.encrypt(K_ea, tmp, "CBC", authData), tmp.length-8, 8);
				}catch(Exception e) {
					throw new JCException(-8, null, "Failed to calculate Host Challenge.");
				}
				Kkek = keys[2];
				// Mode 1 maps to 0xC9 and mode 2 to 0xD3.
				sessionMode = (wishedSecurity==1) ? 0xC9 : 0xD3;
			}else {
				// Response bytes 12 and 13 are the only card data in the SCP02 derivation.
				deriveSessionKeysSCP02(keys, response[12], response[13]);
	
				byte []tmp = new byte[24];
				System.arraycopy(apdu, 5, tmp, 0, 8);
				System.arraycopy(response, 12, tmp, 8, 8);
				tmp[16] = (byte)0x80;
				JCUtil.arrayFill(icv, 0, 8, (byte)0x00);
				try {
					icv = CardHelper.copyRange(desCrypto.encrypt(K_ea, tmp, "CBC", icv), tmp.length-8, 8);
				}catch (Exception e) {
					throw new JCException(-8, null, "Failed to calculate Card Cryptogram.");
				}
				if(JCUtil.cmp(response, 20, icv, 0, 8)!=0)
					throw new JCException (-5, response, "Card cryptogram invalid");
				// calc and set auth data
				authData = new byte[8];
				System.arraycopy(response, 12, tmp, 0, 8);
				System.arraycopy(apdu, 5, tmp, 8, 8);
				try {
					authData = CardHelper.copyRange(desCrypto.encrypt(K_ea, tmp, "CBC", authData), tmp.length-8, 8);
				}catch (Exception e) {
					throw new JCException(-8, null, "Failed to calculate Host Challenge.");
				}
				sessionMode = 0xD3;
			}		
		}catch(RuntimeException e) {
			flush();
			throw e;
		}
		// The session mode and state are set only after every check passed. Any RuntimeException
		// above flushes again and rethrows first.
		scpMode = wishedSecurity;
		sessionState = 1;
	}
	
	
	
	/**
	 * Derives a key from the given static key and the card's derivation data.
	 */
	protected byte[] deriveKey(OPKey key, byte[] data, int idx) {
		// Block is d0 d1 d4 d5 d6 d7 F0 t d0 d1 d4 d5 d6 d7 0F t of the data bytes. The tag t is
		// 01 for idx 1, 03 for idx 2, and 02 otherwise.
		byte[] mat = key.getMaterial();
		byte[] tmp = new byte[16];
		
		System.arraycopy(data, 0, tmp, 0, 2);
		System.arraycopy(data, 4, tmp, 2, 4);
		System.arraycopy(tmp, 0, tmp, 8, 6);
		tmp[6] = (byte)0xF0;
		tmp[14] = (byte)0x0F;

		
		if(idx==1) {
			tmp[7] = 0x01;
			tmp[15] = 0x01;
		}else if(idx==2) {
			tmp[7] = 0x03;
			tmp[15] = 0x03;
		}else {
			tmp[7] = 0x02;
			tmp[15] = 0x02;
		}
		try {
			tmp = desCrypto.encrypt(mat, tmp, (key.getKeyType()==0x82) ? "CBC":"ECB", new byte[8]);
		}catch (Exception e) {
			throw new JCException(-8, null, "Failed to derive key.");
		}
		return tmp;		
	}
	
	/**
	 * Puts the given keys (all the same key set, ascending index)
	 * @param options Bit flags: 1 = same key set, 2 = use keySetVer, 4 = RSA public key
	 * @param keys Array with keys
	 * @param keySetVer Key set version
	 */
	@Override
	public void putKey(int options, OPKey[] keys, int keySetVer) {
		if(keys==null || keys[0]==null) throw new JCException(-3, null, "PutKey: No key found");
		if(Kkek==null) throw new JCException(-7, null, "No key encryption key. Session established ?");
		
		int keySet = keys[0].getKeySet();
		int keyId = keys[0].getKeyId();
		
		boolean isRSAPubkey = (!keys[0].isDESKey());
		// Only the low byte is checked and kept after the positivity test, so 0x101 passes as
		// 0x01.
		if((keyId<=0) || ((keyId&=0xFF)>=0x80))
			throw new JCException(-3, null, "Illegal key index (01-7F): " + keyId);
		if((keySet<=0) || ((keySet&=0xFF)>=0x80))
			throw new JCException(-3, null, "Illegal key set version (01-7F): " + keySet);
		if(isRSAPubkey) {
			// An RSA public key must be the only key, have index 1, and come with option bit 4.
			if((options&4)==0 || keys.length>1 || keyId!=1) {
				throw new JCException(-3, null, "Invalid RSA public key");
			}
		}
			
		if((options&2)==0) keySetVer = keySet;
		
		// P1 is 0 when option bit 4 is set. P2 carries bit 0x80 when more than one key is sent.
		setHeader(0x80, 0xD8, ((options&4)!=0) ? 0 : keySetVer, keyId | ((keys.length>1) ? 0x80 : 0) );
		
		apdu[5] = ((options&1)!=0) ? (byte)0 : (byte)keySet;
		int ofs = 6;
		// 3 byte check value per key (DES only)
		byte[] chk = new byte[3*keys.length];
		for(int i=0; i<keys.length; i++) {
			if(keys[i]==null) throw new JCException(-3, null, "Key missing");
			if(keys[i].getKeySet()!=keySet) throw new JCException(-3, null, "All keys must be in key set " + keySet);
			// Indices must run consecutively from keys[0], for example 1, 2, 3.
			if(keys[i].getKeyId()!=keyId+i) throw new JCException(-3, null, "Key are not sorted by index (lowest first)");
			apdu[ofs++] = (byte)keys[i].getKeyType();
			OPKey dek = new OPKey(Kkek);
			// The DEK is derived with tag 03 over derivationData, so a secure channel from
			// initializeUpdate must precede this call.
			dek.material = deriveKey(Kkek, derivationData, 2);
			int padMode = 0;
			if(Kkek.getKeyType()==0x82) padMode = 2;
			
			// encodeKey returns the next free offset. For DES keys, the three bytes before it are
			// kept as that key's check value.
			ofs = keys[i].encodeKey(apdu, ofs, dek.getMaterial(), padMode);
			if(!isRSAPubkey)
				System.arraycopy(apdu, ofs-3, chk, i*3, 3);
		}
		// Data starts at apdu offset 5, so Lc is ofs-5.
		byte[] resp = sendAPDU(ofs-5, 0);
		JCUtil.check9000(resp);
		// The response must echo the key set at byte 0, followed by the check values in key order.
		if((resp[0]&0xFF)!=(byte)keySet)
			throw new JCException(-4, resp, "wrong key set version");
		if(!isRSAPubkey && JCUtil.cmp(chk, 0, resp, 1, keys.length*3)!=0)
			throw new JCException(-4, resp, "wrong check value");
	}

	
	/**
	 * Changes the PIN with the given reference. The PIN is encrypted with the
	 * key encryption key, so a secure channel is required when a PIN is given.
	 * 
	 * @param pinRef PIN reference
	 * @param pin PIN digits, or null to send the command without data
	 */
	public void changeUnblockPIN(int pinRef, byte[] pin) {
		// Without a PIN the command goes out with P2 0 and no data field.
		byte keyid = 0;
		int dataLen = -1;
		if(pin!=null) {
			keyid = (byte)pinRef;
			int lPin = pin.length;
			if(lPin<4 || lPin>12) throw new JCException(-3, null, "Invalid PIN length (4-12 digits)");
			// PIN block example: "1234" gives 24 12 34 FF FF FF FF FF, i.e. 0x20 plus length, then
			// BCD digits with F padding.
			apdu[5] = (byte)(0x20 | lPin);		
			for(int i=1; i<8; i++) apdu[5+i] = (byte)0xFF;
			for(int i=0; i<lPin; i++) {
				if(((pin[i]&0xFF)<'0') || ((pin[i]&0xFF)>'9')) throw new JCException(-3, null, "Invalid PIN value (digits 0-9)");
				if((i%2)==0)
					apdu[5+(i/2)+1] = (byte)(((pin[i]-'0')<<4) | 0x0F);
				else
					apdu[5+(i/2)+1] = (byte)((apdu[5+(i/2)+1] & 0xF0) | (pin[i]-'0'));
			}
			dataLen = 8; 
			
			// Kkek is checked only after the block is built, so an invalid PIN is reported before
			// a missing channel.
			if(Kkek==null) throw new JCException(-7, null, "No secure channel established.");
			
			byte[] dek = deriveKey(Kkek, derivationData, 2);
			try {
				// The whole 8-byte block is replaced in the APDU by its encryption under the
				// derived DEK.
				System.arraycopy(desCrypto.encrypt(dek, CardHelper.copyRange(apdu, 5, 8), (Kkek.getKeyType()==0x82) ? "CBC":"ECB", new byte[8]), 0, apdu, 5, 8);
			}catch (Exception e) {
				throw new JCException(-8, null, "Failed to encrypt PIN");
			}
		}
		setHeader(0x80, 0x24, 0x00, keyid);
		byte[] resp = sendAPDU(dataLen, -1);
		JCUtil.check9000(resp);
	}

	/**
	 * Returns keys needed to authenticate
	 * @param wishedSecurity Secure channel mode
	 * @param keyVersion Key set version
	 * @param defaultKeys Whether default keys are requested
	 * @return ENC, MAC and DEK keys
	 */
	OPKey[] getSCPKeys(int wishedSecurity, int keyVersion, boolean defaultKeys) {
		OPKey[] keys = new OPKey[3];
		
		// load separate keys unless default keys are requested or the mode is 3, 5, 7 or 9
		if((!defaultKeys) && wishedSecurity!=3 && wishedSecurity!=5 && wishedSecurity!=7 && wishedSecurity!=9) {
			keys[0] = getKey(keyVersion, 1);
			keys[1] = getKey(keyVersion, 2);
			keys[2] = getKey(keyVersion, 3);
		} else {
			// try to find enc key, if not found, use default key
			try {
				keys[0] = getKey(keyVersion, 1);
			} catch(JCException e) {
				keys[0] = new OPKey(0xFF, 1, 0x81, defaultKeyData);
			}
			// take the same key for enc, mac and dek
			keys[1] = keys[0];
			keys[2] = keys[0];
		}
		// All three keys must be DES keys, otherwise the call fails.
		if(keys[0].isDESKey() && keys[1].isDESKey() && keys[2].isDESKey())
			return keys;
		else 
			throw new JCException(-3, null, "Keys in keySet " + keyVersion + " must be DES keys !");
	}


	
	/**
	 * Derive secure channel session keys for SCP02 from the provided static keys
	 * @param keys Keys
	 * @param host_ch_0 Byte 12 of the INITIALIZE UPDATE response (part of the derivation data)
	 * @param host_ch_1 Byte 13 of the INITIALIZE UPDATE response (part of the derivation data)
	 */
	void deriveSessionKeysSCP02(OPKey[] keys, byte host_ch_0, byte host_ch_1) {
		// Each block is 01 tag b12 b13 followed by 12 zeros. The tags are 01 C-MAC, 02 R-MAC, 82
		// ENC and 81 DEK, so bytes 00 05 give 01 82 00 05 00..00 for ENC.
		K_m = new byte[16];
		K_m[0] = (byte)0x01;
		K_m[1] = (byte)0x01;
		K_m[2] = host_ch_0;
		K_m[3] = host_ch_1;
		
		K_rm = new byte[16];
		System.arraycopy(K_m, 0, K_rm, 0, 4);
		K_rm[1] = 0x02;
		
		K_ea = new byte[16];
		System.arraycopy(K_m, 0, K_ea, 0, 4);
		K_ea[1] = (byte)0x82;
		
		K_dek = new byte[16];
		System.arraycopy(K_m, 0, K_dek, 0, 4);
		K_dek[1] = (byte)0x81;
		
		JCUtil.arrayFill(icv, 0, 8, (byte)0x00); // derivation uses a 0 IV
		try {
			// keys[1] produces both MAC keys, keys[0] the ENC key and keys[2] the DEK.
			K_m = desCrypto.encrypt(keys[1].getMaterial(), K_m, "CBC", icv);
			K_rm = desCrypto.encrypt(keys[1].getMaterial(), K_rm, "CBC", icv);
			K_ea = desCrypto.encrypt(keys[0].getMaterial(), K_ea, "CBC", icv);
			K_dek = desCrypto.encrypt(keys[2].getMaterial(), K_dek, "CBC", icv);
		}catch(Exception e) {
			throw new JCException(-8, null, "Failed to derive SCP02 session keys.");
		}
	}
	
	

}
