package com.garmevan.musictune;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity in Robolectric and prints what came up (run with -Dtest=Start). */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        WebApp app = new WebApp();
        System.out.println("MainActivity started; plugins: MusicTune -> " + app.bridge.getPlugin("MusicTune"));
        System.out.println("init: " + app.call("init", "{}"));
        System.out.println("snapshot: " + app.call("snapshot", "{}"));
    }
}
