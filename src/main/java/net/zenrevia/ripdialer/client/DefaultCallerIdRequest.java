/*
 * Immutable holder of a number and an IMSI; the constructor takes the number first, then the IMSI.
 */
package net.zenrevia.ripdialer.client;

public class DefaultCallerIdRequest {
	private final String mNumber;
	private final String mImsi;

	public DefaultCallerIdRequest(String number, String imsi) {
		mNumber = number;
		mImsi = imsi;
	}

	public String getNumber() {
		return mNumber;
	}

	public String getImsi() {
		return mImsi;
	}

}
