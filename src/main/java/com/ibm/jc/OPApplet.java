/*
 * Wraps one on-card application and builds its card-management commands (GET DATA, PUT DATA, STORE
 * DATA, SET STATUS, GET STATUS, PUT KEY) in a shared apdu buffer: setHeader fills bytes 0..3, the
 * data is copied from offset 5, and sendAPDU either hands Lc and Le to the active secure channel
 * object or appends them and sends in clear. The scpProtocol field holds the session.
 * initializeUpdate creates it, externalAuthenticate or the SCP11 methods complete it, and the
 * key-writing methods rely on the key-encryption keys cached from it in K_dek and Kkek. A runtime
 * failure while sending or during session setup calls flush, which asks the protocol to flush and
 * clears the cached keys. select also flushes, so each new selection needs initializeUpdate again
 * before wrapped commands or key loading.
 */
package com.ibm.jc;

import com.ibm.jc.tools.CardHelper;

public class OPApplet extends JCApplet
{
	// card state
	public static final int NOT_AVAILABLE = -1;
	public static final int LOGICALLY_DELETED = 0;
	public static final int INSTALLED = 3;
	public static final int SELECTABLE = 7;
	public static final int PERSONALIZED = 15;
	public static final int BLOCKED = 127;
	public static final int LOCKED = 255;
	public static final int SD_LOCKED = 131;

	// card privileges - derived (additional) security domain
	public static final int SD_PRIV = 0x80;
	public static final int SD_DAP_PRIV = 0xC0;
	public static final int SD_DELEGATE_PRIV = 0x20;
	public static final int CM_LOCK_PRIV = 0x10;
	public static final int CARD_TERMINATE_PRIV = 0x08;
	public static final int CARD_RESET_PRIV = 0x04;
	public static final int CVM_MANAGE_PRIV = 0x02;
	public static final int MANDATE_DAP_PRIV = 0xC1;
	public static final int IMP_SELECTABLE_PRIV = 0x04;
	public static final int PIN_CHANGE_PRIV = 0x02;

	// card privileges - derived (additional) security domain
	public static final int MANDATED_DAP_PRIV = 0xC1;
	public static final int NO_PRIVS = 0x00;
	
	// card privileges - Service Domain
	public static final int TRUSTED_PATH_PRIV = 0x80;

	// card privileges - Security Domain
	public static final int AUTHORIZED_MANAGEMENT_PRIV = 0x40;
	public static final int TOKEN_MANAGEMENT_PRIV = 0x20;
	public static final int GLOBAL_DELETE_PRIV = 0x10;
	public static final int GLOBAL_LOCK_PRIV = 0x08;
	public static final int GLOBAL_REGISTRY_PRIV = 0x04;
	public static final int FINAL_APPLICATION_PRIV = 0x02;
	public static final int GLOBAL_SERVICE_PRIV = 0x01;
	
	// card privileges - Application
	public static final int RECEIPT_GEN_PRIV = 0x80; 
	public static final int CIPHERED_LOAD_FILE_DATA_BLOCK_PRIV = 0x40;
	public static final int CONTACTLESS_ACT_PRIV = 0x20;
	public static final int CONTACTLESS_SELF_ACT_PRIV = 0x10;

	// privileges
	int privs_byte1 = 0;
	int privs_byte2 = 0;
	int privs_byte3 = 0;
	
	public int getState()
	{
		return state;
	}

	public int getPrivilegesByteOne()
	{
		return privs_byte1;
	}

	public int getPrivilegesByteTwo()
	{
		return privs_byte2;
	}
	
	public int getPrivilegesByteThree()
	{
		return privs_byte3;
	}

	/**
	 * With a session the protocol's limit applies, because wrapping adds bytes; without one it is
	 * 0xFF, the largest short Lc. putKey uses this to split long RSA keys.
	 */
	public int getMaxPayload()
	{
		if (scpProtocol != null)
			return scpProtocol.getMaxPayload();

		return 0xFF;
	}
	
	public SCP getScpProtocol()
	{
		return scpProtocol;
	}

	// Send complete APDU
	//	APDU begins inside buf at offset
	//	total length of APDU is len	
	public byte[] send(byte[] buf, int offset, int len)
	{
		// The command must fit the shared apdu buffer, which sendAPDU later extends with the Lc
		// and Le bytes.
		if ((len < 4) || (len > apdu.length))
			throw new JCException(-3, null, "APDU too short/long");

		// A header-only command (len 4) passes the check below because lc stays -1, which equals
		// len-5.
		int lc = -1;
		int le = -1;
		if (len != 4) lc = 0xFF & buf[offset + 4];
		if (len == 5)
		{
			le = lc;
			lc = -1;
		} else
		if (lc == len-6)
		{
			le = 0xFF & buf[offset+len-1];
		} else
		if (lc != len-5)
			throw new JCException(-3, null, "LC and APDU data length inconsistent");

		// Copies the command into the shared buffer, where sendAPDU rewrites the same Lc and Le
		// bytes itself or passes them to the session.
		System.arraycopy(buf, offset, apdu, 0, len);
		return sendAPDU(lc, le);
	}
	
	/**
	 * Extended-length form of send. It follows the same rules, but with a three-byte Lc field at
	 * 4..6 and the extLenApdu buffer.
	 */
	public byte[] sendExtendedLenApdu(byte[] buf, int offset, int len)
	{
		if ((len < 4) || (len > MAX_EXTENDED_LENGTH_APDU_SIZE))
			throw new JCException(-3, null, "APDU too short/long");

		int lc = -1;
		int le = -1;
		// This is the same scheme with a 3-byte length field. 7 bytes means only Le, and a Le at the
		// end, 3 bytes (00 Le1 Le2) or 2 (ISO), is implied when lc equals len - 10 or len - 9.
		if (len != 4) lc = readUnsigned24(buf, offset + 4);
		if (len == 7)
		{
			le = lc;
			lc = -1;
		} else
			if (lc == len - 10 || lc == len - 9) {
				// For a two-byte Le (lc == len-9), the three bytes read include the last data byte
				// in the top eight bits, and the mask removes it. Example: Lc 16, len 25, last
				// bytes D0 01 00 give 0xD00100 & 0xFFFF = 0x0100.
				le = readUnsigned24(buf, offset + len - 3) & 0xFFFF;
		} else
			if (lc != len - 7) {
				throw new JCException(-3, null, "LC and APDU data length inconsistent");
		}
		System.arraycopy(buf, offset, extLenApdu, 0, len);
		return sendExtendedLengthAPDU(lc, le);
	}
	
	/**
	 * Big-endian 24-bit read, giving 0..0xFFFFFF; an extended Lc or Le begins with 00, so the
	 * value is the following two bytes.
	 */
	private int readUnsigned24(byte[] b, int off) {
		return ((b[off]   & 0xFF) << 16) |
			   ((b[off+1] & 0xFF) <<  8) | 
			   ((b[off+2] & 0xFF) <<  0);
	}
	
