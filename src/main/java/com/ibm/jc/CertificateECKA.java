/*
 * Models a certificate for elliptic-curve key agreement that can be built from its fields or
 * parsed from a tag-length-value blob rooted at tag 7F21, and can be encoded back to that form.
 * The parser and the first constructor both turn the key parameter reference into an ECCCrypto
 * helper, which signing, signature checking and ephemeral key generation then share.
 * encodeCertificateBody is the common point: it yields the exact bytes that signCertificate signs
 * and verifyCertificateSignature checks, and getCertificateAsTlvStructure appends the signature to
 * them. verifyECKACertificate chains the signature, expiry and key-usage checks and throws at the
 * first one that fails.
 */
package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;
import com.nxp.crypto.ECCCrypto;
import com.nxp.exception.NXPCryptoException;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds raw field bytes exactly as given or parsed; the ephemeral fields stay null until
 * generateEphemeralKeyPair succeeds.
 */
public class CertificateECKA {
	private byte[] serialNumber;
	private byte[] caIdentifier;
	private byte[] subjectIdentifier;
	private byte[] keyUsage;
	private byte[] effectiveDate;
	private byte[] expirationDate;
	private byte[] caSecurityDomainImageNumber;
	private byte[] discretionaryData;
	/**
	 * Picks the tag for discretionaryData on encoding: 0x73 when true, 0x53 when false; parsing
	 * sets it from whichever tag was found.
	 */
	private boolean discretionaryDataIsBer;
	/**
	 * Not part of the encoded certificate; it is only kept for callers and shown by toString.
	 */
	private byte[] privateKey;
	private byte[] publicKeyQ;
	private byte[] keyParameterReference;
	/**
	 * Filled by the constructor, by parsing tag 5F37, or overwritten by signCertificate.
	 */
	private byte[] signature;
	private byte[] ephemeralPrivateKey;
	private byte[] ephemeralPublicKeyQ;
	private byte[] ephemeralPublicKeyX;
	private byte[] ephemeralPublicKeyY;

	/**
	 * Derived from the first byte of keyParameterReference by buildEccCrypto and shared by
	 * signing, verifying and ephemeral key generation.
	 */
	private ECCCrypto eccCrypto = null;

	/**
	 * Each supported curve uses five of these strings: reference 0x00 uses the constants ending in
	 * 0, 0x03 uses curveOrder1 to curveOrder3 with curveParamsP256 and curveParamsX1, and 0x04
	 * uses curveParamsX2 to curveParamsX6.
	 */
	private static final String	curvePrime0			= "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff";
	private static final String	curveCoefficientA0	= "ffffffff00000001000000000000000000000000fffffffffffffffffffffffc";
	private static final String	curveCoefficientB0	= "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b";
	private static final String	curveGenerator0		= "046b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c2964fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5";
	private static final String	curveOrder0			= "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551";
	private static final String	curveOrder1			= "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377";
	private static final String	curveOrder2			= "7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9";
	private static final String	curveOrder3			= "26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6";

	private static final String	curveParamsP256		= "048BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997";
	private static final String	curveParamsX1		= "A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7";

	private static final String	curveParamsX2		= "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377";

	private static final String	curveParamsX3		= "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5374";

	private static final String	curveParamsX4		= "662C61C430D84EA4FE66A7733D0B76B7BF93EBC4AF2F49256AE58101FEE92B04";
	private static final String	curveParamsX5		= "04A3E8EB3CC1CFE7B7732213B23A656149AFA142C47AAFBC2B79A191562E1305F42D996C823439C56D7F7B22E14644417E69BCB6DE39D027001DABE8F35B25C9BE";


	private static final String	curveParamsX6		= "A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7";


	/**
	 * The getters return copies, so callers cannot change the stored arrays through them.
	 */
	public byte[] 	getPrivateKey() {
		return privateKey.clone();
	}
	
	public byte[] 	getPublicKeyQ() {
		return publicKeyQ.clone();
	}

	public byte[] 	getSignature() {
		return signature.clone();
	}
	   public byte[] getEphemeralPrivateKey() {
		   return ephemeralPrivateKey.clone();
	   }
	   
