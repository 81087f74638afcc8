package com.garmevan.musictune;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The web app's side, for tests and the start: launches MainActivity as the app is launched, calls the MusicTune
 * plugin through the bridge and waits for its answers and events.
 */
final class WebApp {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;

    WebApp() {
        forgetSingletons();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
    }

    /** The singletons outlive a test's application, so each test starts without them. */
    static void forgetSingletons() {
        try {
            for (Class<?> c : new Class<?>[]{ PlayerHolder.class, SmbRepo.class, LocalRepo.class, TagReader.class,
                    MusicTunePlugin.class }) {
                Field f = c.getDeclaredField("INSTANCE");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static final class Answer {
        volatile boolean done;
        volatile JSObject data;
        volatile String error;
    }

    Answer answer(String method, String json) {
        Answer a = new Answer();
        try {
            bridge.callPluginMethod("MusicTune", method, new JSObject(json), (data, error) -> {
                a.data = data;
                a.error = error;
                a.done = true;
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        await(() -> a.done);
        return a;
    }

    /** Calls a method that must resolve; returns its data. */
    JSObject call(String method, String json) {
        Answer a = answer(method, json);
        assertNull(method + " rejected", a.error);
        return a.data;
    }

    /** Calls a method that must reject; returns its message. */
    String reject(String method, String json) {
        Answer a = answer(method, json);
        assertNotNull(method + " resolved", a.error);
        return a.error;
    }

    List<JSObject> listen(String event) {
        List<JSObject> got = Collections.synchronizedList(new ArrayList<>());
        bridge.addListener("MusicTune", event, got::add);
        return got;
    }

    /** Runs the main looper until done holds. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
