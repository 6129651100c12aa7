/*
 * Immutable holder of an IMSI and a single phone number picked from a caller-supplied array.
 */
package net.zenrevia.ripdialer.client;

import net.zenrevia.ripdialer.helper.PhoneNumberHelper;

public class GetRoamingExtensionRequest {
	private final String mImsi;
	private final String mPhoneNumber;

	public GetRoamingExtensionRequest(String imsi, String[] phoneNumber) {
		mImsi = imsi;
		// Only the element at PhoneNumberHelper.NORMALIZED is kept; the array must be non-null and
		// long enough for that index, or the constructor throws.
		mPhoneNumber = phoneNumber[PhoneNumberHelper.NORMALIZED];
	}

	public String getImsi() {
		return mImsi;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

}
