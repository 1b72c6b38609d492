package com.cylelix.quiz.core.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Returns the MD5 digest of the string's UTF-8 bytes as 32 lower-case hex digits, so it can
	 * be used as a file or folder name.
	 */
	public static String md5(String string) {
		return hexDigest("MD5", string);
	}

	/**
	 * Returns the SHA-256 digest of the string's UTF-8 bytes as 64 lower-case hex digits.
	 */
	public static String sha256(String string) {
		return hexDigest("SHA-256", string);
	}

	/**
	 * Returns null when the algorithm is unavailable, as FileUtils.md5FromFile does on failure.
	 */
	private static String hexDigest(String algorithm, String string) {
		String res = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] digest = md.digest(string.getBytes(Charset.forName("UTF-8")));

			char[] hex = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				hex[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
				hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
			}
			res = new String(hex);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return res;
	}
}
