package net.zenrevia.ripdialer.helper;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Storage format of the roaming credentials, the inverse of EncryptionHelper.decode: a
 * 10-character prefix followed by the Base64 of the UTF-8 text.
 */
public class Encryption {

	private static final String PREFIX = "0123456789";

	/**
	 * Null gives null. For example, "4569" becomes the prefix followed by "NDU2OQ==". NO_WRAP
	 * keeps the result on one line.
	 */
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return PREFIX + Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
