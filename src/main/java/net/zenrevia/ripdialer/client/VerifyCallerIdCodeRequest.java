/*
 * Immutable holder that adds a code string to the five values carried by
 * RequestCallerIdCodeRequest: an imsi value, a source country code and number, and a caller id
 * country code and number. The constructor takes the code first, then imsi; all six are same-typed
 * strings stored unchecked, so swapping two arguments still compiles.
 */
package net.zenrevia.ripdialer.client;

public class VerifyCallerIdCodeRequest {

    private final String mCode;
    private final String mImsi;
    private final String mSourceCountryCode;
    private final String mSourceNumber;
    private final String mCallerIdCountryCode;
    private final String mCallerIdNumber;

    public VerifyCallerIdCodeRequest(String code, String imsi, String sourceCountryCode, String sourceNumber, String callerIdCountryCode, String callerIdNumber) {
        mCode = code;
        mImsi = imsi;
        mSourceCountryCode = sourceCountryCode;
        mSourceNumber = sourceNumber;
        mCallerIdCountryCode = callerIdCountryCode;
        mCallerIdNumber = callerIdNumber;
    }

    public String getCode() {
        return mCode;
    }

    public String getImsi() {
        return mImsi;
    }

    public String getSourceCountryCode() {
        return mSourceCountryCode;
    }

    public String getSourceNumber() {
        return mSourceNumber;
    }

    public String getCallerIdCountryCode() {
        return mCallerIdCountryCode;
    }

    public String getCallerIdNumber() {
        return mCallerIdNumber;
    }
}
