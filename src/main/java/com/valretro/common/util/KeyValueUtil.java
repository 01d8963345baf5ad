/*
 * Static wrapper over one private SharedPreferences file. init stores the file in a static field
 * that every getter and setter uses, so calling any of them before init throws
 * NullPointerException.
 */
package com.valretro.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 持久化键值存储，init后使用
 */
public class KeyValueUtil {
    private static SharedPreferences sp;

    public static void init(Context context) {
        // Uses the application context, so no activity is kept alive. Calling init again reopens
        // the same file.
        sp = context.getApplicationContext().getSharedPreferences("common_key_value", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        // Getters return def when the key is missing. Reading a key that was stored with another
        // type throws ClassCastException.
        return sp.getString(key, def);
    }

    public static int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public static long getLong(String key, long def) {
        return sp.getLong(key, def);
    }

    public static void put(String key, String value) {
        // apply writes in the background, while getters see the new value at once.
        sp.edit().putString(key, value).apply();
    }

    public static void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public static void put(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
