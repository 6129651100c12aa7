/*
 * Immutable holder of an IMSI and a number for a roaming data request.
 */
package net.zenrevia.ripdialer.client;

public class GetRoamingDataRequest {
	private final String mImsi;
	private final String mNumber;

	public GetRoamingDataRequest(String imsi, String number) {
		mImsi = imsi;
		mNumber = number;
	}

	public String getImsi() {
		return mImsi;
	}

	public String getNumber() {
		return mNumber;
	}

}
