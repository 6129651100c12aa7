/*
 * Immutable result of a call request, holding a server ID, accepted and verified flags, an access
 * number and the RipExt string.
 */
package net.zenrevia.ripdialer.client;

// Returned from CallRequest
public class CallRequestResult {
	/**
	 * An Integer rather than an int, so it can be null; callers that unbox it must check it first.
	 */
	private final Integer mId;
	private final boolean mAccepted;
	private final boolean mVerified;
	private final String mAccessNumber;
	private final String mRipExt;

	public CallRequestResult(Integer id, boolean accepted, boolean verified, String accessNumber, String ripExt) {
		mId = id;
		mAccepted = accepted;
		mVerified = verified;
		mAccessNumber = accessNumber;
		mRipExt = ripExt;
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
	
	public String getRipExt() {
		return mRipExt;
	}

}
