/*
 * Runs an SCP03-style secure channel to a card applet over AES. INITIALIZE UPDATE supplies the
 * card challenge; from it and the host challenge, session keys are derived from the static keys
 * and the card cryptogram is checked. EXTERNAL AUTHENTICATE then opens the session, after which
 * each command leaves the applet's buffer with a chained C-MAC and, at the higher levels, its data
 * encrypted, and each response is checked against its R-MAC and decrypted. The calls must follow
 * this order: initializeUpdate or processInitializeUpdateResponse, then externalAuthenticate or
 * the getExternalAuthenticationAPDU/processExternalAuthenticationAPDUResponse pair, then sendAPDU
 * or sendExtendedLengthAPDU; flush undoes it all. Every send shares the mutable macChainingValue,
 * encryptionCounter and session keys, so commands must reach the card in the order they are
 * wrapped.
 */
package com.ibm.jc;

import com.ibm.jc.terminal.TraceJCTerminal;
import com.ibm.jc.tools.CardHelper;
import com.ibm.jc.tools.CryptoUtils;
import com.ibm.jc.tools.JCShell;

import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Works in place on the inherited applet's apdu and extLenApdu buffers: the caller writes a plain
 * command there, and the send methods rewrite its class byte and Lc, encrypt the data, append the
 * MAC and transmit.
 */
public class SCPversion03 extends SCP {

	/**
	 * setSCP and the int constructor accept only SCP_03_10 through SCP_03_70 (12 to 16); SCP_03_00
	 * lies outside that range and is rejected.
	 */
	public static final int SCP_03_00 = 11;
	public static final int SCP_03_10 = 12;
	public static final int SCP_03_20 = 13;
	public static final int SCP_03_30 = 14;
	public static final int SCP_03_60 = 15;
	public static final int SCP_03_70 = 16;

	/* Mask Constants */
	public static final byte I_MASK_PSEUDO_RANDOM_CHALLENGE = (byte) 0x10;
	public static final byte I_MASK_RMAC_SUPPORT = (byte) 0x20;
	public static final byte I_MASK_RENC_SUPPORT = (byte) 0x40;

	/* Security Levels */
	public static final int APDU_CMAC_RMAC_CDECRYTION_RENC = 0x33;

	/* Key Derivation */
	private static final byte KDF_CARD_CRYPTOGRAM = 0x00;
	/**
	 * Each KDF_ constant becomes byte 11 of the derivation data, so one base key yields a
	 * different output per purpose; the MAC and R-MAC session keys both come from the static MAC
	 * key and differ only in this byte.
	 */
	private static final byte KDF_HOST_CRYPTOGRAM = 0x01;
	private static final byte KDF_ENC_KEY = 0x04;
	private static final byte KDF_MAC_KEY = 0x06;
	private static final byte KDF_RMAC_KEY = 0x07;

	/**
	 * Zero before authentication and after flush, set to 1 once EXTERNAL AUTHENTICATE is built or
	 * sent, then raised by one per command sent at an encryption level and per encryptData call;
	 * responses are decrypted with the value minus one.
	 */
	private long encryptionCounter;

	/**
	 * The full 16-byte result of the last C-MAC computation; each new C-MAC is computed over this
	 * value followed by the command, and each R-MAC over this value followed by the response.
	 */
	protected byte[] macChainingValue = new byte[16];

	protected byte[] derivationContext = null;

	private CryptoUtils cryptoUtils;

