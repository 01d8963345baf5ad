/*
 * Base broadcast receiver that apps extend to send and receive push messages inside their own
 * process. notification builds a system notification whose tap intent comes back to this class.
 * broadcast sends an in-package broadcast whose action is the subclass name. onReceive unpacks the
 * Message in either case and either posts it to EventBus or passes it to onNoticationClick.
 */
package com.valretro.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.NotifyUtil;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

public abstract class MessageReceiver extends BroadcastReceiver {

    public abstract PushClient.PushInfo getPushInfo(Context context);
    public abstract void onNoticationClick(Context context, JSONObject data);
    public abstract void onMessageReceive(Context context, JSONObject data);

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // The extra key "msg" must match the key used by notification, broadcast and PushService.
        // A broadcast without that extra would fail here.
        Message message = (Message) extras.getSerializable("msg");
        // There is no default branch, so any type other than the two constants is ignored
        // silently.
        switch (message.type) {
            case Message.Type_Broadcast:
                // The broadcastEvent object is posted unchanged, so EventBus subscribers match on
                // its runtime class.
                EventBus.getDefault().post(message.broadcastEvent);
                break;
            case Message.Type_Notification:
                this.onNoticationClick(context, message.notificationData);
                break;
        }
    }

    protected void notification(Context context, NotificationMessage message) {
        // The intent names this subclass explicitly, so tapping the notification delivers it to
        // this receiver class even without a registered filter.
        Intent intent = new Intent(context, getClass());
        intent.setAction(getClass().getName());
        Message msg = new Message();
        msg.type = Message.Type_Notification;
        msg.notificationData = message.data;
        Bundle bundle = new Bundle();
        bundle.putSerializable("msg", msg);
        intent.putExtras(bundle);
        NotifyUtil.notification(context, "消息通知", message.group,
                this.getPushInfo(context).notifyIcon, message.title, message.content,
                true, true, intent);
    }

    protected void broadcast(Context context, Serializable data) {
        Intent intent = new Intent();
        intent.setAction(getClass().getName());
        // Limiting delivery to the app's own package, with the action set to the subclass name,
        // matches the filter that PushClient.registerPush registers.
        intent.setPackage(context.getPackageName());
        Message msg = new Message();
        msg.type = Message.Type_Broadcast;
        msg.broadcastEvent = data;
        Bundle bundle = new Bundle();
        bundle.putSerializable("msg", msg);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

}
