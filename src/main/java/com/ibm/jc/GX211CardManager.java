/*
 * Drives a GlobalPlatform 2.1.1 card manager. It selects the card manager and opens a secure
 * channel with INITIALIZE UPDATE, using either the SCP01 path or the SCP02 path. Session keys come
 * from a key set found by getSCPKeys. The card cryptogram is checked, and the host cryptogram is
 * left in authData. initializeUpdate must run first: putKey and changeUnblockPIN encrypt their
 * data with a key derived from Kkek and the stored derivationData.
 */
package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;

import java.security.SecureRandom;

/**
 * Manages a specific GlobalPlatform 2.1.1 card.
 *
 * @see CardManager
 *
 */
public class GX211CardManager extends CardManager
{
	// Fallback key material used when no key of the requested key set is available
	private static final byte[] defaultKeyData = { 'D', 'E', 'F', 'A', 'U', 'L', 'T', '_', 'K', 'E', 'Y', '_', 'H', 'E',
			'R', 'E', };
	/**
	 * AID used by setAID when it is given null.
	 */
	public static final byte daid[] = { (byte) 0xa0, 0, 0, 0, 0x18, 0x43, 0x4d, };
	/**
	 * First 10 bytes of the INITIALIZE UPDATE response, kept by the SCP01 branch. putKey and
	 * changeUnblockPIN use bytes 2..9 of it to derive the key-encryption session key.
	 */
	byte[] derivationData;

	/**
	 * Constructs a card manager to be used with a specific applet 
	 * installed on a target terminal
	 *
	 * @param applet JCApplet instance of the applet.
	 */
	public GX211CardManager(JCApplet applet)
	{
		// Uses the applet's whole AID, from offset 0 to its full length.
		super(applet.getCard(), applet.getAID(), 0, applet.getAID().length);
	}

	/**
	 * default constructor
	 *
	 */
	public GX211CardManager()
	{
	}

	/**
	 * Set associated AID for card manager. Called with null, established the default ISD to be used.  
	 *
	 * @param data byte array containing AID
	 * @param doSelect also write the AID to the card with PUT DATA when true
	 */
	@Override
	public byte[] setAID(byte[] data, boolean doSelect)
	{
		if (data == null)
			data = daid;
		// The AID length is checked only after the null fallback, so daid is validated too.
		// Lengths 5..16 are accepted.
		if (data.length < 5 || data.length > 16)
			throw new JCException(-3, null, "Invalid AID length (5-16 byte)");
		if (doSelect)
			putData(0, 79, data, 0, data.length);
		return super.setAID(data);
	}

