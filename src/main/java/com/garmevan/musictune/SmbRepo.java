package com.garmevan.musictune;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built-in SMB/CIFS music source, powered by jcifs-ng.
 * The app speaks the SMB protocol itself; Android never mounts anything.
 *
 * Server definitions live in SharedPreferences (JSON array). The UI listing
 * never includes passwords.
 *
 * Supports SMB1 (NAS boxes) and SMB2/3 (Windows), optional NTLM credentials,
 * and guest access.
 */
public class SmbRepo {

    private static SmbRepo INSTANCE;

    private final SharedPreferences prefs;
    private final Map<String, JSONObject> servers = new HashMap<>();
    private final Map<String, CIFSContext> ctxCache = new HashMap<>();

    /**
     * Entries must stay lowercase, because ext() lowercases before comparing.
     */
    public static final String[] AUDIO = {"mp3","flac","m4a","aac","ogg","oga","opus","wav","wma","mp4","m4b","aif","aiff","ape","mpc"};

    private SmbRepo(Context ctx) {
        // The application context is kept, so the singleton never holds an Activity.
        prefs = ctx.getApplicationContext().getSharedPreferences("musictune_servers", Context.MODE_PRIVATE);
        loadServers();
    }

    public static synchronized SmbRepo get(Context ctx) {
        if (INSTANCE == null) INSTANCE = new SmbRepo(ctx);
        return INSTANCE;
    }

