/*
 * Immutable holder of the country code, number and user ID for a SIM post.
 */
package net.zenrevia.ripdialer.client;

public class PostSimRequest {
	private final String mCountryCode;
	private final String mNumber;
	private final String mUserId;

	/**
	 * The id argument is stored as the user ID, and the three Strings must come in country code,
	 * number, ID order.
	 */
	public PostSimRequest(String countryCode, String number, String id) {
		mCountryCode = countryCode;
		mNumber = number;
		mUserId = id;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public String getNumber() {
		return mNumber;
	}

	public String getUserId() {
		return mUserId;
	}

}
