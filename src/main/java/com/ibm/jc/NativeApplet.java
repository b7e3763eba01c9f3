package com.ibm.jc;

/** Reads card memory for the heap views (proprietary command 80 B0, address in the data). */
public class NativeApplet extends JCApplet
{
	/** Returns length bytes of card memory from address. */
	public byte[] read(int address, int length)
	{
		byte[] cmd = new byte[10];
		cmd[0] = (byte) 0x80;
		cmd[1] = (byte) 0xB0;
		// Lc 4 covers the big-endian address at 5..8; byte 9 is Le.
		cmd[4] = 4;
		JCUtil.putMSBF(address, cmd, 5, 4);
		// Only the low 8 bits of length are sent.
		cmd[9] = (byte) length;
		byte[] r = JCUtil.check9000(card.send(0, cmd, 0, cmd.length));
		if (r.length - 2 != length)
			throw new JCException(-4, r, "Wrong length of memory read");
		byte[] data = new byte[length];
		System.arraycopy(r, 0, data, 0, length);
		return data;
	}
}
