/*
 * Checks MainActivity as WebApp starts it: the MusicTune plugin is registered, the WebView can
 * take focus, the screen is kept on and notification permission is requested. It also checks that
 * init answers ok and that three keys raise "menu" events, until the activity is destroyed and
 * they fall through unhandled.
 */
package com.garmevan.musictune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startLoadsThePluginAndFocusesTheWebView() throws Exception {
        WebApp app = new WebApp();
        assertTrue(app.bridge.getPlugin("MusicTune") instanceof MusicTunePlugin);
        // Robolectric's WebView provider answers requestFocus with false, so what is seen is the focusability.
        assertTrue(app.bridge.getWebView().isFocusable() && app.bridge.getWebView().isFocusableInTouchMode());
        assertTrue((app.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void initAnswersOk() throws Exception {
        assertTrue(new WebApp().call("init", "{}").getBoolean("ok"));
    }

    @Test public void menuKeysReachTheWebAppAndFallThroughWithoutThePlugin() throws Exception {
        WebApp app = new WebApp();
        List<JSObject> menu = app.listen("menu");
        // MENU, BUTTON_Y and INFO must each be consumed and add one "menu" event, three in all.
        for (int key : new int[]{ KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_INFO }) {
            assertTrue(app.activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        assertEquals(3, menu.size());

        // Takes the activity through its lifecycle to destroyed. The same key is then not consumed
        // and raises no event.
        app.controller.pause().stop().destroy();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        assertFalse(app.activity.onKeyDown(KeyEvent.KEYCODE_MENU, down));
        assertEquals(3, menu.size());
    }
}
