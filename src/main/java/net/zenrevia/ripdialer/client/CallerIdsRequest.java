/*
 * Immutable holder of the IMSI for a caller-ID list request.
 */
package net.zenrevia.ripdialer.client;

public class CallerIdsRequest {
	private final String mImsi;

	public CallerIdsRequest(String imsi) {
		mImsi = imsi;
	}

	public String getImsi() {
		return mImsi;
	}

}
