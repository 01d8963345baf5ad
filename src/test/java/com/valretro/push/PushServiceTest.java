/*
 * Checks the push service's lifecycle against the stub server. Signing a user in and building
 * MainActivity must start PushService, which moves to the foreground, registers the device and
 * opens one socket. It turns routed messages into notifications and a badge, and it is stopped on
 * sign-out. Each test calls startApp first; startApp keeps the built activity in main so the test
 * can destroy it at the end.
 */
package com.valretro.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.zlw.R;
import com.zlw.TestEnv;
import com.zlw.activity.MainActivity;
import com.zlw.core.ZlwApplication;
import com.zlw.util.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import zlwstub.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /**
     * Initialised as the test instance is built, before any test method runs, so startApp and the
     * assertions share this server.
     */
    private final StubServer server = TestEnv.server();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    /** MainActivity with a stored sid starts the service; the system then creates and starts it. */
    private ServiceController<PushService> startApp(long uid) {
        // The stored sid and uid lead MainActivity to start the push service; the uid also keys
        // the device and socket lookups on the stub server.
        UserService.setUserinfo(app, "sid" + uid, uid);
        ZlwApplication.AppStatus = 1;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records startService calls, so the test builds, creates and starts the
        // service itself with the recorded intent; this makes it run on the intent MainActivity
        // built.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void startsInForegroundAndReportsDevice() {
        ServiceController<PushService> service = startApp(11);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Device registration happens asynchronously, so the test polls the stub server until the
        // record for user 11 appears.
        TestEnv.waitFor(() -> server.device("zlw", 11) != null);
        JSONObject device = server.device("zlw", 11);
        assertEquals("android", device.getString("clientType"));
        assertEquals(Build.MODEL.toLowerCase(), device.getString("model"));
        assertEquals("1.2.0", device.getString("versionName"));
        service.destroy();
        main.destroy();
    }

    @Test
    public void deliversMessagesUntilSignout() {
        ServiceController<PushService> service = startApp(12);
        TestEnv.waitFor(() -> server.sockets("zlw", 12) == 1);
        server.send("zlw", 12, msg(null, "无路由"));
        server.send("zlw", 12, msg("/order/detail", "订单已发货"));
        server.send("zlw", 12, msg("/notice", "系统公告"));
        TestEnv.waitFor(() -> titles().contains("系统公告"));
        // After the three sends, msgcount is expected to be 1 and only the two routed titles to
        // appear as notifications; the message without a route gets none.
        assertEquals(1, KeyValueUtil.getInt("msgcount", 0));
        assertTrue(titles().contains("订单已发货"));
        assertFalse(titles().contains("无路由"));
        TestEnv.waitFor(() -> main.get().findViewById(R.id.me_dot).getVisibility() == View.VISIBLE);

        UserService.signout(app);
        // Sign-out only asks for the service to stop, and Robolectric records that request; the
        // test then destroys the service itself and waits for the server to count no sockets.
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        TestEnv.waitFor(() -> server.sockets("zlw", 12) == 0);
        main.destroy();
    }

    /**
     * Builds a push message whose content repeats its title; a null route models a message without
     * a route.
     */
    private static JSONObject msg(String route, String title) {
        JSONObject msg = new JSONObject();
        msg.put("route", route);
        msg.put("title", title);
        msg.put("content", title);
        return msg;
    }

    /**
     * Gathers the title extra of each notification posted through the shadow NotificationManager.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }
}
