/*
 * Answers the REST layer's not-signed-in and session-timeout callbacks the same way: it signs the
 * user out through UserService, then opens SigninActivity from the calling context.
 */
package com.zlw.core;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.socket.RestfulHandler;
import com.zlw.activity.SigninActivity;
import com.zlw.util.UserService;

/**
 * 未登录或会话过期: 退出登录并打开登录页
 */
public class ZlwRestfulHandler extends RestfulHandler {

    @Override
    public void onRestfulUnlogin(Context context, RequestConfig config, Response response, JSONObject data, String code) {
        signin(context);
    }

    @Override
    public void onRestfulSessionTimeout(Context context, RequestConfig config, Response response, JSONObject data, String code) {
        signin(context);
    }

    private static void signin(Context context) {
        UserService.signout(context);
        // The context is cast to Activity, so these callbacks expect to be given an activity.
        SigninActivity.startActivity((Activity) context);
    }
}
