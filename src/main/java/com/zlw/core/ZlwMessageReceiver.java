/*
 * Push receiver for the app. It tells the push client which host to connect to and who the user
 * is, counts and announces order messages before showing each message as a notification, and
 * decides what a tap on a notification opens.
 */
package com.zlw.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.push.MessageReceiver;
import com.valretro.push.NotificationMessage;
import com.valretro.push.PushClient;
import com.zlw.R;
import com.zlw.util.UserService;
import com.zlw.webapp.Webapp;

import org.greenrobot.eventbus.EventBus;

/**
 * 应用的推送消息接收器
 */
public class ZlwMessageReceiver extends MessageReceiver {

    private static final String AppKey = "zlw";

    @Override
    public PushClient.PushInfo getPushInfo(Context context) {
        PushClient.PushInfo info = new PushClient.PushInfo();
        info.notifyIcon = R.drawable.ic_launcher;
        info.appKey = AppKey;
        info.pushServer = Profile.isDev(context) ? Uri.parse(Profile.getDevServer()).getAuthority() : "www.shop.example";
        info.userId = UserService.getUid(context);
        return info;
    }

    @Override
    public void onMessageReceive(Context context, JSONObject data) {
        // The route both selects the order handling below and sets the notification group, so
        // messages with the same route share a group.
        String route = data.getString("route");
        // 订单消息: 计数, 通知主界面显示红点
        if (route.startsWith("/order")) {
            KeyValueUtil.put("msgcount", KeyValueUtil.getInt("msgcount", 0) + 1);
            EventBus.getDefault().post(new EventSystem.OrderMsg());
        }
        NotificationMessage message = new NotificationMessage();
        message.data = data;
        message.group = route;
        message.title = data.getString("title");
        message.content = data.getString("content");
        notification(context, message);
    }

    @Override
    public void onNoticationClick(Context context, JSONObject data) {
        // 推送服务自身的常驻通知: 打开应用 (同点击桌面图标)
        if ("/pushservice".equals(data.getString("route"))) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // NEW_TASK is required because the context here may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // Every other route is passed to Webapp.openMessage.
            Webapp.openMessage(context, true);
        }
    }
}
