package com.ibm.jc;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import com.ibm.jc.tools.CryptoUtils;

/** One AES-ECB encryption of whole blocks, as the AES secure channels and CMAC need it. */
public class RawAES {

	public static byte[] aesEncrypt(byte[] key, byte[] block) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// A new CryptoUtils is created on every call, and nothing is kept between calls.
		return new CryptoUtils().aesEncryptECB(key, block);
	}
}
