/*
 * Immutable holder of the five values for a token post: imsi, country code, number, token and
 * version. Each is a String returned unchanged by its getter, and nothing is checked here, so any
 * of them may be null or empty as the caller passed it.
 */
package net.zenrevia.ripdialer.client;

public class PostTokenRequest {
    private final String mImsi;
    private final String mCountryCode;
    private final String mNumber;
    private final String mToken;
    private final String mVersion;

    public PostTokenRequest(String imsi, String countryCode, String number, String token, String version) {
        mImsi = imsi;
        mCountryCode = countryCode;
        mNumber = number;
        mToken = token;
        mVersion = version;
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

    public String getToken() {
        return mToken;
    }

    public String getVersion() {
        return mVersion;
    }
}