	/**
	 * Select current applet,i.e iusd when AID was not set explicitely. Adapt 
	 * maxBlockLen to GP211 environment.
	 *
	 * @return response data, or null if the select failed
	 */
	@Override
	public byte[] select()
	{
		byte res[] = null;
		try
		{
			res = super.select();
		} catch (JCException e)
		{

		}
		// maxBlockLen is set to 240 even when select failed and res is null.
		maxBlockLen = 240;
		return res;
	}

	
	/**
	 * Initiate a secure channel connection to GP211 card manager on card
	 *
	 * @param mainVersion desired main key set version. If value is set to 0xff, the key set version reported by the card is used 
	 * @param subVersion  desired sub key set version 
	 * @param keySets secure channel protocol mode; a value of 0 or less selects it from the card's response
	 */
	@Override
	public void initializeUpdate(int mainVersion, int subVersion, int keySets)
	{
		boolean isDefault = false;
		OPKey[] keys = null;
		// The session is flushed before the new channel starts. On any failure the catch below
		// flushes it again and rethrows. JCException takes that path too, because it is unchecked.
		flush();
		try
		{
			// A requested version of 255 is sent as P1 0, which lets the card choose. The keys are
			// then treated as the default key set.
			if (mainVersion == 255)
			{
				isDefault = true;
				mainVersion = 0;
			}
			setHeader(0x80, 0x50, mainVersion, subVersion);
			byte[] challenge = new byte[8];

			SecureRandom rand = new SecureRandom();
			rand.nextBytes(challenge);

			// The 8 random bytes are the host challenge. They go into the command data area that
			// starts at apdu[5].
			System.arraycopy(challenge, 0, apdu, 5, 8);
			byte[] rapdu = sendAPDU(8, 0x0);
			JCUtil.check9000(rapdu);
			// The response must be 30 bytes. Byte 10 is the key version and byte 11 the protocol
			// id. Bytes 12..19 are the card's sequence/challenge and bytes 20..27 the card
			// cryptogram.
			if (rapdu.length != 10 + 8 + 12)
				throw new JCException(-4, rapdu, "Wrong R-APDU length");

			// With no protocol requested, the card picks it. Protocol id 0x02 at byte 11 gives 8;
			// any other value gives 1.
			if (keySets <= 0)
				keySets = rapdu[10 + 1] != 0x02 ? 1 /* SCP01 */
						: 8 /* SCP02 */;
			else
			{
				if (keySets == 0x05 || keySets == 0x06 || keySets == 0x09 || keySets == 0x0a)
					throw new JCException(-3, null, "SCP cannot be iniated explicitly.");
				if (keySets > 0x0a)
					throw new JCException(-3, null, "Secure Channel Protocol not supported.");
				else if ((keySets < 3 && rapdu[10 + 1] == 0x02) || (keySets >= 3 && rapdu[10 + 1] != 0x02))
					throw new JCException(-3, null, "Secure Channel Protocol mismatch.");
			}

			if (mainVersion != 0)
			{
				if (rapdu[10] != (byte) mainVersion)
					throw new JCException(-4, rapdu, "Key set version mismatch");
			} else
			{
				mainVersion = rapdu[10] & 0xff;
				// If the card itself reports version 0xff, the default key handling is used.
				if (mainVersion == 0xff)
					isDefault = true;
			}

			keys = getSCPKeys(keySets, mainVersion, isDefault);

			if (keySets < 3)
			{
				K_ea = new byte[16];
				K_m = new byte[16];
				// The SCP01 derivation block is card bytes 16..19, host challenge 0..3, card bytes
				// 12..15, then host challenge 4..7.
				System.arraycopy(rapdu, 10 + 6, K_ea, 0, 4);
				System.arraycopy(apdu, 5, K_ea, 4, 4);
				System.arraycopy(rapdu, 10 + 2, K_ea, 8, 4);
				System.arraycopy(apdu, 9, K_ea, 12, 4);
				// In the non-default case K_m gets the same block and is encrypted separately
				// below. With default keys K_m stays empty until it is copied from K_ea.
				if (!isDefault)
					System.arraycopy(K_ea, 0, K_m, 0, 16);

				derivationData = new byte[10];
				System.arraycopy(rapdu, 0, derivationData, 0, 10);
				try
				{
					// The encryption session key uses a static key derived with id 1. Key type 130
					// selects CBC; any other type selects ECB.
					K_ea = desCrypto.encrypt(deriveKey(keys[0].getMaterial(), rapdu, 2, 1), K_ea,
							keys[0].getKeyType() == 130 ? "CBC" : "ECB", new byte[8]);
				} catch (Exception e)
				{
					throw new JCException(-8, null, "Failed to generated session key.");
				}

				if (isDefault)
					System.arraycopy(K_ea, 0, K_m, 0, 16);
				else
					try
					{
						K_m = desCrypto.encrypt(deriveKey(keys[1].getMaterial(), rapdu, 2, 3), K_m,
								keys[1].getKeyType() == 130 ? "CBC" : "ECB", new byte[8]);
					} catch (Exception e)
					{
						throw new JCException(-8, null, "Failed to generated session key.");
					}

				// Card cryptogram input: host challenge, then card bytes 12..19, then 0x80 padding
				// in a 24-byte block. Its last CBC block, under a zero ICV, must equal response
				// bytes 20..27.
				byte[] cardCryptogram = new byte[8 + 8 + 8];
				System.arraycopy(apdu, 5, cardCryptogram, 0, 8);
				System.arraycopy(rapdu, 10 + 2, cardCryptogram, 8, 8);
				cardCryptogram[8 + 8] = (byte) 0x80;
				JCUtil.arrayFill(icv, 0, 8, (byte) 0);

				try
				{
					icv = CardHelper.copyRange(desCrypto.encrypt(K_ea, cardCryptogram, "CBC", icv),
							cardCryptogram.length - 8, 8);
				} catch (Exception e)
				{
					throw new JCException(-8, null, "Failed to calculate Card Cryptogram.");
				}
				if (JCUtil.cmp(rapdu, 10 + 8 + 2, icv, 0, 8) != 0)
					throw new JCException(-5, rapdu, "Card cryptogram invalid");

				authData = new byte[8];
				// The same buffer is reused with the halves swapped, card data first and host
				// challenge second; the padding at byte 16 stays. The resulting MAC is the host
				// cryptogram, stored in authData.
				System.arraycopy(apdu, 5, cardCryptogram, 8, 8);
				System.arraycopy(rapdu, 10 + 2, cardCryptogram, 0, 8);

				try
				{
					authData = CardHelper.copyRange(desCrypto.encrypt(K_ea, cardCryptogram, "CBC", authData),
							cardCryptogram.length - 8, 8);
				} catch (Exception e)
				{
					throw new JCException(-8, null, "Failed to calculate Host Challenge.");
				}

				Kkek = keys[2];
				// The SCP02 branch keeps no separate Kkek; it only derives K_dek.
				sessionMode = keySets == 1 ? 0xc9 : 0xd3;
			} else
			{
				deriveSessionKeysSCP02(keys, rapdu[10 + 2], rapdu[10 + 3]);
				byte[] cardCryptogram = new byte[8 + 8 + 8];
				System.arraycopy(apdu, 5, cardCryptogram, 0, 8);
				System.arraycopy(rapdu, 10 + 2, cardCryptogram, 8, 8);
				cardCryptogram[8 + 8] = (byte) 0x80;

				JCUtil.arrayFill(icv, 0, 8, (byte) 0);
				try
				{
					// As in the SCP01 branch, the MAC is the last 8-byte block of the CBC output.
					icv = CardHelper.copyRange(desCrypto.encrypt(K_ea, cardCryptogram, "CBC", icv),
							cardCryptogram.length - 8, 8);
				} catch (Exception e)
				{
					throw new JCException(-8, null, "Failed to calculate Card Cryptogram.");
				}

				if (JCUtil.cmp(rapdu, 10 + 8 + 2, icv, 0, 8) != 0)
					throw new JCException(-5, rapdu, "Card cryptogram invalid");

				authData = new byte[8];
				System.arraycopy(rapdu, 10 + 2, cardCryptogram, 0, 8);
				System.arraycopy(apdu, 5, cardCryptogram, 8, 8);

				try
				{
					authData = CardHelper.copyRange(desCrypto.encrypt(K_ea, cardCryptogram, "CBC", authData),
							cardCryptogram.length - 8, 8);
				} catch (Exception e)
				{
					throw new JCException(-8, null, "Failed to calculate Host Challenge.");
				}

				sessionMode = 0xd3;
			}
		} catch (RuntimeException e)
		{
			flush();
			throw e;
		}

		// scpMode and sessionState are set only when every check above has passed.
		scpMode = keySets;
		sessionState = 1;
	}

