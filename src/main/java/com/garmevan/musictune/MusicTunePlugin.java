/*
 * Gives the JS app, through Capacitor plugin methods, access to browsing, scanning, text and tag
 * reading on SMB servers and local volumes, native HTTP requests, storage permission checks, and
 * control of the shared player. Work that may block goes through bg onto a three-thread pool,
 * which settles the call from the worker thread. Anything that touches the player goes through ui
 * or a direct post onto the main looper. load wires the repositories and forwards player state and
 * errors to JS as "state" and "error" events. A static INSTANCE lets other components fire "menu"
 * until destroy clears it. Each browse method chooses the local or SMB repository by calling
 * LocalRepo.isLocal on the server id.
 */
package com.garmevan.musictune;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capacitor bridge between the JS app, the SMB/local repositories, the tag
 * reader and the shared player held by PlayerHolder.
 */
@CapacitorPlugin(name = "MusicTune")
public class MusicTunePlugin extends Plugin {

    /**
     * At most three bg jobs run at once and the rest wait in the pool's queue. handleOnDestroy
     * shuts the pool down after queueing a last tag flush.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Posts from one thread run in the order they were posted, so queue edits and transport
     * commands reach the player in call order.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SmbRepo repo;
    private LocalRepo local;
    private TagReader tags;
    private PlayerHolder holder;

    /**
     * Lets job lambdas throw checked exceptions. bg turns a null result into an empty object.
     */
    @FunctionalInterface private interface Job { JSObject run() throws Exception; }

    // Lets other components fire the 'menu' event on the loaded plugin.
    // Cleared on destroy.
    private static MusicTunePlugin INSTANCE;
    /**
     * Returns false when no plugin is loaded or after destroy has cleared INSTANCE. True means
     * only that a loaded plugin was found and the event was handed to notifyListeners.
     */
    public static boolean fireMenu() {
        // INSTANCE is read once into a local, so a destroy that clears it between the null check
        // and the call cannot cause a NullPointerException.
        MusicTunePlugin p = INSTANCE;
        if (p == null) return false;
        p.notifyListeners("menu", new JSObject());
        return true;
    }

    @Override
    public void load() {
        INSTANCE = this;
        repo = SmbRepo.get(getContext());
        local = LocalRepo.get(getContext());
        tags = TagReader.get(getContext());
        holder = PlayerHolder.get(getContext());
        // State is converted to a JSObject, with null turned into an empty object. Any conversion
        // failure is dropped, so nothing is thrown back into the player's callback.
        holder.setEvents(new PlayerHolder.Events() {
            @Override public void onState(JSONObject state) {
                try { JSObject o = JSObject.fromJSONObject(safe(state)); notifyListeners("state", o); }
                catch (Exception ignored) {}
            }
            @Override public void onError(String msg) {
                // A null message is replaced with generic text, so JS always receives a string.
                JSObject o = new JSObject(); o.put("message", msg == null ? "playback error" : msg);
                notifyListeners("error", o);
            }
        });
        // Build the player on the UI thread.
        main.post(() -> {
            try {
                // The returned player is discarded, and any throw is swallowed, so load never
                // fails because of the player.
                holder.player();
            } catch (Throwable t) { /* ignored */ }
        });
    }

    /**
     * Guarantees fromJSONObject a non-null argument.
     */
    private static JSONObject safe(JSONObject o) { return o == null ? new JSONObject() : o; }

    /* ---------- helpers ---------- */

    /** Run a function OFF the caller (bridge) thread and resolve/reject from there. */
    private void bg(PluginCall call, Job job) {
        // The job runs on a pool thread and the call is settled from there. Every Throwable,
        // including Errors, becomes a rejection with SmbRepo.describe text, so the call never
        // stays pending because of an exception.
        io.execute(() -> {
            try {
                JSObject res = job.run();
                call.resolve(res == null ? new JSObject() : res);
            } catch (Throwable t) {
                call.reject(SmbRepo.describe(t));
            }
        });
    }

