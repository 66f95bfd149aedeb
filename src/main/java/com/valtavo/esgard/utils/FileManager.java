/*
 * Wraps one shared MMKV key-value store so that callers read and write strings, booleans, ints,
 * longs and floats by key through static methods. initialize must run before any set or get,
 * because each of those uses the shared instance directly and would fail while it is still null.
 */
package com.valtavo.esgard.utils;

import android.content.Context;
import android.util.Log;

import com.tencent.mmkv.MMKV;

/**
 * Local data manager (MMKV)
 */
public class FileManager {

    private static final String TAG = "FileManager";
    /**
     * Null until initialize runs; then it is shared by every method.
     */
    private static MMKV kv;

    public static void initialize(Context context) {
        // Later calls return without doing anything, so the first context and settings stay in
        // use.
        if (kv == null) {
            // The MMKV library must be set up before an instance can be opened.
            MMKV.initialize(context);
            // 使用加密存储，添加加密密钥
            kv = MMKV.mmkvWithID("secure_app_settings", MMKV.MULTI_PROCESS_MODE, "YourSecureKey123!");
            Log.d(TAG, "MMKV initialized with encryption");
        }
    }

    public static void set(String key, String value) {
        kv.encode(key, value);
    }

    public static void set(String key, boolean value) {
        kv.encode(key, value);
    }

    public static void set(String key, int value) {
        kv.encode(key, value);
    }

    public static void set(String key, long value) {
        kv.encode(key, value);
    }

    public static void set(String key, float value) {
        kv.encode(key, value);
    }

    public static String getString(String key) {
        return kv.decodeString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        // A null default becomes an empty string, so getString("absent", null) gives "".
        return kv.decodeString(key, defaultValue == null ? "" : defaultValue);
    }

    public static boolean getBoolean(String key) {
        return kv.decodeBool(key, false);
    }

    public static boolean getBoolean(String key, Boolean defaultValue) {
        // Without this check, unboxing a null Boolean would throw; false is used instead.
        return kv.decodeBool(key, defaultValue == null ? false : defaultValue);
    }

    public static int getInt(String key) {
        return kv.decodeInt(key, 0);
    }

    public static int getInt(String key, Integer defaultValue) {
        // As with the other boxed defaults, null maps to zero, so getInt("absent", null) gives 0.
        return kv.decodeInt(key, defaultValue == null ? 0 : defaultValue);
    }

    public static long getLong(String key) {
        return kv.decodeLong(key, 0);
    }

    public static long getLong(String key, Long defaultValue) {
        return kv.decodeLong(key, defaultValue == null ? 0 : defaultValue);
    }

    public static float getFloat(String key) {
        return kv.decodeFloat(key, 0);
    }

    public static float getFloat(String key, Float defaultValue) {
        return kv.decodeFloat(key, defaultValue == null ? 0 : defaultValue);
    }

    /**
     * Holds key names shared by callers, so each setting is stored under one fixed string.
     */
    public static class KeyHolder {
        public static final String DARK_MODE = "setting_dark_mode";
    }
}
