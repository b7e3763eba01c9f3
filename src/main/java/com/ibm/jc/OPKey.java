package com.ibm.jc;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.jc.tools.CryptoUtils;

/**
 * A key of a key set on the card: key set version, key id, key type and key material. Key types
 * are those of the key definitions: 129 DES-ECB, 130 DES-CBC, 136 AES, 161..163 RSA, 177/178 DSA,
 * 193..200 ECC. A negative type marks an empty slot.
 */
public class OPKey
{
	int keySet;
	int keyId;
	int keyType;
	byte[] material;

	public OPKey(int keySet, int keyId, int keyType, byte[] material)
	{
		this.keySet = keySet;
		this.keyId = keyId;
		this.keyType = keyType;
		this.material = material;
	}

	public OPKey(OPKey key)
	{
		// The material is cloned, so the copy and the original never share key bytes. A null
		// material stays null.
		this(key.keySet, key.keyId, key.keyType, key.material == null ? null : key.material.clone());
	}

	public int getKeySet()
	{
		return keySet;
	}

	public int getKeyId()
	{
		return keyId;
	}

	public int getKeyType()
	{
		return keyType;
	}

	/**
	 * Key type byte of PUT KEY for the encoding variant: 0 sends the type as defined, the others
	 * (SCP01/SCP02 and the extended SCPs) send the GlobalPlatform DES type 0x80 for DES keys.
	 */
	public int getKeyType(int variant)
	{
		return (variant != 0 && isDESKey()) ? 0x80 : keyType;
	}

	public byte[] getMaterial()
	{
		return material;
	}

	/** Key length in bytes; for RSA the modulus length (the material holds the modulus and the exponent). */
	public int getByteLength()
	{
		// For RSA, the rounding down to a multiple of 16 drops the exponent and length overhead.
		// With a 3-byte exponent, a 128-byte modulus gives 1 + 3 + 1 + 128 = 133, which becomes
		// 128. A 256-byte modulus gives 1 + 3 + 3 + 256 = 263, which becomes 256.
		return isRSAKey() ? material.length & ~0x0F : material.length;
	}

	public boolean isDESKey()
	{
		return keyType >= 0x80 && keyType <= 0x84;
	}

	public boolean isAESKey()
	{
		return keyType == 0x88;
	}

	public boolean isRSAKey()
	{
		return (keyType & 0xF0) == 0xA0;
	}

	public boolean isECCKey()
	{
		return (keyType & 0xF0) == 0xC0;
	}

	/** As encodeKey with the SCP given; AES keys are encrypted under an AES key, others under DES. */
	public int encodeKey(byte[] buf, int off, byte[] kek, int variant)
	{
		return encodeKey(buf, off, kek, variant, isAESKey() ? 3 : 2);
	}

	/**
	 * Writes the key data of PUT KEY at off and returns the offset after it. DES keys: length,
	 * key encrypted under kek (3DES, ECB or with variant 2 CBC), 03 and the check value (first
	 * bytes of 3DES of zeros). AES keys: length, key length, key encrypted under kek, 03 and the
	 * check value (first bytes of AES of 01..01); the kek is AES for SCP 3 and 11, else DES. RSA
	 * (material: exponent length, exponent, modulus length 80 or 82 01 00, modulus): modulus length
	 * and modulus, then (with a kek) 00 A0, exponent length and exponent (and 00).
	 * ECC: the material as it is.
	 */
	public int encodeKey(byte[] buf, int off, byte[] kek, int variant, int scpVersion)
	{
		try {
			if (isECCKey()) {
				System.arraycopy(material, 0, buf, off, material.length);
				return off + material.length;
			}
			if (isRSAKey()) {
				// mod covers the exponent length byte and the exponent, so a 3-byte exponent gives
				// 4. Everything after it, the modulus length and the modulus, is written first.
				int mod = 1 + (material[0] & 0xFF);
				System.arraycopy(material, mod, buf, off, material.length - mod);
				off += material.length - mod;
				if (kek != null) {
					buf[off++] = 0;
					buf[off++] = (byte) 0xA0;
				}
				System.arraycopy(material, 0, buf, off, mod);
				off += mod;
				if (kek != null) buf[off++] = 0;
				return off;
			}
			if (!isDESKey() && !isAESKey())
				throw new JCException(-3, null, "Key type not supported: " + keyType);
			byte[] key = material, kcv;
			if (isAESKey()) {
				// The AES key is padded with zeros to a 16-byte multiple for the NoPadding cipher,
				// so a 24-byte key becomes 32. The check value is taken from the unpadded
				// material.
				key = new byte[(material.length + 15) & ~15];
				System.arraycopy(material, 0, key, 0, material.length);
				byte[] ones = new byte[16];
				java.util.Arrays.fill(ones, (byte) 1);
				kcv = crypt("AES/ECB/NoPadding", material, ones, false);
			} else
				kcv = crypt("DESede/ECB/NoPadding", material, new byte[8], false);
			// SCP 3 and 11 encrypt under an AES kek in CBC with a zero IV. Every other SCP uses
			// 3DES, with CBC only for variant 2.
			byte[] enc = (scpVersion == 3 || scpVersion == 11)
					? crypt("AES/CBC/NoPadding", kek, key, true)
					: crypt(variant == 2 ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding", kek, key, variant == 2);
			// For AES, the length byte also counts the key length byte, so a 16-byte key gives 17.
			buf[off++] = (byte) (isAESKey() ? enc.length + 1 : enc.length);
			if (isAESKey()) buf[off++] = (byte) material.length;
			System.arraycopy(enc, 0, buf, off, enc.length);
			off += enc.length;
			buf[off++] = 3;
			// Only the first 3 bytes of the check value are sent.
			System.arraycopy(kcv, 0, buf, off, 3);
			return off + 3;
		} catch (JCException e) {
			throw e;
		} catch (Exception e) {
			throw new JCException(-8, null, "Key encoding failed: " + e);
		}
	}

	/** Encrypts with a zero IV where cbc is set; DES keys are taken as 3DES K1 K2 (K1). */
	private static byte[] crypt(String alg, byte[] key, byte[] data, boolean cbc) throws Exception
	{
		boolean aes = alg.startsWith("AES");
		SecretKeySpec spec = new SecretKeySpec(aes ? key : CryptoUtils.padKeyData(key), aes ? "AES" : "DESede");
		return CryptoUtils.encrypt(Cipher.getInstance(alg), spec,
				cbc ? new byte[aes ? 16 : 8] : null, data);
	}
}