	/**
	 * Assigned by reference as the starting chaining value; generateChainedCmac swaps the
	 * reference for the array generateMac returns rather than writing into it, so MAC computation
	 * leaves this shared block unchanged.
	 */
	protected static byte[] ZERO_BLOCK = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Defaults to SCP_03_10. If CryptoUtils cannot be built, the trace is printed and cryptoUtils
	 * stays null; encryptSensitiveData, encryptData and decryptData depend on it.
	 */
	public SCPversion03() {
		super();
		this.scpVersion = SCP_03_10;
		try {
			this.cryptoUtils = new CryptoUtils();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Validates the mode before anything else, so an out-of-range value throws before cryptoUtils
	 * is built.
	 */
	public SCPversion03(int scpVersion) {
		if ((scpVersion >= SCP_03_10) && (scpVersion <= SCP_03_70)) {
			this.scpVersion = scpVersion;
		} else {
			throw new JCException(-3, null, "Invalid SCP mode specified.");
		}

		try {
			this.cryptoUtils = new CryptoUtils();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same range check as the int constructor; the mode is stored only when valid.
	 */
	@Override
	public void setSCP(int scpVersion) {
		if ((scpVersion >= SCP_03_10) && (scpVersion <= SCP_03_70)) {
			this.scpVersion = scpVersion;
		} else {
			throw new JCException(-3, null, "Invalid SCP mode specified.");
		}
	}

	/**
	 * Expects the caller to have written CLA INS P1 P2 at apdu[0..3] and lc data bytes from offset
	 * 5; a negative lc means no data and a negative le means no Le byte. Returns the response as
	 * the card's data plus two status bytes, with the R-MAC removed and the data decrypted where
	 * the level needs it.
	 */
	@Override
	public byte[] sendAPDU(int lc, int le) {
		byte[] buf = null;
		byte[] e_mac = null;
		byte[] cmac = null;

		if (lc > getMaxPayload()) {
			throw new JCException(-3, null, "Maximum command data length exceeded");
		}

		// Plain level: the command is sent as written, with only Lc and Le filled in.
		if (messageMode == APDU_PLAIN) {
			// With no data, Le (if any) goes at offset 4 straight after the header, so four or
			// five bytes are sent.
			if (lc < 0) {
				int length = 4;
				if (le >= 0) {
					this.applet.apdu[(length++)] = (byte) le;
				}
				buf = this.applet.getCard().send(0, this.applet.apdu, 0, length);
				return buf;
			}
			// For example lc = 3 and le = 0 puts 3 at offset 4 and Le at offset 8, and 9 bytes are
			// sent.
			int length = 5 + lc;
			this.applet.apdu[4] = (byte) lc;
			if (le >= 0) {
				this.applet.apdu[(length++)] = (byte) le;
			}
			buf = this.applet.getCard().send(0, this.applet.apdu, 0, length);
			return buf;
		}

		if ((messageMode == APDU_CMAC_CDECRYTION) || (messageMode == APDU_CMAC_RMAC_CDECRYTION) || (messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION)) {
			// Sets the ISO 7816 secure-messaging bit in the class byte: 0x04 for logical channels
			// 0 to 3, 0x20 for higher channels. It must be set before the MAC is computed, because
			// the header is part of the MACed data.
			if (this.applet.getCard().getChannel() < 4) {
				this.applet.apdu[0] = ((byte) (this.applet.apdu[0] | 0x4));
			} else {
				this.applet.apdu[0] = ((byte) (this.applet.apdu[0] | 0x20));
			}
			// With no data there is nothing to encrypt: Lc becomes 8 for the MAC alone, and only
			// the 5-byte header is MACed.
			if (lc < 0) {
				this.applet.apdu[4] = 8;
				byte[] c_apdu = new byte[5];
				System.arraycopy(this.applet.apdu, 0, c_apdu, 0, c_apdu.length);
				try {
					cmac = generateChainedCmac(this.macKey, c_apdu);
				} catch (Exception e) {
					throw new JCException(-5, null, "Could not generate C-MAC for C-ENC mode in sendAPDU()");
				}

				System.arraycopy(cmac, 0, this.applet.apdu, c_apdu.length, cmac.length);
				if (le >= 0) {
					this.applet.apdu[(c_apdu.length + cmac.length)] = (byte) le;
					buf = this.applet.getCard().send(0, this.applet.apdu, 0, c_apdu.length + cmac.length + 1);
				} else {
					buf = this.applet.getCard().send(0, this.applet.apdu, 0, c_apdu.length + cmac.length);
				}
			} else {
				byte[] clearText = new byte[lc];
				System.arraycopy(this.applet.apdu, 5, clearText, 0, lc);

				// For example 5 data bytes become 16 bytes: the data, 0x80 and ten zeros.
				byte[] clear = padCommand(clearText);

				byte[] ctr = new byte[16];

				// BigInteger.toByteArray gives the counter's minimal big-endian bytes, which the
				// loop right-aligns in a 16-byte block.
				BigInteger counterBlock = BigInteger.valueOf(this.encryptionCounter);

				byte[] tmp = counterBlock.toByteArray();

				if (tmp.length > 16) {
					throw new JCException(-8, this.applet.apdu, "Reached limit in sendAPDU()");
				}

				// For example counter 1 gives tmp {0x01}, so only ctr[15] is 1; counter 128 gives
				// {0x00, 0x80} in ctr[14..15] because of the sign byte.
				int stop = 16 - tmp.length;
				int j = 0;
				for (int i = stop; i < 16; i++) {
					ctr[i] = tmp[j];
					j++;
				}

				byte[] iv;
				try {
					// The IV is the counter block enciphered under encKey, so it differs for every
					// command as long as the counter keeps advancing.
					iv = RawAES.aesEncrypt(this.encKey, ctr);
				} catch (Exception e) {
					throw new JCException(-8, null, "Could not encrypt cmd in sendAPDU()");
				}

				IvParameterSpec ivps = new IvParameterSpec(iv);

				Cipher cipher;
				try {
					cipher = Cipher.getInstance("AES/CBC/NoPadding");
					cipher.init(1, new SecretKeySpec(this.encKey, "AES"), ivps);
					// Despite its name, e_mac holds the ciphertext; CBC without padding keeps the
					// 16-byte-multiple length of clear.
					e_mac = cipher.doFinal(clear);
				} catch (Exception e) {
					throw new JCException(-8, null, "Could not encrypt cmd in sendAPDU()");
				}

				byte[] c_apdu = new byte[5 + e_mac.length];

				System.arraycopy(this.applet.apdu, 0, c_apdu, 0, 5);

				System.arraycopy(e_mac, 0, c_apdu, 5, e_mac.length);

				// Lc covers the ciphertext plus the 8 MAC bytes that follow it; for 5 data bytes
				// that is 16 + 8 = 24.
				c_apdu[4] = ((byte) (clear.length + 8));

				// The MAC is taken over the header, with its final Lc, and the ciphertext, so
				// encryption must come first.
				try {
					cmac = generateChainedCmac(this.macKey, c_apdu);
				} catch (Exception e) {
					throw new JCException(-5, null, "Could not generate C-MAC for C-ENC mode in sendAPDU()");
				}
				System.arraycopy(c_apdu, 0, this.applet.apdu, 0, c_apdu.length);
				System.arraycopy(cmac, 0, this.applet.apdu, c_apdu.length, cmac.length);
				if (le >= 0) {
					this.applet.apdu[(c_apdu.length + cmac.length)] = (byte) le;
					buf = this.applet.getCard().send(0, this.applet.apdu, 0, c_apdu.length + cmac.length + 1);
				} else {
					buf = this.applet.getCard().send(0, this.applet.apdu, 0, c_apdu.length + cmac.length);
				}
			}
			// The counter is advanced once per command at an encryption level, with or without data,
			// after sending. The response decryption below uses encryptionCounter - 1 to match it.
			this.encryptionCounter += 1L;
		} else if ((messageMode == APDU_CMAC) || (messageMode == APDU_CMAC_RMAC)) {
			if (this.applet.getCard().getChannel() < 4) {
				this.applet.apdu[0] = ((byte) (this.applet.apdu[0] | 0x4));
			} else {
				this.applet.apdu[0] = ((byte) (this.applet.apdu[0] | 0x20));
			}
			// While sessionState is 1 (between INITIALIZE UPDATE and EXTERNAL AUTHENTICATE) the
			// caller's Lc is kept; externalAuthenticate writes 16 there itself, which is its
			// 8-byte cryptogram plus the 8-byte C-MAC.
			if (sessionState != 1) {
				this.applet.apdu[4] = ((byte) (lc + 8));
			}

			byte[] c_apdu;
			// With no data, Lc is forced to 8 and only the header is MACed; otherwise the header
			// and the lc data bytes are MACed as they stand.
			if (lc < 0) {
				this.applet.apdu[4] = 8;
				c_apdu = new byte[5];
			} else {
				c_apdu = new byte[5 + lc];
			}
			System.arraycopy(this.applet.apdu, 0, c_apdu, 0, c_apdu.length);
			try {
				cmac = generateChainedCmac(this.macKey, c_apdu);
			} catch (Exception e) {
				throw new JCException(-5, null, "Could not generate C-MAC in sendAPDU()");
			}
			System.arraycopy(cmac, 0, this.applet.apdu, c_apdu.length, cmac.length);
			if (le >= 0) {
				this.applet.apdu[(c_apdu.length + cmac.length)] = (byte) le;
				buf = this.applet.getCard().send(0, this.applet.apdu, 0, c_apdu.length + cmac.length + 1);
			} else {
				buf = this.applet.getCard().send(0, this.applet.apdu, 0, c_apdu.length + cmac.length);
			}
		} else {
			// Any other messageMode throws before anything is sent.
			throw new JCException(-3, null, "Security level " + messageMode + " is not supported by SCP03");
		}
		if ((messageMode == APDU_CMAC_RMAC) || (messageMode == APDU_CMAC_RMAC_CDECRYTION) || (messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION)) {
			// A 36864 (0x9000) status on fewer than 10 bytes leaves no room for an 8-byte R-MAC
			// before the status, so it is rejected at the R-MAC levels.
			if ((JCUtil.getStatus(buf) == 36864) && (buf.length < 10)) {
				throw new JCException(-7, null, "Malformed response, R-MAC expected");
			}
		}
		// A two-byte response, such as a bare status, is returned without any R-MAC check or
		// decryption.
		if (buf.length == 2) {
			return buf;
		}
		// The R-MAC input is the current chaining value, the response data without its R-MAC, and
		// the two status bytes.
		if ((messageMode == APDU_CMAC_RMAC) || (messageMode == APDU_CMAC_RMAC_CDECRYTION) || (messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION)) {
			// For example a 28-byte response (16 data, 8 R-MAC, 2 status) gives 16 + 28 - 8 = 36
			// bytes: 16 chaining, 16 data, 2 status.
			byte[] data = new byte[this.macChainingValue.length + buf.length - 8];
			byte[] rmac = new byte[8];
			System.arraycopy(buf, buf.length - 2 - 8, rmac, 0, 8);

			System.arraycopy(this.macChainingValue, 0, data, 0, this.macChainingValue.length);
			System.arraycopy(buf, 0, data, this.macChainingValue.length, buf.length - 8 - 2);
			data[(data.length - 2)] = buf[(buf.length - 2)];
			data[(data.length - 1)] = buf[(buf.length - 1)];

			byte[] calculatedrMac = null;
			try {
				calculatedrMac = generateMac(this.rmacKey, data);
			} catch (Exception e) {
				throw new JCException(-5, null, "Could not generate MAC for apdu in sendAPDU()");
			}
			// Only the first 8 bytes of the computed MAC are compared against the received R-MAC.
			if (JCUtil.cmp(rmac, 0, calculatedrMac, 0, 8) != 0) {
				throw new JCException(-5, buf, "R-MAC invalid");
			}
			if (messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION) {
				try {
					byte[] out = null;
					// Exactly 10 bytes means only the R-MAC and the status, so there is nothing to
					// decrypt and just the status is returned.
					if (buf.length > 10) {
						byte[] icv = new byte[this.macChainingValue.length];

						// The response IV block has 0x80 in its first byte and the counter used
						// by the command, big-endian, in its last bytes. Every other byte stays
						// zero.
						for (int k = 0; k < 8; k++) {
							icv[(icv.length - 1 - k)] = ((byte) ((this.encryptionCounter - 1L) >>> (8 * k)));
						}
						icv[0] = -128;

						// The IV is derived from that block under encKey, mirroring how the
						// command IV was built.
						byte[] decrypt_iv = RawAES.aesEncrypt(this.encKey, icv);

						IvParameterSpec ivpsd = new IvParameterSpec(decrypt_iv);
						Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
						cipher.init(2, new SecretKeySpec(this.encKey, "AES"), ivpsd);
						byte[] response = new byte[buf.length - 8 - 2];
						System.arraycopy(buf, 0, response, 0, response.length);
						byte[] cleartext = cipher.doFinal(response);

						// scan back to the 0x80 padding marker
						int lengthOfResposne = cleartext.length - 1;
						for (; (lengthOfResposne > 0) && ((cleartext[lengthOfResposne] == 0) || (cleartext[lengthOfResposne] != -128)); lengthOfResposne--) {
						}
						// For example 16 decrypted bytes holding 3 data bytes then 0x80 then zeros
						// stop the scan at index 3, giving 3 data bytes plus the 2 status bytes.
						out = new byte[lengthOfResposne + 2];
						System.arraycopy(cleartext, 0, out, 0, lengthOfResposne);
					} else {
						out = new byte[2];
					}
					out[(out.length - 2)] = buf[(buf.length - 2)];
					out[(out.length - 1)] = buf[(buf.length - 1)];
					buf = out;
				} catch (Exception e) {
					throw new JCException(-8, null, "Could not decrypt response in sendAPDU()");
				}
			} else {
				// Without response encryption the R-MAC is just cut out: a 14-byte response
				// becomes 4 data bytes plus the status.
				byte[] out = new byte[buf.length - 8];
				System.arraycopy(buf, 0, out, 0, buf.length - 2 - 8);
				System.arraycopy(buf, buf.length - 2, out, buf.length - 2 - 8, 2);
				buf = out;
			}
			// The cast requires the card's terminal to be a TraceJCTerminal; the unwrapped
			// response is handed to it.
			JCTerminal tempTerm = (JCTerminal) this.applet.getCard().getTerminal();
			((TraceJCTerminal) tempTerm).setLastResponse(buf);
		}
		return buf;
	}

	/**
	 * Wraps commands just as sendAPDU does, but in extLenApdu, whose data starts at offset 7 after
	 * CLA INS P1 P2 and three length bytes, and with a two-byte Le. It uses the same chaining
	 * value and counter, so it can be mixed with sendAPDU within one session.
	 */
	@Override
	public byte[] sendExtendedLengthAPDU(int lc, int le) {
		byte[] buf = null;
		byte[] e_mac = null;
		byte[] cmac = null;

		// The size limit comes from getMaxPayLoadForExtendedLengthApdu, not getMaxPayload.
		if (lc > getMaxPayLoadForExtendedLengthApdu()) {
			throw new JCException(-3, null, "Maximum command data length exceeded");
		}

		if (messageMode == APDU_PLAIN) {
			if (lc < 0) {
				int length = 4;
				if (le >= 0) {
					length = writeLength(this.applet.extLenApdu, length, le);
				}
				buf = this.applet.getCard().send(0, this.applet.extLenApdu, 0, length);
				return buf;
			}
			// Seven header bytes precede the data, so lc data bytes give 7 + lc bytes before Le.
			int length = 5 + lc + 2;
			setApduLength(this.applet.extLenApdu, lc);
			if (le >= 0) {
				// After an Lc the Le is two bytes: the first two of le << 8.
				length = writeLength(this.applet.extLenApdu, length, le << 8) - 1;
			}
			buf = this.applet.getCard().send(0, this.applet.extLenApdu, 0, length);
			return buf;
		}

		if ((messageMode == APDU_CMAC_CDECRYTION) || (messageMode == APDU_CMAC_RMAC_CDECRYTION) || (messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION)) {
			if (this.applet.getCard().getChannel() < 4) {
				this.applet.extLenApdu[0] = ((byte) (this.applet.extLenApdu[0] | 0x4));
			} else {
				this.applet.extLenApdu[0] = ((byte) (this.applet.extLenApdu[0] | 0x20));
			}
			// With no data, the 7-byte header, with its length set to 8, is MACed on its own.
			if (lc < 0) {
				setApduLength(this.applet.extLenApdu, 8);
				byte[] c_apdu = new byte[5 + 2];
				System.arraycopy(this.applet.extLenApdu, 0, c_apdu, 0, c_apdu.length);
				try {
					cmac = generateChainedCmac(this.macKey, c_apdu);
				} catch (Exception e) {
					throw new JCException(-5, null, "Could not generate C-MAC for C-ENC mode in sendAPDU()");
				}

				System.arraycopy(cmac, 0, this.applet.extLenApdu, c_apdu.length, cmac.length);
				if (le >= 0) {
					writeLength(this.applet.extLenApdu, c_apdu.length + cmac.length, le << 8);
					buf = this.applet.getCard().send(0, this.applet.extLenApdu, 0, c_apdu.length + cmac.length + 2);
				} else {
					buf = this.applet.getCard().send(0, this.applet.extLenApdu, 0, c_apdu.length + cmac.length);
				}
			} else {
				byte[] clearText = new byte[lc];
				System.arraycopy(this.applet.extLenApdu, 7, clearText, 0, lc);

				byte[] clear = padCommand(clearText);

				byte[] ctr = new byte[16];

				BigInteger counterBlock = BigInteger.valueOf(this.encryptionCounter);

				byte[] tmp = counterBlock.toByteArray();

				if (tmp.length > 16) {
					throw new JCException(-8, this.applet.extLenApdu, "Reached limit in sendAPDU()");
				}

				int stop = 16 - tmp.length;
				int j = 0;
				for (int i = stop; i < 16; i++) {
					ctr[i] = tmp[j];
					j++;
				}

				byte[] iv;
				try {
					iv = RawAES.aesEncrypt(this.encKey, ctr);
				} catch (Exception e) {
					throw new JCException(-8, null, "Could not encrypt cmd in sendAPDU()");
				}

				IvParameterSpec ivps = new IvParameterSpec(iv);

				Cipher cipher;
				try {
					cipher = Cipher.getInstance("AES/CBC/NoPadding");
					cipher.init(1, new SecretKeySpec(this.encKey, "AES"), ivps);
					e_mac = cipher.doFinal(clear);
				} catch (Exception e) {
					throw new JCException(-8, null, "Could not encrypt cmd in sendAPDU()");
				}

				byte[] c_apdu = new byte[5 + 2 + e_mac.length];

				System.arraycopy(this.applet.extLenApdu, 0, c_apdu, 0, 7);

				System.arraycopy(e_mac, 0, c_apdu, 7, e_mac.length);

				// The extended Lc covers the ciphertext and MAC; 5 data bytes give 16 + 8 = 24.
				setApduLength(c_apdu, clear.length + 8);

				try {
					cmac = generateChainedCmac(this.macKey, c_apdu);
				} catch (Exception e) {
					throw new JCException(-5, null, "Could not generate C-MAC for C-ENC mode in sendAPDU()");
				}
				System.arraycopy(c_apdu, 0, this.applet.extLenApdu, 0, c_apdu.length);
				System.arraycopy(cmac, 0, this.applet.extLenApdu, c_apdu.length, cmac.length);
				if (le >= 0) {
					writeLength(this.applet.extLenApdu, c_apdu.length + cmac.length, le << 8);
					buf = this.applet.getCard().send(0, this.applet.extLenApdu, 0, c_apdu.length + cmac.length + 2);
				} else {
					buf = this.applet.getCard().send(0, this.applet.extLenApdu, 0, c_apdu.length + cmac.length);
				}
			}
			// Advanced once per command here as well, so extended and short commands share one
			// counter sequence.
			this.encryptionCounter += 1L;
		} else if ((messageMode == APDU_CMAC) || (messageMode == APDU_CMAC_RMAC)) {
			if (this.applet.getCard().getChannel() < 4) {
				this.applet.extLenApdu[0] = ((byte) (this.applet.extLenApdu[0] | 0x4));
			} else {
				this.applet.extLenApdu[0] = ((byte) (this.applet.extLenApdu[0] | 0x20));
			}
			// The same sessionState rule as in sendAPDU decides whether the length field is
			// rewritten.
			if (sessionState != 1) {
				setApduLength(this.applet.extLenApdu, lc + 8);
			}

			byte[] c_apdu;
			if (lc < 0) {
				setApduLength(this.applet.extLenApdu, 8);
				c_apdu = new byte[5 + 2];
			} else {
				c_apdu = new byte[5 + lc + 2];
			}
			System.arraycopy(this.applet.extLenApdu, 0, c_apdu, 0, c_apdu.length);
			try {
				cmac = generateChainedCmac(this.macKey, c_apdu);
			} catch (Exception e) {
				throw new JCException(-5, null, "Could not generate C-MAC in sendAPDU()");
			}

			System.arraycopy(cmac, 0, this.applet.extLenApdu, c_apdu.length, cmac.length);
			if (le >= 0) {
				writeLength(this.applet.extLenApdu, c_apdu.length + cmac.length, le << 8);
				buf = this.applet.getCard().send(0, this.applet.extLenApdu, 0, c_apdu.length + cmac.length + 2);
			} else {
				buf = this.applet.getCard().send(0, this.applet.extLenApdu, 0, c_apdu.length + cmac.length);
			}
		} else {
			throw new JCException(-3, null, "Security level " + messageMode + " is not supported by SCP03");
		}
		// From here on, the R-MAC check, decryption and stripping match sendAPDU step for step.
		if ((messageMode == APDU_CMAC_RMAC) || (messageMode == APDU_CMAC_RMAC_CDECRYTION) || (messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION)) {
			if ((JCUtil.getStatus(buf) == 36864) && (buf.length < 10)) {
				throw new JCException(-7, null, "Malformed response, R-MAC expected");
			}
		}
		if (buf.length == 2) {
			return buf;
		}
		if ((messageMode == APDU_CMAC_RMAC) || (messageMode == APDU_CMAC_RMAC_CDECRYTION) || (messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION)) {
			byte[] data = new byte[this.macChainingValue.length + buf.length - 8];
			byte[] rmac = new byte[8];
			System.arraycopy(buf, buf.length - 2 - 8, rmac, 0, 8);

			System.arraycopy(this.macChainingValue, 0, data, 0, this.macChainingValue.length);
			System.arraycopy(buf, 0, data, this.macChainingValue.length, buf.length - 8 - 2);
			data[(data.length - 2)] = buf[(buf.length - 2)];
			data[(data.length - 1)] = buf[(buf.length - 1)];

			byte[] calculatedrMac = null;
			try {
				calculatedrMac = generateMac(this.rmacKey, data);
			} catch (Exception e) {
				throw new JCException(-5, null, "Could not generate MAC for apdu in sendAPDU()");
			}
			if (JCUtil.cmp(rmac, 0, calculatedrMac, 0, 8) != 0) {
				throw new JCException(-5, buf, "R-MAC invalid");
			}
			if (messageMode == APDU_CMAC_RMAC_CDECRYTION_RENCRYPTION) {
				try {
					byte[] out = null;
					if (buf.length > 10) {
						byte[] icv = new byte[this.macChainingValue.length];

						for (int k = 0; k < 8; k++) {
							icv[(icv.length - 1 - k)] = ((byte) ((this.encryptionCounter - 1L) >>> (8 * k)));
						}
						icv[0] = -128;

						byte[] decrypt_iv = RawAES.aesEncrypt(this.encKey, icv);

						IvParameterSpec ivpsd = new IvParameterSpec(decrypt_iv);
						Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
						cipher.init(2, new SecretKeySpec(this.encKey, "AES"), ivpsd);
						byte[] response = new byte[buf.length - 8 - 2];
						System.arraycopy(buf, 0, response, 0, response.length);
						byte[] cleartext = cipher.doFinal(response);

						// scan back to the 0x80 padding marker
						int lengthOfResposne = cleartext.length - 1;
						for (; (lengthOfResposne > 0) && ((cleartext[lengthOfResposne] == 0) || (cleartext[lengthOfResposne] != -128)); lengthOfResposne--) {
						}
						out = new byte[lengthOfResposne + 2];
						System.arraycopy(cleartext, 0, out, 0, lengthOfResposne);
					} else {
						out = new byte[2];
					}
					out[(out.length - 2)] = buf[(buf.length - 2)];
					out[(out.length - 1)] = buf[(buf.length - 1)];
					buf = out;
				} catch (Exception e) {
					throw new JCException(-8, null, "Could not decrypt response in sendAPDU()");
				}
			} else {
				byte[] out = new byte[buf.length - 8];
				System.arraycopy(buf, 0, out, 0, buf.length - 2 - 8);
				System.arraycopy(buf, buf.length - 2, out, buf.length - 2 - 8, 2);
				buf = out;
			}
			JCTerminal tempTerm = (JCTerminal) this.applet.getCard().getTerminal();
			((TraceJCTerminal) tempTerm).setLastResponse(buf);
		}
		return buf;
	}

	/**
	 * Always appends 0x80, then zeros up to a multiple of 16: 5 bytes become 16, 15 become 16, 16
	 * become 32, and an empty array becomes 16.
	 */
	private byte[] padCommand(byte[] cmd) {
		int paddingBytes = 16 - (cmd.length + 1) % 16;

		byte[] commandPadded;

		if (paddingBytes != 16) {
			commandPadded = new byte[cmd.length + 1 + paddingBytes];
		} else {
			commandPadded = new byte[cmd.length + 1];
		}

		System.arraycopy(cmd, 0, commandPadded, 0, cmd.length);
		// The zero padding needs no writes, since new Java arrays start zeroed.
		commandPadded[cmd.length] = -128;
		return commandPadded;
	}

	/***
	 * Pads the given command data with 0x80 followed by zero bytes up to a
	 * multiple of 16 bytes.
	 * 
	 * @return A new array holding the padded command data
	 */
	public byte[] getPaddedCmdCRO(byte[] cmd) {

		return padCommand(cmd);
	}

	/***
	 * <P>
	 * 
	 * <U>Description</U>: Sends INITIALIZE UPDATE and processes the card's
	 * response.
	 * </p>
	 *
	 * @return 0 if successful, otherwise the SCP identifier returned by the
	 *         card
	 *
	 */
	@Override
	public int initializeUpdate() {
		// Needs prepareInitializeUpdateAPDU to place the 8-byte host challenge at apdu[5..12]; it
		// is read back from there before sending.
		byte[] response = null;

		prepareInitializeUpdateAPDU();

		this.hostChallenge = Arrays.copyOfRange(this.applet.apdu, 5, 13);

		// Sent with 8 data bytes and Le 0 at whatever messageMode is current.
		response = sendAPDU(8, 0);

		JCUtil.check9000(response);

		// Byte 11 of the response is compared with 3; any other value is returned as a signed byte
		// and no keys are derived.
		if (response[11] != 3) {
			return response[11];
		}

		processInitializeUpdateResponse(response);
		return 0;
	}

	/**
	 * Can also be called on its own with a response obtained elsewhere, provided applet.apdu still
	 * holds the INITIALIZE UPDATE data at offsets 5 to 12.
	 */
	@Override
	public void processInitializeUpdateResponse(byte[] response) {
		hostChallenge = Arrays.copyOfRange(applet.apdu, 5, 13);

		JCUtil.check9000(response);

		// The two accepted total lengths, including the status, differ by three bytes; fields are
		// read only at fixed offsets up to byte 28.
		if ((response.length != 34) && (response.length != 31)) {
			throw new JCException(-4, response, "Wrong R-APDU length");
		}

		// A keySet already set must match byte 10 of the response; when keySet is 0, the card's
		// value is adopted.
		if (this.keySet != 0) {
			if (response[10] != (byte) this.keySet) {
				throw new JCException(-4, response, "Key set version mismatch");
			}
		} else {
			this.keySet = (response[10] & 0xFF);
		}

		// Key set 255 selects the default keys, which getSCPKeys can fill in from card info or
		// defaultKey.
		this.usingDefaultKeys = this.keySet == 255;
		OPKey[] keys = getSCPKeys(this.keySet, this.usingDefaultKeys);

		// Bytes 13 to 20 hold the card challenge, which getChallengeContext needs before keys can
		// be derived.
		cardChallenge = Arrays.copyOfRange(response, 13, 21);

		derivationContext = new byte[32];
		for (int i = 0; i < 11; i++) {
			derivationContext[i] = 0;
		}
		System.arraycopy(hostChallenge, 0, derivationContext, 16, hostChallenge.length);

		System.arraycopy(cardChallenge, 0, derivationContext, 24, cardChallenge.length);

		try {
			// Session keys must exist before either cryptogram, since both are computed with the
			// session macKey.
			deriveSessionKeys(keys);
		} catch (Exception e) {
			throw new JCException(-5, null, "could not derive session keys. ");
		}

		// Bytes 21 to 28 hold the card's cryptogram, compared with one computed locally under
		// KDF_CARD_CRYPTOGRAM.
		byte[] check_cryt = Arrays.copyOfRange(response, 21, 29);

		byte[] calculatedCryptogram = null;

		try {
			calculatedCryptogram = computeCryptogram(macKey, KDF_CARD_CRYPTOGRAM);
		} catch (Exception e) {
			throw new JCException(-5, null, "could not Calculate Card Cryptogram.");
		}

		if (JCUtil.cmp(check_cryt, 0, calculatedCryptogram, 0, 8) != 0) {
			throw new JCException(-5, response, "Card cryptogram invalid");
		}

		try {
			// The 8-byte host cryptogram is kept for the EXTERNAL AUTHENTICATE command.
			hostCryptogram = computeCryptogram(macKey, KDF_HOST_CRYPTOGRAM);
		} catch (Exception e) {
			throw new JCException(-5, null, "could not Calculate Host Cryptogram.");
		}

		sessionMode = 22;
		sessionState = 1;
	}

	/**
	 * Sends 0x84 0x82 with P1 = level. messageMode is forced to APDU_CMAC first, so this command
	 * is only MACed whatever level is asked for; level takes effect only after a 0x9000 reply.
	 */
	@Override
	public void externalAuthenticate(int level) {
		messageMode = APDU_CMAC;
		if (this.hostCryptogram == null) {
			throw new JCException(-7, null, "No previous initialize update");
		}
		this.applet.setHeader(132, 130, level, 0);
		this.applet.apdu[4] = 16;
		System.arraycopy(this.hostCryptogram, 0, this.applet.apdu, 5, this.hostCryptogram.length);

		// MAC chaining value starts from zero
		this.macChainingValue = ZERO_BLOCK;

		// Lc is 8 and there is no Le; sessionState is still 1 here, so the 16 written at offset 4
		// stays.
		JCUtil.check9000(sendAPDU(this.hostCryptogram.length, -1));

		sessionState = 2;
		messageMode = level;
		// The first command sent at an encryption level uses counter 1.
		encryptionCounter = 1L;
	}

	/**
	 * Reads hostChallenge and cardChallenge through getChallengeContext, so both must be set
	 * before this call. Slot 0 is ENC, slot 1 MAC and slot 2 DEK.
	 */
	protected void deriveSessionKeys(OPKey[] keys) throws Exception {
		int ENC_KEY_INDEX = 0;
		int MAC_KEY_INDEX = 1;
		int DEK_KEY_INDEX = 2;

		// The DEK is used as stored, not derived.
		this.dekKey = keys[DEK_KEY_INDEX].getMaterial();

		this.macKey = deriveKey(KDF_MAC_KEY, keys[MAC_KEY_INDEX].getMaterial());
		this.encKey = deriveKey(KDF_ENC_KEY, keys[ENC_KEY_INDEX].getMaterial());
		this.rmacKey = deriveKey(KDF_RMAC_KEY, keys[MAC_KEY_INDEX].getMaterial());
	}

	/**
	 * Key ids 1, 2 and 3 of the key set fill slots 0, 1 and 2, in the order deriveSessionKeys
	 * expects.
	 */
	@Override
	OPKey[] getSCPKeys(int keySetVersion, boolean isDefault) {
		OPKey[] keys = new OPKey[3];
		if (isDefault) {
			try {
				keys[0] = this.applet.appletKeys.getKey(keySetVersion, 1);
				keys[1] = this.applet.appletKeys.getKey(keySetVersion, 2);
				keys[2] = this.applet.appletKeys.getKey(keySetVersion, 3);
			} catch (JCException je) {
				byte[] key;
				try {
					key = JCInfo.toByteArray(this.applet.getCard().getInfo().findString("cminitkey"));
				} catch (Exception ie) {
					key = defaultKey;
				}
				keys[0] = new OPKey(255, 1, 136, key);
				keys[1] = keys[0];

				keys[2] = keys[1];
			}
		} else {
			keys[0] = this.applet.appletKeys.getKey(keySetVersion, 1);
			keys[1] = this.applet.appletKeys.getKey(keySetVersion, 2);
			keys[2] = this.applet.appletKeys.getKey(keySetVersion, 3);
		}

		// All three keys must be AES; a non-AES key throws before any derivation.
		if (!((OPKey) keys[0]).isAESKey()) {
			throw new JCException(-3, null, "Keys in keySet " + keySetVersion + " must be AES keys !");
		}
		if (!((OPKey) keys[1]).isAESKey()) {
			throw new JCException(-3, null, "Keys in keySet " + keySetVersion + " must be AES keys !");
		}
		if (!((OPKey) keys[2]).isAESKey()) {
			throw new JCException(-3, null, "Keys in keySet " + keySetVersion + " must be AES keys !");
		}
		return keys;
	}

	/**
	 * The arguments are not used. It needs an established session and sends header 0x84 0x7A, P1
	 * 0x10, P2 0x01 with no data through sendAPDU, so it is wrapped at the current level.
	 */
	@Override
	public void beginRMACSession(int mechanism, byte[] needReceipt, int authenticated, int implicitly) {
		if (sessionState != 2) {
			throw new JCException(-7, null, "SCP secure session not established");
		}
		this.applet.setHeader(132, 122, 16, 1);
		JCUtil.check9000(sendAPDU(-1, -1));
	}

	/**
	 * Sends header 0x84 0x78, P1 0, P2 3 with no data through sendAPDU at the current level.
	 */
	@Override
	public void endRMACSession() {
		if (sessionState != 2) {
			throw new JCException(-7, null, "SCP secure session not established");
		}
		this.applet.setHeader(132, 120, 0, 3);
		JCUtil.check9000(sendAPDU(-1, -1));
	}

	/**
	 * keySet is left unchanged. Because hostCryptogram becomes null, a new INITIALIZE UPDATE is
	 * needed before external authentication can run again.
	 */
	@Override
	public void flush() {
		this.dekKey = null;
		this.rmacKey = null;
		this.encKey = null;
		this.macKey = null;
		this.hostCryptogram = null;
		this.messageMode = APDU_PLAIN;
		this.dekOpKey = null;

		// Session secrets are dropped and the chaining value is zeroed in place. scpVersion is also
		// reset to 0, which lies outside the range setSCP accepts.
		JCUtil.arrayFill(this.macChainingValue, 0, 16, (byte) 0);
		JCUtil.arrayFill(this.rmacIcv, 0, 8, (byte) 0);
		sessionState = 0;
		sessionMode = 0;
		scpVersion = 0;
		derivationContext = null;

		this.encryptionCounter = 0L;
	}

	/**
	 * Returns the 8-byte host challenge followed by the 8-byte card challenge; every key and
	 * cryptogram derivation uses these 16 bytes as context.
	 */
	private byte[] getChallengeContext() {
		byte[] context = new byte[this.hostChallenge.length + this.cardChallenge.length];
		System.arraycopy(this.hostChallenge, 0, context, 0, this.hostChallenge.length);
		System.arraycopy(this.cardChallenge, 0, context, this.hostChallenge.length, this.cardChallenge.length);
		return context;
	}

	/**
	 * The static key's byte length becomes the session key's length, so a 16-byte key yields a
	 * 16-byte key derived with L = 128 bits.
	 */
	private byte[] deriveKey(byte derivationConstant, byte[] derivationKey) throws Exception {
		short derivedKeyBits = (short) derivationKey.length;
		byte[] derivedHostChallenge = getChallengeContext();
		byte[] derivedKeyMaterial = deriveKeyMaterial(derivationConstant, derivedHostChallenge, derivationKey, derivedKeyBits);
		return derivedKeyMaterial;
	}

	/**
	 * Builds 16 bytes of fixed input followed by the context and takes AES-CMACs under
	 * derivationKey, in one or two blocks depending on the requested length in bytes.
	 */
	private byte[] deriveKeyMaterial(byte derivationConstant, byte[] context, byte[] derivationKey, short derivedKeyBits) throws Exception {
		byte[] temp = new byte[derivedKeyBits];
		short nist_Key_Bits = (short) (derivedKeyBits * 8);

		byte[] nist_key_bits = null;
		try {
			nist_key_bits = CardHelper.shortToBytes(nist_Key_Bits);
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] nist_derivationIV = new byte[16 + context.length];

		byte[] derivationData = nist_derivationIV;
		// Bytes 0 to 10 and byte 12 stay zero; byte 11 carries the KDF_ constant.
		derivationData[11] = derivationConstant;

		// Bytes 13 and 14 carry the output length in bits: 128 for a 16-byte key, 64 for an 8-byte
		// cryptogram.
		derivationData[13] = nist_key_bits[0];
		derivationData[14] = nist_key_bits[1];

		// Byte 15 is the block counter, 1 for the first CMAC block.
		derivationData[15] = 1;

		System.arraycopy(context, 0, derivationData, 16, context.length);

		byte[] derivedKeyMaterial1 = aesCmac(derivationData, derivationKey);

		byte[] derivedKeyMaterial = temp;

		// For 8 or 16 bytes one block suffices; for 24 or 32 bytes a second block is computed with
		// counter 2 and its first 8 or 16 bytes are appended.
		switch (derivedKeyBits) {
		case 8:
			derivedKeyMaterial = temp;
			System.arraycopy(derivedKeyMaterial1, 0, derivedKeyMaterial, 0, 8);
			break;
		case 16:
			derivedKeyMaterial = temp;
			System.arraycopy(derivedKeyMaterial1, 0, derivedKeyMaterial, 0, 16);
			break;
		case 24:
			derivedKeyMaterial = temp;
			System.arraycopy(derivedKeyMaterial1, 0, derivedKeyMaterial, 0, 16);
			derivationData[15] = 2;

			byte[] derivedKeyMaterialToAppend = aesCmac(derivationData, derivationKey);

			System.arraycopy(derivedKeyMaterialToAppend, 0, derivedKeyMaterial, 16, 8);
			break;
		case 32:
			derivedKeyMaterial = temp;
			System.arraycopy(derivedKeyMaterial1, 0, derivedKeyMaterial, 0, 16);
			derivationData[15] = 2;

			derivedKeyMaterialToAppend = aesCmac(derivationData, derivationKey);
			System.arraycopy(derivedKeyMaterialToAppend, 0, derivedKeyMaterial, 16, 16);
		}

		return derivedKeyMaterial;
	}

	/**
	 * Block-aligned data is MACed as is; other data is first padded with padCommand, and
	 * macGeneration is told which case applies through its boolean argument.
	 */
	private byte[] generateMac(byte[] key, byte[] data) throws Exception {
		byte[] e_mac = null;

		try {
			if (data.length % 16 == 0) {
				e_mac = CMACCalculator.macGeneration(key, data, false);
			} else {
				data = padCommand(data);
				e_mac = CMACCalculator.macGeneration(key, data, true);
			}
		} catch (Exception e) {
			// The error is logged to the shell and rethrown, so callers still see the exception.
			JCShell.error(e.getMessage());
			throw e;
		}
		return e_mac;
	}

	/**
	 * AES-CMAC of the message, padded first when it is not block aligned.
	 */
	public byte[] make_cmac_cro(byte[] sessionKey, byte[] message) throws Exception {
		return generateMac(sessionKey, message);
	}

	/**
	 * BouncyCastle AES-CMAC with a 128-bit tag, so the result is always 16 bytes; the key's length
	 * picks the AES variant.
	 */
	private byte[] aesCmac(byte[] message, byte[] key) {
		byte[] newMessage = new byte[16];
		KeyParameter uKey = new KeyParameter(key);
		AESEngine engine = new AESEngine();
		Mac cmac = new CMac(engine, 128);
		cmac.init(uKey);
		cmac.update(message, 0, message.length);
		cmac.doFinal(newMessage, 0);
		return newMessage;
	}

	/**
	 * An 8-byte output with L = 64 bits: one CMAC block truncated to its first 8 bytes.
	 */
	private byte[] computeCryptogram(byte[] sessionMacKey, byte K_id) throws Exception {
		return deriveKeyMaterial(K_id, getChallengeContext(), sessionMacKey, (short) 8);
	}

	public byte[] calculateCryptogramCRO(byte[] sessionMacKey, byte K_id) throws Exception {
		return computeCryptogram(sessionMacKey, K_id);
	}

	/**
	 * Replaces the chaining value with the full 16-byte MAC of the old chaining value followed by
	 * header, and returns its first 8 bytes as the C-MAC; each call therefore depends on every
	 * earlier one.
	 */
	private byte[] generateChainedCmac(byte[] sessionMacKey, byte[] header) throws Exception {
		this.macChainingValue = generateMac(sessionMacKey, CardHelper.concat(this.macChainingValue, header));
		byte[] newCmac = CardHelper.copyRange(this.macChainingValue, 0, 8);
		return newCmac;
	}

	public byte[] generate_apdu_command_mac_cro(byte[] sessionMacKey, byte[] message) throws Exception {
		return generateChainedCmac(sessionMacKey, message);
	}

	/**
	 * Returns the live session key arrays, ordered ENC, MAC, DEK, R-MAC; the 16-byte arrays
	 * created by new byte[4][16] are replaced.
	 */
	@Override
	public byte[][] getSessionKeys() {
		byte[][] theKeys = new byte[4][16];
		theKeys[0] = this.encKey;
		theKeys[1] = this.macKey;
		theKeys[2] = this.dekKey;
		theKeys[3] = this.rmacKey;
		return theKeys;
	}

	/**
	 * Encrypts with the DEK after checkData; mode is matched without regard to case, and null or
	 * any other mode throws.
	 */
	@Override
	public byte[] encryptSensitiveData(byte[] data, String mode) throws Exception {
		if ((mode != null) && (mode.equalsIgnoreCase("ECB"))) {
			return this.cryptoUtils.aesEncryptECB(this.dekKey, this.cryptoUtils.checkData(data));
		}
		if ((mode != null) && (mode.equalsIgnoreCase("CBC"))) {
			return this.cryptoUtils.aesEncryptCBC(this.dekKey, this.cryptoUtils.checkData(data));
		}
		throw new JCException(-3, null, "Unsupported mode " + mode + " for Sensitive data encryption in SCP02");
	}

	/**
	 * Pads with 0x80 and encrypts under encKey, taking the IV from the current counter exactly as
	 * command encryption does.
	 */
	@Override
	public byte[] encryptData(byte[] data) throws Exception {
		byte[] paddedCmdCRO = getPaddedCmdCRO(data);
		byte[] ctr = new byte[16];

		BigInteger counterBlock = BigInteger.valueOf(this.encryptionCounter);

		byte[] tmp = counterBlock.toByteArray();

		if (tmp.length > 16) {
			throw new JCException(-8, this.applet.apdu, "Reached limit in encryptData()");
		}

		int stop = 16 - tmp.length;
		int j = 0;
		for (int i = stop; i < 16; i++) {
			ctr[i] = tmp[j];
			j++;
		}

		try {
			byte[] iv = this.cryptoUtils.aesEncryptECB(this.encKey, ctr);

			IvParameterSpec ivps = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(1, new SecretKeySpec(this.encKey, "AES"), ivps);
			byte[] e_mac = cipher.doFinal(paddedCmdCRO);

			// The counter advances only after a successful encryption, so a failure leaves it
			// unchanged.
			this.encryptionCounter += 1L;

			return e_mac;
		} catch (Exception e) {
			throw new JCException(-8, null, "Could not encrypt cmd in encryptData()");
		}
	}

	/**
	 * Changes the caller's header array in place, then MACs wrappedData followed by the header
	 * without the chaining value and returns the first 8 bytes.
	 */
	public byte[] calculateCmac(byte[] key, byte[] wrappedHeader, byte[] wrappedData) throws Exception {
		byte[] header = wrappedHeader;
		// Clears bits 0x03 and 0x08 and sets 0x04 in the class byte: 0x80 becomes 0x84, and 0x8B
		// also becomes 0x84.
		header[0] = ((byte) (header[0] & 0xFFFFFFFC & 0xFFFFFFF7 | 0x4));
		byte[] fullCryptogram = make_cmac_cro(key, CardHelper.concat(wrappedData, header));
		return CardHelper.copyRange(fullCryptogram, 0, 8);
	}

	/**
	 * Decrypts a response body under encKey with the IV from counter minus one and 0x80 in byte 0,
	 * matching sendAPDU. The padding is left on, and data must be a multiple of 16 bytes or the
	 * cipher throws.
	 */
	@Override
	public byte[] decryptData(byte[] data) throws Exception {
		byte[] paddedCmdCRO = data;
		byte[] ctr = new byte[16];

		BigInteger counterBlock = BigInteger.valueOf(this.encryptionCounter - 1L);

		byte[] tmp = counterBlock.toByteArray();

		if (tmp.length > 16) {
			throw new JCException(-8, this.applet.apdu, "Reached limit in encryptData()");
		}

		int stop = 16 - tmp.length;
		int j = 0;
		for (int i = stop; i < 16; i++) {
			ctr[i] = tmp[j];
			j++;
		}

		ctr[0] = -128;
		try {
			byte[] iv = this.cryptoUtils.aesEncryptECB(this.encKey, ctr);

			IvParameterSpec ivps = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(2, new SecretKeySpec(this.encKey, "AES"), ivps);
			byte[] e_mac = cipher.doFinal(paddedCmdCRO);

			return e_mac;
		} catch (Exception e) {
			throw new JCException(-8, null, "Could not encrypt cmd in encryptData()");
		}
	}

	/**
	 * Chained: it updates macChainingValue just as a sent command would.
	 */
	@Override
	public byte[] calculateCMAC(byte[] wrappedData) {
		try {
			return generate_apdu_command_mac_cro(this.macKey, wrappedData);
		} catch (Exception e) {
			throw new JCException(-8, null, "Error in calculating C-MAC. ");
		}
	}

	/**
	 * Unchained: macChainingValue is neither read nor changed, but wrappedHeader[0] is rewritten.
	 */
	@Override
	public byte[] calculateCMAC(byte[] wrappedHeader, byte[] wrappedData) {
		try {
			return calculateCmac(this.macKey, wrappedHeader, wrappedData);
		} catch (Exception e) {
			throw new JCException(-8, null, "Error in calculating C-MAC. ");
		}
	}

	/**
	 * Builds, without sending, a 21-byte EXTERNAL AUTHENTICATE: 0x84 0x82, level, 0, Lc 16, the
	 * 8-byte host cryptogram and an 8-byte C-MAC chained from zero. The caller sends it and passes
	 * the reply to processExternalAuthenticationAPDUResponse.
	 */
	@Override
	public byte[] getExternalAuthenticationAPDU(int level) {
		byte[] cApdu = null;
		messageMode = APDU_CMAC;
		if (this.hostCryptogram == null) {
			throw new JCException(-7, null, "No previous initialize update");
		}
		cApdu = new byte[5 + this.hostCryptogram.length + 8];
		cApdu[0] = -124;
		cApdu[1] = -126;
		cApdu[2] = (byte) level;
		cApdu[3] = 0;

		cApdu[4] = 16;
		// Kept so that processExternalAuthenticationAPDUResponse can switch messageMode to this
		// level.
		this.authParam = level;
		System.arraycopy(this.hostCryptogram, 0, cApdu, 5, this.hostCryptogram.length);

		// MAC chaining value starts from zero
		this.macChainingValue = ZERO_BLOCK;

		byte[] temp = new byte[5 + this.hostCryptogram.length];

		System.arraycopy(cApdu, 0, temp, 0, temp.length);

		byte[] cmac = null;
		try {
			cmac = calculateCMAC(temp);
		} catch (Exception e) {
			throw new JCException(-5, null, "Could not encrypt cmd");
		}

		System.arraycopy(cmac, 0, cApdu, temp.length, cmac.length);

		// The counter is set before the reply arrives, so the first encrypted command after the
		// exchange uses counter 1.
		this.encryptionCounter = 1L;

		return cApdu;
	}

	/**
	 * Only a 0x9000 reply establishes the session and applies the level stored in authParam.
	 */
	@Override
	public void processExternalAuthenticationAPDUResponse(byte[] responseData) {
		JCUtil.check9000(responseData);

		sessionState = 2;
		messageMode = this.authParam;

		this.encryptionCounter = 1L;
	}
}
