/*
 * Wraps a remote HTTPS JSON API: each overloaded execute turns a request object into either a
 * query string or a list of form fields, sends it through one of the two getResponse helpers, and
 * maps the reply onto model or result objects. Query-style calls use getResponse(method, path,
 * params), which appends the params to the URL, while form-style calls use getResponse(path,
 * params), which writes a URL-encoded body. Both helpers open their connection through
 * getConnection and report the status code separately from the body, so callers check auth() and
 * the status before parsing. Across the methods, null usually means the request or the parsing
 * failed, while a Boolean result is true only for HTTP 200; the client keeps no mutable state.
 */
package net.zenrevia.ripdialer.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.zenrevia.ripdialer.data.model.Call;
import net.zenrevia.ripdialer.data.model.Country;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.data.model.QueuedCall;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DialerApiClient {

    /**
     * Prefix for every request path except the exact path "/simnotifytoken", which getConnection
     * sends to BASE_API_URL_NEW instead.
     */
    public static final String BASE_API_URL = "https://api.dialer.example:42089/v13";
    public static final String BASE_API_URL_NEW = "https://api.dialer.example:42089/v14";

    /**
     * Makes a GET to /countries and builds one Country per array element; any exception while
     * reading the array or a field makes the whole list null. No auth() check is made here, so a
     * non-200 reply reaches the parsing step with a null body.
     */
    public List<Country> execute(GetCountriesRequest request) {
        // The language value is appended without URL encoding.
        JsonResponse response = getResponse("GET", "/countries", "language=" + request.getLanguage());

        if (response == null) {
            return null;
        }
        try {
            JSONArray jsonArray = response.getJsonArray();
            List<Country> list = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String prefix = jsonObject.getString("prefix");
                String countryName = jsonObject.getString("country_name");
                String id = jsonObject.getString("country_id");
                boolean active = false;
                // A country counts as active only when the field's text is exactly "1"; any other
                // text leaves it inactive.
                if (jsonObject.getString("active").equals("1"))
                    active = true;

                Country country = new Country(prefix, countryName, active, id);
                list.add(country);
            }

            return list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a tri-state result: null when getResponse got no reply at all, true for HTTP 200,
     * and false for any other status.
     */
    public Boolean execute(PostSimRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("countrycode", request.getCountryCode()));
        params.add(new BasicNameValuePair("number", request.getNumber()));
        params.add(new BasicNameValuePair("user_id", request.getUserId()));

        JsonResponse response = getResponse("/sims", params);

        return response == null ? null : response.getResponseCode() == HttpsURLConnection.HTTP_OK;
    }

    /**
     * The path "/simnotifytoken" is the one case where getConnection switches to the newer base
     * URL, so this call alone reaches that API version.
     */
    public Boolean execute(PostTokenRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("imsi", request.getImsi()));
        params.add(new BasicNameValuePair("countrycode", request.getCountryCode()));
        params.add(new BasicNameValuePair("number", request.getNumber()));
        params.add(new BasicNameValuePair("notifytoken", request.getToken()));
        params.add(new BasicNameValuePair("version", request.getVersion()));

        JsonResponse response = getResponse("/simnotifytoken", params);

        return response == null ? null : response.getResponseCode() == HttpsURLConnection.HTTP_OK;
    }

    /**
     * Returns null on a transport failure, on a 401, or when any of the six keys is missing,
     * because one catch covers every read; all values stay as strings.
     */
    public GetCreditResult execute(GetCreditRequest request) {
        // The number is encoded, so a "+" or "&" in it reaches the server unchanged.
        JsonResponse response = getResponse("GET", "/credit", "number=" + Uri.encode(request.getNumber()) + "&imsi=" + request.getImsi());

        if (response == null) {
            return null;
        }
        if (!auth(response)) {
            return null;
        }

        try {
            String credit = response.getJsonObject().getString("credit");
            String topUpUrl = response.getJsonObject().getString("topupurl");
            String canCall = response.getJsonObject().getString("canCall");
            String ratesUrl = response.getJsonObject().getString("ratesurl");
            String callPackage = response.getJsonObject().getString("package");
            String secsLeft = response.getJsonObject().getString("secsLeft");

            return new GetCreditResult(credit, topUpUrl, canCall, ratesUrl, callPackage, secsLeft);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the PBX connection details for the SIM; as with the credit call, a 401 and a missing
     * key both give null, so callers cannot tell the two apart.
     */
    public GetRoamingDataResult execute(GetRoamingDataRequest request) {
        JsonResponse response = getResponse("GET", "/pbxdata", "imsi=" + request.getImsi() + "&number=" + Uri.encode(request.getNumber()));

        if (response == null) {
            return null;
        }
        if (!auth(response)) {
            return null;
        }

        try {
            String host = response.getJsonObject().getString("host");
            String port = response.getJsonObject().getString("port");
            String extension = response.getJsonObject().getString("extension");
            String password = response.getJsonObject().getString("password");
            String vmPassword = response.getJsonObject().getString("vmpassword");
            return new GetRoamingDataResult(host, port, extension, password, vmPassword);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * The outer try requires userId, note, isMivmo, eventImage and eventLink, and returns null if
     * any one is missing, while heading is optional and defaults to an empty string. The inner try
     * handles the template and the buttons: if "template" is missing, its catch returns a result
     * with template "none" and a button array whose 15 slots are all null.
     */
    public GetConfigResult execute(GetConfigRequest request) {
        JsonResponse response = getResponse("GET", "/customconfig", "imsi=" + request.getImsi() + "&number=" + Uri.encode(request.getNumber()));

        if (response == null) {
            return null;
        }
        if (!auth(response)) {
            return null;
        }

        try {
            String id = response.getJsonObject().getString("userId");
            String note = response.getJsonObject().getString("note");
            // isMivmo is true only when the field's text is exactly "true".
            boolean isMivmo = response.getJsonObject().getString("isMivmo").equals("true");
            String heading = "";
            if (response.getJsonObject().has("heading"))
                heading = response.getJsonObject().getString("heading");
            String eventImage = response.getJsonObject().getString("eventImage");
            String eventLink = response.getJsonObject().getString("eventLink");
            // This default survives only into the fallback result, because a successful read below
            // replaces it.
            String template = "none";


            try {
                template = response.getJsonObject().getString("template");

                // Slot i holds the value of the key mAllButtonList[i]. For example, a reply with a
                // template and only "button11" gives buttonData[0] set and the other 14 slots
                // null, since each missing key is caught on its own.
                String[] buttonData = new String[mAllButtonList.length];
                for (int i = 0; i < mAllButtonList.length; i++) {
                    try {
                        buttonData[i] = response.getJsonObject().getString(mAllButtonList[i]);
                    } catch (Exception e) {
                        buttonData[i] = null;
                    }
                }
                return new GetConfigResult(id, note, template, buttonData, isMivmo, heading, eventImage, eventLink);
            } catch (Exception e) {
                // A fresh String array of length 15 has only null elements, which matches the case
                // where every button key is missing.
                return new GetConfigResult(id, note, template, new String[mAllButtonList.length], isMivmo, heading, eventImage, eventLink);
            }

        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Looks up the extension for a destination number. The flags go through Boolean.valueOf, which
     * yields true only for the text "true" in any letter case, so any other value reads as false.
     */
    public GetRoamingExtensionResult execute(GetRoamingExtensionRequest request) {
        JsonResponse response = getResponse("GET", "/pbxextension", "imsi=" + request.getImsi() + "&dest_number=" + Uri.encode(request.getPhoneNumber()));
        if (response == null) {
            return null;
        }
        if (!auth(response)) {
            return null;
        }

        try {
            String extension = response.getJsonObject().getString("extension");
            // A missing "registered" key throws from getString before Boolean.valueOf is reached,
            // and the whole result becomes null.
            boolean isRegistered = Boolean.valueOf(response.getJsonObject().getString("registered"));
            boolean isBusy = Boolean.valueOf(response.getJsonObject().getString("busy"));
            return new GetRoamingExtensionResult(extension, isRegistered, isBusy);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The limit is appended as given and the number is encoded. Each array element becomes a Call,
     * and any bad element turns the whole list into null.
     */
    public List<Call> execute(GetCallListRequest request) {
        JsonResponse response = getResponse("GET", "/calllist", "number=" + Uri.encode(request.getNumber()) + "&limit=" + request.getLimit());

        if (response == null) {
            return null;
        }
        if (!auth(response)) {
            return null;
        }

        try {
            JSONArray jsonArray = response.getJsonArray();
            List<Call> list = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String startTime = jsonObject.getString("date");
                String destination = jsonObject.getString("destination");
                String cost = jsonObject.getString("cost");
                String duration = jsonObject.getString("duration");

                Call call = new Call(startTime, destination, cost, duration);
                list.add(call);
            }

            return list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null on a transport failure or when "exists" is missing, and false on a 401.
     * Otherwise it returns true only when "exists" is the text "true".
     */
    public Boolean execute(GetSimRequest request) {
        JsonResponse response = getResponse("GET", "/sims", "number=" + Uri.encode(request.getNumber()));

        if (response == null) {
            return null;
        }
        try {
            // The && short-circuits, so on a 401 the body, which is null for non-200 replies, is
            // never read.
            return (auth(response)) && response.getJsonObject().getString("exists").equals("true");
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * A 401 gives an empty list, the same value a server returning an empty array would give,
     * while null means the request or the parsing failed.
     */
    public List<DialerCallerId> execute(CallerIdsRequest request) {
        JsonResponse response = getResponse("GET", "/callerids", "imsi=" + request.getImsi());

        if (response == null) {
            return null;
        }
        if (!auth(response)) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = response.getJsonArray();
            List<DialerCallerId> list = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = jsonObject.getInt("id");
                String accountName = jsonObject.getString("name");
                String accountNumber = jsonObject.getString("number");
                // cid_default is read as an int, and only the value 1 marks the default caller ID.
                int defaultCid = jsonObject.getInt("cid_default");
                boolean cidDefault = false;
                if (defaultCid == 1)
                    cidDefault = true;

                DialerCallerId dialerCallerId = new DialerCallerId(id, accountName, accountNumber, cidDefault);
                list.add(dialerCallerId);
            }

            return list;

        } catch (Exception e) {
            return null;
        }
    }


    /**
     * An idcallerid of 0 means none chosen, so the field is left out of the form. The special
     * statuses map to fixed results as (id, accepted, verified): 401 gives (null, false, false),
     * 400 gives (null, false, true), and 503 gives (null, true, true). Any other non-200 status
     * reaches the parsing step with no body.
     */
    public CallRequestResult execute(CallRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("countrycode", request.getCountryCode()));
        params.add(new BasicNameValuePair("countryid", request.getCountryID()));
        params.add(new BasicNameValuePair("sourcenumber", request.getSourceNumber()));
        params.add(new BasicNameValuePair("imsi", request.getImsi()));
        params.add(new BasicNameValuePair("destination", request.getDestination()));
        if (request.getIdCallerId() != 0)
            params.add(new BasicNameValuePair("idcallerid", String.valueOf(request.getIdCallerId())));

        JsonResponse response = getResponse("/calls", params);

        if (response == null) {
            return null;
        }
        if (!auth(response)) {
            return new CallRequestResult(null, false, false, null, null);
        }
        if (response.getResponseCode() == HttpsURLConnection.HTTP_BAD_REQUEST) {
            return new CallRequestResult(null, false, true, null, null);
        }
        if (response.getResponseCode() == HttpsURLConnection.HTTP_UNAVAILABLE) {
            return new CallRequestResult(null, true, true, null, null);
        }

        try {
            Integer id;
            boolean accepted;
            boolean verified;
            String accessNumber;
            String ripExt;

            JSONObject jsonResponse = response.getJsonObject();
            // The literal text "null" maps to a null id, and any other text goes through
            // Integer.valueOf. Non-numeric text there throws, and the catch turns the whole result
            // into null.
            if (jsonResponse.getString("id").equals("null"))
                id = null;
            else
                id = Integer.valueOf(jsonResponse.getString("id"));

            accepted = jsonResponse.getString("accepted").equals("true");
            verified = jsonResponse.getString("verified").equals("true");

            accessNumber = jsonResponse.getString("accessnumber");
            // Only accessnumber has its "null" text mapped to Java null; ripext below is passed
            // through as returned.
            if (accessNumber.equals("null"))
                accessNumber = null;

            ripExt = jsonResponse.getString("ripext");

            return new CallRequestResult(id, accepted, verified, accessNumber, ripExt);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works like the CallRequest handler but posts to /callbacks without a country id. Here only a
     * 500 has a special result, with accepted and verified both true, and there is no 400 or 503
     * handling.
     */
    public CallbackRequestResult execute(CallbackRequest request) {

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("countrycode", request.getCountryCode()));
        params.add(new BasicNameValuePair("sourcenumber", request.getSourceNumber()));
        params.add(new BasicNameValuePair("imsi", request.getImsi()));
        params.add(new BasicNameValuePair("destination", request.getDestination()));
        if (request.getIdCallerId() != 0)
            params.add(new BasicNameValuePair("idcallerid", String.valueOf(request.getIdCallerId())));

        JsonResponse response = getResponse("/callbacks", params);

        if (response == null) {
            return null;
        }
        if (!auth(response)) {
            return new CallbackRequestResult(null, false, false, null);
        }
        if (response.getResponseCode() == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
            return new CallbackRequestResult(null, true, true, null);
        }

        try {
            Integer id;
            boolean accepted;
            boolean verified;
            String accessNumber;

            JSONObject jsonResponse = response.getJsonObject();
            if (jsonResponse.getString("id").equals("null"))
                id = null;
            else
                id = Integer.valueOf(jsonResponse.getString("id"));

            accepted = jsonResponse.getString("accepted").equals("true");
            verified = jsonResponse.getString("verified").equals("true");

            accessNumber = jsonResponse.getString("accessnumber");
            if (accessNumber.equals("null"))
                accessNumber = null;

            return new CallbackRequestResult(id, accepted, verified, accessNumber);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The call-request id goes into the path rather than the form. Unlike CallRequest, idcallerid
     * is always sent, even when it is 0.
     */
    public Boolean execute(UpdateCallRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("imsi", request.getImsi()));
        params.add(new BasicNameValuePair("idcallerid", String.valueOf(request.getIdCallerId())));

        JsonResponse response = getResponse("/callrequests/" + request.getId(), params);

        return response == null ? null : response.getResponseCode() == HttpsURLConnection.HTTP_OK;
    }

    /**
     * A 401 maps to exists true and verified false rather than to null. Only a missing field or a
     * transport failure gives null.
     */
    public VerifySimResult execute(VerifySimRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("imsi", request.getImsi()));
        params.add(new BasicNameValuePair("countrycode", request.getCountryCode()));
        params.add(new BasicNameValuePair("number", request.getNumber()));

        JsonResponse response = getResponse("/verifysim", params);

        if (response == null)
            return null;

        try {
            if (!auth(response))
                return new VerifySimResult(true, false);

            boolean exists = response.getJsonObject().getString("have_access_number").equals("true");
            boolean verified = response.getJsonObject().getString("verified").equals("true");

            return new VerifySimResult(exists, verified);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Form post whose only outcome is the status: null when there was no reply, otherwise true for
     * 200.
     */
    public Boolean execute(RequestSimCodeRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("imsi", request.getImsi()));
        params.add(new BasicNameValuePair("countrycode", request.getCountryCode()));
        params.add(new BasicNameValuePair("number", request.getNumber()));

        JsonResponse response = getResponse("/simcoderequest", params);

        return response == null ? null : response.getResponseCode() == HttpsURLConnection.HTTP_OK;
    }

    /**
     * Sends just the country code and number, with no imsi, and returns the same status-based
     * tri-state.
     */
    public Boolean execute(RequestSimCallRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("countrycode", request.getCountryCode()));
        params.add(new BasicNameValuePair("number", request.getNumber()));

        JsonResponse response = getResponse("/simcodecall", params);

        return response == null ? null : response.getResponseCode() == HttpsURLConnection.HTTP_OK;
    }

    /**
     * Submits the entered code together with the SIM identity; the tri-state result reports
     * whether the server replied 200.
     */
    public Boolean execute(VerifySimCodeRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("code", request.getCode()));
        params.add(new BasicNameValuePair("countrycode", request.getCountryCode()));
        params.add(new BasicNameValuePair("number", request.getNumber()));
        params.add(new BasicNameValuePair("imsi", request.getImsi()));

        JsonResponse response = getResponse("/verifysimcode", params);

        return response == null ? null : response.getResponseCode() == HttpsURLConnection.HTTP_OK;
    }

    /**
     * The code is lower-cased before sending but not URL-encoded. The result is the server's "id"
     * when "valid" is "true", 0 when it is anything else, and null on a transport or parse
     * failure.
     */
    public Integer execute(VerifyMivmoCodeRequest request) {
        JsonResponse response = getResponse("GET", "/checkcode", "code=" + request.getCode().toLowerCase());
        if (response == null) {
            return null;
        }

        try {
            return response.getJsonObject().getString("valid").equals("true") ? response.getJsonObject().getInt("id") : 0;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Asks the server to send a verification code for a caller ID, identified by both the source
     * number and the caller-ID number with their country codes.
     */
    public Boolean execute(RequestCallerIdCodeRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("imsi", request.getImsi()));
        params.add(new BasicNameValuePair("sourcecountrycode", request.getSourceCountryCode()));
        params.add(new BasicNameValuePair("sourcenumber", request.getSourceNumber()));
        params.add(new BasicNameValuePair("calleridcountrycode", request.getCallerIdCountryCode()));
        params.add(new BasicNameValuePair("calleridnumber", request.getCallerIdNumber()));

        JsonResponse response = getResponse("/cidcoderequest", params);

        return response == null ? null : response.getResponseCode() == HttpsURLConnection.HTTP_OK;
    }

    /**
     * Sends the same identity fields as the code request plus the code itself; 200 means the code
     * was accepted.
     */
    public Boolean execute(VerifyCallerIdCodeRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("code", request.getCode()));
        params.add(new BasicNameValuePair("imsi", request.getImsi()));
        params.add(new BasicNameValuePair("sourcecountrycode", request.getSourceCountryCode()));
        params.add(new BasicNameValuePair("sourcenumber", request.getSourceNumber()));
        params.add(new BasicNameValuePair("calleridcountrycode", request.getCallerIdCountryCode()));
        params.add(new BasicNameValuePair("calleridnumber", request.getCallerIdNumber()));

        JsonResponse response = getResponse("/verifycidcode", params);

        return response == null ? null : response.getResponseCode() == HttpsURLConnection.HTTP_OK;
    }

    /**
     * The form helper posts to /callerids, the same path the CallerIdsRequest handler reads with
     * GET.
     */
    public Boolean execute(UpdateCallerIdRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("id", String.valueOf(request.getId())));
        params.add(new BasicNameValuePair("imsi", request.getImsi()));
        params.add(new BasicNameValuePair("name", request.getName()));

        JsonResponse response = getResponse("/callerids", params);

        return response == null ? null : response.getResponseCode() == HttpsURLConnection.HTTP_OK;
    }

    public Boolean execute(DeleteCallerIdRequest request) {
        // The id and imsi travel in the query string of a DELETE, and neither is URL-encoded.
        JsonResponse response = getResponse("DELETE", "/callerids", "id=" + request.getId() + "&imsi=" + request.getImsi());

        return response == null ? null : response.getResponseCode() == HttpsURLConnection.HTTP_OK;
    }

    public Boolean execute(DefaultCallerIdRequest request) {
        // A POST whose parameters are in the URL; the query-style helper writes no body.
        JsonResponse response = getResponse("POST", "/setdefaultcid", "cid_number=" + Uri.encode(request.getNumber()) + "&imsi=" + request.getImsi());

        return response == null ? null : response.getResponseCode() == HttpsURLConnection.HTTP_OK;
    }

    /**
     * When the server's value is the text "null", the caller's currentName is kept. Null is
     * returned on a transport failure or a missing key, and no auth() check is made.
     */
    public String execute(GetCustomAppNameRequest request, String currentName) {
        JsonResponse response = getResponse("GET", "/customappname", "imsi=" + request.getImsi() + "&number=" + Uri.encode(request.getNumber()));

        if (response == null) {
            return null;
        }

        try {
            String customAppName = response.getJsonObject().getString("custom_app_name");
            return customAppName.equals("null") ? currentName : customAppName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes three sequential downloads, each independent, so a failed image leaves only its own
     * slot null. Unlike the JSON calls, the number is not Uri.encode'd here.
     */
    public GetCustomAppImagesResult execute(GetCustomAppImagesRequest request) {
        Bitmap customIcon = getCustomAppImage("/customappicon?imsi=" + request.getImsi() + "&number=" + request.getNumber());
        Bitmap customBackground = getCustomAppImage("/customappbackground?imsi=" + request.getImsi() + "&number=" + request.getNumber());
        Bitmap verticalCustomLogo = getCustomAppImage("/customverticallogo?imsi=" + request.getImsi() + "&number=" + request.getNumber());
        return new GetCustomAppImagesResult(customIcon, customBackground, verticalCustomLogo);
    }

    /**
     * Uses a default GET through getConnection. A non-200 status or any exception gives null, and
     * BitmapFactory.decodeStream also returns null when the bytes are not a decodable image. The
     * connection is disconnected in finally on every path.
     */
    private Bitmap getCustomAppImage(String path) {
        HttpsURLConnection httpsConnection = null;

        try {
            httpsConnection = getConnection(path);
            if (httpsConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream in = httpsConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(in);
                Bitmap bm = BitmapFactory.decodeStream(bis);
                bis.close();
                in.close();
                return bm;
            }
            return null;

        } catch (Exception e) {
            return null;

        } finally {
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
        }
    }

    /**
     * Like the caller-ID list, a 401 yields an empty list and null means the request or the
     * parsing failed. "reserved" must be a JSON boolean and "timestamp" a number, or the whole
     * list becomes null.
     */
    public List<QueuedCall> execute(QueuedCallsRequest request) {
        JsonResponse response = getResponse("GET", "/callqueue", "imsi=" + request.getImsi() + "&number=" + Uri.encode(request.getNumber()));

        if (response == null) {
            return null;
        }
        if (!auth(response)) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = response.getJsonArray();
            List<QueuedCall> list = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("id");
                String fromName = jsonObject.getString("fromName");
                String fromNumber = jsonObject.getString("fromNumber");
                String toName = jsonObject.getString("toName");
                String toNumber = jsonObject.getString("toNumber");
                boolean reserved = jsonObject.getBoolean("reserved");
                long timestamp = jsonObject.getLong("timestamp");

                QueuedCall queuedCall = new QueuedCall(id, fromName, fromNumber, toName, toNumber, reserved, timestamp);
                list.add(queuedCall);
            }

            return list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The primitive boolean folds every failure (no reply, non-200, missing or non-boolean
     * "success") into false. It returns true only on 200 with "success" set to true.
     */
    public boolean execute(CallReservedRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("imsi", request.getImsi()));
        params.add(new BasicNameValuePair("number", request.getNumber()));
        params.add(new BasicNameValuePair("callid", request.getCallId()));
        // getReserved() is an object whose toString gives the form value, so for a Boolean the
        // form carries "true" or "false".
        params.add(new BasicNameValuePair("reserved", request.getReserved().toString()));

        JsonResponse response = getResponse("/callqueuereserved", params);

        if (response == null || response.getResponseCode() != HttpsURLConnection.HTTP_OK)
            return false;

        try {
            return response.getJsonObject().getBoolean("success");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same flow as the reserved update, for the handled flag: false unless the reply is 200 and
     * "success" is true.
     */
    public boolean execute(CallHandledRequest request) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("imsi", request.getImsi()));
        params.add(new BasicNameValuePair("number", request.getNumber()));
        params.add(new BasicNameValuePair("callid", request.getCallId()));
        params.add(new BasicNameValuePair("handled", request.getHandled().toString()));

        JsonResponse response = getResponse("/callqueuehandled", params);

        if (response == null || response.getResponseCode() != HttpsURLConnection.HTTP_OK)
            return false;

        try {
            return response.getJsonObject().getBoolean("success");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The params are always appended after "?", so an empty params string still leaves a trailing
     * "?". The method must be set before getResponseCode, because that call opens the connection.
     * Non-200 replies return their status with a null body, and an IOException gives null, except
     * for the 401 case below.
     */
    protected JsonResponse getResponse(String method, String path, String params) {
        path = path + "?" + params;
        HttpsURLConnection httpsConnection = null;

        try {
            httpsConnection = getConnection(path);
            httpsConnection.setRequestMethod(method);

            // HttpURLConnection caches the status after the first read, so the repeated
            // getResponseCode calls do not send the request again.
            if (httpsConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return new JsonResponse(httpsConnection.getResponseCode(), null);
            }

            BufferedInputStream inputStream = new BufferedInputStream(httpsConnection.getInputStream());
            return new JsonResponse(httpsConnection.getResponseCode(), getJsonString(inputStream));

        } catch (IOException e) {
            // A 401 without a usable challenge surfaces as an IOException
            if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
                // A synthetic 401 lets callers go through auth() as if the server had replied
                // normally.
                return new JsonResponse(HttpsURLConnection.HTTP_UNAUTHORIZED, null);
            } else {
                return null;
            }
        } finally {
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
        }
    }

    /**
     * setDoOutput(true) on a connection left at the default GET makes HttpURLConnection send a
     * POST. The form body comes from getQueryString and is written and closed before the status is
     * read, so the request is complete before the reply is awaited.
     */
    protected JsonResponse getResponse(String path, List<NameValuePair> params) {
        HttpsURLConnection httpsConnection = null;

        try {
            httpsConnection = getConnection(path);
            httpsConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            httpsConnection.setDoOutput(true);
            OutputStream outputStream = httpsConnection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            // If getQueryString returned null after an encoding failure, the writer is handed null
            // for the body.
            writer.write(getQueryString(params));
            writer.close();
            outputStream.close();

            if (httpsConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return new JsonResponse(httpsConnection.getResponseCode(), null);
            }
            BufferedInputStream inputStream = new BufferedInputStream(httpsConnection.getInputStream());
            return new JsonResponse(httpsConnection.getResponseCode(), getJsonString(inputStream));

        } catch (IOException e) {
            // A 401 without a usable challenge surfaces as an IOException
            if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
                return new JsonResponse(HttpsURLConnection.HTTP_UNAUTHORIZED, null);
            } else {
                return null;
            }
        } finally {
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
        }
    }

    /**
     * The base URL is chosen by an exact match on the path. A query-style call passes
     * "path?params" here, so it would never match the special path. Only the connect timeout is
     * set, to 3000 ms.
     */
    private HttpsURLConnection getConnection(String path) throws IOException {
        String url = DialerApiClient.BASE_API_URL + path;

        // The token endpoint is served by the newer API version
        if (path.equals("/simnotifytoken")) {
            url = DialerApiClient.BASE_API_URL_NEW + path;
        }

        URL connectionURL = new URL(url);
        HttpsURLConnection httpsConnection = (HttpsURLConnection) connectionURL.openConnection();

        httpsConnection.setConnectTimeout(3000);
        httpsConnection.setRequestProperty("Accept-Charset", "UTF-8");
        return httpsConnection;
    }

    /**
     * Reads the stream line by line and appends "\n" after every line, the last one included, so a
     * body of {"a":1} comes back as {"a":1} plus a newline. The reader uses the default charset,
     * and a read failure yields null.
     */
    private String getJsonString(BufferedInputStream inputStream) {
        String json = null;
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        try {
            while ((json = br.readLine()) != null) {
                sb.append(json).append("\n");
            }
            br.close();
            json = sb.toString();
        } catch (IOException e) {
            return null;
        }
        return json;
    }

    /**
     * Joins URL-encoded name=value pairs with "&" using UTF-8, so spaces become "+". A null value
     * leaves just "name=". For example, ("number", "+44 1") and ("imsi", null) give
     * "number=%2B44+1&imsi=". An empty list gives an empty string.
     */
    private String getQueryString(List<NameValuePair> params) {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            try {
                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                if (pair.getValue() != null)
                    result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));

            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        return result.toString();
    }

    /**
     * Only 401 counts as unauthorized, so any other status, errors included, passes this check.
     */
    protected boolean auth(JsonResponse response) {
        return response.getResponseCode() != HttpsURLConnection.HTTP_UNAUTHORIZED;
    }

    // Button handling
    public static final int BUTTON_NAME = 0, BUTTON_EXT = 1, BUTTON_DRAW = 2;

    /**
     * The 15 config keys; their order fixes the meaning of each index in the button array that the
     * config handler builds, with "button51" at index 14.
     */
    public static final String[] mAllButtonList = {
            "button11", "button12", "button13", "button14",
            "button21", "button22", "button23", "button24",
            "button31", "button32", "button33", "button34",
            "button41", "button42", "button51"
    };

    /**
     * The same keys as mAllButtonList in the same order, but without "button51", so it has 14
     * entries.
     */
    public static final String[] mVerticalButtonList = {
            "button11", "button12", "button13", "button14",
            "button21", "button22", "button23", "button24",
            "button31", "button32", "button33", "button34",
            "button41", "button42"
    };

    /**
     * The five keys ending in 1, one for each row from button11 to button51.
     */
    public static final String[] mRIPPortButtonList = {
            "button11", "button21", "button31", "button41", "button51"
    };
}