	// assumes data in apdu[5 ... 5+len-1] if len below 255
	protected byte[] sendAPDU(int lc, int le)
	{
		// The header occupies bytes 0..3, so Lc, when present, goes at offset 4 and the data
		// starts at 5.
		int offset = 4;

		try
		{
			// With a session, Lc and Le go to the protocol object. The session keys are then
			// re-read so that the cached copies match the protocol's current ones.
			if (scpProtocol != null)
			{
				byte[] r = scpProtocol.sendAPDU(lc, le);
				K_m = scpProtocol.getMacKey();
				K_ea = scpProtocol.getEncKey();
				K_rm = scpProtocol.getRmacKey();
				K_dek = scpProtocol.getDekKey();
				return r;
			}
	
			// Clear path. Example: with lc 3 and le 0, apdu[4]=3, len becomes 8, and Le is written
			// at 8 for a total of 9. With lc -1 and le 0, Le lands at offset 4 and the total is 5.
			if (lc >= 0) apdu[offset++] = (byte)lc;
			int len = (lc < 0) ? 4 : 5 + lc;
			if (le >= 0) apdu[len++] = (byte)le;
			
			return card.send(0, apdu, 0, len);
		} catch (RuntimeException e)
		{
			// Any runtime failure drops the session keys before rethrowing, so a half-completed
			// exchange leaves no keys behind.
			flush();
			throw e;
		}
	}
	
	protected byte[] sendExtendedLengthAPDU(int lc, int le) {
		int offset = 4;
		try {
			if (scpProtocol != null) {
				byte[] r = scpProtocol.sendExtendedLengthAPDU(lc, le);
				K_m = scpProtocol.getMacKey();
				K_ea = scpProtocol.getEncKey();
				K_rm = scpProtocol.getRmacKey();
				K_dek = scpProtocol.getDekKey();
				return r;
			}
			// Lc is written as 00 Lc1 Lc2 at 4..6, and the data follows from 7.
			if (lc >= 0) write24(extLenApdu, offset, lc);
			int len = (lc < 0) ? 4 : 7 + lc;
			// Le is 00 Le1 Le2 alone, Le1 Le2 after an Lc (the first two bytes of le << 8).
			if (le >= 0) { write24(extLenApdu, len, lc < 0 ? le : le << 8); len += lc < 0 ? 3 : 2; }
			return card.send(0, extLenApdu, 0, len);
		} catch (RuntimeException e) {
			flush();
			throw e;
		}
	}
	
	/**
	 * Big-endian write of the low 24 bits of val into three bytes.
	 */
	private void write24(byte[] b, int off, int val) {
		b[off]   = (byte)((val >> 16) & 0xFF);
		b[off+1] = (byte)((val >>  8) & 0xFF);
		b[off+2] = (byte)((val >>  0) & 0xFF);
	}

	// --------- SECURE CHANNEL SUPPORT -----------
	public void setSecurityLevel(int level)
	{
		// SCP01/02 chain the ICV on the last C-MAC only with SECURE_FLAG (0x80), as after EXTERNAL
		// AUTHENTICATE.
		if (scpProtocol != null)
			scpProtocol.setMessageMode((level & 1) != 0 && getSCP() <= SCP_02_1B ? level | 0x80 : level);
		else
			throw new JCException(-3, null, "No Secure Channel established .. ");
	}
	
	/**
	 * Strips the 0x80 chaining flag that setSecurityLevel adds for SCP01/02, so a level set as 1
	 * reads back as 1, not 0x81.
	 */
	public int getSecurityLevel()
	{
		if (scpProtocol != null)
			return (scpProtocol.getMessageMode() & 0x7F);
		return NO_SESSION;
	}
	
	/**
	 * Unlike getSecurityLevel, this keeps the 0x80 flag; it is NO_SESSION without a session.
	 */
	protected int getMessageMode()
	{
		if (scpProtocol != null)
			return scpProtocol.getMessageMode();
		return NO_SESSION;
	}

	public int getSessionState()
	{
		if (scpProtocol != null)
			return scpProtocol.getSessionState();
		return NO_SESSION;
	}

	public int getSessionMode()
	{
		if (scpProtocol != null)
			return scpProtocol.getSessionMode();
		return NO_SESSION;
	}
	
	/**
	 * SCP_UNDEFINED (0) when no protocol object exists; the same as getScpVersion.
	 */
	public int getSCP()
	{
		if (scpProtocol != null)
			return scpProtocol.getSCP();
		return SCP_UNDEFINED;
	}

	/**
	 * Accepts ids 1..SCP_02_1B except the four listed below, i.e. 3, 4, 5, 6, 9 and 10. It creates
	 * a protocol with key set 0 and index 0 only if none exists; otherwise it changes the id of
	 * the existing object. No command is sent.
	 */
	public void setSCP(int scp)
	{
		if (scp <= 0 || scp > SCP_02_1B)
			throw new JCException(-3, null, "SCP identifier invalid.");
		
		if (scp == SCP_01_05 || scp == SCP_01_15 || scp == SCP_02_14 || scp == SCP_02_15)
			throw new JCException(-3, null, "Only SCPs, which are initiated implicitly can be set.");

		if (scpProtocol == null)
		{
			scpProtocol = SecureChannelProtocolFactory.getSCP(scp);
			scpProtocol.init(0, 0, this);
		}
		
		scpProtocol.setSCP(scp);
		return;
	}

	/* -------------------------------------------------------------------------
	 *							GET DATA COMMAND
	 * -------------------------------------------------------------------------
	 * 
	 * The (Enhanced) Get Data command returns the content of the requested data object.
	 * Command parameters P1 and P2 specify the object to be retrieved by its tag.
	 * 
	 * INPUT:
	 * tagH, tagL 				the first or the two bytes of the tag
	 * 
	 * OUTPUT:
	 * byte[]					the status word (SW1SW2) and the data field
	 */
	public byte[] getData(int tagH, int tagL)
	{
		// Uses the card's class byte, unlike the other commands, which fix 0x80. Le 0 asks for the
		// whole object.
		setHeader(getCard().getCLA(), 0xCA, tagH, tagL);
		
		byte[] response = sendAPDU(-1, 0);
		
		JCUtil.check9000(response);
		
		// For a one-byte tag, the card may echo it as one byte (tagL, with the length at index 1,
		// at least 4 bytes with the status word) or as 00 tagL (the length at 2, at least 5
		// bytes). A nonzero tagH always expects a two-byte tag.
		if (0 == tagH)
		{
			if (response[0] == (byte)tagL)
			{
				if ((response.length < 4) || (isLengthMismatch(response, 1)))
					throw new JCException(-4, response, null);
			} else if (response[0] != 0)
				throw new JCException(-4, response, null);
			else if (response[1] != (byte)tagL)
				throw new JCException(-4, response, null);
			else if ((response.length < 5) || (isLengthMismatch(response, 2)))
				throw new JCException(-4, response, null);
		} else if ((response.length < 5) || (isLengthMismatch(response, 2)))
			throw new JCException(-4, response, null);
		
		return response;
	}
	
