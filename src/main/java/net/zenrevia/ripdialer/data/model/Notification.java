/*
 * Notification whose payload is a JSON object kept as a string; the constants are its key names,
 * plus TYPE_URGENT as a value of the type key. Reads and writes reparse that string on every call.
 */
package net.zenrevia.ripdialer.data.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

    public static final String TYPE = "type";
    public static final String TYPE_URGENT = "URGENT";
    public static final String POPUP = "popup";
    public static final String IMAGE = "image";
    public static final String IMAGE_LINK = "image_link";
    public static final String TITLE = "title";
    public static final String BODY = "body";

    private final String id;
    private final long time;
    private String data;

    public Notification(String id, long time, String data) {
        this.id = id;
        this.time = time;
        this.data = data;
    }

    public String getId() { return id; }

    public long getTime() {
        return time;
    }

    public String getData() {
        return data;
    }

    /**
     * Gives an empty string, after printing the stack trace, when the data is not valid JSON or
     * the key is missing.
     */
    public String getValue(String key) {
        String savedValue = "";
        try {
            JSONObject jsonData = new JSONObject(data);
            savedValue = jsonData.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return savedValue;
    }

    /**
     * Adds or replaces the key and reserialises the whole object; if parsing fails, data stays
     * unchanged.
     */
    public void setValue(String key, String value) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            jsonObj.put(key, value);
            data = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
