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
	
	public static final int SCP_02_04 = 3;
	public static final int SCP_02_05 = 4;
	public static final int SCP_02_0A = 5;
	public static final int SCP_02_0B = 6;
	public static final int SCP_02_14 = 7;
	public static final int SCP_02_15 = 8;
	public static final int SCP_02_1A = 9;
	public static final int SCP_02_1B = 10;
	
	public static final int APDU_RMAC = 0x10; // Response MAC
	
	private CryptoUtils cryptoUtils;
	
	
	/**
	 * For default: SCP 02 mode = 0x15
	 */
	public SCPversion02() {
		scpMode = SCP_02_15;
		try {
			cryptoUtils = new CryptoUtils();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public SCPversion02(int SCPmode) {
		if (SCPmode < SCP_02_04 || SCPmode > SCP_02_1B)
			throw new JCException(-3, null, "Invalid SCP mode specified.");
		scpMode = SCPmode;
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
		if (SCPmode < SCP_02_04 || SCPmode > SCP_02_1B)
			throw new JCException(-3, null, "Invalid SCP mode specified.");
		scpMode = SCPmode;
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

		if ((this.sessionState == 0) && 
				((scpMode == SCP_02_0A) || (scpMode == SCP_02_0B)||(scpMode == SCP_02_1A)||(scpMode == SCP_02_1B)) ) {
			keySetVersion = 0;
			// Read the key information template to find the key set version
			appletApi.setHeader(0x80, 0xCA, 0x00, 0xE0);
			appletApi.apdu[4] = 0;
			rsp = appletApi.getCard().send(0, appletApi.apdu, 0, 5);
			if (rsp.length > 6)
				keySetVersion = rsp[rsp[0] == 0 ? 6 : 5];
			openKeys = this.getSCPKeys(keySetVersion, false);
			
			// Get sequence number
			appletApi.setHeader(0x80, 0xCA, 0x00, 0xC1);
			appletApi.apdu[4] = 0;
			rsp = appletApi.getCard().send(0, appletApi.apdu, 0, 5);
			JCUtil.check9000(rsp);
			if (rsp.length < 7)
				throw new JCException(-4, rsp, "Reading sequence counter failed.");
			
			// Session keys
			this.deriveSessionKeys(openKeys, rsp[3], rsp[4]);
			
			// The ICVs are MACs over the padded AID
			context = appletApi.getAID();
			System.arraycopy(context, 0, appletApi.apdu, 0, context.length);
			idx = context.length;
			appletApi.apdu[idx++] = (byte)0x80;
			while (idx % 8 != 0)
				appletApi.apdu[idx++] = 0;
			
			// Calculate the ICV for C-MAC
			JCUtil.arrayFill(cmacChain, 0, 8, (byte)0);
			try {
				cmacChain = nxpCrypto.calculateCmac(CardHelper.copyRange(appletApi.apdu, 0, idx), cmacKey, cmacChain);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate C-MAC.");
			} 				
			
			// Calculate the ICV for R-MAC
			rmacChain = new byte[8];
			JCUtil.arrayFill(rmacChain, 0, 8, (byte)0);
			try {
				rmacChain = nxpCrypto.calculateCmac(CardHelper.copyRange(appletApi.apdu, 0, idx), rmacKey, rmacChain);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}
			
			this.secLevel = 0x81;
			this.sessionState = 2;
			this.sessionMarker = 0xd3;
		}

		if ((secLevel & APDU_RMAC) != 0) {
			if (rmacBuffer == null)
				rmacBuffer = new byte[600];
			if (appletApi.getCard().getChannel() < 4)
				appletApi.apdu[0] |= 0x04;
			else
				appletApi.apdu[0] |= 0x20;
			// If RMAC is requested, modify CLA, and move the APDU to the Rmac Buffer
			System.arraycopy(appletApi.apdu, 0, rmacBuffer, 0, 4);
			rmacBuffer[0] = (byte)0x80;
			
			if (lc >= 0) {
				rmacBuffer[rmacContSize] = (byte)lc;
				System.arraycopy(appletApi.apdu, 5, rmacBuffer, 5, lc);
				rmacContSize += 1 + lc;
			} else {
				rmacBuffer[rmacContSize] = 0;
				rmacContSize += 1;
			}
		}

		
		if (lc < 0) {
			if ((secLevel & 0x03) != 0)
				lc = 0;
		}

		if (lc > getMaxPayload()) {
			throw new JCException(-3, null, "Maximum command data length (" + lc + ") exceeded. Maximum allowed command data length = " + getMaxPayload());
		}
		
		if ((secLevel & 0x01) != 0) {
			if (cmacKey == null) {
				throw new JCException(-7, null, "No session key for C-MAC generation");
			} else {
				idx = 5 + lc;
				appletApi.apdu[idx++] = (byte)0x80;
				while (idx % 8 != 0) 
					appletApi.apdu[idx++] = 0;
				
				if (((secLevel & 0x80) != 0) && ((secLevel & 0x40) == 0)) {
					switch (scpMode) {
						case SCP_02_14:
						case SCP_02_15:
						case SCP_02_1A:
						case SCP_02_1B:
							if (cmacChain == null)
								cmacChain = new byte[8];
							try {
								cmacChain = nxpCrypto.encrypt(CardHelper.copyRange(cmacKey, 0, 8), 
									cmacChain, "ECB", cmacChain);
							} catch (NXPCryptoException e) {
								throw new JCException(-8, null, "Failed to encrypt ICV.");
							}
							break;
						case 2:
							try {
								cmacChain = nxpCrypto.encrypt(cmacKey, cmacChain, "ECB", cmacChain);
							} catch (NXPCryptoException e) {
								throw new JCException(-8, null, "Failed to encrypt ICV.");
							}							
							break;
					}
				} else {
					cmacChain = new byte[8];
					JCUtil.arrayFill(cmacChain, 0, 8, (byte)0);
					secLevel &= ~0x40;
				}

				if ((scpMode == 1) || (scpMode == 2) || (scpMode == SCP_02_04) || (scpMode == SCP_02_05) || (scpMode == SCP_02_14) || (scpMode == SCP_02_15)) {
					if (appletApi.getCard().getChannel() < 4)
						appletApi.apdu[0] |= 0x04;
					else
						appletApi.apdu[0] |= 0x20;
					appletApi.apdu[4] = (byte)(lc + 8);
				}
				chan = (short)(appletApi.apdu[0] & 0xFF);
				appletApi.apdu[0] &= 0xFC;
				if (cmacChain == null)
					cmacChain = new byte[8];
				try {
					cmacChain = nxpCrypto.calculateCmac(CardHelper.copyRange(appletApi.apdu, 0, idx), cmacKey, cmacChain);
				} catch (NXPCryptoException e) {
					throw new JCException(-8, null, "Failed to calculate C-MAC.");
				}
				appletApi.apdu[0] = (byte)chan;
				
				if ((scpMode == SCP_02_0A) || (scpMode == SCP_02_0B) || (scpMode == SCP_02_1A) || (scpMode == SCP_02_1B)) {
					if (appletApi.getCard().getChannel() < 4)
						appletApi.apdu[0] |= 0x04;
					else
						appletApi.apdu[0] |= 0x20;
					appletApi.apdu[4] = (byte)(lc + 8);
				}
			}
		}
		
		/* check if command data encryption is needed */
		if (((secLevel & 0x02) != 0) && (lc >= 0)) {
			if (encKey == null)
				throw new JCException(-7, null, "No session key for command data encryption");
			appletApi.apdu[5 + lc++] = (byte)0x80;
			
			while (lc % 8 != 0)
				appletApi.apdu[5 + lc++] = 0;
			
			try {
				cryptogram = nxpCrypto.encrypt(encKey, CardHelper.copyRange(appletApi.apdu, 5, lc), 
					"CBC");
				System.arraycopy(cryptogram, 0, appletApi.apdu, 5, cryptogram.length);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to encrypt APDU.");
			}
		}
		
		/* C-MAC */
		if ((secLevel & 0x01) != 0) {
			System.arraycopy(cmacChain, 0, appletApi.apdu, 5 + lc, 8);
			lc += 8;
		}
		
		if (lc >= 0)
			appletApi.apdu[4] = (byte)lc;
		
		idx = lc < 0 ? 4 : 5 + lc;
		
		if (le >= 0) {
			appletApi.apdu[idx++] = (byte)le;
		}
		
		rsp = appletApi.getCard().send(0, appletApi.apdu, 0, idx);
		if (((secLevel & APDU_RMAC) != 0) && (JCUtil.getStatus(rsp) == 0x9000) && (rsp.length < 10))
			throw new JCException(-7, null, "Malformed response, R-MAC expected");
		
		if (rsp.length == 2)
			return rsp;

		// check R-MAC if required
		if ((secLevel & APDU_RMAC) != 0) {
			if (rmacKey == null)
				throw new JCException(-7, null, "No session key for R-MAC verification");
			if (rsp.length < 10)
				throw new JCException(-7, null, "Malformed response, R-MAC expected");
			
			rmacBuffer[rmacContSize++] = (byte)( rsp.length - 10);
			System.arraycopy(rsp, 0, rmacBuffer, rmacContSize, rsp.length - 10);
			rmacContSize += rsp.length - 10;
			rmacBuffer[rmacContSize++] = rsp[rsp.length - 2];
			rmacBuffer[rmacContSize++] = rsp[rsp.length - 1];
			rmacBuffer[rmacContSize++] = (byte)0x80;
			
			while (rmacContSize % 8 != 0)
				rmacBuffer[rmacContSize++] = 0;
			
			if (rmacChain == null)
				rmacChain = new byte[8];
			try {
				rmacChain = nxpCrypto.calculateCmac(CardHelper.copyRange(rmacBuffer, 0, rmacContSize), rmacKey, rmacChain);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}					 
			
			if (JCUtil.cmp(rmacChain, 0, rsp, rsp.length - 10, 8) != 0) {
				throw new JCException(-5, rsp, "R-MAC invalid");
			}
			
			// remove MAC from response
			byte[] trsp = new byte[rsp.length - 8];
			System.arraycopy(rsp, 0, trsp, 0, rsp.length - 10);
			trsp[trsp.length - 2] = rsp[rsp.length - 2];
			trsp[trsp.length - 1] = rsp[rsp.length - 1];
			rsp = trsp;
			
			((com.ibm.jc.terminal.TraceJCTerminal)appletApi.getCard().getTerminal()).setLastResponse(rsp);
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

		if ((this.sessionState == 0) && 
				((scpMode == SCP_02_0A) || (scpMode == SCP_02_0B)||(scpMode == SCP_02_1A)||(scpMode == SCP_02_1B)) ) {
			keySetVersion = 0;
			// Read the key information template to find the key set version
			appletApi.setHeader(0x80, 0xCA, 0x00, 0xE0);
			appletApi.apdu[4] = 0;
			rsp = appletApi.getCard().send(0, appletApi.apdu, 0, 5);
			if (rsp.length > 6)
				keySetVersion = rsp[rsp[0] == 0 ? 6 : 5];
			openKeys = this.getSCPKeys(keySetVersion, false);
			
			// Get sequence number
			appletApi.setHeader(0x80, 0xCA, 0x00, 0xC1);
			appletApi.apdu[4] = 0;
			rsp = appletApi.getCard().send(0, appletApi.apdu, 0, 5);
			JCUtil.check9000(rsp);
			if (rsp.length < 7)
				throw new JCException(-4, rsp, "Reading sequence counter failed.");
			
			// Session keys
			this.deriveSessionKeys(openKeys, rsp[3], rsp[4]);
			
			// The ICVs are MACs over the padded AID
			context = appletApi.getAID();
			System.arraycopy(context, 0, appletApi.apdu, 0, context.length);
			idx = context.length;
			appletApi.apdu[idx++] = (byte)0x80;
			while (idx % 8 != 0)
				appletApi.apdu[idx++] = 0;
			
			// Calculate the ICV for C-MAC
			JCUtil.arrayFill(cmacChain, 0, 8, (byte)0);
			try {
				cmacChain = nxpCrypto.calculateCmac(CardHelper.copyRange(appletApi.apdu, 0, idx), cmacKey, cmacChain);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate C-MAC.");
			} 				
			
			// Calculate the ICV for R-MAC
			rmacChain = new byte[8];
			JCUtil.arrayFill(rmacChain, 0, 8, (byte)0);
			try {
				rmacChain = nxpCrypto.calculateCmac(CardHelper.copyRange(appletApi.apdu, 0, idx), rmacKey, rmacChain);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}
			
			this.secLevel = 0x81;
			this.sessionState = 2;
			this.sessionMarker = 0xd3;
		}

		if ((secLevel & APDU_RMAC) != 0) {
			if (rmacBuffer == null)
				rmacBuffer = new byte[600];
			if (appletApi.getCard().getChannel() < 4)
				appletApi.extLenApdu[0] |= 0x04;
			else
				appletApi.extLenApdu[0] |= 0x20;
			// If RMAC is requested, modify CLA, and move the APDU to the Rmac Buffer
			System.arraycopy(appletApi.extLenApdu, 0, rmacBuffer, 0, 4);
			rmacBuffer[0] = (byte)0x80;
			
			if (lc >= 0) {
				setLc(rmacBuffer, lc);
				System.arraycopy(appletApi.extLenApdu, 7, rmacBuffer, 7, lc);
				rmacContSize += 3 + lc; // 3 is to include Lc size. Lc in apdu seems to take 3 bytes instead of 1.
			} else {
				rmacBuffer[4] = 0;
				rmacContSize += 1;
			}
		}

		
		if (lc < 0) {
			if ((secLevel & 0x03) != 0)
				lc = 0;
		}

		if (lc > getMaxPayLoadForExtendedLengthApdu()) {
			throw new JCException(-3, null, "Maximum command data length (" + lc + ") exceeded. Maximum allowed command data length = " + getMaxPayLoadForExtendedLengthApdu());
		}
		
		if ((secLevel & 0x01) != 0) {
			if (cmacKey == null) {
				throw new JCException(-7, null, "No session key for C-MAC generation");
			} else {
				idx = 7 + lc;
				appletApi.extLenApdu[idx++] = (byte)0x80;
				while (idx % 8 != 0) 
					appletApi.extLenApdu[idx++] = 0;
				
				if (((secLevel & 0x80) != 0) && ((secLevel & 0x40) == 0)) {
					switch (scpMode) {
						case SCP_02_14:
						case SCP_02_15:
						case SCP_02_1A:
						case SCP_02_1B:
							if (cmacChain == null)
								cmacChain = new byte[8];
							try {
								cmacChain = nxpCrypto.encrypt(CardHelper.copyRange(cmacKey, 0, 8), 
									cmacChain, "ECB", cmacChain);
							} catch (NXPCryptoException e) {
								throw new JCException(-8, null, "Failed to encrypt ICV.");
							}
							break;
						case 2:
							try {
								cmacChain = nxpCrypto.encrypt(cmacKey, cmacChain, "ECB", cmacChain);
							} catch (NXPCryptoException e) {
								throw new JCException(-8, null, "Failed to encrypt ICV.");
							}							
							break;
					}
				} else {
					cmacChain = new byte[8];
					JCUtil.arrayFill(cmacChain, 0, 8, (byte)0);
					secLevel &= ~0x40;
				}

				if ((scpMode == 1) || (scpMode == 2) || (scpMode == SCP_02_04) || (scpMode == SCP_02_05) || (scpMode == SCP_02_14) || (scpMode == SCP_02_15)) {
					if (appletApi.getCard().getChannel() < 4)
						appletApi.extLenApdu[0] |= 0x04;
					else
						appletApi.extLenApdu[0] |= 0x20;
					setLc(appletApi.extLenApdu,lc + 8);
				}
				chan = (short)(appletApi.extLenApdu[0] & 0xFF);
				appletApi.extLenApdu[0] = (byte)(0x80);
				if (cmacChain == null)
					cmacChain = new byte[8];
				try {
					cmacChain = nxpCrypto.calculateCmac(CardHelper.copyRange(appletApi.extLenApdu, 0, idx), cmacKey, cmacChain);
				} catch (NXPCryptoException e) {
					throw new JCException(-8, null, "Failed to calculate C-MAC.");
				}
				appletApi.extLenApdu[0] = (byte)chan;
				
				if ((scpMode == SCP_02_0A) || (scpMode == SCP_02_0B) || (scpMode == SCP_02_1A) || (scpMode == SCP_02_1B)) {
					if (appletApi.getCard().getChannel() < 4)
						appletApi.extLenApdu[0] |= 0x04;
					else
						appletApi.extLenApdu[0] |= 0x20;
					setLc(appletApi.extLenApdu, lc + 8);
				}
			}
		}
		
		/* check if command data encryption is needed */
		if (((secLevel & 0x02) != 0) && (lc >= 0)) {
			if (encKey == null)
				throw new JCException(-7, null, "No session key for command data encryption");
			appletApi.extLenApdu[7 + lc++] = (byte)0x80;
			
			while (lc % 8 != 0)
				appletApi.extLenApdu[7 + lc++] = 0;
			
			try {
				cryptogram = nxpCrypto.encrypt(encKey, CardHelper.copyRange(appletApi.extLenApdu, 7, lc), 
					"CBC");
				System.arraycopy(cryptogram, 0, appletApi.extLenApdu, 7, cryptogram.length);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to encrypt APDU.");
			}
		}
		
		/* C-MAC */
		if ((secLevel & 0x01) != 0) {
			System.arraycopy(cmacChain, 0, appletApi.extLenApdu, 7 + lc, 8);
			lc += 8;
		}
		
		if (lc >= 0)
			setLc(appletApi.extLenApdu, lc);
		
		idx = lc < 0 ? 4 : 7 + lc;
		
		if (le >= 0) {
			idx = appendLe(appletApi.extLenApdu, idx, le);
		}
		
		rsp = appletApi.getCard().send(0, appletApi.extLenApdu, 0, idx);
		if (((secLevel & APDU_RMAC) != 0) && (JCUtil.getStatus(rsp) == 0x9000) && (rsp.length < 10))
			throw new JCException(-7, null, "Malformed response, R-MAC expected");
		
		if (rsp.length == 2)
			return rsp;

		// check R-MAC if required
		if ((secLevel & APDU_RMAC) != 0) {
			if (rmacKey == null)
				throw new JCException(-7, null, "No session key for R-MAC verification");
			if (rsp.length < 10)
				throw new JCException(-7, null, "Malformed response, R-MAC expected");
			
			rmacBuffer[rmacContSize++] = (byte)( rsp.length - 10);
			System.arraycopy(rsp, 0, rmacBuffer, rmacContSize, rsp.length - 10);
			rmacContSize += rsp.length - 10;
			rmacBuffer[rmacContSize++] = rsp[rsp.length - 2];
			rmacBuffer[rmacContSize++] = rsp[rsp.length - 1];
			rmacBuffer[rmacContSize++] = (byte)0x80;
			
			while (rmacContSize % 8 != 0)
				rmacBuffer[rmacContSize++] = 0; // Padding till Multiple of 8 bytes.
			if (rmacChain == null)
				rmacChain = new byte[8];
			try {
				rmacChain = nxpCrypto.calculateCmac(CardHelper.copyRange(rmacBuffer, 0, rmacContSize), rmacKey, rmacChain);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}					 
			
			if (JCUtil.cmp(rmacChain, 0, rsp, rsp.length - 10, 8) != 0) {
				throw new JCException(-5, rsp, "R-MAC invalid");
			}
			
			// remove R-MAC from response
			byte[] trsp = new byte[rsp.length - 8];
			System.arraycopy(rsp, 0, trsp, 0, rsp.length - 10);
			trsp[trsp.length - 2] = rsp[rsp.length - 2];
			trsp[trsp.length - 1] = rsp[rsp.length - 1];
			rsp = trsp;
			
			((com.ibm.jc.terminal.TraceJCTerminal)appletApi.getCard().getTerminal()).setLastResponse(rsp);
		}
		return rsp;
	}
	
	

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
		if (sessionState == 0)
			throw new JCException(-7, null, "Secure channel (SCP 02) required.");
		if ((mode != APDU_RMAC) && (mode != 0))
			throw new JCException(-3, null, "Invalid security level, R-MAC or non expected.");
		appletApi.setHeader(0x80, 0x7A, mode, 1);
		
		if ((data != null) && (len > 0)) {
			System.arraycopy(data, off, appletApi.apdu, 5, len);
		} else
			len = -1;
		JCUtil.check9000(sendAPDU(len, -1));
		if (mode == APDU_RMAC)
			secLevel |= APDU_RMAC;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#endRMACSession()
	 */
	@Override
	public void endRMACSession() {
		if (sessionState == 0)
			throw new JCException(-7, null, "Command not allowed, no secure channel.");
		appletApi.setHeader(0x80, 0x78, 0, 3);
		int savedSecLevel = secLevel;
		secLevel |= APDU_RMAC;
		try {
			JCUtil.check9000(sendAPDU(-1, 0));
		} catch (JCException e) {
			secLevel = savedSecLevel;
			throw e;
		}
		secLevel &= ~ APDU_RMAC;
	}
	
	void deriveSessionKeys(OPKey[] keys, byte c0, byte c1) {
		
		int off = 0;

		cmacKey = new byte[16];
		
		cmacKey[off++] = 1; cmacKey[off++] = 1;
		cmacKey[off++] = c0; cmacKey[off++] = c1;
		
		rmacKey = new byte[16];
		System.arraycopy(cmacKey, 0, rmacKey, 0, 4);
		rmacKey[1] = 2;
		
		encKey = new byte[16];
		System.arraycopy(cmacKey, 0, encKey, 0, 4);
		encKey[1] = (byte)0x82;
		
		dekKey = new byte[16];
		System.arraycopy(cmacKey, 0, dekKey, 0, 4);
		dekKey[1] = (byte)0x81;
		
		if (cmacChain == null)
			cmacChain = new byte[8];
		
		// crypt the keys
		try {
		    JCUtil.arrayFill(cmacChain, 0, 8, (byte)0);
			cmacKey = nxpCrypto.encrypt(keys[1].getMaterial(), cmacKey, "CBC", cmacChain);
			rmacKey = nxpCrypto.encrypt(keys[1].getMaterial(), rmacKey, "CBC", cmacChain);	
			encKey = nxpCrypto.encrypt(keys[0].getMaterial(), encKey, "CBC", cmacChain);
			dekKey = nxpCrypto.encrypt(keys[2].getMaterial(), dekKey, "CBC", cmacChain);
			
		} catch (Exception e) {
			throw new JCException(-8, null, "Failed to generate session keys.");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#initializeUpdate()
	 */
	@Override
	public int initializeUpdate() {
		prepareInitializeUpdateAPDU();
		byte[] rsp = sendAPDU( 8, 0);
		JCUtil.check9000(rsp);
		int ret;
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
		if (rsp.length != 30) {
			throw new JCException(-4, rsp, "Wrong R-APDU length");
		}
		if (keySetVersion != 0) {
			if (rsp[10] != (byte)keySetVersion)
				throw new JCException(-4, rsp, "Key set version mismatch");
		} else {
			keySetVersion = rsp[10] & 0xFF;
		}
		if (keySetVersion == 0xFF && scpMode >= SCP_02_04)
			defaultKeySet = true;
		else
			defaultKeySet = false;
		
		deriveSessionKeys(getSCPKeys(keySetVersion, defaultKeySet), rsp[12], rsp[13]);

		context = new byte[24];		
		
		System.arraycopy(appletApi.apdu, 5, context, 0, 8);
		if(!ivSaved){
			System.arraycopy(appletApi.apdu, 5, context, 0, 8);
			savedIv = new byte[8];
			System.arraycopy(appletApi.apdu, 5, savedIv, 0, 8);
		} else {
			System.arraycopy(savedIv, 0, context, 0, 8);
			System.arraycopy(savedIv, 0, appletApi.apdu, 5, 8);
			ivSaved = false;
		}

		System.arraycopy(rsp, 12, context, 8, 8);
		context[16] = (byte)0x80;
		if (cmacChain == null)
			cmacChain = new byte[8];
		
		JCUtil.arrayFill(cmacChain, 0, 8, (byte) 0);

		try {
			byte[] ciphertext = nxpCrypto.encrypt(encKey, context, "CBC", cmacChain);
			cryptogram = CardHelper.copyRange(ciphertext, ciphertext.length - 8, 8);
			cmacChain = cryptogram;
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, "Failed to calculate Card Cryptogram for verification.");
		}

		if (JCUtil.cmp(rsp, 20, cryptogram, 0, 8) != 0) {
			throw new JCException(-5, rsp, "Card cryptogram invalid");
		}
			
		/* calculate host cryptogram */
		hostCryptogram = new byte[8];
		
		System.arraycopy(rsp, 12, context, 0, 8);
		System.arraycopy(appletApi.apdu, 5, context, 8, 8);
		
		try {
			byte[] ciphertext = nxpCrypto.encrypt(encKey, context, "CBC", hostCryptogram);
			hostCryptogram = CardHelper.copyRange(ciphertext, ciphertext.length - 8, 8);
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, "Failed to calculate host challenge.");
		}

		/* finalize */
		sessionMarker = 0xd3;
		
		sessionState = 1;
					
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#getSCPKeys(int, boolean)
	 */
	@Override
	public OPKey[] getSCPKeys(int keySetVersion, boolean defaultKeySet) {
		OPKey[] result = new OPKey[3];

		if (defaultKeySet || scpMode == SCP_02_04 || scpMode == SCP_02_0A || 
			scpMode == SCP_02_14 || scpMode == SCP_02_1A) {
			try {
				result[0] = appletApi.appletKeys.getKey(keySetVersion, 1);
				result[1] = appletApi.appletKeys.getKey(keySetVersion, 2);
				result[2] = appletApi.appletKeys.getKey(keySetVersion, 3);
			} catch (JCException e) {
				byte[] material;
				try {
					material = JCInfo.toByteArray(this.appletApi.getCard().getInfo().findString("cminitkey"));
				} catch (Exception e2) {
					material = defaultKey;
				}
				result[0] = new OPKey(0xFF, 1, 129, material);
				result[2] = result[1] = result[0];
			}
		} else {
			result[0] = appletApi.appletKeys.getKey(keySetVersion, 1);
			result[1] = appletApi.appletKeys.getKey(keySetVersion, 2);
			result[2] = appletApi.appletKeys.getKey(keySetVersion, 3);
		}
		
		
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
		return new byte[][] {	encKey,  cmacKey, dekKey, rmacKey	};
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#encryptSensitiveData(byte[], java.lang.String)
	 */
	@Override
	public byte[] encryptSensitiveData(byte[] in, String mode) throws Exception {
		if((mode != null)&&(mode.equalsIgnoreCase("ECB")))
			 return cryptoUtils.encryptSensitiveDataTripleDESECB(cryptoUtils.checkData(in),dekKey,null);
		else if((mode != null)&&(mode.equalsIgnoreCase("CBC"))){
		 return cryptoUtils.encryptSensitiveDataTripleDESCBC(cryptoUtils.checkData(in),dekKey,null);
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

		data = CryptoUtils.desPadding(data);
		byte[] icv = new byte[8];
		
		return cryptoUtils.decryptSensitiveDataTripleDESCBC(data,encKey,icv);
	
	}

	/* (non-Javadoc)
	 * @see com.ibm.jc.SCP#calculateCMAC(byte[])
	 */
	@Override
	public byte[] calculateCMAC(byte[] msg) {
		if (null == msg) {
			throw new JCException(-3, null,
					"No data for CMAC calculation!");
		}

		byte[] cmacValue = null;
		try {
			/* Generate first iv from the previous MAC */
			byte[] iv = null;
			if (null == cmacChain) {
				iv = new byte[8];
			} else {
				Cipher desCipherEcb = Cipher.getInstance("DES");
				byte[] temp = new byte[8];
				System.arraycopy(cmacKey, 0, temp, 0, 8);
				desCipherEcb.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(
						"DES").generateSecret(new DESKeySpec(temp)));
				byte[] ivEncrypted = desCipherEcb.doFinal(cmacChain);
				iv = new byte[8];
				System.arraycopy(ivEncrypted, 0, iv, 0, 8);
			}

			/* Finish encrypting all the full blocks */

			if (msg.length > 8) {
				byte[] msgFront = new byte[msg.length - 8];
				System.arraycopy(msg, 0, msgFront, 0, (msg.length) - 8);
				
				byte[] singleCbcEncryptedFront = 
						CryptoUtils.encrypt(cryptoUtils.getSingleDesCipherCbc(),
								SecretKeyFactory.getInstance("DES").
									generateSecret(new DESKeySpec(cmacKey)),iv,msgFront);
				// Keep the last encrypted block as iv for the last block
				System.arraycopy(singleCbcEncryptedFront,
						singleCbcEncryptedFront.length - 8, iv, 0, 8); 
			}

			/* Process last block using tdes cbc */
			byte[] msgBack = new byte[8];
			System.arraycopy(msg, msg.length - 8, msgBack, 0, 8);

			Cipher desedeCipherCbc = cryptoUtils.getTripleDesCipherCbc();
			byte[] retailMACBytes = CryptoUtils.encrypt(desedeCipherCbc,
					SecretKeyFactory.getInstance("DESede").
					generateSecret(new DESedeKeySpec(CryptoUtils.padKeyData(cmacKey))
							), iv, msgBack);

			/* The first iv for the next message is the last calculated block */
			cmacChain = retailMACBytes;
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

		byte[] cmacValue = iv;
		try {
			/* Finish encrypting all the full blocks */

			if (msg.length > 8) {
				byte[] msgFront = new byte[msg.length - 8];
				System.arraycopy(msg, 0, msgFront, 0, (msg.length) - 8);
				
				byte[] singleCbcEncryptedFront = 
						CryptoUtils.encrypt(cryptoUtils.getSingleDesCipherCbc(),
								SecretKeyFactory.getInstance("DES").
									generateSecret(new DESKeySpec(cmacKey)),iv,msgFront);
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
					generateSecret(new DESedeKeySpec(CryptoUtils.padKeyData(cmacKey))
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
		
		this.secLevel = 0x01;
		if ((secLevel & 0x01) != 0)
			this.secLevel |= 0xC0;
		
		if (sessionState != 1)
			throw new JCException(-7, null, "No previous initialize update");
		
		appletApi.setHeader(0x84, 0x82, secLevel, 0);
		System.arraycopy(hostCryptogram, 0, appletApi.apdu, 5, hostCryptogram.length);
		idx = hostCryptogram.length;
		

		if ((this.secLevel & 0x01) != 0) {
			if (cmacKey == null)
				throw new JCException(-7, null, "No session key for C-MAC generation");
			
			idx += 5;
			appletApi.apdu[idx++] = (byte)0x80;
			while (idx % 8 != 0)
				appletApi.apdu[idx++] = 0;
			
			if (((this.secLevel & 0x80) != 0) && ((this.secLevel & 0x40) == 0)) {
				switch (scpMode) {
				case SCP_02_14:
				case SCP_02_15:
				case SCP_02_1A:
				case SCP_02_1B:
					if (cmacChain == null)
						cmacChain = new byte[8];
					try {
						cmacChain = nxpCrypto.encrypt(CardHelper.copyRange(cmacKey, 0, 8),
								cmacChain, "ECB", null);
					} catch (Exception e) {
						throw new JCException(-8, null,
								"Failed to encrypt ICV");
					}
				break;
				}
			} else {
				if (cmacChain == null)
					cmacChain = new byte[8];
				JCUtil.arrayFill(cmacChain, 0, 8, (byte)0);
				this.secLevel &= ~0x40;
			}
			
			if ((scpMode == 1) || (scpMode == 2) || (scpMode == SCP_02_04) || (scpMode == SCP_02_05) || 
					(scpMode == SCP_02_14) || (scpMode == SCP_02_15)) {
				appletApi.apdu[0] |= 0x04;
				appletApi.apdu[4] = (byte)(hostCryptogram.length + 8);
			}
			int chan = (short)(appletApi.apdu[0] & 0xFF);
			appletApi.apdu[0] &= 0xFC;
			if (cmacChain == null)
				cmacChain = new byte[8];
			try {
				cmacChain = nxpCrypto.calculateCmac(CardHelper.copyRange(appletApi.apdu, 0, idx), cmacKey, cmacChain);
			} catch (Exception e) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}
			appletApi.apdu[0] = (byte)chan;
			
			if ((scpMode == SCP_02_0A) || (scpMode == SCP_02_0B) || 
					(scpMode == SCP_02_1A) || (scpMode == SCP_02_1B)) {
				appletApi.apdu[0] |= 0x04;
				appletApi.apdu[4] = (byte)(hostCryptogram.length + 8);
			}
		}
		
		idx = hostCryptogram.length;
		if (((this.secLevel & 0x02) != 0) && (idx > 0)) {
			if (encKey == null)
				throw new JCException(-7, null, "No session key for command data encryption");
			appletApi.apdu[5 + idx++] = (byte)0x80;
			
			while (idx % 8 != 0)
				appletApi.apdu[5 + idx++] = 0;
			
			try {
				ciphertext = nxpCrypto.encrypt(encKey, CardHelper.copyRange(appletApi.apdu, 5, idx),
						"CBC", new byte[8]);
				System.arraycopy(ciphertext, 0, appletApi.apdu, 0, ciphertext.length);
			} catch (Exception e) {
				throw new JCException(-8, null, "Failed to encrypt ICV");
			}
		}
		
		if ((this.secLevel & 0x01) != 0) {
			System.arraycopy(cmacChain, 0, appletApi.apdu, 5 + idx, 8);
			idx += 8;
		}
		
		if (idx >= 0)
			appletApi.apdu[4] = (byte)idx;
		
		idx = idx < 0 ? 4 : 5 + idx;
		
		msg = null;
		msg = new byte[21];
		System.arraycopy(appletApi.apdu, 0, msg, 0, 21);

		return msg;
	}
	
	

}
