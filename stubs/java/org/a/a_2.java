// Stand-in for the JSON library's array under its renamed name org.a.a_2: only the members the
// code calls, handed on to Android's org.json.JSONArray; its exception is the unchecked org.a.b.
package org.a;

import org.json.JSONArray;
import org.json.JSONException;

public class a_2 {
    final JSONArray json;

    public a_2() {
        json = new JSONArray();
    }

    public a_2(String source) {
        try {
            json = new JSONArray(source);
        } catch (JSONException e) {
            throw new b(e);
        }
    }

    a_2(JSONArray json) {
        this.json = json;
    }

    /** length() */
    public int a() {
        return json.length();
    }

    /** put(Object) */
    public a_2 a(Object value) {
        json.put(c.unwrap(value));
        return this;
    }

    /** getJSONObject(int) */
    public c b(int index) {
        try {
            return new c(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new b(e);
        }
    }

    /** getString(int) */
    public String c(int index) {
        try {
            return json.getString(index);
        } catch (JSONException e) {
            throw new b(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
