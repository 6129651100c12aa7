/*
 * Holds the number whose channel DialerApiClient looks up; that lookup URI-encodes it.
 */
package com.selrorix.riphub.client;

public class GetChannelRequest {
    private final String mNumber;

    public GetChannelRequest(String number) {
        mNumber = number;
    }

    public String getNumber() {
        return mNumber;
    }
}
