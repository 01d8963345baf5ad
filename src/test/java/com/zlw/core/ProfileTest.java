/*
 * Checks how Profile picks its server. With the zlw.devServer property cleared it is not in dev
 * mode and uses the production address. Once TestEnv.server() has run, it is in dev mode at that
 * server's address. A posted request to a path must get its reply data back through the callback.
 */
package com.zlw.core;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.socket.Response;
import com.zlw.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void productionWithoutTheDevSettingElseTheDevServer() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The property is cleared inside try so that the finally call to TestEnv.server() runs
        // even when an assertion fails, since the checks after it need dev mode back.
        System.clearProperty("zlw.devServer");
        try {
            assertFalse(Profile.isDev(a));
            assertEquals("https://www.shop.example", Profile.getServer(a));
        } finally {
            TestEnv.server();
        }
        assertTrue(Profile.isDev(a));
        assertEquals(TestEnv.server().address(), Profile.getServer(a));
    }

    @Test
    public void httpPostsTheParamsToTheServer() {
        TestEnv.server();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject params = new JSONObject();
        params.put("version", 41);
        JSONObject[] reply = new JSONObject[1];
        Http.request(a, "/config/info/v1", params, new Response() {
            public void onSuccess(JSONObject data, String msg) {
                reply[0] = data;
            }
        });
        TestEnv.waitFor(() -> reply[0] != null);
        assertFalse(reply[0].getJSONObject("app").getBooleanValue("hasNew"));
    }
}
