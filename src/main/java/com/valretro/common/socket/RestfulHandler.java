/*
 * Global handling for non-success codes and failed requests. Each method shows a fixed Chinese
 * toast, except onRestfulBusiness, which shows the server's msg. One instance is held statically.
 * An app subclasses this class and passes its subclass to setInstance, and getInstance then
 * returns whichever handler was set last.
 */
package com.valretro.common.socket;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

/**
 * RestfulHttp对非success的code和请求失败的全局处理，应用可用setInstance替换
 */
public class RestfulHandler {
    /**
     * Starts as the base handler, so getInstance returns a working handler even when the app never
     * calls setInstance.
     */
    private static RestfulHandler instance = new RestfulHandler();

    public static RestfulHandler getInstance() {
        return instance;
    }

    /**
     * Replaces the handler for every later getInstance call. Passing null makes getInstance return
     * null.
     */
    public static void setInstance(RestfulHandler handler) {
        instance = handler;
    }

    /**
     * Each hook receives the request's config, callback, data and code so that an override can use
     * them. The base version uses only the context.
     */
    public void onRestfulUnlogin(Context context, RequestConfig config, Response response, JSONObject data, String code) {
        toast(context, "请先登录");
    }

    public void onRestfulSessionTimeout(Context context, RequestConfig config, Response response, JSONObject data, String code) {
        toast(context, "登录已过期，请重新登录");
    }

    public void onRestfulInvalid(Context context, RequestConfig config, Response response, JSONObject data, String code) {
        toast(context, "请求参数无效");
    }

    public void onRestfulDenied(Context context, RequestConfig config, Response response, JSONObject data, String code) {
        toast(context, "没有权限");
    }

    public void onRestfulNotFound(Context context, RequestConfig config, Response response, JSONObject data, String code) {
        toast(context, "请求的内容不存在");
    }

    public void onRestfulUnsupport(Context context, RequestConfig config, Response response, JSONObject data, String code) {
        toast(context, "不支持的请求");
    }

    public void onRestfulException(Context context, RequestConfig config, Response response, JSONObject data, String code) {
        toast(context, "服务器异常");
    }

    public void onRestfulUnknown(Context context, RequestConfig config, Response response, JSONObject data, String code) {
        toast(context, "未知错误");
    }

    /**
     * 业务code，显示服务端的msg
     */
    public void onRestfulBusiness(Context context, RequestConfig config, Response response, JSONObject data, String code, String msg) {
        toast(context, msg);
    }

    /**
     * Receives the failure's throwable. The base version ignores it and shows a generic network
     * message.
     */
    public void onRequestFail(Context context, Throwable throwable) {
        toast(context, "网络连接失败，请稍后再试");
    }

    /**
     * Every message passes through here, so overriding this method changes how all of them are
     * shown. Toast.makeText needs a thread with a Looper, which is normally the UI thread.
     */
    protected void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
