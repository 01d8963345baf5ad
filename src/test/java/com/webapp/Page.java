/*
 * Plays the browser's side for the webapp tests. A WebView shadow remembers the last WebView that
 * loaded a URL. Static helpers launch WebappActivity from a launcher's recorded intent, fire
 * onPageFinished on that WebView, invoke the PlusNative bridge by reflection and read the last
 * evaluated JavaScript. Tests use them in the order open, start, finish, then call and js.
 */
package com.webapp;

import android.app.Activity;
import android.webkit.WebView;

import com.webapp.activity.WebappActivity;
import com.webapp.core.WebappView;
import com.zlw.TestEnv;
import com.zlw.webapp.Webapp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/** Plays the page's part in the webapp tests (with @Config(shadows = Page.Loading.class)). */
public class Page {

    @Implements(WebView.class)
    public static class Loading extends ShadowWebView {
        /**
         * Static, so it outlives one activity and is overwritten by every loadUrl; finish acts on
         * whichever WebView loaded last.
         */
        public static WebView last;
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Calling super keeps ShadowWebView's record of the URL, so getLastLoadedUrl still
            // answers.
            super.loadUrl(url);
            last = real;
        }
    }

    public static ActivityController<WebappActivity> start(Activity launcher) {
        // Consumes the launcher's next started intent, so it must follow the Webapp call that
        // started WebappActivity.
        return Robolectric.buildActivity(WebappActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    public static WebappView finish() {
        WebView view = Loading.last;
        // Calls the page-finished hook that a real WebView would call after loading, with its
        // current URL. The cast requires that the last loader was a WebappView.
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        return (WebappView) view;
    }

    /** A dev page opened as the app opens it, loaded. Loading.last: the WebView that last loaded a URL. */
    public static WebappView openCar() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TestEnv.server();
        Webapp.openCar(launcher);
        start(launcher);
        return finish();
    }

    /** Calls the bridge as the page's script does. */
    public static void call(WebView view, String name, String params, String callback) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("PlusNative");
        Method run = bridge.getClass().getMethod("run", String.class, String.class, String.class);
        // setAccessible lets run be invoked even when the bridge's class is not public.
        run.setAccessible(true);
        run.invoke(bridge, name, params, callback);
        TestEnv.waitFor(() -> true);
    }

    public static String js(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }
}
