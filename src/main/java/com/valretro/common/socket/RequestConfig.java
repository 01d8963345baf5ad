/*
 * Per-request options set as public fields before a request. Every flag starts false and every
 * object field starts null.
 */
package com.valretro.common.socket;

import com.alibaba.fastjson.JSONObject;

/**
 * 请求配置
 */
public class RequestConfig {
    /**
     * 使用md5缓存：服务端数据未变时回复unmodifyed，由本地缓存应答
     */
    public boolean cache = false;
    /**
     * 显示可取消的等待遮罩
     */
    public boolean mask = false;
    /**
     * Text for the waiting mask. It is left null unless set.
     */
    public String maskMsg;
    /**
     * 业务code交给调用者的onSuccess处理
     */
    public boolean care = false;
    /**
     * 测试数据{code, data}，不为空时不发请求
     */
    public JSONObject testData;
    /**
     * 本次请求的缓存，RestfulHttp填写
     */
    public Cache cacheData;
}
