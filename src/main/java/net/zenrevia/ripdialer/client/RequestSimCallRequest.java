/*
 * Immutable country code and number for a SIM call request; the two strings are kept separate and
 * returned exactly as passed, without any checks.
 */
package net.zenrevia.ripdialer.client;

public class RequestSimCallRequest {
    private final String mCountryCode;
    private final String mNumber;

    public RequestSimCallRequest(String countryCode, String number) {
        mCountryCode = countryCode;
        mNumber = number;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getNumber() {
        return mNumber;
    }
}
