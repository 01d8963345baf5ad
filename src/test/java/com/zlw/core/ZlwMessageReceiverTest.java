/*
 * Follows a push message from receipt to tap. The receiver that PushService creates posts a
 * notification tagged with the message's route and id 1024, and the broadcast inside it is
 * delivered to ZlwMessageReceiver by hand. Tapping a message should open the message list in
 * WebappActivity and zero the stored msgcount. Tapping the service's foreground notification
 * should open WelcomeActivity.
 */
package com.zlw.core;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.push.PushService;
import com.webapp.activity.WebappActivity;
import com.zlw.TestEnv;
import com.zlw.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZlwMessageReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tapOpensMessageListOrTheApp() {
        TestEnv.server();
        // A non-zero count, so that the reset to 0 after the tap can be seen.
        KeyValueUtil.put("msgcount", 2);
        JSONObject msg = new JSONObject();
        msg.put("route", "/order/detail");
        msg.put("title", "订单已发货");
        PushService.createReceiver(app).onMessageReceive(app, msg);
        Notification order = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("/order/detail", 1024);
        Intent opened = tap(order);
        assertEquals(WebappActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("url").contains("msg_list"));
        assertEquals(0, KeyValueUtil.getInt("msgcount", -1));

        // The test expects create alone to put the service in the foreground, giving a second
        // notification to tap without any message.
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
        opened = tap(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(WelcomeActivity.class.getName(), opened.getComponent().getClassName());
        service.destroy();
    }

    /** The broadcast inside the notification's PendingIntent, delivered as the system would. */
    private Intent tap(Notification notification) {
        Intent broadcast = shadowOf(notification.contentIntent).getSavedIntent();
        new ZlwMessageReceiver().onReceive(app, broadcast);
        return shadowOf(app).getNextStartedActivity();
    }
}
