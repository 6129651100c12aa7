/*
 * Immutable value object for a callback request: source country code, source number, IMSI,
 * destination and a caller-ID identifier.
 */
package net.zenrevia.ripdialer.client;

public class CallbackRequest {
	private final String mCountryCode;
	private final String mSourceNumber;
	private final String mImsi;
	private final String mDestination;
	private final int mIdCallerId;

	/**
	 * Arguments come in the order country code, number, IMSI, destination, ID; the four Strings
	 * can be swapped without a compile error.
	 */
	public CallbackRequest(String sourceCountryCode, String sourceNumber, String imsi, String destination, int idCallerId) {
		mCountryCode = sourceCountryCode;
		mSourceNumber = sourceNumber;
		mImsi = imsi;
		mDestination = destination;
		mIdCallerId = idCallerId;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public String getSourceNumber() {
		return mSourceNumber;
	}

	public String getImsi() {
		return mImsi;
	}

	public String getDestination() {
		return mDestination;
	}

	public int getIdCallerId() {
		return mIdCallerId;
	}

}
