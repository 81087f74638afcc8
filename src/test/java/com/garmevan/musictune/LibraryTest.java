/*
 * Robolectric tests that drive the plugin through WebApp.call and WebApp.reject, passing the
 * method name and options written as JSON with unquoted keys and single quotes. They cover saving,
 * listing and deleting servers and testing SMB logins. They also list and scan both an SMB share
 * and the external storage volume, decode text files in several encodings, make HTTP requests
 * against an in-process server, and report and request storage access. Files are written with put
 * under Smb.share folders or Environment.getExternalStorageDirectory() before a WebApp is created.
 * PlayerTest reuses put, localId and the GUEST server.
 */
package com.garmevan.musictune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * A server saved with no user or password: id "nas", share "music".
     */
    static final String GUEST = "{id:'nas',host:'localhost',share:'music',name:'NAS'}";
    /**
     * The same host with the credentials from Smb on share "private". A test swaps Smb.PASS inside
     * this string to produce a wrong login.
     */
    static final String PRIVATE = "{id:'safe',host:'localhost',share:'private',user:'" + Smb.USER + "',pass:'"
            + Smb.PASS + "'}";

    /**
     * Parent folders are made first so nested paths work. Files.write replaces any existing file.
     */
    static void put(File dir, String path, byte[] data) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** The local volume that listServers reports for Robolectric's external storage. */
    static String localId(WebApp app) throws Exception {
        JSONArray servers = app.call("listServers", "{}").getJSONArray("servers");
        String root = Environment.getExternalStorageDirectory().getCanonicalPath();
        for (int i = 0; i < servers.length(); i++) {
            if (root.equals(servers.getJSONObject(i).optString("host"))) return servers.getJSONObject(i).getString("id");
        }
        throw new AssertionError("no local volume " + root + " in " + servers);
    }

    /** The entries' values for key, sorted. */
    static String names(JSONArray entries, String key) throws Exception {
        String[] v = new String[entries.length()];
        for (int i = 0; i < v.length; i++) v[i] = entries.getJSONObject(i).getString(key);
        java.util.Arrays.sort(v);
        return String.join(" ", v);
    }

    @Test public void serversAreSavedListedWithoutPasswordsAndDeleted() throws Exception {
        WebApp app = new WebApp();
        // The server id is required, and the saved id is echoed back.
        assertEquals("Exception: server id missing", app.reject("saveServer", "{host:'localhost'}"));
        assertEquals("nas", app.call("saveServer", GUEST).getString("id"));
        app.call("saveServer", PRIVATE);
        // Saves "safe" again with an empty password. The assertion below shows that the stored
        // password is kept.
        app.call("saveServer", "{id:'safe',host:'localhost',share:'private',user:'" + Smb.USER + "',pass:''}");

        app = new WebApp();   // a new start reads the saved servers back
        JSONArray servers = app.call("listServers", "{}").getJSONArray("servers");
        JSONObject nas = null, safe = null;
        // No entry may expose "pass". The first two entries are the saved SMB servers and every
        // later one is a local volume, so saved servers are listed first.
        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.getJSONObject(i);
            assertFalse(s.has("pass"));
            if (i < 2) assertEquals("smb", s.getString("kind"));
            else assertEquals("local", s.getString("kind"));
            if (s.getString("id").equals("nas")) nas = s;
            if (s.getString("id").equals("safe")) safe = s;
        }
        // More than two entries means at least one local volume follows the two servers.
        assertTrue(servers.length() > 2);
        assertFalse(nas.getBoolean("hasPass"));
        assertTrue("a blank password keeps the stored one", safe.getBoolean("hasPass"));

        app.call("deleteServer", "{id:'nas'}");
        // Searches the whole serialized reply for the quoted id, so any field still equal to "nas"
        // would fail the check.
        assertFalse(app.call("listServers", "{}").toString().contains("\"nas\""));
    }

    @Test public void testServerConnectsForReal() throws Exception {
        put(Smb.share("music"), "Jazz/t.mp3", new byte[]{1});
        WebApp app = new WebApp();
        JSObject guest = app.call("testServer", GUEST);
        assertTrue(guest.getBoolean("ok"));
        // The reported entry count equals what File.list() finds in the share folder.
        assertEquals(Smb.share("music").list().length, guest.getInt("entries"));
        assertTrue(app.call("testServer", PRIVATE).getBoolean("ok"));

        JSObject wrong = app.call("testServer", PRIVATE.replace(Smb.PASS, "wrong"));
        assertFalse(wrong.getBoolean("ok"));
        // A wrong password is not rejected as a call. It answers ok false, and the message names
        // SmbAuthException.
        assertTrue(wrong.getString("message"), wrong.getString("message").contains("SmbAuthException"));
        // no user: guest is refused there, and so is the anonymous fallback
        assertFalse(app.call("testServer", "{host:'localhost',share:'private'}").getBoolean("ok"));
        // A host made only of blanks counts as missing.
        assertEquals("Host and share name are required",
                app.call("testServer", "{host:' ',share:'music'}").getString("message"));

        // A root that does not exist on the share is flagged with badRoot. "/Jazz/", with slashes
        // at both ends, is accepted as the existing Jazz folder.
        JSObject badRoot = app.call("testServer", "{host:'localhost',share:'music',root:'Nowhere'}");
        assertFalse(badRoot.getBoolean("ok"));
        assertTrue(badRoot.getBoolean("badRoot"));
        assertTrue(app.call("testServer", "{host:'localhost',share:'music',root:'/Jazz/'}").getBoolean("ok"));
    }

    @Test public void listAndScanAnSmbShare() throws Exception {
        File music = Smb.share("music");
        put(music, "Rock/a.mp3", new byte[3]);
        put(music, "Rock/cover.jpg", new byte[1]);
        put(music, "Rock/.hidden.mp3", new byte[1]);
        put(music, "Rock/@eaDir/a.mp3", new byte[1]);
        put(music, "Rock/Live/b.FLAC", new byte[5]);
        WebApp app = new WebApp();
        app.call("saveServer", GUEST);

        // The Java literal yields \\Rock\\ and the JSON unescape turns it into \Rock\, so
        // backslash paths with leading and trailing separators are accepted. Returned paths use
        // forward slashes with no leading slash, as in "Rock/Live".
        JSONArray entries = app.call("list", "{serverId:'nas',path:'\\\\Rock\\\\'}").getJSONArray("entries");
        // list shows every visible file, cover.jpg included, while scan below returns only audio.
        assertEquals("Live a.mp3 cover.jpg", names(entries, "name"));
        assertEquals(3, find(entries, "a.mp3").getInt("size"));
        assertTrue(find(entries, "Live").getBoolean("dir"));
        assertEquals("Rock/Live", find(entries, "Live").getString("path"));

        // Without recursive, scan stays in Rock. With it, the Live subfolder is included too.
        assertEquals("Rock/a.mp3", names(app.call("scan", "{serverId:'nas',path:'Rock'}").getJSONArray("tracks"), "path"));
        assertEquals("Rock/Live/b.FLAC Rock/a.mp3", names(app.call("scan",
                "{serverId:'nas',path:'Rock',recursive:true}").getJSONArray("tracks"), "path"));
    }

    /**
     * Returns the first entry with that name or fails, listing all entries.
     */
    static JSONObject find(JSONArray entries, String name) throws Exception {
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("name").equals(name)) return entries.getJSONObject(i);
        }
        throw new AssertionError(name + " not in " + entries);
    }

    /**
     * Top-level Android and .nomedia must not appear, while Music/Android is listed and scanned.
     * So Android is hidden only at the volume root.
     */
    @Test public void listAndScanALocalVolume() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        put(root, "Android/data/x.mp3", new byte[1]);
        put(root, ".nomedia", new byte[0]);
        put(root, "Music/s.ogg", new byte[4]);
        put(root, "Music/notes.txt", new byte[1]);
        put(root, "Music/Android/deep.opus", new byte[2]);
        WebApp app = new WebApp();
        String vol = localId(app);

        // An empty path is the volume root.
        assertEquals("Music", names(app.call("list", "{serverId:'" + vol + "',path:''}").getJSONArray("entries"), "name"));
        JSONArray music = app.call("list", "{serverId:'" + vol + "',path:'/Music'}").getJSONArray("entries");
        assertEquals("Android notes.txt s.ogg", names(music, "name"));
        assertEquals(4, find(music, "s.ogg").getInt("size"));
        assertEquals("Music/Android", find(music, "Android").getString("path"));

        assertEquals("Music/s.ogg", names(app.call("scan", "{serverId:'" + vol + "',path:'Music'}")
                .getJSONArray("tracks"), "path"));
        assertEquals("Music/Android/deep.opus Music/s.ogg", names(app.call("scan",
                "{serverId:'" + vol + "',path:'Music',recursive:true}").getJSONArray("tracks"), "path"));
    }

    /**
     * The same text is stored as UTF-8 with the EF BB BF mark, as UTF-16LE with the FF FE mark,
     * and as windows-1250 with no mark. Each must decode to the same string. The local volume is
     * checked with the UTF-8 and windows-1250 files only.
     */
    @Test public void readTextDecodesBomsAndWindows1250() throws Exception {
        String text = "P\u0159\u00edli\u0161 \u017elu\u0165ou\u010dk\u00fd k\u016f\u0148";
        byte[] utf8Bom = Audio.cat(0xEF, 0xBB, 0xBF, text.getBytes(StandardCharsets.UTF_8));
        byte[] utf16Bom = Audio.cat(0xFF, 0xFE, text.getBytes(StandardCharsets.UTF_16LE));
        byte[] cp1250 = text.getBytes("windows-1250");
        put(Smb.share("music"), "cue/a.cue", utf8Bom);
        put(Smb.share("music"), "cue/b.cue", utf16Bom);
        put(Smb.share("music"), "cue/c.cue", cp1250);
        File root = Environment.getExternalStorageDirectory();
        put(root, "cue/a.cue", utf8Bom);
        put(root, "cue/c.cue", cp1250);
        WebApp app = new WebApp();
        app.call("saveServer", GUEST);
        String vol = localId(app);

        for (String call : new String[]{ "{serverId:'nas',path:'cue/a.cue'}", "{serverId:'nas',path:'cue/b.cue'}",
                "{serverId:'nas',path:'cue/c.cue'}", "{serverId:'" + vol + "',path:'cue/a.cue'}",
                "{serverId:'" + vol + "',path:'cue/c.cue'}" }) {
            // The call string is the failure message, so a failure names the server and file.
            assertEquals(call, text, app.call("readText", call).getString("text"));
        }
        // A missing file is rejected with the same message on both kinds of server.
        assertEquals("Exception: not found", app.reject("readText", "{serverId:'nas',path:'cue/none.cue'}"));
        assertEquals("Exception: not found", app.reject("readText", "{serverId:'" + vol + "',path:'cue/none.cue'}"));
    }

    @Test public void httpSendsTheRequestAndAnswersStatusAndData() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below. The handler echoes
        // method, X-Key header and body, or answers 404 "no such page" for /missing.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            // The request body is read in full before the response is sent.
            byte[] in = ex.getRequestBody().readAllBytes();
            boolean missing = ex.getRequestURI().getPath().equals("/missing");
            byte[] out = (missing ? "no such page" : ex.getRequestMethod() + " " + ex.getRequestHeaders()
                    .getFirst("X-Key") + " " + new String(in, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // The response length is fixed before the body is written, and sendResponseHeaders
            // must come first.
            ex.sendResponseHeaders(missing ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort();
            WebApp app = new WebApp();
            JSObject get = app.call("http", "{url:'" + url + "/a',headers:{'X-Key':'k1'}}");
            assertEquals(200, get.getInt("status"));
            // GET is the default method. The body is empty, which leaves the trailing space.
            assertEquals("GET k1 ", get.getString("data"));
            // The lower-case method arrives as POST, and the é round-trips through UTF-8.
            JSObject post = app.call("http", "{url:'" + url + "/a',method:'post',body:'h\u00e9',headers:{'X-Key':'k2'}}");
            assertEquals("POST k2 h\u00e9", post.getString("data"));
            JSObject missing = app.call("http", "{url:'" + url + "/missing'}");
            // A 404 resolves normally with its status and body. Only the missing url below is
            // rejected.
            assertEquals(404, missing.getInt("status"));
            assertEquals("no such page", missing.getString("data"));
            assertEquals("Exception: url missing", app.reject("http", "{method:'GET'}"));
        } finally {
            // The server is stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test public void storageAccessIsReportedAskedForAndOpened() throws Exception {
        WebApp app = new WebApp();
        // the device's primary volume, which Robolectric leaves out of Environment's user dirs
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        // With the all-files op refused and no media permission, nothing is granted but all-files
        // access can still be asked for.
        allFilesAccess(app, AppOpsManager.MODE_ERRORED);
        JSObject status = app.call("storageStatus", "{}");
        assertFalse(status.getBoolean("granted"));
        assertFalse(status.getBoolean("allFiles"));
        assertTrue(status.getBoolean("canAskAllFiles"));
        // Granting READ_MEDIA_AUDIO and allowing the op turns both flags true.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        status = app.call("storageStatus", "{}");
        assertTrue(status.getBoolean("granted"));
        assertTrue(status.getBoolean("allFiles"));

        app.call("requestStorage", "{}");
        // requestStorage asks for READ_MEDIA_AUDIO first.
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO,
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        // openAllFilesAccess starts the system settings screen aimed at this package through a
        // "package:" data URI.
        app.call("openAllFilesAccess", "{}");
        Intent opened = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", opened.getAction());
        assertEquals("package:com.garmevan.musictune", opened.getDataString());
    }

    /** The user's answer on the all-files access screen. */
    static void allFilesAccess(WebApp app, int mode) {
        shadowOf(app.activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.activity.getPackageName(), mode);
    }
}
