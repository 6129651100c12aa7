/*
 * Immutable result of a roaming extension query: the extension string and its registered and busy
 * flags.
 */
package net.zenrevia.ripdialer.client;

// Returned from GetRoamingExtension
public class GetRoamingExtensionResult {
	private final String mExt;
	private final boolean mRegistered;
	private final boolean mBusy;

	public GetRoamingExtensionResult(String ext, boolean registered, boolean busy) {
		mExt = ext;
		mRegistered = registered;
		mBusy = busy;
	}

	public String getExt() {
		return mExt;
	}
	
	public boolean isRegistered() {
		return mRegistered;
	}

	public boolean isBusy() {
		return mBusy;
	}

}