    /** Player/MediaSession must be touched on the main looper. */
    private void ui(PluginCall call, Runnable r) {
        // The plugin method returns before r runs. The call resolves with no data once r returns
        // without throwing.
        main.post(() -> {
            try { r.run(); call.resolve(); }
            catch (Throwable t) { call.reject(SmbRepo.describe(t)); }
        });
    }

    // Current player state plus the queue, repeat and shuffle, read on the main thread.
    @PluginMethod
    public void snapshot(PluginCall call) {
        // Runs on the main looper because it reads player state and items directly.
        main.post(() -> {
            try {
                PlayerHolder h = PlayerHolder.get(getContext());
                Player p = h.player();
                JSObject out = JSObject.fromJSONObject(h.state());
                JSArray q = new JSArray();
                for (int i = 0; i < p.getMediaItemCount(); i++) {
                    MediaItem item = p.getMediaItemAt(i);
                    // Queue items carry "serverId|path" in mediaId, split at the first '|'. For
                    // example, "nas1|/Music/a.flac" gives sid "nas1", path "/Music/a.flac" and
                    // name "a.flac". sep < 1 catches both a missing separator (-1) and an empty
                    // sid (0), and either case rejects the whole snapshot.
                    int sep = item.mediaId.indexOf('|');
                    if (sep < 1) throw new IllegalStateException("Unrecognized queue item");
                    String path = item.mediaId.substring(sep + 1);
                    JSONObject t = new JSONObject();
                    t.put("sid", item.mediaId.substring(0, sep));
                    t.put("path", path);
                    // When the path has no '/', lastIndexOf gives -1, so the name starts at 0 and
                    // is the whole path.
                    t.put("name", path.substring(path.lastIndexOf('/') + 1));
                    t.put("title", item.mediaMetadata.title == null ? "" : item.mediaMetadata.title.toString());
                    t.put("artist", item.mediaMetadata.artist == null ? "" : item.mediaMetadata.artist.toString());
                    t.put("album", item.mediaMetadata.albumTitle == null ? "" : item.mediaMetadata.albumTitle.toString());
                    q.put(t);
                }
                out.put("queue", q);
                // Any repeat mode other than one or all is reported as "off".
                out.put("repeat", p.getRepeatMode() == Player.REPEAT_MODE_ONE ? "one"
                    : p.getRepeatMode() == Player.REPEAT_MODE_ALL ? "all" : "off");
                out.put("shuffle", p.getShuffleModeEnabled());
                call.resolve(out);
            } catch (Exception e) { call.reject("Cannot read active playback", e); }
        });
    }

    @PluginMethod
    public void setNormalize(PluginCall call) {
        // Arguments are read on the bridge thread before the post. A missing mode becomes 0.
        int mode = call.getInt("mode", 0);
        ui(call, () -> holder.setNormalize(mode));
    }

    /* ---------- lifecycle ---------- */

    @PluginMethod
    public void init(PluginCall call) {
        // Does nothing beyond resolving {ok: true}.
        JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
    }

    /* ---------- SMB engine ---------- */

    @PluginMethod
    public void listServers(PluginCall call) {
        // SMB servers are tagged kind "smb" and come first. Local volumes are appended after them
        // unchanged.
        bg(call, () -> {
            JSONArray out = new JSONArray();
            JSONArray smb = repo.listServersForUi();
            for (int i = 0; i < smb.length(); i++) {
                JSONObject s = smb.getJSONObject(i);
                s.put("kind", "smb");
                out.put(s);
            }
            JSONArray volumes = local.volumes();
            for (int i = 0; i < volumes.length(); i++) out.put(volumes.getJSONObject(i));
            // The JSONArray is rebuilt as a JSArray by round-tripping through its string form.
            JSObject o = new JSObject(); o.put("servers", new JSArray(out.toString())); return o;
        });
    }

