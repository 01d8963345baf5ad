/*
 * Carries the JSON message of one broadcast event between pages.
 */
package com.webapp.core;

import com.alibaba.fastjson.JSONObject;

/**
 * 页面之间的广播事件
 */
public class BroadcastEvent {
    public JSONObject msg;
}
