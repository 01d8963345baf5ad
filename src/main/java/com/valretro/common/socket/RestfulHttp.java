/*
 * Sends form-encoded POST requests with the loopj async client and turns the server's JSON
 * envelope of code, msg, md5 and data into Response callbacks. request builds a per-call handler
 * that may show a cancelable loading dialog, logs request and reply, and routes replies to
 * handleSuccess, failures to handleFail and cancels to handleCanceled. Known status codes other
 * than success and unmodifyed are handed to the RestfulHandler singleton. With caching on, the
 * stored md5 for a url, sid and _json triple is sent, and an unmodifyed reply is answered from the
 * stored data. A test payload in the config skips the network entirely.
 */
package com.valretro.common.socket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.LogUtil;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

public class RestfulHttp {
    private static final String tag = RestfulHttp.class.getName();
    // 非SSL
    public static final AsyncHttpClient httpClient = new AsyncHttpClient();
    // SSL
    public static final AsyncHttpClient httpsClient = new AsyncHttpClient(false, 80, 443);
    static {
        // Both shared clients make no retries and time out after 10000 ms.
        httpClient.setMaxRetriesAndTimeout(0, 10000);
        httpsClient.setMaxRetriesAndTimeout(0, 10000);
    }

    /**
     * cfg must not be null; param is changed in place, gaining md5 when cfg.cache is set, and is
     * sent as form fields.
     */
    public static void request(Activity activity, String url, Map<String, String> param, RequestConfig cfg, Response response) {
        // 如果是测试接口，则入参处理它，直接用
        if(cfg.testData != null) {
            // Test data is read like a reply envelope, with no dialog, logging, cache or global
            // handling; e.g. code unmodifyed calls onCached and then onSuccess only if that
            // returns true, and any other code goes straight to onSuccess.
            JSONObject data = cfg.testData;
            String code = data.getString("code");
            JSONObject result = data.getJSONObject("data");

            switch (code) {
                case "success":
                default:  // 普通成功，可能code是个什么特殊业务
                    response.onSuccess(result, code);
                    break;
                case "unmodifyed":
                    if(response.onCached(result)) { // 需要执行success，如果为true
                        response.onSuccess(result, code);
                    }
                    break;
            }
            return;
        }

        // Held weakly so an in-flight request does not keep the activity reachable; every callback
        // checks it and does nothing once it is gone.
        WeakReference<Activity> weakActivity = new WeakReference<>(activity);

        if(cfg.cache) { // 制作缓存
            // The key is the JSON text of url, sid and _json only, so requests differing in other
            // params share one cache entry.
            JSONObject json = new JSONObject();
            json.put("url", url);
            json.put("sid", param.get("sid"));
            json.put("_json", param.get("_json"));
            String key = json.toJSONString();
            Cache cache = Cache.get(activity, key);
            if(cache == null) { // 确实没有缓存
                cache = new Cache();
                cache.key = key;
                // With nothing stored, a random UUID without dashes, 32 hex characters, is sent as
                // md5.
                cache.md5 = UUID.randomUUID().toString().replace("-", "");
            }
            // Passed to handleSuccess through cfg, which writes the reply's md5 and data into it
            // on success or reads its data on unmodifyed.
            cfg.cacheData = cache;
            param.put("md5", cache.md5);
        }

        // The handle of this request, set by the post below; the mask's cancel cancels only it.
        final RequestHandle[] requestHandle = new RequestHandle[1];
        // 一次请求，响应处理器是有状态的，调用一次request就新建一个响应处理器
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            // Per-request state: created in onStart when masking, dismissed by handleSuccess or
            // handleFail.
            Dialog dialog;

            @Override
            public void onStart() {
                Activity activity = weakActivity.get();
                if(activity != null) {
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("url", url);
                    dataJson.put("sid", param.get("sid"));
                    dataJson.put("md5", param.get("md5"));
                    dataJson.put("_json", JSON.parseObject(param.get("_json")));
                    Log.d(tag, "发起请求:\n" + JSON.toJSONString(dataJson, true));

                    // 弹窗遮罩+取消
                    if(cfg.mask) {
                        // Cancelling the loading dialog cancels this HTTP request, allowing the
                        // running call to be interrupted.
                        dialog = DialogUtil.createLoading(activity, cfg.maskMsg, true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Log.d(tag, "取消请求");
                                requestHandle[0].cancel(true);
                            }
                        });
                        dialog.show();
                    }
                    // Like every callback here, response.onStart runs only while the activity is
                    // still alive.
                    if(response != null) {
                        response.onStart();
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                Activity activity = weakActivity.get();
                if(activity != null) {
                    // The body is decoded as UTF-8 whatever the headers say, then parsed as one
                    // JSON object.
                    String json = new String(data, Charset.forName("utf-8"));
                    JSONObject jsonObject = JSON.parseObject(json);
                    LogUtil.log(tag, "接收响应:\n" + JSON.toJSONString(jsonObject, true));
                    RestfulHttp.handleSuccess(activity, dialog, cfg, jsonObject, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable throwable) {
                Activity activity = weakActivity.get();
                if(activity != null) {
                    // Both non-2xx replies and network errors arrive here; only the throwable is
                    // passed on, not the status code or body.
                    RestfulHttp.handleFail(activity, dialog, cfg, throwable, response);
                }
            }

            @Override
            public void onCancel() {
                Activity activity = weakActivity.get();
                if(activity != null) {
                    // Only Response.onCanceled runs; no global handler is involved.
                    RestfulHttp.handleCanceled(response);
                }
            }
        };

        // 按协议选择客户端
        if(url.startsWith("https://")) {
            // The scheme alone picks one of the two static clients, which all requests share.
            requestHandle[0] = httpsClient.post(activity.getApplicationContext(), url, new RequestParams(param), handler);
        } else {
            requestHandle[0] = httpClient.post(activity.getApplicationContext(), url, new RequestParams(param), handler);
        }
    }

    /**
     * 使用默认配置发起请求
     */
    public static void request(Activity activity, String url, Map<String, String> param, Response response) {
        // A fresh RequestConfig per call, so cacheData is never shared between requests.
        request(activity, url, param, new RequestConfig(), response);
    }

    /**
     * Dismisses the dialog first, then dispatches on the envelope's code; e.g. code success with
     * md5 m and data d under caching stores m and d for the request's key, then calls onSuccess(d,
     * success).
     */
    protected static final void handleSuccess(Context context, Dialog dialog, RequestConfig config, JSONObject jsonObject, Response response) {
        // 取消遮罩
        if(config.mask && dialog != null) {
            dialog.dismiss();
        }
        // 解析响应
        String code = jsonObject.getString("code");
        String msg = jsonObject.getString("msg");
        String md5 = jsonObject.getString("md5");
        JSONObject dataJson = jsonObject.getJSONObject("data");

        switch (code) {
            case "success":
                // The reply's md5 and data replace both values in the entry prepared by request,
                // and Cache.put saves them under the same key.
                if(config.cache) {
                    Cache cache = config.cacheData;
                    cache.md5 = md5;
                    cache.data = dataJson;
                    Cache.put(context, cache.key, cache.md5, cache.data);
                    Log.d(tag, "更新304缓存: \n" + JSON.toJSONString(cache, true));
                }
                if(response != null) {
                    response.onSuccess(dataJson, code);
                }
                break;
            case "unlogin":
                RestfulHandler.getInstance().onRestfulUnlogin(context, config, response, dataJson, code);
                break;
            case "timeout":
                RestfulHandler.getInstance().onRestfulSessionTimeout(context, config, response, dataJson, code);
                break;
            case "unmodifyed":
                // The reply's data is replaced by the data stored for this request, which relies
                // on request having set cfg.cacheData; with no response the cache is not read.
                if(response != null) {
                    Cache cache = config.cacheData;
                    JSONObject cacheJson = new JSONObject();
                    cacheJson.put("key", JSON.parseObject(cache.key));
                    cacheJson.put("md5", cache.md5);
                    cacheJson.put("data", cache.data);
                    Log.d(tag, "命中304缓存: \n" + JSON.toJSONString(cacheJson, true));
                    dataJson = cache.data;
                    if(response.onCached(dataJson)) { // 需要执行success，如果为true
                        response.onSuccess(dataJson, code);
                    }
                }
                break;
            case "invalid":
                RestfulHandler.getInstance().onRestfulInvalid(context, config, response, dataJson, code);
                break;
            case "denied":
                RestfulHandler.getInstance().onRestfulDenied(context, config, response, dataJson, code);
                break;
            case "notfound":
                RestfulHandler.getInstance().onRestfulNotFound(context, config, response, dataJson, code);
                break;
            case "unsupport":
                RestfulHandler.getInstance().onRestfulUnsupport(context, config, response, dataJson, code);
                break;
            case "exception":
                RestfulHandler.getInstance().onRestfulException(context, config, response, dataJson, code);
                break;
            case "unknown":
                RestfulHandler.getInstance().onRestfulUnknown(context, config, response, dataJson, code);
                break;
            default:
                // Any other code is a business code: with care set the caller gets it through
                // onSuccess with its data, otherwise RestfulHandler receives it along with msg.
                if(config.care) { // 如果处理自己的业务
                    if(response != null) {
                        response.onSuccess(dataJson, code);
                    }
                } else {
                    // 业务统一处理
                    RestfulHandler.getInstance().onRestfulBusiness(context, config, response, dataJson, code, msg);
                }
                break;
        }
    }

    protected static final void handleFail(Context context, Dialog dialog, RequestConfig config, Throwable throwable, Response response) {
        // 取消遮罩
        if(config.mask && dialog != null) {
            dialog.dismiss();
        }
        // 响应处理，由response决定是否执行全局失败处理
        if(response != null && response.onFailed()) { // 全局
            RestfulHandler.getInstance().onRequestFail(context, throwable);
        }
    }

    protected static final void handleCanceled(Response response) {
        Log.d(tag, "request was canceled");
        if(response != null) {
            response.onCanceled();
        }
    }

    /**
     * Builds a new client with the same scheme choice, ports and retry and timeout settings as the
     * shared ones.
     */
    private static AsyncHttpClient getHttpClient(String url) {
        AsyncHttpClient client;
        if(url.startsWith("https://")) {
            client = new AsyncHttpClient(false, 80, 443);
        } else {
            client = new AsyncHttpClient();
        }
        client.setMaxRetriesAndTimeout(0, 10000);
        return client;
    }
}
