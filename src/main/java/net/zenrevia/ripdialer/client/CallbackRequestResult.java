/*
 * Immutable result of a callback request, holding an ID, accepted and verified flags, and an
 * access number.
 */
package net.zenrevia.ripdialer.client;

// Returned from CallbackRequest
public class CallbackRequestResult {
	/**
	 * May be null because it is an Integer; unbox only after a check.
	 */
	private final Integer mId;
	private final boolean mAccepted;
	private final boolean mVerified;
	private final String mAccessNumber;

	public CallbackRequestResult(Integer id, boolean accepted, boolean verified, String accessNumber) {
		mId = id;
		mAccepted = accepted;
		mVerified = verified;
		mAccessNumber = accessNumber;
	}

	public Integer getId() {
		return mId;
	}

	public boolean isAccepted() {
		return mAccepted;
	}

	public boolean isVerified() {
		return mVerified;
	}

	public String getAccessNumber() {
		return mAccessNumber;
	}

}