	   public byte[] getEphemeralPublicKey_X() {
		   return ephemeralPublicKeyX.clone();
	   }
	   
	   public byte[] getEphemeralPublicKey_Y() {
		   return ephemeralPublicKeyY.clone();
	   }
	   
	/**
	 * Returns the shared helper itself, so a caller that changes its state affects later signing
	 * and key generation here.
	 */
	public ECCCrypto getEccCrypto(){
		return eccCrypto;
	}
	public byte[] 	getEphemeralPublicKeyQ() {
	   return ephemeralPublicKeyQ.clone();
   }

	public CertificateECKA(byte[] privateKey,
						   byte[] serialNumber, 
						   byte[] caId, 
						   byte[] subjectId,
						   byte[] keyUsage, 
						   byte[] effectiveDate, 
						   byte[] expirationDate, 
						   byte[] caSecurityDomainImageNumber, 
						   byte[] discretionaryData, 
						   boolean discretionaryDataIsBer, 
						   byte[] publicKeyQ, 
						   byte[] keyParameterReference, 
						   byte[] signature) {

		this.serialNumber = serialNumber;
		this.caIdentifier = caId;
		this.subjectIdentifier = subjectId;
		this.keyUsage = keyUsage;
		this.effectiveDate = effectiveDate;
		this.expirationDate = expirationDate;
		this.caSecurityDomainImageNumber = caSecurityDomainImageNumber;
		this.discretionaryData = discretionaryData;
		this.discretionaryDataIsBer = discretionaryDataIsBer;
		this.privateKey = privateKey;
		this.publicKeyQ = publicKeyQ;
		this.keyParameterReference = keyParameterReference;
		// Building the helper here means an unsupported curve reference makes the constructor
		// throw JCException.
		this.eccCrypto = buildEccCrypto(this.keyParameterReference);
		this.signature = signature;
	}

	/**
	 * Parsing runs first and throws NXPCryptoException on a malformed blob, so no object is made;
	 * the private key is set only after a successful parse.
	 */
	public CertificateECKA(byte[] privateKey, byte[] certificateTlv) throws NXPCryptoException {
		parseCertificateTlv(certificateTlv);
		this.privateKey = privateKey;
	}

	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder("\n");

		sb.append("Certificate Serial Number       :: " + CardHelper.bytesToHex(serialNumber) + "\n");
		sb.append("CA Identifier                   :: " + CardHelper.bytesToHex(caIdentifier) + "\n");
		sb.append("Subject Identifier              :: " + CardHelper.bytesToHex(subjectIdentifier) + "\n");
		sb.append("Key Usage                       :: " + CardHelper.bytesToHex(keyUsage) + "\n");
		sb.append("Effective Date                  :: " + CardHelper.bytesToHex(effectiveDate) + "\n");
		sb.append("Expiration Date                 :: " + CardHelper.bytesToHex(expirationDate) + "\n");
		sb.append("CA Security Domain Image Number :: " + CardHelper.bytesToHex(caSecurityDomainImageNumber) + "\n");
		sb.append("Discretionary Data              :: " + CardHelper.bytesToHex(discretionaryData) + "\n");
		sb.append("Discretionary Data Format       :: " + (discretionaryDataIsBer ? "BER" : "unspecified") + "\n");
		// The private key line is left out when no key was given, so a parsed certificate without
		// one prints cleanly.
		if (privateKey != null) {
			sb.append("ECKA Private key                :: " + CardHelper.bytesToHex(privateKey) + "\n");
		}
		sb.append("ECKA Public key \u2013 Q             :: " + CardHelper.bytesToHex(publicKeyQ) + "\n");
		sb.append("Key Parameter Reference (Curve) :: " + CardHelper.bytesToHex(keyParameterReference) + "\n");
		sb.append("Signature                       :: " + CardHelper.bytesToHex(signature) + "\n");

