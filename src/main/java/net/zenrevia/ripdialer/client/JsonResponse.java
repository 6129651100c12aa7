/*
 * Pairs an HTTP-style response code with the raw JSON body text.
 */
package net.zenrevia.ripdialer.client;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse {
	private final int mResponseCode;
	private final String mJsonString;

	public JsonResponse(int responseCode, String jsonString) {
		mResponseCode = responseCode;
		mJsonString = jsonString;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * Each call parses the stored text again and throws JSONException if it is not a JSON object,
	 * for example a top-level array.
	 */
	public JSONObject getJsonObject() throws JSONException {
		return new JSONObject(mJsonString);
	}

	/**
	 * Each call parses the stored text again and throws JSONException unless the text is a
	 * top-level JSON array.
	 */
	public JSONArray getJsonArray() throws JSONException {
		return new JSONArray(mJsonString);
	}

}
