// Stand-in for Capacitor's JSObject (com.getcapacitor): a JSONObject whose puts never throw.
package com.getcapacitor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getString here throws on a missing key, as JSONObject does; Capacitor's JSObject returns null.
 */
public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    public static JSObject fromJSONObject(JSONObject obj) throws JSONException {
        JSObject o = new JSObject();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            o.put(k, obj.get(k));
        }
        return o;
    }

    @Override public JSObject put(String key, boolean value) { return put(key, (Object) value); }
    @Override public JSObject put(String key, int value) { return put(key, (Object) value); }

    @Override public JSObject put(String key, Object value) {
        try { super.put(key, value); } catch (JSONException ignored) {}
        return this;
    }
}