	/**
	 * Builds a 16-byte block from bytes offs..offs+7 of derivationData, placed at positions 2..9,
	 * and encrypts it with derivationKey. Id 1 adds FF FF in front and 01 at byte 10. Id 2 adds F0
	 * F0 and 03. Any other id only sets byte 10 to 02.
	 */
	protected byte[] deriveKey(byte[] derivationKey, byte[] derivationData, int offs, int id)
	{
		byte[] deriv = new byte[16];
		System.arraycopy(derivationData, offs, deriv, 2, 8);
		if (id == 1)
		{
			deriv[1] = (byte) 0xff;
			deriv[0] = (byte) 0xff;
			deriv[10] = (byte) 1;
		} else if (id == 2)
		{
			deriv[1] = (byte) 0xf0;
			deriv[0] = (byte) 0xf0;
			deriv[10] = (byte) 3;
		} else
			deriv[10] = (byte) 2;
		try
		{
			return desCrypto.encrypt(derivationKey, deriv);
		} catch (Exception e)
		{
			throw new JCException(-8, null, "Failed to derive key.");
		}
	}

	@Override
	public void putKey(int mode, OPKey[] newKeys, int oldVersion)
	{
		if (newKeys == null || newKeys[0] == null)
			throw new JCException(-3, null, "PutKey: No key found");
		if (Kkek == null)
			throw new JCException(-7, null, "No key encryption key. Session established ?");

		int newVersion = newKeys[0].getKeySet();
		int newId = newKeys[0].getKeyId();
		boolean isRSAKey = !newKeys[0].isDESKey();
		// Key ids and key set versions are masked to one byte and must be 1..0x7F.
		if (newId <= 0 || (newId &= 0xff) >= 0x80)
			throw new JCException(-3, null, "Illegal key index (01-7F): " + newId);
		if (newVersion <= 0 || (newVersion &= 0xff) >= 0x80)
			throw new JCException(-3, null, "Illegal key set version (01-7F): " + newVersion);
		
		// An RSA key must be sent alone, as key id 1, with mode bit 4 set.
		if (isRSAKey && ((mode & 4) == 0 || newKeys.length > 1 || newId != 1))
			throw new JCException(-3, null, "Invalid RSA public key");

		// Mode bit 2 replaces a key set; without it, P1 is the new version itself. Mode bit 4
		// forces P1 to 0. Mode bit 1 sends 0 instead of the new version as the first data byte.
		if ((mode & 2) == 0)
			oldVersion = newVersion;
		
		// P2 bit 0x80 marks several keys. For example, keys 1..3 give P2 0x81.
		setHeader(0x80, 0xD8, ((mode & 4) != 0) ? 0 : oldVersion, newId | (newKeys.length > 1 ? 0x80 : 0));
		apdu[5] = (mode & 1) != 0 ? 0 : (byte)(newVersion);

		int offs = 6, i = 0;
		byte[] kcv = new byte[3 * newKeys.length];

		for (i = 0; i < newKeys.length; i++)
		{
			if (newKeys[i] == null)
				throw new JCException(-3, null, "Key missing");
			if (newKeys[i].getKeySet() != newVersion)
				throw new JCException(-3, null, "All keys must be in key set " + newVersion);
			// Keys must be consecutive from the first id. For ids 1, 2, 4, the third key fails.
			if (newKeys[i].getKeyId() != newId + i)
				throw new JCException(-3, null, "Key are not sorted by index (lowest first)");

			apdu[offs++] = (byte) newKeys[i].getKeyType();
			OPKey K_ek = new OPKey(Kkek);
			// Each key is encoded under a key derived from Kkek with id 2 and derivationData,
			// which only the SCP01 branch of initializeUpdate stores.
			K_ek.material = deriveKey(Kkek.material, derivationData, 2, 2);
			offs = newKeys[i].encodeKey(apdu, offs, K_ek.getMaterial(), 0);

			if (!isRSAKey)
				System.arraycopy(apdu, offs-3, kcv, i*3, 3);
		}

		byte[] rapdu = sendAPDU(offs - 5, 0);
		JCUtil.check9000(rapdu);
		// The card must echo the new key set version in byte 0, followed by the check values in
		// key order.
		if ((rapdu[0] & 0xff) != (byte) newVersion)
			throw new JCException(-4, rapdu, "wrong key set version");

		if (!isRSAKey)
			if (JCUtil.cmp(kcv, 0, rapdu, 1, kcv.length) != 0)
				throw new JCException(-4, rapdu, "wrong check value");
	}

