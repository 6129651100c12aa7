package com.selrorix.riphub.helper;

import android.util.Base64;

public class EncryptionHelper {

	// length of the prefix in front of the Base64 payload
	private static final int LENGTH = 10;

	public static String decode(String encoded) {
		String decoded = null;
		try {
			// Skips the fixed prefix before Base64 decoding; input shorter than LENGTH fails here.
			String substring = encoded.substring(LENGTH);
			byte[] decodedBytes = Base64.decode(substring, Base64.DEFAULT);
			decoded = new String(decodedBytes, "UTF-8");
		} catch (Exception e) {

		}
		// Null on any failure: null input, a short prefix or bad Base64.
		return decoded;
	}

}
