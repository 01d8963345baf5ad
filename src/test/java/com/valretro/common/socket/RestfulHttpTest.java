/*
 * Robolectric tests for RestfulHttp against the test server from TestEnv. Each call records start
 * and the outcome in got through a Response whose onFailed return value decides whether the shared
 * failure toast appears. setUp installs a plain RestfulHandler, so error codes reach the base
 * handler.
 */
package com.valretro.common.socket;

import android.app.Dialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.CommonBaseActivity;
import com.zlw.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RestfulHttpTest {
    private CommonBaseActivity activity;
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(CommonBaseActivity.class).setup().get();
        RestfulHandler.setInstance(new RestfulHandler());
    }

    private Response recorder(boolean globalFail) {
        return new Response() {
            public void onStart() { got.add("start"); }
            // Success entries read as code:keys, e.g. success:[mainArray], or as code:null when no
            // data object is given.
            public void onSuccess(JSONObject data, String code) { got.add(code + ":" + (data == null ? null : data.keySet())); }
            public boolean onCached(JSONObject data) { got.add("cached"); return true; }
            public boolean onFailed() { got.add("failed"); return globalFail; }
            public void onCanceled() { got.add("canceled"); }
        };
    }

    /**
     * The wait ends after two new callbacks (start plus an outcome) or after a new toast, since
     * some outcomes only show a toast.
     */
    private void post(String path, String json, RequestConfig cfg, boolean globalFail) {
        Map<String, String> form = new HashMap<>();
        form.put("sid", "nobody");
        form.put("_json", json);
        int n = got.size(), toasts = ShadowToast.shownToastCount();
        RestfulHttp.request(activity, TestEnv.server().address() + path, form, cfg, recorder(globalFail));
        TestEnv.waitFor(() -> got.size() > n + 1 || ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void successAndCache() {
        post("/main/info/v1", "{}", new RequestConfig(), true);
        RequestConfig cfg = new RequestConfig();
        cfg.cache = true;
        post("/publish/category/info/v1", "{}", cfg, true);
        // A cached request fills cfg.cacheData. The second request, with a fresh config, must find
        // the same md5, then report cached followed by unmodifyed with the cached keys.
        String md5 = cfg.cacheData.md5;
        cfg = new RequestConfig();
        cfg.cache = true;
        post("/publish/category/info/v1", "{}", cfg, true);
        assertEquals(md5, cfg.cacheData.md5);
        assertEquals("[start, success:[mainArray], start, success:[categoryArray], start, cached, unmodifyed:[categoryArray]]",
                got.toString());
    }

    @Test
    public void codesReachHandler() {
        // Without care, the account error is only shown as a toast, so got gains just start. With
        // care set, the Response gets code failed and null data.
        post("/code/login/v1", "{\"account\":\"nobody\"}", new RequestConfig(), true);
        assertEquals("账号不存在", ShadowToast.getTextOfLatestToast());
        RequestConfig care = new RequestConfig();
        care.care = true;
        post("/code/login/v1", "{\"account\":\"nobody\"}", care, true);
        assertEquals("[start, start, failed:null]", got.toString());

        // Through handleSuccess, each listed code, including unlogin and timeout, shows exactly
        // one toast and calls nothing on the Response, since got stays at three entries.
        for (String code : new String[]{"unlogin", "timeout", "invalid", "denied", "notfound", "unsupport", "exception", "unknown"}) {
            int toasts = ShadowToast.shownToastCount();
            RestfulHttp.handleSuccess(activity, null, new RequestConfig(), JSON.parseObject("{code:'" + code + "'}"), recorder(true));
            assertEquals(code, toasts + 1, ShadowToast.shownToastCount());
        }
        assertEquals(3, got.size());
    }

    @Test
    public void failureGoesToGlobalHandler() {
        // When onFailed returns false, the global toast stays away; when it returns true, the
        // toast shows the network failure message.
        post("/no/such/v1", "{}", new RequestConfig(), false);
        assertEquals(0, ShadowToast.shownToastCount());
        post("/no/such/v1", "{}", new RequestConfig(), true);
        assertEquals("[start, failed, start, failed]", got.toString());
        assertEquals("网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void maskCancelsRequest() throws Exception {
        // The socket is bound but the test never accepts or answers on it, so both requests stay
        // pending until it closes.
        try (ServerSocket silent = new ServerSocket(0)) {
            RequestConfig cfg = new RequestConfig();
            cfg.mask = true;
            cfg.maskMsg = "加载中";
            Map<String, String> form = new HashMap<>();
            form.put("_json", "{}");
            // The first request has no mask, so the later cancel must leave it running.
            RestfulHttp.request(activity, "http://127.0.0.1:" + silent.getLocalPort() + "/other", new HashMap<>(form),
                    new RequestConfig(), recorder(false));
            RestfulHttp.request(activity, "http://127.0.0.1:" + silent.getLocalPort() + "/x", form, cfg, recorder(true));
            TestEnv.waitFor(() -> got.size() == 2);
            Dialog mask = ShadowDialog.getLatestDialog();
            assertTrue(mask.isShowing());
            // Cancelling the mask dialog cancels only the masked request, which reports canceled
            // and never failed.
            mask.cancel();
            TestEnv.waitFor(() -> got.contains("canceled"));
            assertFalse(got.contains("failed"));
        }
        // the unmasked request was not cancelled with it: it fails when the server goes away
        TestEnv.waitFor(() -> got.contains("failed"));
        assertEquals("[start, start, canceled, failed]", got.toString());
    }

    @Test
    public void testDataAnswersWithoutNetwork() {
        RequestConfig cfg = new RequestConfig();
        cfg.testData = JSON.parseObject("{code:'success',data:{a:1}}");
        // With testData, the callbacks have already run by the time request returns, so the
        // assertion needs no wait. An unmodifyed code is reported as cached and then unmodifyed.
        RestfulHttp.request(activity, "http://127.0.0.1:1/x", new HashMap<>(), cfg, recorder(true));
        cfg.testData = JSON.parseObject("{code:'unmodifyed',data:{b:1}}");
        RestfulHttp.request(activity, "http://127.0.0.1:1/x", new HashMap<>(), cfg, recorder(true));
        assertEquals("[success:[a], cached, unmodifyed:[b]]", got.toString());
    }
}
