/*
 * Callbacks for one request. Only onSuccess must be implemented.
 */
package com.valretro.common.socket;

import com.alibaba.fastjson.JSONObject;

/**
 * RestfulHttp请求的回调
 */
public abstract class Response {

    /**
     * code为success、unmodifyed，或care时的业务code
     */
    public abstract void onSuccess(JSONObject data, String code);

    public void onStart() {
    }

    /**
     * 命中缓存，返回true时再以缓存数据调用onSuccess
     */
    public boolean onCached(JSONObject data) {
        // Because the default returns true, cached data goes on to onSuccess unless a subclass
        // declines.
        return true;
    }

    /**
     * 请求失败，返回true时再执行全局失败处理
     */
    public boolean onFailed() {
        // Because the default returns true, the global failure handling runs.
        return true;
    }

    public void onCanceled() {
    }
}
