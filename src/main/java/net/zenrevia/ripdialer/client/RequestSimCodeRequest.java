/*
 * Immutable holder for an imsi string, a country code and a number; the constructor stores them as
 * given, unchecked, and the getters return them unchanged.
 */
package net.zenrevia.ripdialer.client;

public class RequestSimCodeRequest {

    private final String mImsi;
    private final String mCountryCode;
    private final String mNumber;

    public RequestSimCodeRequest(String imsi, String countryCode, String number) {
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
