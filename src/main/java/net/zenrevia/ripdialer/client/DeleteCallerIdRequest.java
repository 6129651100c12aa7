/*
 * Immutable holder of the numeric ID of the caller ID to delete, with the IMSI.
 */
package net.zenrevia.ripdialer.client;

public class DeleteCallerIdRequest {
	private final int mId;
	private final String mImsi;

	public DeleteCallerIdRequest(int Id, String imsi) {
		mId = Id;
		mImsi = imsi;
	}

	public int getId() {
		return mId;
	}

	public String getImsi() {
		return mImsi;
	}

}
