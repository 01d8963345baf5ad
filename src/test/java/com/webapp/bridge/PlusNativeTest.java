/*
 * Calls the PlusNative bridge as page script would, on a dev page that setUp opens fresh. It
 * checks the JavaScript sent back or the Android action taken. The first test covers storage,
 * clipboard, the HTTP relay, toasts, intents, orientation, scroll style, the render-fail reload
 * view, broadcasts, and opening and closing pages. The second answers each dialog the bridge shows
 * and checks its dismiss callback.
 */
package com.webapp.bridge;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valretro.common.util.PixUtil;
import com.sun.net.httpserver.HttpServer;
import com.webapp.Page;
import com.webapp.R;
import com.webapp.activity.WebappActivity;
import com.webapp.core.WebappView;
import com.zlw.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Loading.class)
public class PlusNativeTest {
    private WebappView view;
    private WebappActivity a;

    @Before
    public void setUp() {
        view = Page.openCar();
        a = view.getActivity();
    }

    /**
     * Every call passes the same callback template with a ${data} placeholder and returns the last
     * evaluated script. For example, getCacheItem on the stored "a b" gives cb('a%20b').
     */
    private String call(String name, String params) throws Exception {
        Page.call(view, name, params, "cb('${data}')");
        return Page.js(view);
    }

    @Test
    public void answersThroughCallbacksAndActs() throws Exception {
        call("setCacheItem", "{key:'k',value:'a b'}");
        // The value returns URL-encoded, so the space becomes %20.
        assertEquals("cb('a%20b')", call("getCacheItem", "{key:'k'}"));
        call("copy2Clickboard", "{text:'t'}");
        assertEquals("cb('t')", call("getClickboard", null));
        // Any run of digits is accepted, since the height depends on the emulated display.
        assertTrue(call("getStatusbarHeight", null).matches("cb\\('\\d+'\\)"));
        for (String path : new String[]{"/config/info/v1", "/nope"}) {
            // protocol is itself a JSON string nested in params. A known path should answer with a
            // success body through _onResponse and an unknown one should reach _onError, both
            // tagged with requestId r.
            call("httpRequest", "{requestId:'r',protocol:\"{url:'" + TestEnv.server().address() + path + "',param:{version:1}}\"}");
            TestEnv.waitFor(() -> Page.js(view).contains(path.equals("/nope") ? "_onError(\"r\"" : "_onResponse(\"r\", {\"code\":\"success\""));
        }
        // a request without param, answered with plain text: the text reaches the page as a string
        HttpServer text = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        text.createContext("/", x -> { x.sendResponseHeaders(200, 2); x.getResponseBody().write("ok".getBytes()); x.close(); });
        text.start();
        call("httpRequest", "{requestId:'r',protocol:\"{url:'http://127.0.0.1:" + text.getAddress().getPort() + "/t'}\"}");
        TestEnv.waitFor(() -> "window.plus.http._onResponse(\"r\", \"ok\");".equals(Page.js(view)));
        text.stop(0);
        call("toast", "{msg:'hi'}");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        // With no app able to open weixin:, the bridge toasts a message that names the app given
        // in params.
        call("broadcastSystemUrl", "{url:'weixin://x',app:'微信'}");
        assertEquals("请安装微信或升级到最新版微信", ShadowToast.getTextOfLatestToast());
        call("openDialer", "{phone:'10086'}");
        assertEquals("tel:10086", shadowOf(a).getNextStartedActivity().getDataString());
        call("openSms", "{mobile:'10086',content:'c'}");
        Intent sms = shadowOf(a).getNextStartedActivity();
        // The data string and the sms_body extra are joined so that one assertion checks both.
        assertEquals("smsto:10086 c", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
        call("lock", "{orientation:'landscape-primary'}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        call("setScrollbarStyle", "{visible:false,paddingTop:10,paddingBottom:20}");
        assertFalse(view.isVerticalScrollBarEnabled());
        // The bottom padding of 20 is in dp, so it is compared after dip2px.
        assertEquals(PixUtil.dip2px(a, 20), view.getPaddingBottom());
        call("onRenderFail", null);
        // After onRenderFail, tapping the view's first child must reload the WebView exactly once.
        view.getChildAt(0).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        call("broadcast", "{msg:'{\"a\":1}'}");
        TestEnv.waitFor(() -> Page.js(view).contains("_onBroadcastReceive('{\"a\":1}')"));
        String url = TestEnv.server().address() + "/site/src/index.html#/x";
        // closeSelf should start a new WebappActivity carrying the url extra and finish the
        // current one.
        call("open", "{url:'" + url + "',closeSelf:true}");
        assertEquals(url, shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        assertTrue(a.isFinishing());
        // A fresh page is opened because the previous activity is finishing, so close is tested on
        // a live one.
        view = Page.openCar();
        call("close", null);
        assertTrue(view.getActivity().isFinishing());
    }

    @Test
    public void dialogsAnswerThePage() throws Exception {
        // Each row holds the bridge method, its params and the expected callback after
        // window.plus.dialog. The input row expects the typed apostrophe escaped as \', and the
        // datepicker row expects the current month.
        String[][] cases = {
                {"alert", "{msg:'m',button:'好'}", "_onAlertDismiss();"},
                {"confirm", "{msg:'m',leftButton:'否',rightButton:'是'}", "_onConfirmDismiss(true);"},
                {"input", "{msg:'m',type:'string',button:'好'}", "_onInputDismiss('it\\'s')"},
                {"datepicker", "{type:'month',format:'yyyy-MM'}", "_onDateSelect('" + new SimpleDateFormat("yyyy-MM").format(new Date()) + "')"},
                {"list", "{msg:'m',options:['a','b']}", "_onListItemSelected(1);"}};
        for (String[] c : cases) {
            call(c[0], c[1]);
            View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            if (c[0].equals("input")) {
                ((EditText) root.findViewById(R.id.input)).setText("it's");
            }
            (c[0].equals("list") ? ((ViewGroup) root.findViewById(R.id.list)).getChildAt(1) : root.findViewById(R.id.ok)).performClick();
            TestEnv.waitFor(() -> ("window.plus.dialog." + c[2]).equals(Page.js(view)));
        }
    }
}
