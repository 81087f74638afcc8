// Stand-in for Capacitor's Bridge (com.getcapacitor): holds the WebView and the loaded plugins, and carries the web
// app's calls and event listeners to them.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load plugin " + c.getName(), e);
            }
        }
    }

    public Context getContext() { return activity; }

    public Activity getActivity() { return activity; }

    public WebView getWebView() { return webView; }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** The web app calls a plugin method; the answer comes once, on whatever thread the plugin answers. */
    public void callPluginMethod(String pluginName, String methodName, JSObject data, PluginCall.Answer answer) {
        PluginCall call = new PluginCall(data, answer);
        Plugin p = plugins.get(pluginName);
        if (p == null) { call.reject("Plugin " + pluginName + " is not implemented"); return; }
        Method m;
        try { m = p.getClass().getMethod(methodName, PluginCall.class); }
        catch (NoSuchMethodException e) { m = null; }
        if (m == null || !m.isAnnotationPresent(PluginMethod.class)) {
            call.reject(pluginName + "." + methodName + "() is not implemented");
            return;
        }
        try {
            // In this stub the plugin method runs at once on the caller's thread, unlike
            // Capacitor, which queues plugin calls on its own background thread.
            m.invoke(p, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }

    /** The web app listens to a plugin's event. */
    public void addListener(String pluginName, String eventName, Plugin.Listener listener) {
        Plugin p = plugins.get(pluginName);
        if (p != null) p.addListener(eventName, listener);
    }

    void onDestroy() {
        for (Plugin p : plugins.values()) p.handleOnDestroy();
    }
}