	public void changeUnblockPIN(int pinRef, byte[] pin)
	{
		int len = -1, blkVrsnId = 0;
		if (pin != null)
		{
			blkVrsnId = (byte) pinRef;
			int pinLen;
			// Digits are packed as 0x20|length, then nibbles padded with F in an 8-byte block. For
			// example, "1234" gives 24 12 34 FF FF FF FF FF.
			if ((pinLen = pin.length) < 4 || pinLen > 12)
				throw new JCException(-3, null, "Invalid PIN length (4-12 digits)");
			apdu[5] = (byte) (0x20 | pinLen);
			for (int i = 1; i < 8; i++)
				apdu[5 + i] = (byte) 0xff;
			for (int i = 0; i < pinLen; i++)
				if ((pin[i] & 0xff) < '0' || (pin[i] & 0xff) > '9')
					throw new JCException(-3, null, "Invalid PIN value (digits 0-9)");
				else if ((i % 2) == 0)
					apdu[5 + i / 2 + 1] = (byte) (((pin[i] - '0') << 4) | 0xf);
				else
					apdu[5 + i / 2 + 1] = (byte) ((apdu[5 + i / 2 + 1] & 0xf0) | (pin[i] - '0'));

			// The block is encrypted with the id-2 key derived from Kkek before sending.
			len = 8;
			if (Kkek == null)
				throw new JCException(-7, null, "No secure channel established.");
			byte[] K_ek = deriveKey(Kkek.material, derivationData, 2, 2);

			try
			{
				System.arraycopy(desCrypto.encrypt(K_ek, CardHelper.copyRange(apdu, 5, len)), 0, apdu, 5, len);
			} catch (Exception e)
			{
				throw new JCException(-8, null, "Failed to encrypt PIN");
			}
		}

		// With pin null, P2 is 0 and the command goes out with length -1 and no PIN block.
		setHeader(0x80, 0x24, 0, blkVrsnId);
		JCUtil.check9000(sendAPDU(len, -1));
	}