	/**
	 * Compares the declared length with the bytes actually present after the tag, the length field
	 * and the two status bytes. Example: 66 03 AA BB CC 90 00 with tagLength 1 gives lengthLength
	 * 4, so the actual length is 7-4=3, which matches 03.
	 */
	private boolean isLengthMismatch(byte[] response, int tagLength)
	{
		// length field starts at tagLength; counts status word, tag and first length byte
		int lengthLength = 2 + tagLength + 1;

		switch (response[tagLength])
		{
		// 81 form: the length is in the next byte, and the length field is one byte longer.
		case (byte)0x81:
			int expectedLength81 = (0xFF & response[tagLength + 1]);
			int actualLength81 = response.length - (lengthLength + 1);
			return (expectedLength81 != actualLength81);

		// 82 form: the two following bytes give the length, parsed through their hex text, e.g. 82
		// 01 00 gives 256.
		case (byte)0x82:
			int expectedLength82 = Integer.valueOf(CardHelper.bytesToHexRange(response, tagLength + 1, 2), 16);
			int actualLength82 = response.length - (lengthLength + 2);
			return (expectedLength82 != actualLength82);
		}

		// Short form: the byte at tagLength is the length itself. Any other value from 0x80 to
		// 0xFF also lands here and is read as a plain length.
		int expectedLength = (0xFF & response[tagLength]);
		int actualLength = response.length - (lengthLength);
		return (expectedLength != actualLength);
	}

	/* -------------------------------------------------------------------------
	 *							PUT DATA COMMAND
	 * -------------------------------------------------------------------------
	 * 
	 * The PUT DATA command stores data under the given tag.
	 * 
	 * INPUT:
	 * tagH, tagL 				the two bytes of the tag
	 * data, dataOffset			data to put within the tag
	 * dataLength				the length of the data
	 */
	public void putData(int tagH, int tagL, byte[] data, int dataOffset, int dataLength)
	{
		// The data is placed directly after the Lc position; dataLength must fit the apdu buffer
		// from offset 5. No Le is sent, and only the status word is checked.
		setHeader(0x80, 0xDA, tagH, tagL);
		System.arraycopy(data, dataOffset, apdu, 5, dataLength);
		JCUtil.check9000(sendAPDU(dataLength, -1));
	}
	
	/* -------------------------------------------------------------------------
	 * DECRIPTION:
	 * Store data on the selected application
	 *  
	 * INPUT:
	 * data, offset, lenght
	 *
	 * OUTPUT:
	 */
	public void storeData(byte data[], int offset, int length, int blockNumber, boolean last)
	{
		// P1 0x80 marks the last block, and P2 carries the block number. The key-loading methods
		// send their whole payload as block 0 with last set.
		setHeader(0x80, 0xE2, last ? 0x80 : 0x00, blockNumber);
		System.arraycopy(data, offset, apdu, 5, length);
		JCUtil.check9000(sendAPDU(length, -1));		
	}

	/**
	 * Same as the block form, but the caller supplies P1 and P2 directly.
	 */
	public void storeData(byte data[], int offset, int length, int p1, int p2)
	{
		setHeader(0x80, 0xE2, p1, p2);
		System.arraycopy(data, offset, apdu, 5, length);
		JCUtil.check9000(sendAPDU(length, -1));		
	}

	public void setStatus(byte p1, int p2, byte[] aid)
	{
		// A null aid targets this applet's own AID.
		if (aid == null) aid = this.aid;
		setHeader(0x80, 0xF0, p1, (byte)p2);
		System.arraycopy(aid, 0, apdu, 5, aid.length);
		JCUtil.check9000(sendAPDU(aid.length, -1));
	}
	
	/**
	 * Collects a response that the card returns in parts. Each part arrives as a JCException with
	 * errorCode 0x6310 carrying the partial reply in its apdu field.
	 */
	public byte[] setCRSStatus(byte p1, int p2, byte[] aid)
	{
		if (aid == null) aid = this.aid;
		setHeader(0x80, 0xF0, p1, (byte)p2);
		System.arraycopy(aid, 0, apdu, 5, aid.length);
		byte[] r = null;
		try
		{
			r = sendAPDU(aid.length, 0);
		} catch (JCException e)
		{
			// 0x6310: more data available
			if (e.errorCode != 0x6310)
				throw e;
			
			r = e.apdu;
			
			// Follow-up requests use P1 0x80 with no data and Le 0.
			setHeader(0x80, 0xF0, 0x80, 0x00);
			
			while (true)
			{
				byte[] x;
				try
				{
					x = sendAPDU(-1, 0);
				} catch (JCException e1)
				{
					// A 0x6310 part is only taken if it is not a repeat of the tail already
					// collected. Any other failure, or a repeated part, ends the loop and returns
					// what has been gathered so far.
					if ((e1.errorCode == 0x6310) && ((r.length < e1.apdu.length)
							|| (JCUtil.cmp(r, r.length - e1.apdu.length, e1.apdu, 0, e1.apdu.length) != 0)))
						x = e1.apdu;
					else
						return r;
				}

				// Drops the previous part's two status bytes before appending. Example: r = A B 63
				// 10 and x = C D 90 00 give A B C D 90 00, with length 4-2+4=6.
				byte[] merged = new byte[r.length - 2 + x.length];
				System.arraycopy(r, 0, merged, 0, r.length - 2);
				System.arraycopy(x, 0, merged, r.length - 2, x.length);
				r = merged;
				// Stops once the merged status word, taken from the last part, is 9000.
				if (JCUtil.getStatus(r) == 0x9000) break;
			}
		}
		return r;
	}
	
	
	/* -------------------------------------------------------------------------
	 * DESCRIPTION:
	 * (Enhanced) Get Status command
	 * 
	 * INPUT:
	 * p1,							specify the information to be returned
	 * p2,							
	 * 
	 * OUTPUT:
	 * byte[], 						the response of the command containing the 
	 * 								SW1SW2 values and the returned data.             
	 */
	public byte[] getStatus(byte p1)
	{
		// Uses P2 0 and the default search data.
		return getStatus(p1, (byte)0, null, 0, 0);
	}

	public byte[] getStatus(byte p1, byte p2, byte[] aid, int offset, int len)
	{
		setHeader(0x80, 0xF2, p1, p2);
		// Without an aid, the data field is 4F 00, an AID tag with zero length, and Lc is forced
		// to 2 whatever len was passed.
		if (aid == null)
		{
			apdu[5] = 0x4F;
			apdu[6] = 0;
			len = 2;
		} else
			System.arraycopy(aid, offset, apdu, 5, len);
		return JCUtil.check9000(sendAPDU(len, 0));
	}

	/* -------------------------------------------------------------------------
	 * Utility functions
	 * 
	 * DESCRIPTION:
	 * OPApplet KEY MANAGEMENT
	 * 
	 * INPUT:
	 * KeySetVersion, KeyIndex
	 *   
	 * OUTPUT:
	 * OPKey, byte[];
	 */
	
	public OPKey getKey(int keySetVersion, int index)
	{
		// The key methods delegate to appletKeys and add no checks or commands of their own.
		return appletKeys.getKey(keySetVersion, index);
	}

	public OPKey[] getKeys()
	{
		return appletKeys.getKeys();
	}
	
	public OPKey deleteKey(int keySetVersion, int index)
	{
		return appletKeys.deleteKey(keySetVersion, index);
	}
	
	public OPKey setKey(OPKey key)
	{
		return appletKeys.setKey(key);
	}

	@Override
	public void flush()
	{
		// Clears the protocol state and every cached session key, including Kkek. Later key
		// loading then fails its key-encryption-key check until a new session is set up.
		if (scpProtocol != null) scpProtocol.flush();
		
		K_dek = K_rm = 
			K_ea = K_m = null;
		
		Kkek = null;
	}

