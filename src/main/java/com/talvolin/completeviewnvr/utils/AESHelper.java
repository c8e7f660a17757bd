package com.talvolin.completeviewnvr.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 128-bit key. Data encrypted with a key and an IV only decrypts with
 * the same pair, so the stored server rows and the exported configuration file must be read back
 * with the key and IV inputs they were written with.
 */
public class AESHelper {
	/** The application's fixed 16-byte key. */
	public static final byte[] AES_KEY = {
		(byte)0x3c, (byte)0x91, (byte)0x5e, (byte)0x07, (byte)0xd4, (byte)0x28, (byte)0xa9, (byte)0x6f,
		(byte)0x12, (byte)0xe3, (byte)0x7b, (byte)0xc0, (byte)0x55, (byte)0x8d, (byte)0x2a, (byte)0xf6
	};

	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	/**
	 * The IV is the 16-byte MD5 digest of the UTF-8 text, so the same text always gives the same
	 * IV.
	 */
	public static byte[] generateIv(String seed) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		return digest.digest(seed.getBytes("UTF-8"));
	}
}
