/*
 * Connection and message callbacks of WebsocketClient; the client posts each call to the main
 * thread.
 */
package com.valretro.push;

import com.alibaba.fastjson.JSONObject;

public interface WebsocketListener {

    void onSocketConnected();

    void onSocketClosed(Throwable e);

    void onSocketConnectFail(Throwable e);

    void onActionEvent(JSONObject message);
}