    private void loadServers() {
        servers.clear();
        try {
            // A malformed array or an entry without "id" stops loading. Entries read before it
            // stay in the map.
            JSONArray arr = new JSONArray(prefs.getString("servers", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.getJSONObject(i);
                servers.put(s.getString("id"), s);
            }
        } catch (Exception ignore) {}
    }

    private void persist() {
        JSONArray arr = new JSONArray();
        // The HashMap decides the order, so saved order is not the order servers were added.
        for (JSONObject s : servers.values()) arr.put(s);
        prefs.edit().putString("servers", arr.toString()).apply();
    }

    public synchronized JSONObject server(String id) { return servers.get(id); }

    /** Servers for the UI — never includes the password itself. */
    public synchronized JSONArray listServersForUi() {
        JSONArray out = new JSONArray();
        for (JSONObject s : servers.values()) {
            try {
                // The copy goes through a string round trip, so removing "pass" never touches the
                // stored object.
                JSONObject c = new JSONObject(s.toString());
                c.remove("pass");
                c.put("hasPass", s.optString("pass", "").length() > 0);
                out.put(c);
            } catch (Exception ignore) {}
        }
        return out;
    }

    public synchronized void saveServer(JSONObject in) throws Exception {
        String id = in.optString("id", "");
        if (id.isEmpty()) throw new Exception("server id missing");
        JSONObject existing = servers.get(id);
        // Blank password = keep the stored one, unless "clearPass" is given
        if (existing != null && in.optString("pass", "").isEmpty() && existing.optString("pass","").length() > 0 && !in.has("clearPass"))
            in.put("pass", existing.getString("pass"));
        // The caller's object is stored as given, including the password copied into it above.
        servers.put(id, in);
        // The cached context holds the old credentials and dialect settings, so it must be rebuilt
        // on the next ctx() call.
        ctxCache.remove(id);
        persist();
    }

    public synchronized void deleteServer(String id) {
        servers.remove(id);
        ctxCache.remove(id);
        persist();
    }

    /** Cached per-server context so SMB sessions get reused instead of reconnecting per request. */
    private synchronized CIFSContext ctx(String serverId) throws Exception {
        CIFSContext ex = ctxCache.get(serverId);
        if (ex != null) return ex;
        JSONObject s = servers.get(serverId);
        if (s == null) throw new Exception("Unknown network share");
        CIFSContext c = buildContext(s);
        ctxCache.put(serverId, c);
        return c;
    }

    private CIFSContext buildContext(JSONObject s) throws Exception {
        Properties p = new Properties();
        // Dialect range: the floor is SMB1 for old NAS boxes (when enabled), otherwise SMB202;
        // the ceiling is SMB311.
        p.setProperty("jcifs.smb.client.minVersion", s.optBoolean("smb1", false) ? "SMB1" : "SMB202");
        p.setProperty("jcifs.smb.client.maxVersion", "SMB311");
        p.setProperty("jcifs.smb.client.dfs.disabled", "true");
        p.setProperty("jcifs.resolveOrder", "DNS");
        p.setProperty("jcifs.smb.client.connTimeout", "10000");
        p.setProperty("jcifs.smb.client.soTimeout", "45000");
        p.setProperty("jcifs.smb.client.responseTimeout", "30000");
        p.setProperty("jcifs.smb.client.sessionTimeout", "60000");
        p.setProperty("jcifs.smb.client.listSize", "65535");
        // Don't require signing on IPC connections; NAS boxes and older shares often don't sign.
        p.setProperty("jcifs.smb.client.ipcSigningEnforced", "false");

        CIFSContext base = new BaseContext(new PropertyConfiguration(p));
        String user = s.optString("user", "").trim();
        String pass = s.optString("pass", "");
        String dom  = s.optString("domain", "").trim();
        if (user.isEmpty()) {
            // No user: try guest first, and if that's refused, fall back to anonymous credentials.
            CIFSContext guest = base.withGuestCrendentials();
            // Only an SmbAuthException counts as refusal; see authWorks.
            if (!authWorks(guest, s)) return base.withAnonymousCredentials();
            return guest;
        }
        // An empty domain is passed as null, not as "".
        return base.withCredentials(new NtlmPasswordAuthenticator(dom.isEmpty() ? null : dom, user, pass));
    }

    /** Connect + authenticate for real: actually lists the share (and the start folder, if set). */
    public JSONObject test(JSONObject s) {
        JSONObject r = new JSONObject();
        try {
            // Editing a saved server? A blank password falls back to the stored one
            // (a stored password is never shipped to the UI, so a blank must not wipe it).
            String savedId = s.optString("id", "");
            // This writes the stored password into the caller's object.
            synchronized (SmbRepo.this) {
                JSONObject saved = servers.get(savedId);
                if (saved != null && s.optString("pass", "").isEmpty()) s.put("pass", saved.optString("pass", ""));
            }
            String host = s.optString("host", "").trim();
            String share = clean(s.optString("share", ""));
            String root  = clean(s.optString("root", ""));   // start-folder check happens HERE, not when scanning
            if (host.isEmpty() || share.isEmpty()) {
                r.put("ok", false);
                r.put("message", "Host and share name are required");
                return r;
            }
            // A fresh context is built so unsaved settings are tested without entering ctxCache.
            CIFSContext c = buildContext(s);
            // Step 1 — the share: does it open with these credentials?
            int shareItems;
            try {
                SmbFile sh = new SmbFile("smb://" + host + "/" + share + "/", c);
                SmbFile[] entries = sh.listFiles();
                shareItems = entries == null ? 0 : entries.length;
            } catch (Exception e) {
                r.put("ok", false);
                r.put("message", "Cannot open \\\\" + host + "\\" + share + " — " + describe(e));
                return r;
            }
            // Step 2 — the start folder: if set, it must exist inside the share, so a wrong
            // folder name is reported as such rather than as an unreachable share.
            if (root.isEmpty()) {
                r.put("ok", true);
                r.put("entries", shareItems);
                r.put("message", "Connected — " + shareItems + " item(s) in the share");
                return r;
            }
            try {
                SmbFile rt = new SmbFile("smb://" + host + "/" + share + "/" + root + "/", c);
                SmbFile[] entries = rt.listFiles();
                r.put("ok", true);
                r.put("entries", entries == null ? 0 : entries.length);
                r.put("message", "Connected — " + (entries == null ? 0 : entries.length) + " item(s) in /" + root);
            } catch (Exception e) {
                r.put("ok", false);
                // This lets the UI tell a bad start folder apart from an unreachable share.
                r.put("badRoot", true);
                r.put("message", "The share \"" + share + "\" works (" + shareItems + " items), but it has no folder \"" + root + "\" inside it. Clear the start folder.");
            }
        } catch (Exception e) {
            try { r.put("ok", false); r.put("message", describe(e)); } catch (Exception ignore) {}
        }
        return r;
    }

    private boolean authWorks(CIFSContext c, JSONObject s) {
        try {
            // Host and share are used raw here, not cleaned. A missing key throws a JSONException,
            // which lands in the generic catch and counts as working.
            SmbFile sh = new SmbFile("smb://" + s.getString("host") + "/" + s.getString("share") + "/", c);
            sh.exists();   // a guest-refusing server throws SmbAuthException here
            return true;
        } catch (SmbAuthException e) {
            return false;
        } catch (Exception e) {
            return true;   // non-auth failure — guest itself may be fine; let the real open report it
        }
    }

    /** Normalize a relative path: forward slashes, no leading/trailing slash. */
    public static String clean(String p) {
        // Example: "\\Rock\\Live\\" becomes "Rock/Live". Inner double slashes are kept; url()
        // skips the empty segments they produce.
        if (p == null) return "";
        p = p.replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    /** smb:// URL for the share, optionally addressing a sub-path; directories end with "/". */
    public synchronized String url(String serverId, String subpath, boolean isDir) throws Exception {
        JSONObject s = servers.get(serverId);
        if (s == null) throw new Exception("Unknown network share");
        StringBuilder u = new StringBuilder();
        u.append("smb://").append(s.getString("host")).append('/').append(clean(s.getString("share"))).append('/');
        subpath = clean(subpath);
        if (!subpath.isEmpty()) {
            for (String seg : subpath.split("/")) if (!seg.isEmpty()) u.append(seg).append('/');
            if (!isDir) u.setLength(u.length() - 1);   // drop trailing slash for plain files
        }
        return u.toString();
    }

    public SmbFile file(String serverId, String subpath, boolean isDir) throws Exception {
        return new SmbFile(url(serverId, subpath, isDir), ctx(serverId));
    }

    /** Cause chain (up to 4 levels) as "Class: message <- Class: message". */
    public static String describe(Throwable t) {
        if (t == null) return "unknown error";
        StringBuilder sb = new StringBuilder();
        // Stops after 4 causes or at the end of the chain, whichever comes first.
        for (int i = 0; t != null && i < 4; i++, t = t.getCause()) {
            if (sb.length() > 0) sb.append(" <- ");
            String m = t.getMessage();
            sb.append(t.getClass().getSimpleName());
            if (m != null && !m.isEmpty()) sb.append(": ").append(m);
        }
        return sb.toString();
    }

    public static boolean isAudio(String name) {
        String e = ext(name);
        for (String a : AUDIO) if (a.equals(e)) return true;
        return false;
    }

    public static String ext(String name) {
        // "Song.FLAC" gives "flac". No dot, or a trailing dot, gives "".
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.US);
    }

    /** List one directory. entries: {name, dir, path, size?}; hidden names and @eaDir filtered. */
    public JSONObject list(String serverId, String subpath) throws Exception {
        subpath = clean(subpath);
        SmbFile d = file(serverId, subpath, true);
        SmbFile[] items = d.listFiles();
        JSONArray out = new JSONArray();
        if (items != null) {
            for (SmbFile f : items) {
                String name = f.getName();
                // Directory names from listFiles end with "/", which is stripped here so paths
                // have no trailing slash.
                boolean dir = name.endsWith("/");
                if (dir) name = name.substring(0, name.length() - 1);
                if (name.startsWith(".") || name.equalsIgnoreCase("@eaDir")) continue;
                JSONObject e = new JSONObject();
                e.put("name", name);
                e.put("dir", dir);
                e.put("path", subpath.isEmpty() ? name : subpath + "/" + name);
                if (!dir) {
                    // A failed size lookup still lists the file, with size 0.
                    try { e.put("size", f.length()); } catch (Exception ignore) { e.put("size", 0); }
                }
                out.put(e);
            }
        }
        JSONObject o = new JSONObject();
        o.put("path", subpath);
        o.put("entries", out);
        return o;
    }

    /** Collect audio track paths under a sub-path, optionally recursing (depth 12 / ~5000 tracks caps). */
    public JSONObject scan(String serverId, String subpath, boolean recursive) throws Exception {
        JSONArray tracks = new JSONArray();
        walk(serverId, clean(subpath), recursive, tracks, 0);
        JSONObject o = new JSONObject();
        o.put("tracks", tracks);
        return o;
    }

    private void walk(String serverId, String rel, boolean recursive, JSONArray out, int depth) throws Exception {
        // Both caps are checked only when a directory is entered, so one directory's files can
        // push the count past 5000. Depths 0 through 12 are listed, which is 13 levels.
        if (depth > 12 || out.length() > 5000) return;
        SmbFile d = file(serverId, rel, true);
        SmbFile[] items = d.listFiles();
        if (items == null) return;
        List<SmbFile> subdirs = new ArrayList<>();
        for (SmbFile f : items) {
            String name = f.getName();
            boolean dir = name.endsWith("/");
            if (dir) name = name.substring(0, name.length() - 1);
            if (name.startsWith(".") || name.equalsIgnoreCase("@eaDir")) continue;
            if (dir) { if (recursive) subdirs.add(f); continue; }
            if (!isAudio(name)) continue;
            JSONObject t = new JSONObject();
            t.put("name", name);
            t.put("path", rel.isEmpty() ? name : rel + "/" + name);
            try { t.put("size", f.length()); } catch (Exception ignore) { t.put("size", 0); }
            out.put(t);
        }
        // Files of the current folder are added before any subfolder is entered. Subfolders are
        // only collected when recursive, and every deeper call passes true.
        for (SmbFile sd : subdirs) {
            String n = sd.getName();
            if (n.endsWith("/")) n = n.substring(0, n.length() - 1);
            walk(serverId, rel.isEmpty() ? n : rel + "/" + n, true, out, depth + 1);
        }
    }

    /** Read a small text file (cue sheets), about 512 KB at most. Throws if missing. */
    public String readText(String serverId, String path) throws Exception {
        SmbFile f = file(serverId, path, false);
        // This check makes a missing file throw "not found" before any read starts.
        if (!f.exists()) throw new Exception("not found");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        try (InputStream in = new SmbFileInputStream(f)) {
            int n;
            // The size check runs after each write, so the result can pass 512 KB by up to one
            // buffer: the loop may stop at 524288 + 16384 = 540672 bytes. A cut can also split a
            // multi-byte UTF-8 character, which then decodes to U+FFFD and sends the text down the
            // windows-1250 path.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
                if (bos.size() > 512 * 1024) break;
            }
        }
        byte[] b = bos.toByteArray();
        // These are the UTF-8 (EF BB BF) and UTF-16LE (FF FE) byte order marks. The mark is
        // skipped so it doesn't reach the text.
        if (b.length >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF)
            return new String(b, 3, b.length - 3, "UTF-8");
        if (b.length >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE)
            return new String(b, 2, b.length - 2, "UTF-16LE");
        // Not valid UTF-8: fall back to the Central European Windows code page
        String s = new String(b, "UTF-8");
        // Decoding invalid UTF-8 yields U+FFFD, which is used as the signal to re-decode. A valid
        // UTF-8 file that really contains U+FFFD is also re-decoded.
        return s.indexOf('\uFFFD') >= 0 ? new String(b, "windows-1250") : s;
    }
}