		return sb.toString();
	}

	private void parseCertificateTlv(byte[] cardholderCertificateTlvStructure) throws NXPCryptoException {
		// Needs at least four bytes starting with 7F 21; anything else, including null, is
		// rejected with NXPCryptoException.
		if (cardholderCertificateTlvStructure != null && cardholderCertificateTlvStructure.length > 3
				&& cardholderCertificateTlvStructure[0] == (byte) 0x7f
				&& cardholderCertificateTlvStructure[1] == (byte) 0x21) {

			TlvParser tlvParser = new TlvParser(cardholderCertificateTlvStructure);
			// The outer tag's value is handed to a fresh parser so the loop below walks only the
			// inner fields.
			byte[] tag_7f21 = tlvParser.getNextTwoByteTag();
			byte[] tag7f21_value = tlvParser.getNextTagValue(tag_7f21);
			TlvParser tlvParser_tag7f21 = new TlvParser(tag7f21_value);

			// Each occurrence of one of the eight counted tags lowers this by one; effective date
			// and discretionary data are optional and do not count.
			int mandatoryRemaining = 8; // Mandatory fields in 7F21:- Certificate
			// Serial#, CaIdentifier, SubjectIdentifier,
			// KeyUsage, ExpirationDate,
			// CA_SD_Image Number,
			// public key template 7F49 (TAG B0: public key, TAG F0: key
			// parameter reference)
			// Signature

			while (tlvParser_tag7f21.hasNextTag()) {

				byte[] tag_7f21_subtag = tlvParser_tag7f21.getNextTagByte();
				// The first tag byte selects the field; for 0x5f and 0x7f the tag is read as two
				// bytes and its second byte decides, while any unknown tag aborts the parse.
				switch (tag_7f21_subtag[0]) {

				case (byte) 0x42: {
					caIdentifier = tlvParser_tag7f21.getNextTagValue(tag_7f21_subtag);
					mandatoryRemaining--;
					break;
				}

				case (byte) 0x5f: {

					byte[] twobyteTag = tlvParser_tag7f21.getNextTwoByteTag();

					switch (twobyteTag[1]) {

					case (byte) 0x20: {
						subjectIdentifier = tlvParser_tag7f21.getNextTagValue(twobyteTag);
						mandatoryRemaining--;
						break;
					}
					case (byte) 0x37: {
						signature = tlvParser_tag7f21.getNextTagValue(twobyteTag);
						mandatoryRemaining--;
						break;
					}
					case (byte) 0x24: {
						expirationDate = tlvParser_tag7f21.getNextTagValue(twobyteTag);
						mandatoryRemaining--;
						break;
					}
					case (byte) 0x25: {
						// Optional field, so the mandatory counter is not lowered.
						effectiveDate = tlvParser_tag7f21.getNextTagValue(twobyteTag);
						break;
					}
					default:
						throw new NXPCryptoException(
								"ERROR : Invalid subtag in tag[7F21] " + CardHelper.bytesToHex(twobyteTag));
					}
					break;
				}

				case (byte) 0x45: {

					caSecurityDomainImageNumber = tlvParser_tag7f21.getNextTagValue(tag_7f21_subtag);
					mandatoryRemaining--;
					break;
				}

				case (byte) 0x53: {

					discretionaryData = tlvParser_tag7f21.getNextTagValue(tag_7f21_subtag);
					// Tags 0x53 and 0x73 carry the same data; the flag records which one was used
					// so encoding reproduces it.
					discretionaryDataIsBer = false;
					break;
				}

				case (byte) 0x73: {

					discretionaryData = tlvParser_tag7f21.getNextTagValue(tag_7f21_subtag);
					discretionaryDataIsBer = true;
					break;
				}

				case (byte) 0x7f: {

					byte[] twobyteTag = tlvParser_tag7f21.getNextTwoByteTag();

					switch (twobyteTag[1]) {
					case 0x49: {
						byte[] tag_7f49_tlv_data = tlvParser_tag7f21.getNextTagValue(twobyteTag);
						TlvParser tlvparser_tag_7f49 = new TlvParser(tag_7f49_tlv_data);

						// The public key template holds the point under B0 and the curve reference
						// under F0; any other inner tag aborts the parse.
						while (tlvparser_tag_7f49.hasNextTag()) {
							byte[] subTagByte = tlvparser_tag_7f49.getNextTagByte();
							if (subTagByte[0] == (byte) 0xb0) {
								publicKeyQ = tlvparser_tag_7f49.getNextTagValue(subTagByte);
							} else if (subTagByte[0] == (byte) 0xf0) {
								keyParameterReference = tlvparser_tag_7f49.getNextTagValue(subTagByte);
								// The curve helper is rebuilt as soon as the reference is seen, so
								// an unsupported reference throws JCException from inside parsing.
								eccCrypto = buildEccCrypto(keyParameterReference);

							} else {
								throw new NXPCryptoException("ERROR : Invalid subtag in tag[7F49] in response = "
										+ CardHelper.bytesToHex(subTagByte));
							}
						}
						// The template counts once as a whole, whatever inner tags it held.
						mandatoryRemaining--;
						break;
					}
					default:
						throw new NXPCryptoException("ERROR : Invalid subtag in tag[7F21] = "
								+ CardHelper.bytesToHex(twobyteTag));
					}
					break;
				}

				case (byte) 0x93: {
					serialNumber = tlvParser_tag7f21.getNextTagValue(tag_7f21_subtag);
					mandatoryRemaining--;
					break;
				}

				case (byte) 0x95: {
					keyUsage = tlvParser_tag7f21.getNextTagValue(tag_7f21_subtag);
					mandatoryRemaining--;
					break;
				}

				default:
					throw new NXPCryptoException("ERROR : Invalid subtag in tag[7F21] in response = "
							+ CardHelper.bytesToHex(tag_7f21_subtag));

				}

			}

			// Reached only after the whole value is read; a non-zero count means at least one
			// mandatory field was missing.
			if (mandatoryRemaining != 0) {
				throw new NXPCryptoException("ERROR : Missing mandatory tag(s) in response");
			}

		} else {
			throw new NXPCryptoException("Invalid certificate TLV Structure.");
		}
	}

	private ECCCrypto buildEccCrypto(byte[] keyParameterRef) {
		String ecc_prime = null;
		String ecc_coeff_a = null;
		String ecc_coeff_b = null;
		String generator = null;
		String order = null;

		// Only the first byte of the reference is examined; values other than 0x00, 0x03 and 0x04
		// throw JCException.
		switch (keyParameterRef[0]) {
		case 0x03: {
			ecc_prime = curveOrder1;
			ecc_coeff_a = curveOrder2;
			ecc_coeff_b = curveOrder3;
			generator = curveParamsP256;
			order = curveParamsX1;
			break;
		}

		case 0x00: {
			ecc_prime = curvePrime0;
			ecc_coeff_a = curveCoefficientA0;
			ecc_coeff_b = curveCoefficientB0;
			generator = curveGenerator0;
			order = curveOrder0;
			break;
		}
		
		case 0x04: {
			ecc_prime = curveParamsX2;
			ecc_coeff_a = curveParamsX3;
			ecc_coeff_b = curveParamsX4;
			generator = curveParamsX5;
			order = curveParamsX6;
			break;
			}
		default: {
			throw new JCException(-3, null, "ECC Curve not supported yet.");
		}
		}

		return new ECCCrypto(ecc_prime, ecc_coeff_a, ecc_coeff_b, generator, order);
	}

	public byte[] getCertificateAsTlvStructure() {

		byte[] encodedBlock = encodeCertificateBody();
		// The signature goes after the body, so the body part of the output is byte for byte what
		// was signed.
		byte[] signatureTlv = TlvGenerator.getTlvFormat(new byte[] { 0x5f, 0x37 }, signature);

		ByteBuffer b1 = ByteBuffer.allocate(encodedBlock.length + signatureTlv.length);
		b1.put(encodedBlock);
		b1.put(signatureTlv);

		// Wraps body plus signature in the outer 7F21 tag, the same form the parsing constructor
		// accepts.
		return TlvGenerator.getTlvFormat(new byte[] { 0x7f, 0x21 }, b1.array());
	}

	/**
	 * Builds the signed portion in a fixed order and leaves the signature out, so signing and
	 * verifying always run over identical bytes.
	 */
	private byte[] encodeCertificateBody() {

		byte[] serialNumberTlv = TlvGenerator.getTlvFormat((byte) 0x93, serialNumber);

		byte[] caIdentifierTlv = TlvGenerator.getTlvFormat((byte) 0x42, caIdentifier);

		byte[] subjectIdentifierTlv = TlvGenerator.getTlvFormat(new byte[] { 0x5f, 0x20 }, subjectIdentifier);

		byte[] keyUsageTlv = TlvGenerator.getTlvFormat((byte) 0x95, keyUsage);

		byte[] effectiveDateTlv = null;
		if (effectiveDate != null) {
			effectiveDateTlv = TlvGenerator.getTlvFormat(new byte[] { 0x5f, 0x25 }, effectiveDate);
		}

		byte[] expirationDateTlv = TlvGenerator.getTlvFormat(new byte[] { 0x5f, 0x24 }, expirationDate);

		byte[] caSecurityDomainImageNumberTlv = TlvGenerator.getTlvFormat((byte) 0x45,
				caSecurityDomainImageNumber);

		byte[] discretionaryDataTlv = null;
		if (discretionaryData != null) {
			if (discretionaryDataIsBer) {
				discretionaryDataTlv = TlvGenerator.getTlvFormat((byte) 0x73, discretionaryData);
			} else {
				discretionaryDataTlv = TlvGenerator.getTlvFormat((byte) 0x53, discretionaryData);
			}
		}

		// Nests the B0 public key and F0 curve reference inside tag 7F49, mirroring what the
		// parser expects.
		byte[] publicKeyTemplateTlv = null;
		{
			byte[] pubKeyTlv = TlvGenerator.getTlvFormat((byte) 0xb0, publicKeyQ);
			byte[] pubKeyParameterRefTlv = TlvGenerator.getTlvFormat((byte) 0xf0, keyParameterReference);
			ByteBuffer pubKeyTemplateBuf = ByteBuffer.allocate(pubKeyTlv.length + pubKeyParameterRefTlv.length);
			pubKeyTemplateBuf.put(pubKeyTlv);
			pubKeyTemplateBuf.put(pubKeyParameterRefTlv);
			publicKeyTemplateTlv = TlvGenerator.getTlvFormat(new byte[] { 0x7f, 0x49 },
					pubKeyTemplateBuf.array());
		}

		// The buffer is sized to the exact total, with absent optional fields counted as zero, so
		// array() returns just the encoded bytes.
		ByteBuffer b1 = ByteBuffer.allocate(serialNumberTlv.length + caIdentifierTlv.length
				+ subjectIdentifierTlv.length + keyUsageTlv.length
				+ (effectiveDateTlv != null ? effectiveDateTlv.length : 0) + expirationDateTlv.length
				+ caSecurityDomainImageNumberTlv.length
				+ (discretionaryDataTlv != null ? discretionaryDataTlv.length : 0)
				+ publicKeyTemplateTlv.length);

		b1.put(serialNumberTlv);
		b1.put(caIdentifierTlv);
		b1.put(subjectIdentifierTlv);
		b1.put(keyUsageTlv);
		if (effectiveDateTlv != null) {
			b1.put(effectiveDateTlv);
		}
		b1.put(expirationDateTlv);
		b1.put(caSecurityDomainImageNumberTlv);
		if (discretionaryDataTlv != null) {
			b1.put(discretionaryDataTlv);
		}
		b1.put(publicKeyTemplateTlv);

		return b1.array();
	}

	/**
	 * Retries genSign up to three times and then throws JCException, so an error that happens
	 * every time, such as a bad key or a null curve helper, does not loop forever.
	 */
	public byte[] signCertificate(byte[] caPrivateKey) {

		boolean signFailed = false;
		int tries = 0;
		byte[] encodedCertBody = null;
		// Encoded once before the loop so every retry signs the same bytes.
		encodedCertBody = this.encodeCertificateBody();

		do {
			try {
				signature = eccCrypto.genSign(caPrivateKey, encodedCertBody);
				signFailed = false;

			} catch (Exception e) {
				if (++tries == 3)
					throw new JCException(-3, null, "Certificate signing failed.");
				signFailed = true;
			}
		} while (signFailed);

		return signature;
	}

	/**
	 * Checks run in order signature, expiry, key usage; a failure throws JCException instead of
	 * returning false, so a true result means all three passed.
	 */
	public boolean verifyECKACertificate(byte[] caPublicKey) {

		if (verifyCertificateSignature(caPublicKey)) {
			if (verifyCertificateExpirationDate()) {
				if (verifyCertificateKeyUsage()) {
					return true;
				} else {
					throw new JCException(-3, null, "Invalid KeyUsage Value.");
				}
			} else {
				throw new JCException(-5, null, "Certificate expired.");
			}
		} else {
			throw new JCException(-5, null, "Certificate signature verification failed.");
		}

	}

	public boolean verifyCertificateSignature(byte[] caPublicKey) {
		try {
			byte[] publicKeyCaR = null;
			byte[] publicKeyCaS = null;

			// An odd-length key has a leading byte that is skipped and the rest halved: a 65-byte
			// key gives 32 bytes for each part from offsets 1 and 33; an even length is split
			// evenly from offset 0.
			if (caPublicKey.length % 2 != 0) {
				int i = (caPublicKey.length - 1) / 2;
				publicKeyCaR = CardHelper.copyRange(caPublicKey, 1, i);
				publicKeyCaS = CardHelper.copyRange(caPublicKey, 1 + i, i);
			} else {
				int i = (caPublicKey.length) / 2;
				publicKeyCaR = CardHelper.copyRange(caPublicKey, 0, i);
				publicKeyCaS = CardHelper.copyRange(caPublicKey, i, i);
			}

			byte[] signerData = encodeCertificateBody();

			byte[] signatureR = null;
			byte[] signatureS = null;

			// The signature is split into equal halves: 64 bytes give two 32-byte parts.
			int i = (signature.length) / 2;

			signatureR = CardHelper.copyRange(signature, 0, i);
			signatureS = CardHelper.copyRange(signature, i, i);

			if (eccCrypto.verifySignature(publicKeyCaR, publicKeyCaS, signatureR, signatureS, signerData)) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	public boolean verifyCertificateExpirationDate() {
		try {
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			Date certificateExpirationDate = null;
			Date todaysDate = null;
			
			Calendar cal = Calendar.getInstance();
			// The date bytes are printed as hex digits and parsed as yyyyMMdd, so each byte
			// supplies two decimal digits and four bytes give the eight digits needed.
			certificateExpirationDate = dateFormat.parse(CardHelper.bytesToHex(expirationDate));
			// Formatting and reparsing today drops the time of day, so the comparison is by date
			// only and the expiry day itself still passes.
			todaysDate = dateFormat.parse(dateFormat.format(cal.getTime()));

			if (certificateExpirationDate.compareTo(todaysDate) >= 0) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			// Any parse failure, including a missing expiration date, becomes a JCException
			// instead of a false result.
			throw new JCException(-5, null, "Failed to check expiration date of certificate.");
		}

	}

	public boolean verifyCertificateKeyUsage() {
		// Accepts only a two-byte value whose second byte is 0x80; the first byte is not checked
		// and any other length fails.
		if (keyUsage != null && keyUsage.length == 2) {
			if (keyUsage[1] == (byte) 0x80) {
				return true;
			}
		}
		return false;
	}

//	ECKA specific 

	
	public boolean generateEphemeralKeyPair(){
		try {
			eccCrypto.generateEphemeralKeyPair();
			ephemeralPrivateKey = eccCrypto.getECCPrivateKey();
			ephemeralPublicKeyX = eccCrypto.getECCPublicKeyX();
			ephemeralPublicKeyY = eccCrypto.getECCPublicKeyY();
			// Builds the point as 0x04 followed by X then Y: two 32-byte coordinates give a
			// 65-byte array.
			ByteBuffer bb = ByteBuffer.allocate(1+ephemeralPublicKeyX.length + ephemeralPublicKeyY.length);
			bb.put((byte) 0x04);
			bb.put(ephemeralPublicKeyX);
			bb.put(ephemeralPublicKeyY);
			ephemeralPublicKeyQ = bb.array();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
		
		
	}
}
