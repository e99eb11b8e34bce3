/*
 * Wraps an org.json object and reads values from it by dotted path, stepping into objects by key
 * and into arrays by index; the byte constructor turns org.json parse failures into
 * ParseException, and getJsonObject hands back a new wrapper around the sub-object found.
 */
package com.qualabex.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Iterator;

/**
 * A JSON object read with paths: keys and array indexes joined by dots, e.g. "query.pages" or
 * "revisions.0.*". The parsing itself is org.json's.
 */
public class JsonObject {
    final JSONObject json;

    JsonObject(JSONObject json) {
        this.json = json;
    }

    public JsonObject(byte[] data) throws ParseException {
        try {
            json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // The error offset is always 0, since org.json's position is not carried over.
            throw new ParseException(e.getMessage(), 0);
        }
    }

    public byte[] toByteArray() {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    /** Throws when the path leads nowhere. */
    private Object get(String path) throws JSONException {
        Object value = json;
        // Each dot-separated part goes down one level, e.g. "revisions.0.*" takes key revisions,
        // then index 0 of that array, then key "*".
        for (String key : path.split("\\.")) {
            if (value instanceof JSONArray)
                value = ((JSONArray) value).get(Integer.parseInt(key));
            else if (value instanceof JSONObject)
                value = ((JSONObject) value).get(key);
            else
                throw new JSONException("No " + key + " in " + path);
        }
        return value;
    }

    public String getString(String path) throws JSONException {
        // Values that are not strings come back as their text, e.g. a number 4 gives "4" and an
        // object gives its JSON.
        return get(path).toString();
    }

    public JsonObject getJsonObject(String path) throws JSONException {
        Object value = get(path);
        if (!(value instanceof JSONObject))
            throw new JSONException(path + " is not an object");
        return new JsonObject((JSONObject) value);
    }
}
