/*
 * Immutable value object for one call request: source country code and country ID, source number,
 * IMSI, destination, and a caller-ID identifier.
 */
package net.zenrevia.ripdialer.client;

public class CallRequest {
	private final String mCountryCode;
	private final String mSourceNumber;
	private final String mDestination;
	private final String mImsi;
	private final int mIdCallerId;
	private final String mCountryID;

	/**
	 * Arguments come in the order country code, country ID, number, IMSI, destination, ID; five
	 * are Strings, so a swapped argument still compiles.
	 */
	public CallRequest(String sourceCountryCode, String sourceCountryID,String sourceNumber, String imsi, String destination, int idCallerId) {
		mCountryCode = sourceCountryCode;
		mCountryID = sourceCountryID;
		mSourceNumber = sourceNumber;
		mImsi = imsi;
		mDestination = destination;
		mIdCallerId = idCallerId;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public String getCountryID() {
		return mCountryID;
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
