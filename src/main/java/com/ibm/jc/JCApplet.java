package com.ibm.jc;

/**
 * An application on a card, named by its AID, with the command buffer its subclasses build their
 * APDUs in (header at 0..3, Lc at 4, data from 5).
 */
public class JCApplet
{
	/**
	 * 4 header bytes + 3 extended Lc + 65535 data + 3 extended Le = 65545 bytes.
	 */
	public static final int MAX_EXTENDED_LENGTH_APDU_SIZE = 4 + 3 + 65535 + 3;

	protected JCard card;
	protected byte[] aid;
	/**
	 * 261 = 4 header + 1 Lc + 255 data + 1 Le, the short APDU maximum.
	 */
	protected byte[] apdu = new byte[261];
	protected byte[] extLenApdu = new byte[MAX_EXTENDED_LENGTH_APDU_SIZE];
	protected AppletKeys appletKeys = new AppletKeys(new OPKey[0]);

	public JCApplet()
	{
	}

	public JCApplet(JCard card, byte[] aid)
	{
		// The AID is copied, whereas setAID stores the array it is given.
		this(card, aid, 0, aid.length);
	}

	public JCApplet(JCard card, byte[] aid, int off, int len)
	{
		this.card = card;
		this.aid = new byte[len];
		System.arraycopy(aid, off, this.aid, 0, len);
	}

	public JCard getCard()
	{
		return card;
	}

	public void setCard(JCard card)
	{
		this.card = card;
	}

	public byte[] getAID()
	{
		return aid;
	}

	public byte[] setAID(byte[] aid)
	{
		return this.aid = aid;
	}

	protected void setHeader(int cla, int ins, int p1, int p2)
	{
		apdu[0] = (byte) cla;
		apdu[1] = (byte) ins;
		apdu[2] = (byte) p1;
		apdu[3] = (byte) p2;
	}

	/** SELECT by AID; returns the FCI with the status word 9000. */
	public byte[] select()
	{
		// 6 = 4 header bytes, Lc and a trailing Le left at 00. CLA stays 00, and P1 04 selects by
		// name.
		byte[] cmd = new byte[6 + aid.length];
		cmd[1] = (byte) 0xA4;
		cmd[2] = 4;
		cmd[4] = (byte) aid.length;
		System.arraycopy(aid, 0, cmd, 5, aid.length);
		return JCUtil.check9000(card.send(0, cmd, 0, cmd.length));
	}

	/** SELECT of the default application; 61xx and 6Cxx come back to the caller as they are. */
	public byte[] selectCMWithoutAid()
	{
		byte[] r = card.send(0, new byte[] { 0, (byte) 0xA4, 4, 0, 0 }, 0, 5);
		int sw1 = JCUtil.getStatus(r) >> 8;
		return (sw1 == 0x61 || sw1 == 0x6C) ? r : JCUtil.check9000(r);
	}

	/** Drops session state; nothing is held at this level. */
	public void flush()
	{
	}
}
