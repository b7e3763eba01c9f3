package com.ibm.jc;

public class OPCrypto extends OPApplet 
{
	public class KeyIndex 
	{
		public static final int K_M  = 0;
		public static final int K_EA = 1;
		public static final int K_RM = 2;
		public static final int K_DEK = 3;
	}

	public OPCrypto(JCApplet pro) 
	{
		super(pro);
	}

	/**
	 * Returns the field itself, which is null after a flush. An unknown index gives an empty
	 * array.
	 */
	public byte[] getSessionKey(int keyIndex) 
	{
		switch (keyIndex)
		{
		case KeyIndex.K_M:
			return K_m;
		case KeyIndex.K_EA:
			return K_ea;
		case KeyIndex.K_RM:
			return K_rm;
		case KeyIndex.K_DEK:
			return K_dek;
		}

		return new byte[0];
	}

	public String getSessionKeyMode(int keyIndex) 
	{
		
		int t, kti;
		OPKey[] keys = this.getKeys();
		
		// No key (the default key set of the session) or a single key means DES/ECB. Otherwise K_DEK
		// needs at least 3 keys, and K_M and K_RM both read keys[1].
		if (keys.length <= 1) {
			return "DES/ECB";
		}

		switch (keyIndex)
		{
			case KeyIndex.K_M:
				t = 1;
				kti = keys[t].getKeyType();
				break;
			case KeyIndex.K_EA:
				t = 0;
				kti = keys[t].getKeyType();
				break;
			case KeyIndex.K_RM:
				t = 1;
				kti = keys[t].getKeyType();
				break;
			case KeyIndex.K_DEK:
				t = 2;
				if (keys.length <= t) {
					return "";
				}
				kti = keys[t].getKeyType();
				break;
			
			default:
				return "";
		}
		
		switch (kti)
		{
			case 0x80:
				return "DES";
			case 0x81:
				return "DES/ECB";
			case 0x82:
				return "DES/CBC";
			default:
				return "";
		}
	}
}
