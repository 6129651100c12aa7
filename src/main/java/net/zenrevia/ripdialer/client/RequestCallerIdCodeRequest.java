/*
 * Immutable holder for five strings: an imsi value, a source country code and number, and a caller
 * id country code and number. The constructor stores each argument unchanged in a final field with
 * no validation, so nulls or empty strings pass straight through to the matching getter.
 */
package net.zenrevia.ripdialer.client;

public class RequestCallerIdCodeRequest {

    private final String mImsi;
    private final String mSourceCountryCode;
    private final String mSourceNumber;
    private final String mCallerIdCountryCode;
    private final String mCallerIdNumber;

    public RequestCallerIdCodeRequest(String imsi, String sourceCountryCode, String sourceNumber, String callerIdCountryCode, String callerIdNumber) {
        mImsi = imsi;
        mSourceCountryCode = sourceCountryCode;
        mSourceNumber = sourceNumber;
        mCallerIdCountryCode = callerIdCountryCode;
        mCallerIdNumber = callerIdNumber;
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