	@Override
	public byte[] select()
	{
		// Flushing before selection keeps a new selection from reusing keys from the previous
		// session.
		flush();
		return super.select();
	}
	
	@Override
	public byte[] selectCMWithoutAid()
	{
		flush();
		return super.selectCMWithoutAid();
	}

	public void initializeUpdate(int keySetVersion, int keyIndex)
	{
		// Defaults to SCP_01_05, which takes the explicit-protocol branch rather than the
		// card-negotiated fallback.
		initializeUpdate(keySetVersion, keyIndex, SCP_01_05);
	}
	
	public void initializeUpdate(int keySetVersion, int keyIndex, int implicitSCP)
	{
		try
		{
			flush();
			
			// These variants are started only through setSCP, so they are rejected here.
			if (implicitSCP == SCP_02_0A || implicitSCP == SCP_02_0B 
			|| implicitSCP == SCP_02_1A || implicitSCP == SCP_02_1B)
				throw new JCException(-3, null, "SCP cannot be iniated explicitly.");

			int scp = SCP_01_05;
 
			// An explicit protocol sends INITIALIZE UPDATE itself. The keys are cached before the
			// status test, and a nonzero status throws, which reaches the catch below and clears
			// them again.
			if (implicitSCP != SCP_UNDEFINED)
			{
				scpProtocol = SecureChannelProtocolFactory.getSCP(implicitSCP);
				scpProtocol.init(keySetVersion, keyIndex, this);
				
				int status = scpProtocol.initializeUpdate();

				K_m = scpProtocol.getMacKey();
				K_ea = scpProtocol.getEncKey();
				K_dek = scpProtocol.getDekKey();
				Kkek = scpProtocol.getDekOpKey();
				
				if (status != 0) 
					throw new JCException(-3, null, "Secure Channel Protocol mismatch.");
				
				return;
			}
			
			// SCP_UNDEFINED specified - the first of the supported is used
			scpProtocol = SecureChannelProtocolFactory.getSCP(scp);
			scpProtocol.init(keySetVersion, keyIndex, this);
			scpProtocol.prepareInitializeUpdateAPDU();

			byte[] response = sendAPDU(8, 0);
			JCUtil.check9000(response);

			// Byte 11 of the reply is the SCP identifier the card reports; 1 keeps the SCP01
			// object.
			if (response[11] == OPApplet.SCP_01_05)
				scpProtocol.processInitializeUpdateResponse(response);
			else
			{
				int cardScp = response[11];

				if (cardScp == 0) 
					throw new JCException(-4, response, "Unknown SCP version from Card");
				else
				{
					// Discards the SCP01 object's state before replacing it. The same reply is
					// passed to the new object instead of repeating the command.
					flush();

					// protocol version reported by the card: 2 = SCP02, 3 = SCP03
					if (cardScp == 2)
					{
						scpProtocol = SecureChannelProtocolFactory.getSCP(SCP_02_15);
						scpProtocol.init(keySetVersion, keyIndex, this);
						scpProtocol.processInitializeUpdateResponse(response);
					}
					else if (cardScp == 3)
					{
						scpProtocol = SecureChannelProtocolFactory.getSCP(12);
						scpProtocol.init(keySetVersion, keyIndex, this);
						scpProtocol.processInitializeUpdateResponse(response);
					}
					else
						throw new JCException(-4, response, "Unknown SCP version from Card");
				}
			}

			// Caches the keys of whichever protocol processed the reply; the key-loading methods
			// read K_dek and Kkek.
			K_m = scpProtocol.getMacKey();
			K_ea = scpProtocol.getEncKey();
			K_dek = scpProtocol.getDekKey();
			Kkek = scpProtocol.getDekOpKey();
		} catch (RuntimeException e)
		{
			flush();
			
			throw e;
		}
	}

	/**
	 * Requires a prior initializeUpdate. Only a JCException from the card exchange flushes the
	 * session here.
	 */
	public void externalAuthenticate(int level)
	{
		if (scpProtocol == null)
			throw new JCException(-7, null, "No SCP protocol found, need to run init-update first");

		try
		{
			scpProtocol.externalAuthenticate(level);
		} catch (JCException e)
		{
			flush();
			
			throw e;
		}
	}

	public void beginRMACSession(int keyVersion, byte[] rndHost, int rndHostOffset, int publicHostKeyOffset)
	{
		// Needs an open session (state not NO_SESSION) that is not one of the two SCP01 variants.
		if (getSessionState() == 0 || getScpVersion() == SCP_01_05 || getScpVersion() == SCP_01_15)
			throw new JCException(-7, null, "Secure channel (SCP 02/03) required.");

		scpProtocol.beginRMACSession(keyVersion, rndHost, rndHostOffset, publicHostKeyOffset);
	}
		
	public void endRMACSession()
	{
		// Only a session check; the protocol decides whether an R-MAC session is active.
		if (getSessionState() == 0)
			throw new JCException(-7, null, "Command not allowed, no secure channel.");

		scpProtocol.endRMACSession();
	}
	
	public void storePKDAPKey(OPKey key)
	{
		// The key must have type 161 and 128 bytes. After encoding, bytes 1..128 hold the key
		// bytes, byte 129 a length n, and bytes 130.. the n-byte value.
		byte[] keyData = new byte[133];

		if (key == null || key.getKeyType(0) != 161 || key.getByteLength() != 128)
			throw new JCException(-3, null, "Invalid RSA public key.");

		key.encodeKey(keyData, 0, null, 0);
		// Layout: 91 02 and then 81 or 83, the 128 key bytes at 3..130, the n-byte value from 131,
		// 8 bytes of SCP.defaultParams, and n as the last byte. With n=1 this gives 131 + 1 + 8 +
		// 1 = 141 bytes; any other n is sized as 3, giving 143 bytes.
		byte[] dap = new byte[keyData[129] == 1 ? 141 : 143 ];
		dap[0] = (byte) 0x91;
		dap[1] = 0x02;
		dap[2] = (byte) (keyData[129] == 1 ? 0x81 : 0x83);
		System.arraycopy(keyData, 1, dap, 3, 128);
		System.arraycopy(keyData, 130, dap, 131, keyData[129]);
		System.arraycopy(SCP.defaultParams, 0, dap, keyData[129] == 1 ? 132 : 134, 8);
		dap[keyData[129] == 1 ? 140 : 142] = keyData[129];
		// Sent as a single STORE DATA block 0 marked last.
		storeData(dap, 0, dap.length, 0, true);
	}

	public void storeKeyset(OPKey[] keys, int newKeySetVersion)
	{
		// Chooses the encoding by session type. DES keys under SCP01 or SCP02 take the DES layout,
		// other keys under SCP02 or SCP03 take the TLV layout, and any other protocol sends
		// nothing.
		if (keys == null || keys.length != 3)
			throw new JCException(-3, null, "Full key set (3 keys) required.");

		if (((scpProtocol instanceof SCPversion02) || (scpProtocol instanceof SCPversion01)) && keys[0].isDESKey())
			storeKeysetDESOverSCP02(keys, newKeySetVersion);
		else if (scpProtocol instanceof SCPversion02 || scpProtocol instanceof SCPversion03)
			storeKeysetOverSCP03(keys, newKeySetVersion);
	}

