/*
 * Plain holder for a push notification: payload data, group, title and body text.
 */
package com.valretro.push;

import com.alibaba.fastjson.JSONObject;

public class NotificationMessage {

    public JSONObject data;
    public String group;
    public String title;
    public String content;
}
