/*
 * Adds RIPHub's requests to the dialer's API client. Each execute overload turns one request
 * object into a call to the inherited getResponse and maps the answer onto a result type. The
 * three GET calls put their values in a query string and check auth before parsing the JSON body.
 * The two POST calls send name-value pairs and judge success by the HTTP status alone. Any
 * exception while parsing is caught and returned as null.
 */
package com.selrorix.riphub.client;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.zenrevia.ripdialer.client.JsonResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The RIPHub requests of the dialer API: same server, transport and rules as the dialer's client.
 */
public class DialerApiClient extends net.zenrevia.ripdialer.client.DialerApiClient {

    /**
     * Returns null when there was no answer, the caller is unauthorized, or the number has no
     * channel (an empty name).
     */
    public GetChannelResult execute(GetChannelRequest request) {
        // The number goes through Uri.encode so that characters such as + or spaces survive in the
        // query; for example +31 20 becomes %2B31%2020.
        JsonResponse response = getResponse("GET", "/channel", "number=" + Uri.encode(request.getNumber()));

        if (response == null) {
            return null;
        }
        // Authorization is checked before the body is parsed, so an unauthorized answer never
        // reaches getJsonObject.
        if (!auth(response)) {
            return null;
        }

        try {
            JSONObject jsonObject = response.getJsonObject();
            String name = jsonObject.getString("name");
            // A name that is present but empty means there is no channel; a missing name, number
            // or calleridprefix key throws, and the catch also turns that into null.
            if (name.isEmpty()) {
                return null;
            }
            return new GetChannelResult(name, jsonObject.getString("number"), jsonObject.getString("calleridprefix"));
        } catch (Exception e) {
            return null;
        }
    }

    public GetExtensionExistsResult execute(GetExtensionExistsRequest request) {
        // ext is a long, so it is written in decimal; for example host h and ext 205 give
        // host=h&ext=205.
        JsonResponse response = getResponse("GET", "/extensionexists", "host=" + request.getHost() + "&ext=" + request.getExt());

        if (response == null) {
            return null;
        }
        if (!auth(response)) {
            return null;
        }

        try {
            // Only the exact text "true" counts as existing, and any other value reads as false; a
            // missing exists key throws, which yields null.
            return new GetExtensionExistsResult(response.getJsonObject().getString("exists").equals("true"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * As with the dialer's lists, 401 yields an empty list and a failure yields null.
     */
    public List<GetExtensionStatusResult> execute(GetExtensionStatusRequest request) {
        JsonResponse response = getResponse("GET", "/extensionstatus", "host=" + request.getHost() + "&extensions=" + request.getExtensions());

        if (response == null) {
            return null;
        }
        if (!auth(response)) {
            return new ArrayList<>();
        }

        try {
            // Expects a top-level JSON array; any other shape throws and yields null.
            JSONArray jsonArray = response.getJsonArray();
            List<GetExtensionStatusResult> list = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Boolean.valueOf is true only for "true", ignoring case. If one element lacks a
                // key it throws, so the whole list becomes null rather than a partial list.
                list.add(new GetExtensionStatusResult(
                        jsonObject.getString("ext"),
                        Boolean.valueOf(jsonObject.getString("registered")),
                        Boolean.valueOf(jsonObject.getString("busy")),
                        Boolean.valueOf(jsonObject.getString("dnd")),
                        Boolean.valueOf(jsonObject.getString("unread"))));
            }

            return list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when there was no answer; otherwise success means a 200 status.
     */
    public PostChannelResult execute(PostChannelRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("number", request.getNumber()));
        params.add(new BasicNameValuePair("direction", request.getDirection()));
        params.add(new BasicNameValuePair("action", request.getAction()));
        params.add(new BasicNameValuePair("data", request.getData()));

        // Uses the params overload of getResponse, and no auth check follows, so a 401 answer is
        // simply an answer whose status is not 200.
        JsonResponse response = getResponse("/channel", params);

        return response == null ? null : new PostChannelResult(response.getResponseCode() == HttpsURLConnection.HTTP_OK);
    }

    /**
     * Never null: no answer reads as not successful.
     */
    public PostStatusResult execute(PostStatusRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("imsi", request.getImsi()));
        params.add(new BasicNameValuePair("host", request.getHost()));
        params.add(new BasicNameValuePair("ext", request.getExt()));
        // The flag travels as the text "true" or "false".
        params.add(new BasicNameValuePair("dnd", String.valueOf(request.getDnd())));

        JsonResponse response = getResponse("/extensionstatus", params);

        // Unlike the channel post, a missing answer is folded into false here, so the caller
        // cannot tell no answer from a rejected one.
        return new PostStatusResult(response != null && response.getResponseCode() == HttpsURLConnection.HTTP_OK);
    }
}
