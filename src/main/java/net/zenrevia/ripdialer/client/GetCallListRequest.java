/*
 * Immutable holder of a number and a result limit; the limit is kept as a String, not an integer.
 */
package net.zenrevia.ripdialer.client;

public class GetCallListRequest {
	private final String mNumber;
	private final String mLimit;
	
	public GetCallListRequest(String number, String limit) {
		mNumber = number;
		mLimit = limit;
	}
	
	public String getLimit() {
		return mLimit;
	}
	
	public String getNumber() {
		return mNumber;
	}

}
