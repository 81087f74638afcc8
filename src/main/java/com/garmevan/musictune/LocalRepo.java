package com.garmevan.musictune;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone/tablet local library: walks the filesystem directly. Volume roots come
 * from several sources (external storage, app dirs, StorageManager, /storage and
 * /mnt/media_rw) and are addressed by ids of the form locXXXXXXXX.
 */
public class LocalRepo {
    private static LocalRepo INSTANCE;

    private final Context ctx;
    private final SharedPreferences prefs;
    // id -> absolute path of that storage root, and id -> display label
    private final Map<String, String> roots = new LinkedHashMap<>();
    private final Map<String, String> labels = new HashMap<>();

    public static synchronized LocalRepo get(Context c) {
        if (INSTANCE == null) INSTANCE = new LocalRepo(c);
        return INSTANCE;
    }

    public static boolean isLocal(String id) { return id != null && id.startsWith("loc"); }

    private LocalRepo(Context c) {
        ctx = c.getApplicationContext();
        prefs = ctx.getSharedPreferences("musictune_local", Context.MODE_PRIVATE);
        // Pre-warm the root map from the last saved listing.
        try {
            // A missing or unparsable saved listing leaves the maps empty or partly filled. root()
            // then throws for those ids until volumes() rebuilds them.
            JSONObject r = new JSONObject(prefs.getString("roots", "{}"));
            Iterator<String> it = r.keys();
            while (it.hasNext()) {
                String id = it.next();
                JSONObject e = r.getJSONObject(id);
                roots.put(id, e.getString("path"));
                labels.put(id, e.optString("name", id));
            }
        } catch (Exception ignored) {}
    }

    private static String idFor(String path) {
        // Masking the sign bit keeps the hex free of a minus sign: hashCode -1 becomes 7fffffff,
        // giving "loc7fffffff". The id depends only on the path string, so a root keeps the same
        // id across runs and matches the saved listing.
        return "loc" + Integer.toHexString(path.hashCode() & 0x7fffffff);
    }

    /** Root descriptors for the altSources list. */
    public synchronized JSONArray volumes() {
        List<File> vols = new ArrayList<>();
        try { vols.add(Environment.getExternalStorageDirectory()); } catch (Exception ignored) {}
        // getExternalFilesDirs: per-volume app dirs, trimmed back to their mount root.
        try {
            for (File f : ctx.getExternalFilesDirs(null)) {
                if (f == null) continue;
                String p = f.getAbsolutePath();
                int i = p.indexOf("/Android/data");
                // The check is i > 0, not >= 0, so a path starting with /Android/data never yields
                // an empty root. Example: /storage/emulated/0/Android/data/x/files gives
                // /storage/emulated/0.
                if (i > 0) vols.add(new File(p.substring(0, i)));
            }
        } catch (Exception ignored) {}
        // Friendly labels, keyed by canonical path.
        Map<String, String> vlabel = new HashMap<>();
        try {
            StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            if (sm != null) {
                for (StorageVolume sv : sm.getStorageVolumes()) {
                    // getDirectory() exists only from API 30. On older devices StorageManager adds
                    // no roots or labels, so niceName() supplies the names.
                    File d = Build.VERSION.SDK_INT >= 30 ? sv.getDirectory() : null; // API 30+
                    if (d == null) continue;
                    vols.add(d);
                    String desc = sv.getDescription(ctx);
                    // Labels are keyed by canonical path so the lookup after dedup, which also
                    // uses canonical paths, finds them.
                    if (desc != null && !desc.isEmpty()) vlabel.put(canon(d), desc);
                }
            }
        } catch (Exception ignored) {}
        // Last resort: direct children of /storage and /mnt/media_rw.
        for (String scan : new String[]{ "/storage", "/mnt/media_rw" }) {
            try {
                File[] kids = new File(scan).listFiles();
                if (kids == null) continue;
                for (File k : kids) {
                    String n = k.getName();
                    if (n.equals("self") || n.equals("emulated") || n.equals("container")) continue;
                    vols.add(k); // File.canRead() below filters the unreadable ones cheaply
                }
            } catch (Exception ignored) {}
        }

        // Dedup by canonical path, keep only real readable directories
        Map<String, File> keep = new LinkedHashMap<>();
        for (File v : vols) {
            if (v == null) continue;
            String key = canon(v);
            // The first source to produce a canonical path wins, so a symlinked alias and its
            // target collapse into one entry.
            if (key == null || keep.containsKey(key)) continue;
            try {
                // listFiles() != null also drops directories that report readable but still cannot
                // be listed.
                if (v.isDirectory() && v.canRead() && v.listFiles() != null) keep.put(key, v);
            } catch (Exception ignored) {}
        }
        // Sorted by path
        List<Map.Entry<String, File>> ordered = new ArrayList<>(keep.entrySet());
        // Sorting by path makes the order independent of which source found a root first.
        ordered.sort(Comparator.comparing(Map.Entry::getKey));

        JSONArray out = new JSONArray();
        JSONObject newRoots = new JSONObject();
        // Both maps are rebuilt from scratch, so an id whose volume has vanished becomes unknown
        // and root() throws for it.
        roots.clear(); labels.clear();
        for (Map.Entry<String, File> e : ordered) {
            String path = e.getKey();
            String id = idFor(path);
            String name = vlabel.get(path);
            if (name == null || name.isEmpty()) name = niceName(path);
            roots.put(id, path);
            labels.put(id, name);
            try {
                JSONObject o = new JSONObject();
                o.put("id", id);
                o.put("name", name);
                o.put("kind", "local");
                o.put("host", path);
                o.put("share", "");
                o.put("root", "");
                // Anything outside /storage/emulated is reported as removable.
                o.put("removable", !path.startsWith("/storage/emulated"));
                out.put(o);
                JSONObject re = new JSONObject();
                re.put("path", path); re.put("name", name);
                newRoots.put(id, re);
            } catch (Exception ignored) {}
        }
        // Saved so the constructor can resolve ids after a process restart, before volumes() runs
        // again.
        prefs.edit().putString("roots", newRoots.toString()).apply();
        return out;
    }