    /**
     * API 33 and above use READ_MEDIA_AUDIO; older versions use READ_EXTERNAL_STORAGE.
     */
    private String storagePermission() {
        return android.os.Build.VERSION.SDK_INT >= 33
            ? android.Manifest.permission.READ_MEDIA_AUDIO
            : android.Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /** Whether the shared library on this device is (still) readable. */
    @PluginMethod
    public void storageStatus(PluginCall call) {
        JSObject o = new JSObject();
        boolean audio = getContext().checkSelfPermission(storagePermission())
            == PackageManager.PERMISSION_GRANTED;
        boolean declared = hasAllFilesPermission();
        // Below API 30 there is no separate all-files switch, so this counts as true. On 30 and
        // above it needs both the manifest declaration and the user's grant.
        boolean all = android.os.Build.VERSION.SDK_INT < 30
            || (declared && Environment.isExternalStorageManager());
        o.put("granted", audio);
        o.put("allFiles", all);
        // Tells JS whether openAllFilesAccess can lead to a toggle at all.
        o.put("canAskAllFiles", android.os.Build.VERSION.SDK_INT >= 30 && declared);
        call.resolve(o);
    }

    /**
     * Looks for MANAGE_EXTERNAL_STORAGE among the permissions this package requests. Any lookup
     * failure counts as not declared.
     */
    private boolean hasAllFilesPermission() {
        try {
            String[] requested = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested == null) return false;
            for (String permission : requested) {
                if ("android.permission.MANAGE_EXTERNAL_STORAGE".equals(permission)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** Show the system storage permission prompt. */
    @PluginMethod
    public void requestStorage(PluginCall call) {
        // Resolves right after showing the prompt, without the user's answer. storageStatus reads
        // the outcome afterwards.
        main.post(() -> {
            try {
                if (getActivity() != null) {
                    // With no activity, no prompt is shown but the call still resolves.
                    getActivity().requestPermissions(new String[]{ storagePermission() }, 7301);
                }
                call.resolve();
            } catch (Throwable t) { call.reject(SmbRepo.describe(t)); }
        });
    }

    /** Deep-link this app's "All files access" toggle (Android 11+). */
    @PluginMethod
    public void openAllFilesAccess(PluginCall call) {
        main.post(() -> {
            try {
                // Below API 30 nothing is opened and the call simply resolves.
                if (android.os.Build.VERSION.SDK_INT >= 30) {
                    Intent i = new Intent(
                        "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                        android.net.Uri.parse("package:" + getContext().getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Tries this app's own settings page first and, if that cannot start, the
                    // general all-files list. A failure of that fallback reaches the outer catch
                    // and rejects the call.
                    try { getContext().startActivity(i); }
                    catch (Exception e) {
                        Intent g = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                        g.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(g);
                    }
                }
                call.resolve();
            } catch (Throwable t) { call.reject(SmbRepo.describe(t)); }
        });
    }

    @PluginMethod
    public void saveServer(PluginCall call) {
        bg(call, () -> {
            // Copies the call data into a plain JSONObject. The returned id is read from c after
            // saveServer, and is an empty string if c has none.
            JSONObject c = new JSONObject(call.getData().toString());
            c.remove("hasPass");
            repo.saveServer(c);
            JSObject r = new JSObject(); r.put("id", c.optString("id")); return r;
        });
    }

    @PluginMethod
    public void testServer(PluginCall call) {
        bg(call, () -> JSObject.fromJSONObject(repo.test(new JSONObject(call.getData().toString()))));
    }

    @PluginMethod
    public void deleteServer(PluginCall call) {
        // A missing id is passed on as an empty string.
        bg(call, () -> { repo.deleteServer(call.getString("id", "")); return null; });
    }

    @PluginMethod
    public void list(PluginCall call) {
        bg(call, () -> {
            String sid = call.getString("serverId", ""), path = call.getString("path", "");
            // The server id alone decides between the local and SMB repository.
            return JSObject.fromJSONObject(LocalRepo.isLocal(sid) ? local.list(sid, path)
                : repo.list(sid, path));
        });
    }

    @PluginMethod
    public void scan(PluginCall call) {
        bg(call, () -> {
            String sid = call.getString("serverId", ""), path = call.getString("path", "");
            // getBoolean can yield null, and Boolean.TRUE.equals treats that as false.
            boolean recursive = Boolean.TRUE.equals(call.getBoolean("recursive", false));
            return JSObject.fromJSONObject(LocalRepo.isLocal(sid) ? local.scan(sid, path, recursive)
                : repo.scan(sid, path, recursive));
        });
    }

    @PluginMethod
    public void meta(PluginCall call) {
        // repo is passed even for local ids. Any further routing happens inside TagReader.
        bg(call, () ->
            JSObject.fromJSONObject(tags.read(repo, call.getString("serverId", ""), call.getString("path", ""))));
    }

    @PluginMethod
    public void metaBatch(PluginCall call) {
        bg(call, () -> {
            String sid = call.getString("serverId", "");
            // Missing paths yield an empty items array. Each empty path gets {}, so items stay
            // index-aligned with paths. For example, ["a.mp3", "", "b.mp3"] gives items[1] = {}. A
            // single failing read rejects the whole batch.
            JSArray paths = call.getArray("paths");
            JSONArray items = new JSONArray();
            if (paths != null) {
                for (int i = 0; i < paths.length(); i++) {
                    String p = paths.optString(i, "");
                    items.put(p.isEmpty() ? new JSONObject() : tags.read(repo, sid, p));
                }
            }
            JSObject r = new JSObject(); r.put("items", new JSArray(items.toString())); return r;
        });
    }

    @PluginMethod
    public void readText(PluginCall call) {
        bg(call, () -> {
            String sid = call.getString("serverId", ""), path = call.getString("path", "");
            JSObject r = new JSObject();
            r.put("text", LocalRepo.isLocal(sid) ? local.readText(sid, path) : repo.readText(sid, path));
            return r;
        });
    }

    /**
     * Like flush below, it runs on the pool, so it is ordered with other bg work only by the
     * queue.
     */
    @PluginMethod
    public void clearCache(PluginCall call) { bg(call, () -> { tags.clear(); return null; }); }

    /** Force the tag cache to disk. */
    @PluginMethod
    public void flush(PluginCall call) { bg(call, () -> { tags.flush(); return null; }); }

    /** Generic HTTP request performed natively, outside the WebView. */
    @PluginMethod
    public void http(PluginCall call) {
        bg(call, () -> {
            String url = call.getString("url", "");
            String method = call.getString("method", "GET");
            String body = call.getString("body", null);
            JSObject headers = call.getObject("headers");
            // The thrown message becomes the rejection text through describe in bg.
            if (url == null || url.isEmpty()) throw new Exception("url missing");
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            try {
                // Locale.US keeps upper-casing stable; under a Turkish locale, "i" would otherwise
                // map to a dotted capital.
                c.setRequestMethod(method == null ? "GET" : method.toUpperCase(java.util.Locale.US));
                // The connect timeout is 12 s and the read timeout is 25 s. Either one throws, and
                // the call is rejected.
                c.setConnectTimeout(12000);
                c.setReadTimeout(25000);
                c.setInstanceFollowRedirects(true);
                // No compression: the stream is read and size-limited as is.
                c.setRequestProperty("Accept-Encoding", "identity");
                if (headers != null) {
                    java.util.Iterator<String> keys = headers.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        // Caller headers are set after Accept-Encoding, so a caller can replace
                        // that value.
                        c.setRequestProperty(k, headers.optString(k));
                    }
                }
                if (body != null && !body.isEmpty()) {
                    c.setDoOutput(true);
                    byte[] payload = body.getBytes("UTF-8");
                    // The body is sent as UTF-8 with a fixed length, and only when it is
                    // non-empty.
                    c.setFixedLengthStreamingMode(payload.length);
                    try (java.io.OutputStream os = c.getOutputStream()) { os.write(payload); }
                }
                int status = c.getResponseCode();
                // 2xx and 3xx responses are read from the input stream, others from the error
                // stream. The error stream can be null, which leaves data as "".
                java.io.InputStream in = (status >= 200 && status < 400) ? c.getInputStream() : c.getErrorStream();
                String data = "";
                if (in != null) {
                    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = in.read(chunk)) > 0) {
                        buf.write(chunk, 0, n);
                        // The cap is checked after each write, so data can pass 2,000,000 bytes by
                        // up to 8,191. For example, 1,999,999 + 8,192 = 2,008,191 before the loop
                        // stops. The truncation is not reported to JS.
                        if (buf.size() > 2_000_000) break; // cap the response size
                    }
                    in.close();
                    // A buffer cut by the cap can end inside a multi-byte character. Decoding then
                    // yields a replacement character at the end.
                    data = new String(buf.toByteArray(), "UTF-8");
                }
                JSObject r = new JSObject();
                r.put("status", status);
                r.put("data", data);
                return r;
            } finally {
                // Runs on both success and failure, so the connection is released either way.
                c.disconnect();
            }
        });
    }

    /* ---------- player ---------- */

    @PluginMethod
    public void setQueue(PluginCall call) {
        // All arguments are captured on the bridge thread. A missing tracks array reaches
        // holder.setQueue as null.
        JSArray tracks = call.getArray("tracks");
        int idx = call.getInt("index", 0);
        int pos = call.getInt("positionMs", 0);
        boolean play = Boolean.TRUE.equals(call.getBoolean("play", false));
        String repeat = call.getString("repeat", "off");
        boolean shuffle = Boolean.TRUE.equals(call.getBoolean("shuffle", false));
        ui(call, () -> holder.setQueue(tracks, idx, pos, play, repeat, shuffle));
    }

    @PluginMethod
    public void queueAdd(PluginCall call) {
        JSArray tracks = call.getArray("tracks");
        ui(call, () -> holder.add(tracks));
    }

    @PluginMethod
    public void queueInsert(PluginCall call) {
        int at = call.getInt("index", 0);
        JSArray tracks = call.getArray("tracks");
        ui(call, () -> holder.insert(at, tracks));
    }

    @PluginMethod
    public void queueRemove(PluginCall call) {
        int at = call.getInt("index", 0);
        ui(call, () -> holder.remove(at));
    }

    @PluginMethod
    public void queueMove(PluginCall call) {
        int from = call.getInt("from", 0);
        int to = call.getInt("to", 0);
        ui(call, () -> holder.move(from, to));
    }

    @PluginMethod
    public void jump(PluginCall call) {
        int at = call.getInt("index", 0);
        ui(call, () -> holder.jump(at));
    }

    /**
     * The transport commands only post to the player, and each resolves once its holder call
     * returns.
     */
    @PluginMethod public void play(PluginCall call)   { ui(call, () -> holder.play()); }
    @PluginMethod public void pause(PluginCall call)  { ui(call, () -> holder.pause()); }
    @PluginMethod public void toggle(PluginCall call) { ui(call, () -> holder.toggle()); }
    @PluginMethod public void next(PluginCall call)   { ui(call, () -> holder.next()); }
    @PluginMethod public void prev(PluginCall call)   { ui(call, () -> holder.prev()); }
    @PluginMethod public void stop(PluginCall call)   { ui(call, () -> holder.stop()); }

    @PluginMethod
    public void seek(PluginCall call) {
        // positionMs is read as an int and widened to long.
        long pos = call.getInt("positionMs", 0);
        ui(call, () -> holder.seek(pos));
    }

    @PluginMethod
    public void setRepeat(PluginCall call) {
        // The mode string is passed to applyRepeat unchanged.
        String mode = call.getString("mode", "off");
        ui(call, () -> holder.applyRepeat(mode));
    }

    @PluginMethod
    public void setShuffle(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        ui(call, () -> holder.setShuffle(on));
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // INSTANCE and events are cleared only when this plugin is still the registered one, so a
        // newer instance keeps its registration.
        if (INSTANCE == this) { INSTANCE = null; holder.setEvents(null); }
        io.execute(() -> tags.flush());
        // shutdown accepts no new tasks but still runs queued ones, including the flush queued
        // above.
        io.shutdown();
    }
}
