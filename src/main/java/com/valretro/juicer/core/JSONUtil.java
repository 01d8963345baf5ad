/*
 * Reads a JSONObject key with a fallback, and writes a key.
 */
package com.valretro.juicer.core;

import com.alibaba.fastjson.JSONObject;

public class JSONUtil {

    public static Object getObject(JSONObject json, String key, Object def) {
        Object value = json.get(key);
        // def is also returned when the key is present but holds null. For example, {"a":null}
        // with def 5 gives 5.
        return value == null ? def : value;
    }

    public static void putObject(JSONObject json, String key, Object value) {
        json.put(key, value);
    }
}
