/*
 * Maps an SCP id to a new protocol object by testing the id against each protocol's inclusive
 * range, in the order 01, 02, 03, 11; an id outside every range throws JCException -3.
 */
package com.ibm.jc;

/** Picks the secure channel protocol class for an SCP id (OPApplet.SCP_* values). */
public class SecureChannelProtocolFactory {

	public static SCP getSCP(int scp) {
		if (scp >= SCPversion01.SCP_01_05 && scp <= SCPversion01.SCP_01_15)
			return new SCPversion01(scp);
		if (scp >= SCPversion02.SCP_02_04 && scp <= SCPversion02.SCP_02_1B)
			return new SCPversion02(scp);
		if (scp >= SCPversion03.SCP_03_00 && scp <= SCPversion03.SCP_03_70)
			return new SCPversion03(scp);
		if (scp >= SCPversion11.SCP_11_A_00 && scp <= SCPversion11.SCP_11_B_03)
			return new SCPversion11(scp);
		throw new JCException(-3, null, "Invalid SCP mode specified.");
	}
}
