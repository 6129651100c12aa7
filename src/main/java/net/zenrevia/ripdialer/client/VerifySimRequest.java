/*
 * Immutable holder for an imsi string, a country code and a number, in the same order as
 * RequestSimCodeRequest; values are stored unchecked.
 */
package net.zenrevia.ripdialer.client;

public class VerifySimRequest {

    private final String mImsi;
    private final String mCountryCode;
    private final String mNumber;

    public VerifySimRequest(String imsi, String countryCode, String number) {
        mImsi = imsi;
        mCountryCode = countryCode;
        mNumber = number;
    }

    public String getImsi() {
        return mImsi;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getNumber() {
        return mNumber;
    }
}
