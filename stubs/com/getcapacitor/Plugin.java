// Stand-in for Capacitor's Plugin (com.getcapacitor): the base of a native plugin, its context and its events.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
    /** The web app's side of an event listener. */
    public interface Listener {
        void onEvent(JSObject data);
    }

    protected Bridge bridge;
    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    public void load() {}

    public Context getContext() { return bridge.getContext(); }

    public Activity getActivity() { return bridge.getActivity(); }

    void addListener(String eventName, Listener listener) {
        listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<Listener> list = listeners.get(eventName);
        if (list != null) for (Listener l : list) l.onEvent(data);
    }

    protected void handleOnDestroy() {}
}