    private static String canon(File f) {
        try { return f.getCanonicalPath(); } catch (Exception e) { return f.getAbsolutePath(); }
    }

    /** Human-friendly name for a storage root, e.g. "USB / SD card (28F6-8AB8)". */
    private static String niceName(String p) {
        if (p.startsWith("/storage/emulated")) return "Internal storage";
        if (p.equals("/sdcard")) return "Internal storage";
        String base = new File(p).getName();   // for /storage/XXXX-XXXX: mount label or UUID
        if (base.matches("(?i)[0-9A-F]{4}-[0-9A-F]{4}"))
            return "USB / SD card (" + base + ")";
        return "USB / SD card — " + base;
    }

    /**
     * Synchronized with volumes() so a lookup never sees the maps halfway through a rebuild.
     */
    public synchronized File root(String id) throws Exception {
        String path = roots.get(id);
        if (path == null) throw new Exception("Unknown local storage — reopen Library");
        return new File(path);
    }

    /** Resolve a root-relative path to an absolute File. */
    public File file(String id, String path) throws Exception {
        String rel = SmbRepo.clean(path);
        // An empty relative path addresses the volume root itself.
        if (rel.isEmpty()) return root(id);
        return new File(root(id), rel);
    }

    /** One directory level: {path, entries:[{name,dir,path,size?}]}. */
    public JSONObject list(String id, String path) throws Exception {
        path = SmbRepo.clean(path);
        File dir = file(id, path);
        if (!dir.isDirectory()) throw new Exception("Not a folder: /" + path);
        File[] kids = dir.listFiles();
        // A directory that exists but cannot be listed is reported as a permission problem.
        if (kids == null) throw new Exception("Cannot read /" + path + " — storage permission missing (Settings › Storage access)");
        JSONArray entries = new JSONArray();
        for (File k : kids) {
            String name = k.getName();
            if (name.startsWith(".")) continue;                  // .thumbnails, .trashed-*, ...
            // "Android" is hidden only at the volume root. Deeper folders with that name are
            // listed.
            if (name.equals("Android") && path.isEmpty()) continue; // noise at volume roots
            JSONObject o = new JSONObject();
            o.put("name", name);
            o.put("dir", k.isDirectory());
            o.put("path", path.isEmpty() ? name : (path + "/" + name));
            if (!k.isDirectory()) o.put("size", k.length());
            entries.put(o);
        }
        JSONObject res = new JSONObject();
        res.put("path", path);
        res.put("entries", entries);
        return res;
    }

    /** Audio walk from startPath, optionally recursive. */
    public JSONObject scan(String id, String startPath, boolean recursive) throws Exception {
        JSONArray tracks = new JSONArray();
        walk(file(id, startPath), SmbRepo.clean(startPath), recursive, tracks, 0);
        JSONObject out = new JSONObject();
        out.put("tracks", tracks);
        return out;
    }

    private void walk(File dir, String relDir, boolean recursive, JSONArray tracks, int depth) throws Exception {
        // The 5000 cap is checked once per directory, so one directory's files can push the total
        // past it. Subdirectories are walked after the current directory's files.
        if (depth > 12 || tracks.length() > 5000) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        List<File> subdirs = new ArrayList<>();
        for (File k : kids) {
            String name = k.getName();
            if (name.startsWith(".")) continue;
            if (k.isDirectory()) {
                if (recursive) subdirs.add(k);
            } else if (SmbRepo.isAudio(name)) {
                JSONObject t = new JSONObject();
                t.put("name", name);
                t.put("path", relDir.isEmpty() ? name : (relDir + "/" + name));
                t.put("size", k.length());
                tracks.put(t);
            }
        }
        for (File d : subdirs)
            walk(d, relDir.isEmpty() ? d.getName() : (relDir + "/" + d.getName()), true, tracks, depth + 1);
    }

    /** Text read (up to ~512 KB): BOM-aware, CP1250 fallback. */
    public String readText(String id, String path) throws Exception {
        File f = file(id, path);
        if (!f.isFile()) throw new Exception("not found");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        try (InputStream in = new FileInputStream(f)) {
            // The size check follows each write, so up to 512 KB + 16 KB - 1 bytes can be kept.
            int n; while ((n = in.read(buf)) > 0) { bos.write(buf, 0, n); if (bos.size() > 512 * 1024) break; }
        }
        byte[] b = bos.toByteArray();
        if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf)
            return new String(b, 3, b.length - 3, "UTF-8");
        String s = new String(b, "UTF-8");
        // Any invalid UTF-8 sequence becomes U+FFFD, and then the whole byte array is decoded
        // again as windows-1250.
        return s.indexOf('\uFFFD') >= 0 ? new String(b, "windows-1250") : s;
    }

    /** First maxBytes of a file (may read up to one buffer more). */
    public byte[] head(String id, String path, int maxBytes) throws Exception {
        File f = file(id, path);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[32768];
        try (InputStream in = new FileInputStream(f)) {
            // Whole chunks are written, so the result can exceed maxBytes by up to 32767 bytes. A
            // maxBytes of 0 or less returns an empty array.
            int n; while (bos.size() < maxBytes && (n = in.read(buf)) > 0) bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
