/*
 * Sends a form post to the current server. Every request carries the session id from UserService
 * and the params as one JSON string under _json, and RestfulHttp delivers the outcome to the
 * Response.
 */
package com.zlw.core;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.socket.RestfulHttp;
import com.zlw.util.UserService;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口请求: posts sid and the params as _json to the server's path.
 */
public class Http {

    public static void request(Activity activity, String path, JSONObject params, Response response) {
        request(activity, path, params, new RequestConfig(), response);
    }

    public static void request(Activity activity, String path, JSONObject params, RequestConfig config, Response response) {
        Map<String, String> form = new HashMap<>();
        form.put("sid", UserService.getSid(activity));
        // Null params are sent as an empty JSON object.
        form.put("_json", params == null ? "{}" : params.toJSONString());
        // The path is appended as it is, with no separator added.
        RestfulHttp.request(activity, Profile.getServer(activity) + path, form, config, response);
    }
}