	/* 
	 * Replacing DES keys over default SCP02 or SCP01 secure channel.
	 */
	public void storeKeysetDESOverSCP02(OPKey[] keys, int newKeySetVersion)
	{
		// The three keys must be DES keys from one key set, with ids 1, 2 and 3 in that order, and
		// the target set must be 0x00..0x6F.
		if (keys == null || keys.length != 3 || keys[0] == null || keys[1] == null || keys[2] == null 
				|| !keys[0].isDESKey() || !keys[1].isDESKey() || !keys[2].isDESKey())
			throw new JCException(-3, null, "Full key set (3 DES keys) required.");

		int keySet = keys[0].getKeySet();
		
		if (keys[1].getKeySet() != keySet || keys[2].getKeySet() != keySet)
			throw new JCException(-3, null, "All keys must belong to the same key set version.");
		
		if (keys[0].getKeyId() != 1 || keys[1].getKeyId() != 2 || keys[2].getKeyId() != 3)
			throw new JCException(-3, null, "Key not sorted correctly (index 1-2-3).");
		
		// The key set to be replaced must be in the range 0x00..0x6F.
		if (newKeySetVersion < 0x00 || newKeySetVersion > 0x6F)
			throw new JCException(-3, null, "Invlaid replace key set (0x00-0x6F expected).");

		if (Kkek == null && K_dek == null)
			throw new JCException(-7, null, "No key encryption key. Session established ?");
		
		// Layout: 3 header bytes, then the three keys' 16 encrypted bytes at 3..50. Bytes 51..56
		// hold 7F 01 0C, the key set replaced (0 adds), the keys' own set and the key type. The 3-byte check
		// values go at 57..65.
		byte[] apdu = new byte[66];
		apdu[0] = (byte)0x8F;
		apdu[1] = 1; // put key
		apdu[2] = 48; // replace key set
		// The Kkek material takes precedence over K_dek as the encryption key for the new keys.
		byte[] key = Kkek != null ? Kkek.getMaterial() : K_dek;
		// Each key is encoded into this 21-byte scratch buffer. Bytes 1..16 are its encrypted
		// value and 18..20 its check value. Example: the third key goes to 35..50, and its check
		// value to 63..65.
		byte[] keyData = new byte[21];
		for (int i = 0; i < 3; i++)
		{
 			keys[i].encodeKey(keyData, 0, key, 1);
			System.arraycopy(keyData, 1, apdu, 3 + i * 16, 16);
			System.arraycopy(keyData, 18, apdu, 57 + i * 3, 3);
		}

		apdu[51] = (byte) 0x7f;
		apdu[52] = 1; // tag length
		apdu[53] = 12; // tag value
		apdu[54] = (byte) newKeySetVersion;
		apdu[55] = (byte) keySet;
		apdu[56] = (byte) keys[0].getKeyType(1);
		storeData(apdu, 0, apdu.length, 0, true);
	}
	
	/* 
	 * Replacing AES keys over existing SCP03 secure channel.
	 */
	public void storeKeysetOverSCP03(OPKey[] keys, int newKeySetVersion)
	{
		if (keys == null || keys.length != 3 || keys[0] == null || keys[1] == null || keys[2] == null 
				|| !keys[0].isAESKey() || !keys[1].isAESKey() || !keys[2].isAESKey())
			throw new JCException(-3, null, "Full key set (3 AES keys) required.");

		int keySet = keys[0].getKeySet();
		
		if (keys[1].getKeySet() != keySet || keys[2].getKeySet() != keySet)
			throw new JCException(-3, null, "All keys must belong to the same key set version.");
		
		if (keys[0].getKeyId() != 1 || keys[1].getKeyId() != 2 || keys[2].getKeyId() != 3)
			throw new JCException(-3, null, "Key not sorted correctly (index 1-2-3).");

		if (Kkek == null && K_dek == null)
			throw new JCException(-7, null, "No key encryption key. Session established ?");
		
		if (scpProtocol == null)
			throw new JCException(-7, null, "No SCP protocol found, need to run init-update first");
		
		byte[] key = Kkek != null ? Kkek.getMaterial() : K_dek;
		// Exact class matches pick the encoding variant passed to encodeKey; any other protocol
		// class leaves 0.
		int keyEncType = 0;

		// determine key encryption type based on session protocol
		if (scpProtocol.getClass() == SCPversion02.class)
			keyEncType = 2;
		else if (scpProtocol.getClass() == SCPversion03.class)
			keyEncType = 3;
		else if (scpProtocol.getClass() == SCPversion01.class)
			keyEncType = 1;
		else if (scpProtocol.getClass() == SCPversion11.class)
			keyEncType = 11;
		
		int keyDataBlockLen = 0;
		byte[] keyDataBlock = new byte[200];
		
		int keyValueDataLen = 0;		
		byte[] keyValueData = new byte[200];
		
		for (int i = 0; i < keys.length; i++)
		{
			// get both key type attributes and key material value data
	 		byte[] keyData = new byte[38];
	 		// The encoded key ends with its 3-byte check value, so end minus 3 is where that value
	 		// starts.
	 		int keyValueDataIndex = keys[i].encodeKey(keyData, 0, key, 1, keyEncType) - 3;
	 		
	 		// build key data block
			byte[] keyMaterialData = new byte[100];
			// Builds one B9 block per key: 95 01 (38 for key id 1, 34 otherwise), then 80, 81, 82
			// and 83, each with one value byte, then 84 03 and the check value. That is 22 bytes,
			// so byte 1 becomes 20.
			int keyMaterialIndex = 2;

			keyMaterialData[0] = (byte) 0xB9;
			keyMaterialData[keyMaterialIndex++] = (byte) 0x95;
			keyMaterialData[keyMaterialIndex++] = 1;	// len of index 
			
			if(keys[i].getKeyId() == 1)
				keyMaterialData[keyMaterialIndex++] = 0x38;	// value of 1st index 
			else
				keyMaterialData[keyMaterialIndex++] = 0x34;	// value of 2nd index 
			
			keyMaterialData[keyMaterialIndex++] = (byte) 0x80;	// type of key 1 
			keyMaterialData[keyMaterialIndex++] = 1;	// len of key 1 type 
			keyMaterialData[keyMaterialIndex++] = (byte)keys[i].getKeyType(1);
			
			keyMaterialData[keyMaterialIndex++] = (byte) 0x81; //length of key
			keyMaterialData[keyMaterialIndex++] = 1;
			keyMaterialData[keyMaterialIndex++] = (byte)keys[i].getByteLength();
			
			keyMaterialData[keyMaterialIndex++] = (byte) 0x82; //index of key
			keyMaterialData[keyMaterialIndex++] = 1;
			keyMaterialData[keyMaterialIndex++] = (byte)keys[i].getKeyId();
			
			keyMaterialData[keyMaterialIndex++] = (byte) 0x83; //key set of index
			keyMaterialData[keyMaterialIndex++] = 1;
			keyMaterialData[keyMaterialIndex++] = (byte)keySet;
			
			keyMaterialData[keyMaterialIndex++] = (byte) 0x84; //key check value
			keyMaterialData[keyMaterialIndex++] = 3;
			
			// copy key check value from the encoded key and append the key value data
			if (keyEncType == 2)
			{
				System.arraycopy(keyData, keyValueDataIndex, keyMaterialData, keyMaterialIndex, 3);
				keyMaterialIndex += 3;
			
				// The value TLVs (81 13, then a length, then the key bytes) are collected
				// separately and appended after all B9 blocks.
				byte[] keyValueTag = new byte[] {(byte)0x81,0x13};
				System.arraycopy(keyValueTag, 0, keyValueData, keyValueDataLen, keyValueTag.length);
				keyValueDataLen += keyValueTag.length;
				
				keyValueData[keyValueDataLen++] = (byte)keys[i].getByteLength();
				if (keys[i].isAESKey())
				{
					System.arraycopy(keyData, 2, keyValueData, keyValueDataLen, keys[i].getByteLength());
					keyValueDataLen += keys[i].getByteLength();
				}
				else //DES
				{
					System.arraycopy(keyData, 1, keyValueData, keyValueDataLen, keys[i].getByteLength());
					keyValueDataLen += keys[i].getByteLength();
				}				
			}
			else if (keyEncType == 3)
			{
				System.arraycopy(keyData, keyValueDataIndex, keyMaterialData, keyMaterialIndex, 3);
				keyMaterialIndex += 3;
			
				byte[] keyValueTag = new byte[] {(byte)0x81,0x13};
				System.arraycopy(keyValueTag, 0, keyValueData, keyValueDataLen, keyValueTag.length);
				keyValueDataLen += keyValueTag.length;
				
				// In this variant the length byte is keyData[0] minus one, and that many encrypted
				// bytes are copied from keyData[2].
				keyValueData[keyValueDataLen++] = (byte)(keyData[0] - 1); // the whole encrypted key
				System.arraycopy(keyData, 2, keyValueData, keyValueDataLen, keyData[0] - 1);
				keyValueDataLen += keyData[0] - 1;	
			}
			
			keyMaterialData[1] =  (byte)(keyMaterialIndex - 2);
			
			// put everything into keyDataBlock 
			System.arraycopy(keyMaterialData, 0, keyDataBlock, keyDataBlockLen, keyMaterialIndex); 
			keyDataBlockLen +=keyMaterialIndex;
	 	}

		// construct PUT KEY Data Field
		byte[] apdu = new byte[256];
		int apduIndex = 0;
		
		// Payload: target key set, then B9 with the total length of the key blocks only (e.g. 3 ×
		// 22 = 66), the blocks, and then the value TLVs.
		apdu[apduIndex++] = (byte) newKeySetVersion; // key set replaced (0 adds)
		apdu[apduIndex++] = (byte) 0xB9;
		apdu[apduIndex++] = (byte)keyDataBlockLen;
		
		System.arraycopy(keyDataBlock, 0, apdu, apduIndex, keyDataBlockLen); 
		apduIndex += keyDataBlockLen;
		
		//now attach key values and keyvaluetag to the end of key data block tag
		System.arraycopy(keyValueData, 0, apdu, apduIndex, keyValueDataLen); 
		apduIndex += keyValueDataLen;
		
		// now we need to issue a store data command
		storeData(apdu, 0, apduIndex, 0, true);
	}

