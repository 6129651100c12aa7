/*
 * Immutable holder for a code, country code, number and imsi string; the constructor order is
 * code, countryCode, number, imsi, unlike RequestSimCodeRequest where imsi comes first, and
 * nothing is validated.
 */
package net.zenrevia.ripdialer.client;

public class VerifySimCodeRequest {

    private final String mCode;
    private final String mCountryCode;
    private final String mNumber;
    private final String mImsi;

    public VerifySimCodeRequest(String code, String countryCode, String number, String imsi) {
        mCode = code;
        mCountryCode = countryCode;
        mNumber = number;
        mImsi = imsi;
    }

    public String getCode() {
        return mCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getImsi() {
        return mImsi;
    }
}
