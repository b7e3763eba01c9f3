/*
 * Wraps card commands in an SCP02 secure channel. It derives DES session keys from a static key
 * set and the card's sequence counter, checks the card cryptogram returned by initializeUpdate,
 * and builds the EXTERNAL AUTHENTICATE command. After that it adds a C-MAC, data encryption and
 * R-MAC checking to each outgoing command. Inherited fields carry the state between these steps:
 * the session keys, the C-MAC chain in icv, the R-MAC chain in rmacIcv and buffer, the messageMode
 * bit flags and sessionState. The explicit order is initializeUpdate (sessionState becomes 1),
 * then getExternalAuthenticationAPDU, then sendAPDU or sendExtendedLengthAPDU; in modes 0A, 0B, 1A
 * and 1B the first send with sessionState 0 opens the channel from the AID instead.
 */
package com.ibm.jc;

import com.ibm.jc.tools.CryptoUtils;
import com.ibm.jc.tools.CardHelper;
import com.nxp.exception.NXPCryptoException;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>This is protocol layer implementation of SCP 02.</p>
 * 
 * All message exchanges with the card are protected by SCP 02. 
 */
public class SCPversion02 extends SCP {
	
	/**
	 * Mode identifiers form a contiguous run from 3 to 10, and the range checks in the constructor
	 * and setSCP accept exactly SCP_02_04 through SCP_02_1B, so any added mode has to fit those
	 * bounds.
	 */
	public static final int SCP_02_04 = 3;
	public static final int SCP_02_05 = 4;
	public static final int SCP_02_0A = 5;
	public static final int SCP_02_0B = 6;
	public static final int SCP_02_14 = 7;
	public static final int SCP_02_15 = 8;
	public static final int SCP_02_1A = 9;
	public static final int SCP_02_1B = 10;
	
	/**
	 * This bit in messageMode turns on building and checking the R-MAC in both send methods, and
	 * beginRMACSession also passes it as P1.
	 */
	public static final int APDU_RMAC = 0x10; // Response MAC
	