	public void putKey(int flags, OPKey[] keys, int newKeySetVersion)
	{
		// Needs a key and a cached key-encryption key, i.e. an established session.
		if (keys == null || keys.length < 1 || keys[0] == null)
			throw new JCException(-3, null, "PutKey: No key found");

		if (Kkek == null && K_dek == null)
			throw new JCException(-7, null, "No key encryption key. Session established ?");

		int keySet = keys[0].getKeySet();
		int keyId = keys[0].getKeyId();
		boolean IsRsaKey = keys[0].isRSAKey();
		boolean IsEccKey = keys[0].isECCKey();
		// Key ids and set versions must be 1..0x7F. The mask applies only once the value is
		// positive.
		if ((keyId <= 0) || ((keyId &= 0xFF) >= 0x80))
			throw new JCException(-3, null, "Illegal key index (01-7F): " + keyId);

		if ((keySet <= 0) || ((keySet &= 0xFF) >= 0x80))
			throw new JCException(-3, null, "Illegal key set version (01-7F): " + keySet);

		// An RSA key must have type 161, be sent alone, and use flags exactly ADD_NEW_KEYSET or
		// REPLACE_KEYSET.
		if ((IsRsaKey) && (keys[0].getKeyType(0) != 161 || (flags != ADD_NEW_KEYSET && flags != REPLACE_KEYSET) || keys.length > 1))
			throw new JCException(-3, null, "Invalid RSA public key");

		// Without the replace bit, P1 is the keys' own set, so that set is modified in place. With
		// ADD_NEW_KEYSET, P1 is 0. P2 has 0x80 added when more than one key follows.
		if ((flags & REPLACE_KEYSET) == 0) newKeySetVersion = keySet;
		setHeader(0x80, 0xD8, (flags & ADD_NEW_KEYSET) != 0 ? 0 : newKeySetVersion, keys.length > 1 ? keyId | 0x80 : keyId);
		apdu[5] = (byte) keySet;

		// The header takes 5 bytes and the key set version byte 1, so Lc is later dataLen - 5.
		int dataLen = 6;
		byte[] cks = new byte[3 * keys.length];
		int sclVersion = 0;

		if ((scpProtocol.getClass() == SCPversion02.class))
			sclVersion = 2;
		else if ((scpProtocol.getClass() == SCPversion03.class))
			sclVersion = 3;
		else if ((scpProtocol.getClass() == SCPversion01.class))
			sclVersion = 1;
		else if ((scpProtocol.getClass() == SCPversion11.class))
			sclVersion = 11;

		// Scratch space for an RSA key too long for one command, sized from the first key's
		// material plus 3.
		byte[] data = new byte[keys[0].material.length + 3]; // an encoded RSA key adds 00 A0 and 00
		for (int j = 0; j < keys.length; j++)
		{
			if (keys[j] == null)
				throw new JCException(-3, null, "Key missing");

			if (keys[j].getKeySet() != keySet)
				throw new JCException(-3, null, "All keys must be in key set " + keySet);

			if (keys[j].getKeyId() != keyId + j)
				throw new JCException(-3, null, "Key are not sorted by index (lowest first)");

			// Chooses the type and encoding variant. The checks are applied in order, so a later
			// match overrides an earlier one: the extended ids give 3, and SCP01 gives 1 in the
			// end.
			int idx = 0;
			if (this.getScpVersion() == OPApplet.SCP_02_15)
				idx = 1;
			
			if (this.getScpVersion() == OPApplet.SCP_02_0A)
				idx = 2;
			
			if (isExtendedKeyType())
				idx = 3;
			
			if (isScp01())
				idx = 1;
			
			apdu[dataLen++] = (byte) keys[j].getKeyType(idx);

			// A Kkek of type 130 switches the encoding variant to 2 after the type byte has
			// already been written with the previous variant.
			if ((Kkek != null) && (Kkek.getKeyType() == 130))
				idx = 2;

			if (!(IsRsaKey) && !(IsEccKey))
			{
				// encodeKey returns the new end of data; its last 3 bytes are the key's check
				// value, saved in cks for comparison with the card's reply.
				dataLen = keys[j].encodeKey(apdu, dataLen, Kkek != null ? Kkek.getMaterial() : K_dek, idx, sclVersion);
			}
			else
			{
				if (keys[0].material.length > 0xFF)
				{
					dataLen = keys[j].encodeKey(data, 0, Kkek != null ? Kkek.getMaterial() : K_dek, idx);
				} else
				{
					dataLen = keys[j].encodeKey(apdu, dataLen, Kkek != null ? Kkek.getMaterial() : K_dek, idx);
				}
			}
			if (!(IsRsaKey) && !(IsEccKey))
				System.arraycopy(apdu, dataLen - 3, cks, j * 3, 3);
		}

		if ((IsRsaKey) && (keys[0].material.length > 0xFF))
		{
			setHeader(0x80, 0xD8, 0x80, keys.length > 1 ? keyId | 0x80 : keyId);
			// An encoded key longer than 255 bytes goes out in two PUT KEY commands. The first has
			// P1 0x80 to mark that more data follows, and Lc is the session's payload limit: the key
			// set version at 5, the key type byte at 6 and data[0..first-1] from 7 on. The second,
			// with P1 0, carries data[first..dataLen-1].
			int first = getMaxPayload() - 2;
			// Example with a payload limit of 0xFF: first is 253, so data[0..252] fills apdu
			// 7..259, and Lc is 255.
			System.arraycopy(data, 0, apdu, 7, first);
			sendAPDU(first + 2, 0);
			setHeader(0x80, 0xD8, 0, keys.length > 1 ? keyId | 0x80 : keyId);
			System.arraycopy(data, first, apdu, 5, dataLen - first);
			byte[] r = sendAPDU(dataLen - first, 0);
			// The reply starts with the key set version; for symmetric keys, each key's 3-byte
			// check value follows in order.
			if (r.length > 2)
			{
				if ((r[0] & 0xFF) != (byte) keySet)
					throw new JCException(-4, r, "wrong key set version");

				if ((IsRsaKey == false) && (IsEccKey == false) && (JCUtil.cmp(cks, 0, r, 1, keys.length * 3) != 0))
					throw new JCException(-4, r, "wrong check value");
			}
		} else
		{
			byte[] r = sendAPDU(dataLen - 5, 0);

			JCUtil.check9000(r);

			if (r.length > 2)
			{
				if ((r[0] & 0xFF) != (byte) keySet)
					throw new JCException(-4, r, "wrong key set version");

				if ((IsRsaKey == false) && (IsEccKey == false) && (JCUtil.cmp(cks, 0, r, 1, keys.length * 3) != 0))
					throw new JCException(-4, r, "wrong check value");
			}
		}

		// Remembers the first key of set 0x71 in a static field shared by every instance.
		if (keySet == KVN_DES_RECEIPTGEN_KEY && IsRsaKey == false && IsEccKey == false)
		{
			DESKEY_RECEIPT_VERIFY = keys[0];
		}
	}
	
