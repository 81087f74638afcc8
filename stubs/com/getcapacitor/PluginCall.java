// Stand-in for Capacitor's PluginCall (com.getcapacitor): one call from the web app, its data and its single answer.
package com.getcapacitor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {
    /** The web app's side of a call: gets resolve data, or null data and a reject message. */
    public interface Answer {
        void done(JSObject data, String error);
    }

    private final JSObject data;
    private final Answer answer;
    private final AtomicBoolean answered = new AtomicBoolean();

    public PluginCall(JSObject data, Answer answer) {
        this.data = data == null ? new JSObject() : data;
        this.answer = answer;
    }

    public JSObject getData() { return data; }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public JSArray getArray(String name) {
        Object v = data.opt(name);
        try { return v instanceof JSONArray ? new JSArray(v.toString()) : null; }
        catch (Exception e) { return null; }
    }

    public JSObject getObject(String name) {
        Object v = data.opt(name);
        try { return v instanceof JSONObject ? JSObject.fromJSONObject((JSONObject) v) : null; }
        catch (Exception e) { return null; }
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) {
        if (answered.compareAndSet(false, true)) answer.done(result == null ? new JSObject() : result, null);
    }

    public void reject(String message) {
        if (answered.compareAndSet(false, true)) answer.done(null, message);
    }

    /**
     * This stub ignores the exception argument, unlike Capacitor, which passes it along with the
     * rejection.
     */
    public void reject(String message, Exception e) { reject(message); }
}
