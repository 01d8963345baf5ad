/*
 * Keeps one response per request key, together with its md5, as fastjson text in a private
 * SharedPreferences file, and reads it back as a Cache object.
 */
package com.valretro.common.socket;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 请求缓存，持久保存在SharedPreferences
 */
public class Cache {
    public String key;
    public String md5;
    public JSONObject data;

    public static Cache get(Context context, String key) {
        String json = prefs(context).getString(key, null);
        // Returns null when nothing was stored under the key.
        return json == null ? null : JSON.parseObject(json, Cache.class);
    }

    public static void put(Context context, String key, String md5, JSONObject data) {
        Cache cache = new Cache();
        cache.key = key;
        cache.md5 = md5;
        cache.data = data;
        // apply writes to disk in the background, but a following get already sees the new entry.
        prefs(context).edit().putString(key, JSON.toJSONString(cache)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Every entry shares the same preferences file, so keys from all requests live side by
        // side.
        return context.getApplicationContext().getSharedPreferences("common_restful_cache", Context.MODE_PRIVATE);
    }
}