	OPKey[] getSCPKeys(int keySets, int keyVrsn, boolean isDefault)
	{
		OPKey[] keys = new OPKey[3];
		// Default keys and protocols 3, 5, 7 and 9 use one key, id 1, in all three slots. If that
		// lookup throws, a fixed fallback DES key with set 0xff is used instead.
		if (isDefault || keySets == 3 || keySets == 5 || keySets == 7 || keySets == 9)
		{
			try
			{
				keys[0] = getKey(keyVrsn, 1);
			} catch (JCException e)
			{
				keys[0] = new OPKey(0xff, 1, 129, defaultKeyData);
			}
			keys[2] = keys[1] = keys[0];
		} else
		{
			keys[0] = getKey(keyVrsn, 1);
			keys[1] = getKey(keyVrsn, 2);
			keys[2] = getKey(keyVrsn, 3);
		}
		if (!(keys[0].isDESKey() && keys[1].isDESKey() && keys[2].isDESKey()))
			throw new JCException(-3, null, "Keys in keySet " + keyVrsn + " must be DES keys !");
		return keys;
	}

	void deriveSessionKeysSCP02(OPKey[] keys, byte seqCounter1, byte seqCounter2)
	{
		// Each derivation block starts with 01 and a usage byte, followed by the two sequence
		// counter bytes and zeros. The usage bytes are 01 for K_m, 02 for K_rm, 82 for K_ea and 81
		// for K_dek.
		K_m = new byte[16];
		K_m[0] = (byte) 0x01;
		K_m[1] = (byte) 0x01;
		K_m[2] = seqCounter1;
		K_m[3] = seqCounter2;
		K_rm = new byte[16];
		System.arraycopy(K_m, 0, K_rm, 0, 4);
		K_rm[1] = (byte) 0x02;
		K_ea = new byte[16];
		System.arraycopy(K_m, 0, K_ea, 0, 4);
		K_ea[1] = (byte) 0x82;
		K_dek = new byte[16];
		System.arraycopy(K_m, 0, K_dek, 0, 4);
		K_dek[1] = (byte) 0x81;
		JCUtil.arrayFill(icv, 0, 8, (byte) 0);
		try
		{
			// The MAC session keys are derived from keys[1], the encryption key from keys[0] and
			// the data encryption key from keys[2], all with a zero ICV, so icv must be
			// cleared before this call.
			K_m = desCrypto.encrypt(keys[1].getMaterial(), K_m, "CBC", icv);
			K_rm = desCrypto.encrypt(keys[1].getMaterial(), K_rm, "CBC", icv);
			K_ea = desCrypto.encrypt(keys[0].getMaterial(), K_ea, "CBC", icv);
			K_dek = desCrypto.encrypt(keys[2].getMaterial(), K_dek, "CBC", icv);
		} catch (Exception e)
		{
			throw new JCException(-8, null, "Failed to generate SCP02 session keys.");
		}
	}
}
