// Stand-in for the MMKV library (com.tencent:mmkv): the served library loads an Android-only native
// library that cannot load on the JVM. This is a small working key-value store with the members the
// app calls: each id is one java.util.Properties text file in <filesDir>/mmkv, written on every
// change. Values are kept as text and parsed on decode; the crypt key is accepted but not used.
// An instance stands for its id: after initialize() with another files dir it reads that dir's file.
package com.tencent.mmkv;

import android.content.Context;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;
    private static volatile String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final String id;
    private final Properties data = new Properties();
    private File file;

    private MMKV(String id) { this.id = id; }

    public static synchronized String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        return rootDir = dir.getAbsolutePath();
    }

    public static MMKV mmkvWithID(String mmapID, int mode) {
        return mmkvWithID(mmapID, mode, null);
    }

    public static synchronized MMKV mmkvWithID(String mmapID, int mode, String cryptKey) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        return instances.computeIfAbsent(mmapID, MMKV::new);
    }

    /** Copies every store file of dir into the root folder, replacing the stores of those ids; returns how many. */
    public static synchronized int restoreAllFromDirectory(String dir) {
        File[] files = new File(dir).listFiles();
        if (rootDir == null || files == null) return 0;
        int n = 0;
        for (File f : files) {
            if (!f.isFile()) continue;
            try { Files.copy(f.toPath(), new File(rootDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING); } catch (IOException e) { continue; }
            MMKV kv = instances.get(f.getName());
            if (kv != null) synchronized (kv) { kv.file = null; }
            n++;
        }
        return n;
    }

    /** The values of this id's file in the current root folder, read again when that file changed. */
    private Properties data() {
        File f = new File(rootDir, id);
        if (!f.equals(file)) {
            file = f;
            data.clear();
            if (f.exists()) try (InputStream in = new FileInputStream(f)) { data.load(in); } catch (IOException ignored) { }
        }
        return data;
    }

    private boolean save() {
        try (OutputStream out = new FileOutputStream(file)) { data.store(out, null); return true; } catch (IOException e) { return false; }
    }

    private synchronized boolean put(String key, Object value) {
        data().setProperty(key, String.valueOf(value));
        return save();
    }

    public boolean encode(String key, String value) { if (value == null) { removeValueForKey(key); return true; } return put(key, value); }
    public boolean encode(String key, boolean value) { return put(key, value); }
    public boolean encode(String key, int value) { return put(key, value); }
    public boolean encode(String key, long value) { return put(key, value); }
    public boolean encode(String key, float value) { return put(key, value); }

    public synchronized String decodeString(String key) { return data().getProperty(key); }
    public synchronized String decodeString(String key, String defaultValue) { return data().getProperty(key, defaultValue); }

    public boolean decodeBool(String key) { return decodeBool(key, false); }
    public synchronized boolean decodeBool(String key, boolean defaultValue) {
        String v = data().getProperty(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public int decodeInt(String key, int defaultValue) { Number n = number(key); return n == null ? defaultValue : n.intValue(); }
    public long decodeLong(String key, long defaultValue) { Number n = number(key); return n == null ? defaultValue : n.longValue(); }
    public float decodeFloat(String key, float defaultValue) { Number n = number(key); return n == null ? defaultValue : n.floatValue(); }

    private synchronized Number number(String key) {
        String v = data().getProperty(key);
        if (v == null) return null;
        try { return Long.valueOf(v.trim()); } catch (NumberFormatException e) { }
        try { return Double.valueOf(v.trim()); } catch (NumberFormatException e) { return null; }
    }

    public synchronized void removeValueForKey(String key) { data().remove(key); save(); }
    public synchronized void clearAll() { data().clear(); save(); }
}