	/**
	 * Supplies the triple-DES sensitive-data helpers; it stays null if its constructor throws,
	 * because both constructors only print the exception.
	 */
	private CryptoUtils cryptoUtils;
	
	
	/**
	 * For default: SCP 02 mode = 0x15
	 */
	public SCPversion02() {
		// The no-argument form runs SCP_02_15, whose C-MAC covers the already-marked header and
		// whose ICV is encrypted between commands once messageMode carries 0x80.
		scpVersion = SCP_02_15;
		try {
			cryptoUtils = new CryptoUtils();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public SCPversion02(int SCPmode) {
		// Accepts only the values 3 to 10: SCP_02_1B (10) passes, while 11 or 2 throws a
		// JCException with code -3.
		if (SCPmode < SCP_02_04 || SCPmode > SCP_02_1B)
			throw new JCException(-3, null, "Invalid SCP mode specified.");
		scpVersion = SCPmode;
		try {
			cryptoUtils = new CryptoUtils();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#setSCP(int)
	 */
	@Override
	public void setSCP(int SCPmode) {
		// Changes only the mode; the session keys, ICVs and sessionState are kept, so a
		// mid-session switch changes how the next command is MACed without deriving new keys.
		if (SCPmode < SCP_02_04 || SCPmode > SCP_02_1B)
			throw new JCException(-3, null, "Invalid SCP mode specified.");
		scpVersion = SCPmode;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#sendAPDU(int, int)
	 */
	@Override
	public byte[] sendAPDU(int lc, int le) {
		short chan;
		byte[] rsp, cryptogram;
		byte[] context;
		int keySetVersion;
		OPKey[] openKeys;
		int idx = 4;
		
		int rmacContSize = 4;

		// Implicit opening: with no session yet and one of the four modes 0A, 0B, 1A or 1B, the
		// channel is set up here from card data rather than through initializeUpdate, and this
		// runs once because sessionState becomes 2.
		if ((this.sessionState == 0) && 
				((scpVersion == SCP_02_0A) || (scpVersion == SCP_02_0B)||(scpVersion == SCP_02_1A)||(scpVersion == SCP_02_1B)) ) {
			keySetVersion = 0;
			// The caller's prepared command is set aside because the GET DATA calls and the ICV
			// padding below reuse applet.apdu; it is copied back before wrapping.
			byte[] staged = (byte[]) applet.apdu.clone();
			// Read the key information template to find the key set version
			applet.setHeader(0x80, 0xCA, 0x00, 0xE0);
			applet.apdu[4] = 0;
			rsp = applet.getCard().send(0, applet.apdu, 0, 5);
			// The key set version is read only from responses longer than 6 bytes, at offset 6
			// when the first byte is zero and 5 otherwise; a shorter response leaves version 0.
			if (rsp.length > 6)
				keySetVersion = rsp[rsp[0] == 0 ? 6 : 5] & 0xFF;
			// Although defaultKeySet is false, getSCPKeys still falls back to card or default key
			// material in modes 04, 0A, 14 and 1A when the key set is absent.
			openKeys = this.getSCPKeys(keySetVersion, false);
			
			// Get sequence number
			applet.setHeader(0x80, 0xCA, 0x00, 0xC1);
			applet.apdu[4] = 0;
			rsp = applet.getCard().send(0, applet.apdu, 0, 5);
			// The response must end in 9000 and hold at least 7 bytes, because the two counter
			// bytes used for derivation sit at offsets 3 and 4.
			JCUtil.check9000(rsp);
			if (rsp.length < 7)
				throw new JCException(-4, rsp, "Reading sequence counter failed.");
			
			// Session keys
			this.deriveSessionKeys(openKeys, rsp[3], rsp[4]);
			
			// The ICVs are MACs over the padded AID
			context = applet.getAID();
			System.arraycopy(context, 0, applet.apdu, 0, context.length);
			// Padding example: a 7-byte AID gets 0x80 at offset 7 and ends at idx 8, while a
			// 9-byte AID gets 0x80 at 9 and zeros up to idx 16.
			idx = context.length;
			applet.apdu[idx++] = (byte)0x80;
			while (idx % 8 != 0)
				applet.apdu[idx++] = 0;
			
			// Calculate the ICV for C-MAC
			JCUtil.arrayFill(icv, 0, 8, (byte)0);
			try {
				// Both chains start from a MAC of the same padded AID with a zero start value, the
				// C-MAC chain under macKey and the R-MAC chain under rmacKey, and each result
				// chains into the next command's MAC.
				icv = desCrypto.calculateCmac(CardHelper.copyRange(applet.apdu, 0, idx), macKey, icv);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate C-MAC.");
			} 				
			
			// Calculate the ICV for R-MAC
			rmacIcv = new byte[8];
			JCUtil.arrayFill(rmacIcv, 0, 8, (byte)0);
			try {
				rmacIcv = desCrypto.calculateCmac(CardHelper.copyRange(applet.apdu, 0, idx), rmacKey, rmacIcv);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}
			
			// The staged command comes back after the setup commands used the APDU buffer.
			System.arraycopy(staged, 0, applet.apdu, 0, staged.length);
			// 0x81 turns on the C-MAC (bit 0x01) and the ICV-encryption flag 0x80, and
			// sessionState 2 marks the channel as open.
			this.messageMode = 0x81;
			this.sessionState = 2;
			this.sessionMode = 0xd3;
		}

		// The R-MAC input is collected in buffer: the header with CLA forced to 0x80, then Lc and
		// the plain command data, copied here before the C-MAC and encryption change applet.apdu.
		// rmacContSize tracks its length, so lc 3 gives 4 + 1 + 3 = 8.
		if ((messageMode & APDU_RMAC) != 0) {
			if (buffer == null)
				buffer = new byte[600];
			// Channels 0 to 3 take the secure-messaging indication in CLA bit 0x04 and higher
			// channels in bit 0x20; every later header marking makes the same choice.
			if (applet.getCard().getChannel() < 4)
				applet.apdu[0] |= 0x04;
			else
				applet.apdu[0] |= 0x20;
			// If RMAC is requested, modify CLA, and move the APDU to the Rmac Buffer
			System.arraycopy(applet.apdu, 0, buffer, 0, 4);
			buffer[0] = (byte)0x80;
			
			if (lc >= 0) {
				buffer[rmacContSize] = (byte)lc;
				System.arraycopy(applet.apdu, 5, buffer, 5, lc);
				rmacContSize += 1 + lc;
			} else {
				// Without command data, a zero length byte still goes into the R-MAC input, so
				// that input always contains a length field.
				buffer[rmacContSize] = 0;
				rmacContSize += 1;
			}
		}

		
		// When a C-MAC or encryption is due, missing data becomes empty data, because the MAC
		// travels as command data and Lc must then be written.
		if (lc < 0) {
			if ((messageMode & 0x03) != 0)
				lc = 0;
		}

		// The limit is checked against the caller's raw length, before padding and before the 8
		// MAC bytes are added.
		if (lc > getMaxPayload()) {
			throw new JCException(-3, null, "Maximum command data length (" + lc + ") exceeded. Maximum allowed command data length = " + getMaxPayload());
		}
		
		if ((messageMode & 0x01) != 0) {
			if (macKey == null) {
				throw new JCException(-7, null, "No session key for C-MAC generation");
			} else {
				// The MAC input is the header plus data, padded with 0x80 and zeros to a multiple
				// of 8. lc 3 puts 0x80 at offset 8 and zeros up to idx 16; lc 11 puts 0x80 at 16
				// and zeros up to 24. Encryption padding or the MAC later overwrites this padding
				// in applet.apdu.
				idx = 5 + lc;
				applet.apdu[idx++] = (byte)0x80;
				while (idx % 8 != 0) 
					applet.apdu[idx++] = 0;
				
				// With flag 0x80 set and 0x40 clear, the previous C-MAC is DES-ECB encrypted under
				// the first 8 bytes of macKey before chaining (mode 2 uses the whole key), and
				// modes not listed chain it unchanged. Otherwise the chain restarts from zero and
				// 0x40 is cleared, so ICV encryption begins only with the following command.
				if (((messageMode & 0x80) != 0) && ((messageMode & 0x40) == 0)) {
					switch (scpVersion) {
						case SCP_02_14:
						case SCP_02_15:
						case SCP_02_1A:
						case SCP_02_1B:
							if (icv == null)
								icv = new byte[8];
							try {
								icv = desCrypto.encrypt(CardHelper.copyRange(macKey, 0, 8), 
									icv, "ECB", icv);
							} catch (NXPCryptoException e) {
								throw new JCException(-8, null, "Failed to encrypt ICV.");
							}
							break;
						case 2:
							try {
								icv = desCrypto.encrypt(macKey, icv, "ECB", icv);
							} catch (NXPCryptoException e) {
								throw new JCException(-8, null, "Failed to encrypt ICV.");
							}							
							break;
					}
				} else {
					icv = new byte[8];
					JCUtil.arrayFill(icv, 0, 8, (byte)0);
					messageMode &= ~0x40;
				}

				// These modes MAC the header as it will be sent, with the secure-messaging bit set
				// and Lc raised by 8 for the MAC. The modes handled after the MAC instead cover
				// the original CLA and plain Lc, and mark the header only afterwards.
				if ((scpVersion == 1) || (scpVersion == 2) || (scpVersion == SCP_02_04) || (scpVersion == SCP_02_05) || (scpVersion == SCP_02_14) || (scpVersion == SCP_02_15)) {
					if (applet.getCard().getChannel() < 4)
						applet.apdu[0] |= 0x04;
					else
						applet.apdu[0] |= 0x20;
					applet.apdu[4] = (byte)(lc + 8);
				} else
					applet.apdu[4] = (byte)lc;
				// The low two CLA bits, which carry the logical channel number, are cleared for
				// the MAC and restored afterwards, so the MAC does not depend on the channel.
				chan = (short)(applet.apdu[0] & 0xFF);
				applet.apdu[0] &= 0xFC;
				if (icv == null)
					icv = new byte[8];
				try {
					// The result becomes the new icv: it is appended below as this command's C-MAC
					// and is also the chaining value for the next command.
					icv = desCrypto.calculateCmac(CardHelper.copyRange(applet.apdu, 0, idx), macKey, icv);
				} catch (NXPCryptoException e) {
					throw new JCException(-8, null, "Failed to calculate C-MAC.");
				}
				applet.apdu[0] = (byte)chan;
				
				if ((scpVersion == SCP_02_0A) || (scpVersion == SCP_02_0B) || (scpVersion == SCP_02_1A) || (scpVersion == SCP_02_1B)) {
					if (applet.getCard().getChannel() < 4)
						applet.apdu[0] |= 0x04;
					else
						applet.apdu[0] |= 0x20;
					applet.apdu[4] = (byte)(lc + 8);
				}
			}
		}
		
		/* check if command data encryption is needed */
		if (((messageMode & 0x02) != 0) && (lc >= 0)) {
			// Encryption runs after the C-MAC, so the MAC covers the plain data. Padding is always
			// added, even when the length is already a multiple of 8: lc 5 becomes 8 and lc 8
			// becomes 16, and lc then holds the padded length.
			if (encKey == null)
				throw new JCException(-7, null, "No session key for command data encryption");
			applet.apdu[5 + lc++] = (byte)0x80;
			
			while (lc % 8 != 0)
				applet.apdu[5 + lc++] = 0;
			
			try {
				// The data is encrypted in CBC under encKey, and the ciphertext has the padded
				// length, so it replaces the data in place.
				cryptogram = desCrypto.encrypt(encKey, CardHelper.copyRange(applet.apdu, 5, lc), 
					"CBC");
				System.arraycopy(cryptogram, 0, applet.apdu, 5, cryptogram.length);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to encrypt APDU.");
			}
		}
		
		/* C-MAC */
		if ((messageMode & 0x01) != 0) {
			// The 8 MAC bytes follow the data, which may be encrypted: plain lc 3 gives Lc 11, and
			// encrypted lc 3 gives 8 + 8 = 16.
			System.arraycopy(icv, 0, applet.apdu, 5 + lc, 8);
			lc += 8;
		}
		
		if (lc >= 0)
			applet.apdu[4] = (byte)lc;
		
		// If lc is still negative (no data, no C-MAC and no encryption), only the 4 header bytes
		// are sent, plus Le if one is given.
		idx = lc < 0 ? 4 : 5 + lc;
		
		if (le >= 0) {
			applet.apdu[idx++] = (byte)le;
		}
		
		rsp = applet.getCard().send(0, applet.apdu, 0, idx);
		// With R-MAC on, a 9000 response needs at least 8 MAC bytes plus the status word;
		// responses that are only a status word return below without a check.
		if (((messageMode & APDU_RMAC) != 0) && (JCUtil.getStatus(rsp) == 0x9000) && (rsp.length < 10))
			throw new JCException(-7, null, "Malformed response, R-MAC expected");
		
		// A two-byte response carries no MAC, so it skips verification and returns exactly as
		// received.
		if (rsp.length == 2)
			return rsp;

		// check R-MAC if required
		if ((messageMode & APDU_RMAC) != 0) {
			if (rmacKey == null)
				throw new JCException(-7, null, "No session key for R-MAC verification");
			if (rsp.length < 10)
				throw new JCException(-7, null, "Malformed response, R-MAC expected");
			
			// The response part of the R-MAC input is: data length (response minus 8 MAC and 2
			// status bytes), the data, SW1 and SW2, then 0x80 and zero padding. A 14-byte response
			// adds 1 + 4 + 2 + 1 bytes to an 8-byte command part, 16 in all, so no zeros are
			// needed.
			buffer[rmacContSize++] = (byte)( rsp.length - 10);
			System.arraycopy(rsp, 0, buffer, rmacContSize, rsp.length - 10);
			rmacContSize += rsp.length - 10;
			buffer[rmacContSize++] = rsp[rsp.length - 2];
			buffer[rmacContSize++] = rsp[rsp.length - 1];
			buffer[rmacContSize++] = (byte)0x80;
			
			while (rmacContSize % 8 != 0)
				buffer[rmacContSize++] = 0;
			
			if (rmacIcv == null)
				rmacIcv = new byte[8];
			try {
				// Chaining from the previous rmacIcv under rmacKey makes each R-MAC depend on
				// every earlier one in the session, and the new value is kept even if the
				// comparison fails.
				rmacIcv = desCrypto.calculateCmac(CardHelper.copyRange(buffer, 0, rmacContSize), rmacKey, rmacIcv);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}					 
			
			// The expected R-MAC is the 8 bytes just before the status word.
			if (JCUtil.cmp(rmacIcv, 0, rsp, rsp.length - 10, 8) != 0) {
				throw new JCException(-5, rsp, "R-MAC invalid");
			}
			
			// remove MAC from response
			byte[] trsp = new byte[rsp.length - 8];
			// The caller gets the data and status word without the MAC, so a 14-byte response
			// becomes 6 bytes.
			System.arraycopy(rsp, 0, trsp, 0, rsp.length - 10);
			trsp[trsp.length - 2] = rsp[rsp.length - 2];
			trsp[trsp.length - 1] = rsp[rsp.length - 1];
			// The cast that follows requires the card's terminal to be a TraceJCTerminal,
			// otherwise a ClassCastException is thrown; the stripped response is recorded there as
			// the last response.
			rsp = trsp;
			
			((com.ibm.jc.terminal.TraceJCTerminal)applet.getCard().getTerminal()).setLastResponse(rsp);
		}
		return rsp;
	}
	

	
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#sendExtendedLengthAPDU(int, int)
	 */
	@Override
	public byte[] sendExtendedLengthAPDU(int lc, int le) {
		short chan;
		byte[] rsp, cryptogram;
		byte[] context;
		int keySetVersion;
		OPKey[] openKeys;
		int idx = 4;
		
		int rmacContSize = 4;

		// This is the same implicit opening as in sendAPDU, but applet.apdu serves as scratch and
		// is not restored, because the outgoing command lives in applet.extLenApdu.
		if ((this.sessionState == 0) && 
				((scpVersion == SCP_02_0A) || (scpVersion == SCP_02_0B)||(scpVersion == SCP_02_1A)||(scpVersion == SCP_02_1B)) ) {
			keySetVersion = 0;
			// Read the key information template to find the key set version
			applet.setHeader(0x80, 0xCA, 0x00, 0xE0);
			applet.apdu[4] = 0;
			rsp = applet.getCard().send(0, applet.apdu, 0, 5);
			if (rsp.length > 6)
				keySetVersion = rsp[rsp[0] == 0 ? 6 : 5] & 0xFF;
			openKeys = this.getSCPKeys(keySetVersion, false);
			
			// Get sequence number
			applet.setHeader(0x80, 0xCA, 0x00, 0xC1);
			applet.apdu[4] = 0;
			rsp = applet.getCard().send(0, applet.apdu, 0, 5);
			JCUtil.check9000(rsp);
			if (rsp.length < 7)
				throw new JCException(-4, rsp, "Reading sequence counter failed.");
			
			// Session keys
			this.deriveSessionKeys(openKeys, rsp[3], rsp[4]);
			
			// The ICVs are MACs over the padded AID
			context = applet.getAID();
			System.arraycopy(context, 0, applet.apdu, 0, context.length);
			idx = context.length;
			applet.apdu[idx++] = (byte)0x80;
			while (idx % 8 != 0)
				applet.apdu[idx++] = 0;
			
			// Calculate the ICV for C-MAC
			JCUtil.arrayFill(icv, 0, 8, (byte)0);
			try {
				icv = desCrypto.calculateCmac(CardHelper.copyRange(applet.apdu, 0, idx), macKey, icv);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate C-MAC.");
			} 				
			
			// Calculate the ICV for R-MAC
			rmacIcv = new byte[8];
			JCUtil.arrayFill(rmacIcv, 0, 8, (byte)0);
			try {
				rmacIcv = desCrypto.calculateCmac(CardHelper.copyRange(applet.apdu, 0, idx), rmacKey, rmacIcv);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}
			
			this.messageMode = 0x81;
			this.sessionState = 2;
			this.sessionMode = 0xd3;
		}

		if ((messageMode & APDU_RMAC) != 0) {
			// The R-MAC buffer grows to at least 600 bytes or 7 + lc, whichever is larger, since
			// extended command data can exceed the short-form capacity.
			if (buffer == null || buffer.length < 7 + lc)
				buffer = new byte[Math.max(600, 7 + lc)];
			if (applet.getCard().getChannel() < 4)
				applet.extLenApdu[0] |= 0x04;
			else
				applet.extLenApdu[0] |= 0x20;
			// If RMAC is requested, modify CLA, and move the APDU to the Rmac Buffer
			System.arraycopy(applet.extLenApdu, 0, buffer, 0, 4);
			buffer[0] = (byte)0x80;
			
			if (lc >= 0) {
				// The extended header ends at offset 7, so setApduLength fills the length field
				// and the plain data is copied from offset 7 to offset 7.
				setApduLength(buffer, lc);
				System.arraycopy(applet.extLenApdu, 7, buffer, 7, lc);
				rmacContSize += 3 + lc; // 3 is to include Lc size. Lc in apdu seems to take 3 bytes instead of 1.
			} else {
				// Without data, a single zero byte stands in for Lc, just as in the short form.
				buffer[4] = 0;
				rmacContSize += 1;
			}
		}

		
		if (lc < 0) {
			if ((messageMode & 0x03) != 0)
				lc = 0;
		}

		// The extended payload limit applies here, checked before padding and before the MAC bytes
		// are added.
		if (lc > getMaxPayLoadForExtendedLengthApdu()) {
			throw new JCException(-3, null, "Maximum command data length (" + lc + ") exceeded. Maximum allowed command data length = " + getMaxPayLoadForExtendedLengthApdu());
		}
		
		if ((messageMode & 0x01) != 0) {
			if (macKey == null) {
				throw new JCException(-7, null, "No session key for C-MAC generation");
			} else {
				// Padding works as in the short form but starts after the 7-byte header: lc 3 puts
				// 0x80 at offset 10 and zeros up to 16.
				idx = 7 + lc;
				applet.extLenApdu[idx++] = (byte)0x80;
				while (idx % 8 != 0) 
					applet.extLenApdu[idx++] = 0;
				
				if (((messageMode & 0x80) != 0) && ((messageMode & 0x40) == 0)) {
					switch (scpVersion) {
						case SCP_02_14:
						case SCP_02_15:
						case SCP_02_1A:
						case SCP_02_1B:
							if (icv == null)
								icv = new byte[8];
							try {
								icv = desCrypto.encrypt(CardHelper.copyRange(macKey, 0, 8), 
									icv, "ECB", icv);
							} catch (NXPCryptoException e) {
								throw new JCException(-8, null, "Failed to encrypt ICV.");
							}
							break;
						case 2:
							try {
								icv = desCrypto.encrypt(macKey, icv, "ECB", icv);
							} catch (NXPCryptoException e) {
								throw new JCException(-8, null, "Failed to encrypt ICV.");
							}							
							break;
					}
				} else {
					icv = new byte[8];
					JCUtil.arrayFill(icv, 0, 8, (byte)0);
					messageMode &= ~0x40;
				}

				if ((scpVersion == 1) || (scpVersion == 2) || (scpVersion == SCP_02_04) || (scpVersion == SCP_02_05) || (scpVersion == SCP_02_14) || (scpVersion == SCP_02_15)) {
					if (applet.getCard().getChannel() < 4)
						applet.extLenApdu[0] |= 0x04;
					else
						applet.extLenApdu[0] |= 0x20;
					// setApduLength takes the place of the single Lc byte; which modes mark the
					// header before or after the MAC is the same as in sendAPDU.
					setApduLength(applet.extLenApdu,lc + 8);
				} else
					setApduLength(applet.extLenApdu, lc);
				chan = (short)(applet.extLenApdu[0] & 0xFF);
				applet.extLenApdu[0] &= 0xFC;
				if (icv == null)
					icv = new byte[8];
				try {
					icv = desCrypto.calculateCmac(CardHelper.copyRange(applet.extLenApdu, 0, idx), macKey, icv);
				} catch (NXPCryptoException e) {
					throw new JCException(-8, null, "Failed to calculate C-MAC.");
				}
				applet.extLenApdu[0] = (byte)chan;
				
				if ((scpVersion == SCP_02_0A) || (scpVersion == SCP_02_0B) || (scpVersion == SCP_02_1A) || (scpVersion == SCP_02_1B)) {
					if (applet.getCard().getChannel() < 4)
						applet.extLenApdu[0] |= 0x04;
					else
						applet.extLenApdu[0] |= 0x20;
					setApduLength(applet.extLenApdu, lc + 8);
				}
			}
		}
		
		/* check if command data encryption is needed */
		if (((messageMode & 0x02) != 0) && (lc >= 0)) {
			if (encKey == null)
				throw new JCException(-7, null, "No session key for command data encryption");
			// Data padding and in-place CBC encryption match sendAPDU, with every offset shifted
			// by the two extra length bytes.
			applet.extLenApdu[7 + lc++] = (byte)0x80;
			
			while (lc % 8 != 0)
				applet.extLenApdu[7 + lc++] = 0;
			
			try {
				cryptogram = desCrypto.encrypt(encKey, CardHelper.copyRange(applet.extLenApdu, 7, lc), 
					"CBC");
				System.arraycopy(cryptogram, 0, applet.extLenApdu, 7, cryptogram.length);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to encrypt APDU.");
			}
		}
		
		/* C-MAC */
		if ((messageMode & 0x01) != 0) {
			System.arraycopy(icv, 0, applet.extLenApdu, 7 + lc, 8);
			lc += 8;
		}
		
		if (lc >= 0)
			setApduLength(applet.extLenApdu, lc);
		
		// With no data, only the 4 header bytes precede any Le.
		idx = lc < 0 ? 4 : 7 + lc;
		
		// writeLength returns the index just past what it wrote; after an Lc, subtracting 1 drops
		// the last written byte so that only two Le bytes are sent.
		if (le >= 0) {
			// 00 Le1 Le2 alone, Le1 Le2 after an Lc (the first two bytes of le << 8)
			idx = lc < 0 ? writeLength(applet.extLenApdu, idx, le) : writeLength(applet.extLenApdu, idx, le << 8) - 1;
		}
		
		rsp = applet.getCard().send(0, applet.extLenApdu, 0, idx);
		if (((messageMode & APDU_RMAC) != 0) && (JCUtil.getStatus(rsp) == 0x9000) && (rsp.length < 10))
			throw new JCException(-7, null, "Malformed response, R-MAC expected");
		
		if (rsp.length == 2)
			return rsp;

		// check R-MAC if required
		if ((messageMode & APDU_RMAC) != 0) {
			if (rmacKey == null)
				throw new JCException(-7, null, "No session key for R-MAC verification");
			if (rsp.length < 10)
				throw new JCException(-7, null, "Malformed response, R-MAC expected");
			
			// Extended responses can be long, so the buffer is first grown to hold the command
			// part, the whole response and room for the length byte and padding.
			if (buffer.length < rmacContSize + rsp.length + 8)
				buffer = Arrays.copyOf(buffer, rmacContSize + rsp.length + 8);
			buffer[rmacContSize++] = (byte)( rsp.length - 10);
			System.arraycopy(rsp, 0, buffer, rmacContSize, rsp.length - 10);
			rmacContSize += rsp.length - 10;
			buffer[rmacContSize++] = rsp[rsp.length - 2];
			buffer[rmacContSize++] = rsp[rsp.length - 1];
			buffer[rmacContSize++] = (byte)0x80;
			
			while (rmacContSize % 8 != 0)
				buffer[rmacContSize++] = 0; // Padding till Multiple of 8 bytes.
			if (rmacIcv == null)
				rmacIcv = new byte[8];
			try {
				rmacIcv = desCrypto.calculateCmac(CardHelper.copyRange(buffer, 0, rmacContSize), rmacKey, rmacIcv);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}					 
			
			if (JCUtil.cmp(rmacIcv, 0, rsp, rsp.length - 10, 8) != 0) {
				throw new JCException(-5, rsp, "R-MAC invalid");
			}
			
			// remove R-MAC from response
			byte[] trsp = new byte[rsp.length - 8];
			System.arraycopy(rsp, 0, trsp, 0, rsp.length - 10);
			trsp[trsp.length - 2] = rsp[rsp.length - 2];
			trsp[trsp.length - 1] = rsp[rsp.length - 1];
			rsp = trsp;
			
			((com.ibm.jc.terminal.TraceJCTerminal)applet.getCard().getTerminal()).setLastResponse(rsp);
		}
		return rsp;
	}
	
	

	/**
	 * Splits message into everything before its last 8 bytes and that last block, with key1 taken
	 * from keyBytes[0..8) and key2 from [8..16). It returns the last block after DES encrypt with
	 * key1, decrypt with key2 and encrypt with key1, each cipher initialised with icvbuf as its
	 * CBC IV. Any exception leaves the result null.
	 */
	private byte[] computeRetailMac(byte[] message, byte[] keyBytes, byte[] icvbuf) 
			{
		byte[] resultBytes = null;

		try {
			/* 
			 * As part of retail mac, stripping the last block (i.e., 8bytes) out.
			 */

			/*
		     * -Encrypt with key1. 
		     * -Decrypt with key2.
		     * -Encrypt with key1.
		     */
		    //Get key1
			byte[] dataToBeDecrypted = CardHelper.copyRange(message, message.length-8, 8);
			
			byte[] messageBufferAlongWithoutLastBlock = CardHelper.copyRange(message, 0, message.length-8); // Buffer along with DES padding of 80 followed by zeros.		    
			
			byte[] keyValue1 = Arrays.copyOf(keyBytes, 8); 
			
			// Get key2
			byte[] keyValue2 = Arrays.copyOfRange(keyBytes, 8, 16);
			
			//a. Encrypt Key1
			SecretKeySpec aesKeySpecKey1 = new SecretKeySpec(keyValue1, "DES"); 
			javax.crypto.Cipher cipherKey1 = javax.crypto.Cipher.getInstance("DES/CBC/NoPadding");
			javax.crypto.spec.IvParameterSpec ivSpecAesKey1 = new javax.crypto.spec.IvParameterSpec(icvbuf);  
			cipherKey1.init(javax.crypto.Cipher.ENCRYPT_MODE, aesKeySpecKey1, ivSpecAesKey1);
			
			//b. Decrypt Key2
			SecretKeySpec aesKeySpecKey2 = new SecretKeySpec(keyValue2, "DES"); 
			javax.crypto.Cipher cipherKey2 = javax.crypto.Cipher.getInstance("DES/CBC/NoPadding");
			javax.crypto.spec.IvParameterSpec ivSpecAesKey2 = new javax.crypto.spec.IvParameterSpec(icvbuf); 
			cipherKey2.init(javax.crypto.Cipher.DECRYPT_MODE, aesKeySpecKey2, ivSpecAesKey2);
			
			cipherKey1.doFinal(messageBufferAlongWithoutLastBlock);
			//c. Encrypt Key1, decrypt Key2, encrypt Key1 on the last block
			resultBytes = cipherKey1.doFinal(cipherKey2.doFinal(cipherKey1.doFinal(dataToBeDecrypted)));
			} catch(Exception e) {
			}
				return resultBytes;
			
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#beginRMACSession(int)
	 */
	@Override
	public void beginRMACSession(int mode, byte[] data, int off, int len) {
		// A session must exist (sessionState not 0); mode 0x10 requests R-MAC and 0 requests none.
		if (sessionState == 0)
			throw new JCException(-7, null, "Secure channel (SCP 02) required.");
		if ((mode != APDU_RMAC) && (mode != 0))
			throw new JCException(-3, null, "Invalid security level, R-MAC or non expected.");
		// The header carries P1 = mode and P2 = 1; optional data goes to offset 5, and len -1
		// tells sendAPDU there is no data.
		applet.setHeader(0x80, 0x7A, mode, 1);
		
		if ((data != null) && (len > 0)) {
			System.arraycopy(data, off, applet.apdu, 5, len);
		} else
			len = -1;
		// The command goes out under the current messageMode, and the R-MAC bit is set only after
		// a 9000, so this command's own response is not R-MAC checked and a failure leaves R-MAC
		// off.
		JCUtil.check9000(sendAPDU(len, -1));
		if (mode == APDU_RMAC)
			messageMode |= APDU_RMAC;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#endRMACSession()
	 */
	@Override
	public void endRMACSession() {
		if (sessionState == 0)
			throw new JCException(-7, null, "Command not allowed, no secure channel.");
		applet.setHeader(0x80, 0x78, 0, 3);
		int savedSecLevel = messageMode;
		// The R-MAC bit is forced on so that the response to this closing command is verified; any
		// JCException restores the previous mode, and success switches R-MAC off.
		messageMode |= APDU_RMAC;
		try {
			JCUtil.check9000(sendAPDU(-1, 0));
		} catch (JCException e) {
			messageMode = savedSecLevel;
			throw e;
		}
		messageMode &= ~ APDU_RMAC;
	}
	
	/**
	 * Each 16-byte derivation block holds two constant bytes that pick the key, the two
	 * sequence-counter bytes and 12 zeros, CBC-encrypted with a zero IV under one static key:
	 * keys[1] for both MAC keys, keys[0] for encKey and keys[2] for dekKey. For counter 00 2A, the
	 * C-MAC block is 01 01 00 2A followed by zeros.
	 */
	void deriveSessionKeys(OPKey[] keys, byte c0, byte c1) {
		
		int off = 0;

		macKey = new byte[16];
		
		macKey[off++] = 1; macKey[off++] = 1;
		macKey[off++] = c0; macKey[off++] = c1;
		
		rmacKey = new byte[16];
		System.arraycopy(macKey, 0, rmacKey, 0, 4);
		rmacKey[1] = 2;
		
		encKey = new byte[16];
		System.arraycopy(macKey, 0, encKey, 0, 4);
		encKey[1] = (byte)0x82;
		
		dekKey = new byte[16];
		System.arraycopy(macKey, 0, dekKey, 0, 4);
		dekKey[1] = (byte)0x81;
		
		if (icv == null)
			icv = new byte[8];
		
		// crypt the keys
		try {
		    // Zeroing the shared icv also restarts the C-MAC chain, so every ICV for the session
		    // has to be computed after derivation.
		    JCUtil.arrayFill(icv, 0, 8, (byte)0);
			macKey = desCrypto.encrypt(keys[1].getMaterial(), macKey, "CBC", icv);
			rmacKey = desCrypto.encrypt(keys[1].getMaterial(), rmacKey, "CBC", icv);	
			encKey = desCrypto.encrypt(keys[0].getMaterial(), encKey, "CBC", icv);
			dekKey = desCrypto.encrypt(keys[2].getMaterial(), dekKey, "CBC", icv);
			
		} catch (Exception e) {
			throw new JCException(-8, null, "Failed to generate session keys.");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#initializeUpdate()
	 */
	@Override
	public int initializeUpdate() {
		// processInitializeUpdateResponse reads the host challenge back from data bytes 5 to 12 of
		// applet.apdu, so the buffer must still hold the sent command when it runs.
		prepareInitializeUpdateAPDU();
		byte[] rsp = sendAPDU( 8, 0);
		JCUtil.check9000(rsp);
		int ret;
		// The byte after the key version names the card's protocol. Any value other than 2 is
		// returned as a signed byte (0x83 gives -125) without deriving keys, while 0 means the
		// session is ready for external authentication.
		if (rsp[11] != 2) {
			ret = rsp[11];
		}
		else {
			processInitializeUpdateResponse(rsp);
			ret= 0;
		}
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#processInitializeUpdateResponse(byte[])
	 */
	@Override
	public void processInitializeUpdateResponse(byte[] rsp) {
		byte[] context, cryptogram = null;
		CardHelper.bytesToHex(rsp);
 		
		JCUtil.check9000(rsp);
		// A valid response is exactly 28 data bytes plus the status word, read at fixed offsets:
		// key version at 10, sequence counter at 12 to 13, card challenge up to 19, and card
		// cryptogram at 20 to 27.
		if (rsp.length != 30) {
			throw new JCException(-4, rsp, "Wrong R-APDU length");
		}
		// A preset keySet must match the card's key version, while 0 adopts whatever version the
		// card reports.
		if (keySet != 0) {
			if (rsp[10] != (byte)keySet)
				throw new JCException(-4, rsp, "Key set version mismatch");
		} else {
			keySet = rsp[10] & 0xFF;
		}
		// Key version 0xFF in modes from SCP_02_04 upward marks default keys, which lets
		// getSCPKeys fall back to card info or defaultKey material.
		if (keySet == 0xFF && scpVersion >= SCP_02_04)
			usingDefaultKeys = true;
		else
			usingDefaultKeys = false;
		
		deriveSessionKeys(getSCPKeys(keySet, usingDefaultKeys), rsp[12], rsp[13]);

		context = new byte[24];		
		
		// Context bytes 0 to 7 take the host challenge: normally the 8 bytes already in the
		// command data, or else a preset hostChallenge. A preset is written back into applet.apdu
		// so the host cryptogram below uses the same value, and it is used only once.
		System.arraycopy(applet.apdu, 5, context, 0, 8);
		if(!hostChallengeSet){
			System.arraycopy(applet.apdu, 5, context, 0, 8);
			hostChallenge = new byte[8];
			System.arraycopy(applet.apdu, 5, hostChallenge, 0, 8);
		} else {
			System.arraycopy(hostChallenge, 0, context, 0, 8);
			System.arraycopy(hostChallenge, 0, applet.apdu, 5, 8);
			hostChallengeSet = false;
		}

		// Bytes 8 to 15 hold the sequence counter and card challenge, byte 16 starts the padding
		// and bytes 17 to 23 stay zero, giving three 8-byte blocks.
		System.arraycopy(rsp, 12, context, 8, 8);
		context[16] = (byte)0x80;
		if (icv == null)
			icv = new byte[8];
		
		JCUtil.arrayFill(icv, 0, 8, (byte) 0);

		try {
			// The card cryptogram is the last block of a CBC encryption under encKey with a zero
			// IV, compared with bytes 20 to 27 of the response.
			byte[] ciphertext = desCrypto.encrypt(encKey, context, "CBC", icv);
			cryptogram = CardHelper.copyRange(ciphertext, ciphertext.length - 8, 8);
			icv = cryptogram;
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, "Failed to calculate Card Cryptogram for verification.");
		}

		if (JCUtil.cmp(rsp, 20, cryptogram, 0, 8) != 0) {
			throw new JCException(-5, rsp, "Card cryptogram invalid");
		}
			
		/* calculate host cryptogram */
		hostCryptogram = new byte[8];
		
		// The host cryptogram uses the same 24-byte layout with the two halves swapped, counter
		// and card challenge first and host challenge second. It reuses the padding in bytes 16 to
		// 23, and the zeroed hostCryptogram array serves as the IV.
		System.arraycopy(rsp, 12, context, 0, 8);
		System.arraycopy(applet.apdu, 5, context, 8, 8);
		
		try {
			byte[] ciphertext = desCrypto.encrypt(encKey, context, "CBC", hostCryptogram);
			hostCryptogram = CardHelper.copyRange(ciphertext, ciphertext.length - 8, 8);
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, "Failed to calculate host challenge.");
		}

		/* finalize */
		sessionMode = 0xd3;
		
		// sessionState 1 means the keys are derived but external authentication has not happened;
		// getExternalAuthenticationAPDU requires exactly this state.
		sessionState = 1;
					
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#getSCPKeys(int, boolean)
	 */
	@Override
	public OPKey[] getSCPKeys(int keySetVersion, boolean defaultKeySet) {
		OPKey[] result = new OPKey[3];

		// For default keys or modes 04, 0A, 14 and 1A, a missing key set is not an error. Key IDs
		// 1 to 3 are replaced by one key (version 0xFF, ID 1) built from the card's cminitkey
		// entry, or from defaultKey if reading that throws, and all three slots share it.
		if (defaultKeySet || scpVersion == SCP_02_04 || scpVersion == SCP_02_0A || 
			scpVersion == SCP_02_14 || scpVersion == SCP_02_1A) {
			try {
				result[0] = applet.appletKeys.getKey(keySetVersion, 1);
				result[1] = applet.appletKeys.getKey(keySetVersion, 2);
				result[2] = applet.appletKeys.getKey(keySetVersion, 3);
			} catch (JCException e) {
				byte[] material;
				try {
					material = JCInfo.toByteArray(this.applet.getCard().getInfo().findString("cminitkey"));
				} catch (Exception e2) {
					material = defaultKey;
				}
				result[0] = new OPKey(0xFF, 1, 129, material);
				result[2] = result[1] = result[0];
			}
		} else {
			// Other modes need IDs 1, 2 and 3 in the requested set, and any getKey error
			// propagates.
			result[0] = applet.appletKeys.getKey(keySetVersion, 1);
			result[1] = applet.appletKeys.getKey(keySetVersion, 2);
			result[2] = applet.appletKeys.getKey(keySetVersion, 3);
		}
		
		
		// All three keys must be DES keys, because derivation and every MAC here use DES or triple
		// DES.
		if (!(result[0].isDESKey() && result[1].isDESKey() && result[2].isDESKey())) {
			throw new JCException(-3, null, "Keys in keySet " + keySetVersion + " must be DES keys !");
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#getSessionKeys()
	 */
	@Override
	public byte[][] getSessionKeys() {
		// The order is ENC, C-MAC, DEK, R-MAC, and the entries are the session key field arrays
		// themselves.
		return new byte[][] {	encKey,  macKey, dekKey, rmacKey	};
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#encryptSensitiveData(byte[], java.lang.String)
	 */
	@Override
	public byte[] encryptSensitiveData(byte[] in, String mode) throws Exception {
		// The mode is matched without regard to case. ECB passes no IV and CBC a fresh zero IV,
		// both under dekKey, while a null or unknown mode throws.
		if((mode != null)&&(mode.equalsIgnoreCase("ECB")))
			 return cryptoUtils.encryptSensitiveDataTripleDESECB(cryptoUtils.checkData(in),dekKey,null);
		else if((mode != null)&&(mode.equalsIgnoreCase("CBC"))){
		 return cryptoUtils.encryptSensitiveDataTripleDESCBC(cryptoUtils.checkData(in),dekKey,new byte[8]);
		}
		else
			throw new JCException(-3, null, "Unsupported mode "+ mode + " for Sensitive data encryption in SCP02");
		}
		
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#encryptData(byte[])
	 */
	@Override
	public byte[]  encryptData(byte[] data) throws Exception{
		
		if(data == null)
			return null;
		
		// The input goes through CryptoUtils.desPadding and is then encrypted in triple-DES CBC
		// under encKey with a new zero IV on every call, so calls do not chain.
		data = CryptoUtils.desPadding(data);
		byte[] icv = new byte[8];
		
		return cryptoUtils.encryptSensitiveDataTripleDESCBC(data,encKey,icv);
	
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#decryptData(byte[])
	 */
	@Override
	public byte[]  decryptData(byte[] data) throws Exception{
		
		if(data == null)
			return null;

		// Decrypts under the same encKey and zero IV as encryptData, so the two methods pair up
		// call by call; null input gives null.
		data = CryptoUtils.desPadding(data);
		byte[] icv = new byte[8];
		
		return cryptoUtils.decryptSensitiveDataTripleDESCBC(data,encKey,icv);
	
	}

	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#calculateCMAC(byte[])
	 */
	@Override
	public byte[] calculateCMAC(byte[] msg) {
		// msg must hold at least 8 bytes; a shorter message makes the copy of the last block fail,
		// which surfaces as the -8 JCException.
		if (null == msg) {
			throw new JCException(-3, null,
					"No data for CMAC calculation!");
		}

		byte[] cmacValue = null;
		try {
			/* Generate first iv from the previous MAC */
			byte[] iv = null;
			// With a previous MAC in icv, its DES-ECB encryption under the first 8 bytes of macKey
			// becomes the IV; without one, the IV is zero.
			if (null == icv) {
				iv = new byte[8];
			} else {
				Cipher desCipherEcb = Cipher.getInstance("DES");
				byte[] temp = new byte[8];
				System.arraycopy(macKey, 0, temp, 0, 8);
				desCipherEcb.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(
						"DES").generateSecret(new DESKeySpec(temp)));
				byte[] ivEncrypted = desCipherEcb.doFinal(icv);
				iv = new byte[8];
				System.arraycopy(ivEncrypted, 0, iv, 0, 8);
			}

			/* Finish encrypting all the full blocks */

			if (msg.length > 8) {
				// All blocks except the last are single-DES CBC encrypted with the key from
				// DESKeySpec, which uses the first 8 bytes of macKey, and the last ciphertext
				// block becomes the IV for the final step.
				byte[] msgFront = new byte[msg.length - 8];
				System.arraycopy(msg, 0, msgFront, 0, (msg.length) - 8);
				
				byte[] singleCbcEncryptedFront = 
						CryptoUtils.encrypt(cryptoUtils.getSingleDesCipherCbc(),
								SecretKeyFactory.getInstance("DES").
									generateSecret(new DESKeySpec(macKey)),iv,msgFront);
				// Keep the last encrypted block as iv for the last block
				System.arraycopy(singleCbcEncryptedFront,
						singleCbcEncryptedFront.length - 8, iv, 0, 8); 
			}

			/* Process last block using tdes cbc */
			byte[] msgBack = new byte[8];
			System.arraycopy(msg, msg.length - 8, msgBack, 0, 8);

			// The final block is triple-DES CBC encrypted under the padded full macKey; a 16-byte
			// msg therefore takes one single-DES block and then one triple-DES block.
			Cipher desedeCipherCbc = cryptoUtils.getTripleDesCipherCbc();
			byte[] retailMACBytes = CryptoUtils.encrypt(desedeCipherCbc,
					SecretKeyFactory.getInstance("DESede").
					generateSecret(new DESedeKeySpec(CryptoUtils.padKeyData(macKey))
							), iv, msgBack);

			/* The first iv for the next message is the last calculated block */
			icv = retailMACBytes;
			// icv takes this MAC, so the next call chains from it.
			cmacValue = retailMACBytes;
		} catch (Exception e) {
			throw new JCException(-8, null,
					"Failure in calculating CMAC");
		}
		
		return cmacValue;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#calculateCMAC(byte[], byte[])
	 */
	@Override
	public byte[] calculateCMAC(byte[] msg, byte[] iv) {
		if (null == msg) {
			throw new JCException(-3, null,
					"No data for CMAC calculation!");
		}

		// cmacValue starts as the caller's iv array and the last front block is copied into it, so
		// for messages over 8 bytes the caller's iv is overwritten. Unlike the one-argument form,
		// the IV is not encrypted and icv is not updated.
		byte[] cmacValue = iv;
		try {
			/* Finish encrypting all the full blocks */

			if (msg.length > 8) {
				byte[] msgFront = new byte[msg.length - 8];
				System.arraycopy(msg, 0, msgFront, 0, (msg.length) - 8);
				
				byte[] singleCbcEncryptedFront = 
						CryptoUtils.encrypt(cryptoUtils.getSingleDesCipherCbc(),
								SecretKeyFactory.getInstance("DES").
									generateSecret(new DESKeySpec(macKey)),iv,msgFront);
				// Keep the last encrypted block as iv for the last block
				System.arraycopy(singleCbcEncryptedFront,
						singleCbcEncryptedFront.length - 8, cmacValue, 0, 8); 
			}

			/* Process last block using tdes cbc */
			byte[] msgBack = new byte[8];
			System.arraycopy(msg, msg.length - 8, msgBack, 0, 8);

			Cipher desedeCipherCbc = cryptoUtils.getTripleDesCipherCbc();
			byte[] retailMACBytes = CryptoUtils.encrypt(desedeCipherCbc,
					SecretKeyFactory.getInstance("DESede").
					generateSecret(new DESedeKeySpec(CryptoUtils.padKeyData(macKey))
							), cmacValue, msgBack);
			cmacValue = retailMACBytes;

		} catch (Exception e) {
			throw new JCException(-8, null,
					"Failure in calculating CMAC");
		}
		
		return cmacValue;
	}

	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#getExternalAuthenticationAPDU(int)
	 */
	@Override
	public byte[] getExternalAuthenticationAPDU(int secLevel) {
		byte[] ciphertext, msg;
		int idx = 0;
		
		// messageMode becomes 0x01 or 0xC1, so the MAC step below always restarts icv from zero
		// and clears 0x40. When secLevel bit 0 is set this leaves 0x81, and later commands then
		// encrypt the chained ICV.
		this.messageMode = 0x01;
		if ((secLevel & 0x01) != 0)
			this.messageMode |= 0xC0;
		
		if (sessionState != 1)
			throw new JCException(-7, null, "No previous initialize update");
		
		// The header carries P1 = secLevel, secLevel is kept in authParam, and the host cryptogram
		// from processInitializeUpdateResponse becomes the 8 data bytes.
		applet.setHeader(0x84, 0x82, secLevel, 0);
		authParam = secLevel;
		System.arraycopy(hostCryptogram, 0, applet.apdu, 5, hostCryptogram.length);
		idx = hostCryptogram.length;
		

		if ((this.messageMode & 0x01) != 0) {
			if (macKey == null)
				throw new JCException(-7, null, "No session key for C-MAC generation");
			
			// The MAC input is the 5 header bytes plus 8 data bytes ending at 13, then 0x80 at 13
			// and zeros up to 16.
			idx += 5;
			applet.apdu[idx++] = (byte)0x80;
			while (idx % 8 != 0)
				applet.apdu[idx++] = 0;
			
			if (((this.messageMode & 0x80) != 0) && ((this.messageMode & 0x40) == 0)) {
				switch (scpVersion) {
				case SCP_02_14:
				case SCP_02_15:
				case SCP_02_1A:
				case SCP_02_1B:
					if (icv == null)
						icv = new byte[8];
					try {
						icv = desCrypto.encrypt(CardHelper.copyRange(macKey, 0, 8),
								icv, "ECB", null);
					} catch (Exception e) {
						throw new JCException(-8, null,
								"Failed to encrypt ICV");
					}
				break;
				}
			} else {
				if (icv == null)
					icv = new byte[8];
				JCUtil.arrayFill(icv, 0, 8, (byte)0);
				this.messageMode &= ~0x40;
			}
			
			// CLA is already 0x84 from the header, so the OR leaves it unchanged; these modes set
			// Lc to 16 before the MAC.
			if ((scpVersion == 1) || (scpVersion == 2) || (scpVersion == SCP_02_04) || (scpVersion == SCP_02_05) || 
					(scpVersion == SCP_02_14) || (scpVersion == SCP_02_15)) {
				applet.apdu[0] |= 0x04;
				applet.apdu[4] = (byte)(hostCryptogram.length + 8);
			}
			// The channel bits are cleared for the MAC as in sendAPDU, and the result is both this
			// command's MAC and the start of the chain for later commands.
			int chan = (short)(applet.apdu[0] & 0xFF);
			applet.apdu[0] &= 0xFC;
			if (icv == null)
				icv = new byte[8];
			try {
				icv = desCrypto.calculateCmac(CardHelper.copyRange(applet.apdu, 0, idx), macKey, icv);
			} catch (Exception e) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}
			applet.apdu[0] = (byte)chan;
			
			if ((scpVersion == SCP_02_0A) || (scpVersion == SCP_02_0B) || 
					(scpVersion == SCP_02_1A) || (scpVersion == SCP_02_1B)) {
				applet.apdu[0] |= 0x04;
				applet.apdu[4] = (byte)(hostCryptogram.length + 8);
			}
		}
		
		idx = hostCryptogram.length;
		if (((this.messageMode & 0x02) != 0) && (idx > 0)) {
			if (encKey == null)
				throw new JCException(-7, null, "No session key for command data encryption");
			applet.apdu[5 + idx++] = (byte)0x80;
			
			while (idx % 8 != 0)
				applet.apdu[5 + idx++] = 0;
			
			try {
				ciphertext = desCrypto.encrypt(encKey, CardHelper.copyRange(applet.apdu, 5, idx),
						"CBC", new byte[8]);
				System.arraycopy(ciphertext, 0, applet.apdu, 0, ciphertext.length);
			} catch (Exception e) {
				throw new JCException(-8, null, "Failed to encrypt ICV");
			}
		}
		
		// The MAC lands at offsets 13 to 20 and Lc becomes 16.
		if ((this.messageMode & 0x01) != 0) {
			System.arraycopy(icv, 0, applet.apdu, 5 + idx, 8);
			idx += 8;
		}
		
		if (idx >= 0)
			applet.apdu[4] = (byte)idx;
		
		idx = idx < 0 ? 4 : 5 + idx;
		
		msg = null;
		msg = new byte[21];
		// Returns a copy of the full 21-byte command (5 header bytes, 8 cryptogram bytes, 8 MAC
		// bytes); sending it is up to the caller, and sessionState stays 1 here.
		System.arraycopy(applet.apdu, 0, msg, 0, 21);

		return msg;
	}
	
	

}
