/*
 * Immutable holder of a number and an IMSI; the number comes first in the constructor.
 */
package net.zenrevia.ripdialer.client;

public class GetCreditRequest {
	private final String mNumber;
	private final String mImsi;

	public GetCreditRequest(String number, String imsi) {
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
