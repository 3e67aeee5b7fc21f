// Stand-in for the JSON library's object under its renamed name org.a.c: only the members the
// code calls, handed on to Android's org.json.JSONObject; its exception is the unchecked org.a.b.
package org.a;

import org.json.JSONException;
import org.json.JSONObject;

public class c {
    final JSONObject json;

    public c() {
        json = new JSONObject();
    }

    public c(String source) {
        try {
            json = new JSONObject(source);
        } catch (JSONException e) {
            throw new b(e);
        }
    }

    c(JSONObject json) {
        this.json = json;
    }

    /** put(String, Object); null removes the key. */
    public c a(String key, Object value) {
        try {
            json.put(key, unwrap(value));
        } catch (JSONException e) {
            throw new b(e);
        }
        return this;
    }

    /** put(String, int) */
    public c b(String key, int value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new b(e);
        }
        return this;
    }

    /** optString(String, String) */
    public String a(String key, String fallback) {
        return json.optString(key, fallback);
    }

    /** optInt(String, int) */
    public int a(String key, int fallback) {
        return json.optInt(key, fallback);
    }

    /** toString(int indentSpaces) */
    public String a(int indentSpaces) {
        try {
            return json.toString(indentSpaces);
        } catch (JSONException e) {
            throw new b(e);
        }
    }

    /** getBoolean(String) */
    public boolean b(String key) {
        try {
            return json.getBoolean(key);
        } catch (JSONException e) {
            throw new b(e);
        }
    }

    /** getInt(String) */
    public int d(String key) {
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            throw new b(e);
        }
    }

    /** getJSONArray(String) */
    public a_2 e(String key) {
        try {
            return new a_2(json.getJSONArray(key));
        } catch (JSONException e) {
            throw new b(e);
        }
    }

    /** getString(String) */
    public String f(String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            throw new b(e);
        }
    }

    /** has(String) */
    public boolean g(String key) {
        return json.has(key);
    }

    /** optString(String) */
    public String j(String key) {
        return json.optString(key);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    static Object unwrap(Object value) {
        if (value instanceof c) {
            return ((c) value).json;
        }
        return value instanceof a_2 ? ((a_2) value).json : value;
    }
}
