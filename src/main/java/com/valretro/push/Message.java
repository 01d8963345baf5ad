/*
 * A serializable envelope passed in an Intent extra named "msg". The type field decides which
 * payload is read: broadcastEvent or notificationData.
 */
package com.valretro.push;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class Message implements Serializable {

    public final static int Type_Broadcast = 1;
    public final static int Type_Notification = 2;

    public int type;
    public Serializable broadcastEvent;
    public JSONObject notificationData;
}
