/*
 * Immutable holder of an IMSI and a number for a custom app name request.
 */
package net.zenrevia.ripdialer.client;

public class GetCustomAppNameRequest {
	private final String mImsi;
	private final String mNumber;

	public GetCustomAppNameRequest(String imsi, String number) {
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