	/**
	 * True only for SCP ids 11 through 16.
	 */
	private boolean isExtendedKeyType()
	{
		int scp = getScpVersion();
		
		if (scp != 11
			&& scp != 12
			&& scp != 13
			&& scp != 14
			&& scp != 15
			&& scp != 16)
		    return false;
		
		return true;
	}
	
	/**
	 * True only for SCP_01_05 and SCP_01_15.
	 */
	private boolean isScp01()
	{
		int scp = getScpVersion();
		
		if (scp != OPApplet.SCP_01_05
			&& scp != OPApplet.SCP_01_15)
		    return false;
		
		return true;
	}

	/**
	 * Loads ECC keys in one or more commands. P1 0x80 means more follows and 0 marks the last; P2
	 * is always 1.
	 */
	public void putKeyECC(int flags, OPKey[] keys, int newKeySetVersion, boolean last)
	{
		if (keys == null || keys.length < 1 || keys[0] == null)
			throw new JCException(-3, null, "PutKeyECC: No key found");

		if (Kkek == null && K_dek == null)
			throw new JCException(-7, null, "No key encryption key. Session established ?");

		int keySet = keys[0].getKeySet();
		int keyId = keys[0].getKeyId();
		if ((keyId <= 0) || ((keyId &= 0xFF) >= 0x80))
			throw new JCException(-3, null, "Illegal key index (01-7F): " + keyId);

		if ((keySet <= 0) || ((keySet &= 0xFF) >= 0x80))
			throw new JCException(-3, null, "Illegal key set version (01-7F): " + keySet);
		
		if(last == false)
			setHeader(0x80, 0xD8, 0x80, 1);
		else
			setHeader(0x80, 0xD8, 0, 1);

		int dataLen = 5;
		// Only these two key types carry the key set byte at offset 5; otherwise the key data
		// starts at 5.
		if(keys[0].keyType == 194 || keys[0].keyType == 193)// only 2 cases for this kind of key type
		{
			apdu[dataLen++] = (byte) keySet;
		}

		for (int j = 0; j < keys.length; j++)
		{
			if (keys[j] == null)
				throw new JCException(-3, null, "Key missing");

			if (keys[j].getKeySet() != keySet)
				throw new JCException(-3, null, "All keys must be in key set " + keySet);

			if (keys[j].getKeyId() != keyId + j)
				throw new JCException(-3, null, "Key are not sorted by index (lowest first)");

			int idx = 0;
			if (this.getScpVersion() == OPApplet.SCP_02_15)
				idx = 1;
			
			if (this.getScpVersion() == OPApplet.SCP_02_0A)
				idx = 2;
			
			apdu[dataLen++] = (byte) keys[j].getKeyType(idx);
			
			// Type 194 adds a 0x04 byte before the material and counts it in the length.
			if(keys[j].keyType == 194)
			{
				apdu[dataLen++] = (byte)(keys[j].material.length + 1);
				apdu[dataLen++] = (byte) 0x04; // means uncompress 
			}
			else
				apdu[dataLen++] = (byte)keys[j].material.length;
			
			dataLen = keys[j].encodeKey(apdu, dataLen, Kkek != null ? Kkek.getMaterial() : K_dek, idx);			
		}
		
		// The final command ends with a 00 byte.
		if(last == true)
		{
			// no parameters. indicate SD to extract the domain parameters
			apdu[dataLen++] = (byte)0x00;
		}

		byte[] r = sendAPDU(dataLen - 5, 0);
		JCUtil.check9000(r);

		// Only the key set version is checked; no check values are compared for these keys.
		if (r.length > 2)
		{
			if ((r[0] & 0xFF) != (byte) keySet)
				throw new JCException(-4, r, "wrong key set version");
		}
	}
	
	/**
	 * The same as getSCP; SCP_UNDEFINED when no protocol object exists.
	 */
	private int getScpVersion() {
		if (scpProtocol != null) return scpProtocol.getSCP();
		else return OPApplet.SCP_UNDEFINED;
	}

	public OPApplet(JCard theCard, byte[] theAID, int theOffset, int theLen, byte theState, byte theByteOne, byte theByteTwo, byte theByteThree)
	{
		super(theCard, theAID, theOffset, theLen);
		// The state is stored unsigned. The privilege bytes are sign-extended, so 0x80..0xFF are
		// stored as negative ints, e.g. 0xFF becomes -1.
		state = theState & 0xFF;
		privs_byte1 = theByteOne;
		privs_byte2 = theByteTwo;
		privs_byte3 = theByteThree;
	}

