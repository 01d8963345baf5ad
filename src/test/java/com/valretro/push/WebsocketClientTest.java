/*
 * Checks WebsocketClient's connection loop. Pointed at a local port with nothing listening, it
 * must report a connect failure that carries a cause. Once the dev server property is restored and
 * time is advanced, it must connect to the stub server. After destory it must report the close and
 * never connect again.
 */
package com.valretro.push;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.zlw.TestEnv;
import com.zlw.util.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zlwstub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsocketClientTest {

    @Test
    public void reportsFailureAndReconnectsUntilDestroyed() throws Exception {
        StubServer server = TestEnv.server();
        String live = System.getProperty("zlw.devServer");
        UserService.setUserinfo(RuntimeEnvironment.getApplication(), "s", 21);
        // Binding port 0 gets a free port from the OS; closing it at once leaves an address where
        // connects fail.
        ServerSocket free = new ServerSocket(0);
        System.setProperty("zlw.devServer", "http://127.0.0.1:" + free.getLocalPort());
        free.close();
        List<String> events = new CopyOnWriteArrayList<>();
        WebsocketClient client = new WebsocketClient(RuntimeEnvironment.getApplication(), () -> new WebsocketListener() {
            public void onSocketConnected() { events.add("connected"); }
            public void onSocketClosed(Throwable e) { events.add("closed"); }
            public void onSocketConnectFail(Throwable e) { events.add("fail " + (e != null)); }
            public void onActionEvent(JSONObject message) { }
        });
        TestEnv.waitFor(() -> events.contains("fail true"));
        // The real address is restored before the main looper is advanced 10 seconds, so a
        // scheduled retry runs against the stub server.
        System.setProperty("zlw.devServer", live);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestEnv.waitFor(() -> events.contains("connected"));
        assertEquals(1, server.sockets("zlw", 21));

        client.destory();
        TestEnv.waitFor(() -> events.contains("closed"));
        // Time is advanced again after destory so that any pending retry would run; the final
        // single "connected" event shows that none reconnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Gives the stub server time to drop the closed socket from its count before the
        // assertion.
        Thread.sleep(300);
        assertEquals(0, server.sockets("zlw", 21));
        assertEquals(1, events.stream().filter("connected"::equals).count());
    }
}
