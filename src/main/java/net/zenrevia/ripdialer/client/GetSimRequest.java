/*
 * Immutable holder of the number for a SIM query.
 */
package net.zenrevia.ripdialer.client;

public class GetSimRequest {
	private final String mNumber;

	public GetSimRequest(String number) {
		mNumber = number;
	}

	public String getNumber() {
		return mNumber;
	}
}