	/**
	 * Without a state or privilege bytes, the state stays NOT_AVAILABLE and the privileges stay 0.
	 */
	public OPApplet(JCard theCard, byte[] theAID, int theOffset, int theLen)
	{
		super(theCard, theAID, theOffset, theLen);
	}

	/**
	 * Copies only the card and the AID, not the state, privileges or session.
	 */
	public OPApplet(JCApplet app)
	{
		super(app.getCard(), app.getAID(), 0, app.getAID().length);
	}

	public OPApplet() {
		super();
	}
	
	/**
	 * Bit flags tested by putKey; REPLACE_KEYSET and ADD_NEW_KEYSET change P1.
	 */
	public static final int MODIFY_KEYSET = 0x01;
	public static final int REPLACE_KEYSET = 0x02;
	public static final int ADD_NEW_KEYSET = 0x04;

	public static final int VOP_201 = 201;
	public static final int VOP_211 = 211;
	public static final int VOP_NONE = 0;

	// secure channel
	public static final int SCP_UNDEFINED = 0;
	/**
	 * The ids are ordered so that SCP01 and SCP02 are all at most SCP_02_1B; setSCP and
	 * setSecurityLevel rely on this range.
	 */
	public static final int SCP_01_05 = 0x01;
	public static final int SCP_01_15 = 0x02;
	public static final int SCP_02_04 = 0x03;
	public static final int SCP_02_05 = 0x04;
	public static final int SCP_02_0A = 0x05;
	public static final int SCP_02_0B = 0x06;
	public static final int SCP_02_14 = 0x07;
	public static final int SCP_02_15 = 0x08;
	public static final int SCP_02_1A = 0x09;
	public static final int SCP_02_1B = 0x0A;
	
	protected static final int APDU_BIG_MAC = 0x80; // tag
	protected static final int APDU_MAC_START = 0x40; // tag

	public static final int APDU_CLR = 0;
	public static final int APDU_MAC = 1; 
	public static final int APDU_ENC = 3;
	public static final int APDU_RMAC = 0x10;
	/**
	 * The combined modes are sums: CRMAC = 0x11, CRMAC_ENC = 0x13 and SUPER_MAC = 0xC0.
	 */
	public static final int APDU_CRMAC = APDU_MAC + APDU_RMAC; // mac, with r-mac
	public static final int APDU_CRMAC_ENC = APDU_ENC + APDU_RMAC; // enc, with r-mac
	public static final int APDU_SUPER_MAC = APDU_MAC_START + APDU_BIG_MAC;
	public static final int NO_SESSION = 0;
	public static final int SESSION_OK = 1;
	public static final int SESSION_AUTH = 2;	

	public static final byte GS_FIRST_ALL 	= 0;           
	public static final byte GS_NEXT	 	= 1;
	public static final byte GS_FORMAT_1	= 0;
	public static final byte GS_FORMAT_2	= 0x02;
	public static final byte GS_FORMAT_3	= 0x03;
	
	public static final int macSize = 8;
	public static OPKey DESKEY_RECEIPT_VERIFY = null;
	public static final int KVN_DES_RECEIPTGEN_KEY = 0x71;

	/**
	 * Null means no session; the get methods then return NO_SESSION or SCP_UNDEFINED.
	 */
	protected SCP scpProtocol = null;
	// DES for the card managers' own secure channel and PIN encryption; the one SCP uses
	protected static final com.nxp.crypto.DesCrypto desCrypto = SCP.desCrypto;

	int state = NOT_AVAILABLE;
	
	protected int sessionMode = NO_SESSION;
	int sessionState = OPApplet.NO_SESSION;
	protected int msgMode = 0;

	protected int scpMode = 0;
	
	byte[] authData;
	OPKey[] keys = new OPKey[1];
	
	/**
	 * Session key copies, refreshed from scpProtocol after session setup and after each wrapped
	 * command, and set to null by flush.
	 */
	protected byte[] K_m;
 	protected byte[] K_ea;
 	protected byte[] K_rm;
 	protected byte[] K_dek;
 	/**
 	 * When present, this is used before K_dek to encrypt keys in the key-loading methods.
 	 */
 	protected OPKey Kkek;
 	
 	static public final byte CM_LCD = (byte)0x80;
	static public final byte APPLICATION_LCD_ALL_RELATED = (byte)0x60;
	static public final byte APPLICATION_LCD =  (byte)0x40;
	static public final byte LOAD_FILE_LCD = (byte)0x20;
	static public final byte LOAD_FILE_MODULE_LCD = (byte)0x10;
	
	//====================================================================
	// ICV for MAC
	protected byte[] icv = new byte[macSize]; // ICV for MAC/ENC sessions
	protected byte[] ricv = new byte[macSize];	// ICV for R-MAC sessions
	protected byte[] rmbuf;	// r-mac returned from card - eg. DES receipts
	                        
	
	public void getSDCertificate(int keyset, int keyindex)
	{
		// Replaces any current protocol with a new SCPversion11 object before requesting the
		// certificate, so the previous session is discarded without a flush.
		scpProtocol = new SCPversion11(17);
		scpProtocol.init(keyset, keyindex, this);
		
		boolean ok = ((SCPversion11)scpProtocol).getSDCertificate(keyset, keyindex);
		
		if(!ok) throw new JCException(-7, null, "Failed to get SD ECKA certificate.");	
	}
	
	public void performSecurityOperation(int kvn, int kid)
	{
		// Requires the exact SCPversion11 class, normally set up by getSDCertificate. It sets that
		// object's scpVersion to 17 before sending.
		if (this.scpProtocol.getClass() != SCPversion11.class)
			throw new JCException(-7, null, "PERFORM SECURITY OPERATION command is specific to SCP11a (Amd F).");
		
		((SCPversion11)scpProtocol).scpVersion = 17;
		((SCPversion11)scpProtocol).performSecurityOperations(kvn, kid);		
	}

	public void mutualAuthenticate(int securityLevel, int macLength)
	{
		if (scpProtocol.getClass() != SCPversion11.class)
			throw new JCException(-7, null, "MUTUAL AUTHENTICATE command is specific to SCP11a (Amd F).");
		
		((SCPversion11)scpProtocol).mutualAuthenticate(securityLevel, macLength);
		
		// Caches the keys the SCP11 exchange produced, so that key loading can use them.
		K_m = scpProtocol.getMacKey();
		K_ea = scpProtocol.getEncKey();
		K_dek = scpProtocol.getDekKey();
		Kkek = scpProtocol.getDekOpKey();
	}
	
	public void internalAuthenticate(int securityLevel, int macLength)
	{
		if (scpProtocol.getClass() != SCPversion11.class)
			throw new JCException(-7, null, "INTERNAL AUTHENTICATE command is specific to SCP11b (Amd F).");
		
		((SCPversion11)scpProtocol).internalAuthenticate(securityLevel, macLength);
		
		// Caches the keys from this exchange in the same way as mutualAuthenticate.
		K_m = scpProtocol.getMacKey();
		K_ea = scpProtocol.getEncKey();
		K_dek = scpProtocol.getDekKey();
		Kkek = scpProtocol.getDekOpKey();
	}
}
