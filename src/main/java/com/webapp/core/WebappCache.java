/*
 * Persists string values by key in the private webapp_cache SharedPreferences file; get returns
 * null for a missing key.
 */
package com.webapp.core;

import android.content.Context;

/**
 * 页面的持久缓存
 */
public class WebappCache {

    public static void put(Context context, String key, String value) {
        context.getSharedPreferences("webapp_cache", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String get(Context context, String key) {
        return context.getSharedPreferences("webapp_cache", Context.MODE_PRIVATE).getString(key, null);
    }
}
