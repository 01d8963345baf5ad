/*
 * Covers WebappActivity with Page's loading shadow in place. It tests how Webapp's open methods
 * choose a dev-server URL, an installed package file or another app, and it checks the loading
 * overlay and status-bar style. It also covers reuse of a loaded WebappView by the next page of
 * the same package, back and resume events sent to the page, and the file chooser's camera,
 * gallery and cancel answers. setUp clears the WebView cache and makes a fresh launcher, so each
 * test starts with no pooled view.
 */
package com.webapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.webapp.Page;
import com.webapp.R;
import com.webapp.core.WebappContext;
import com.webapp.core.WebappView;
import com.webapp.core.WebappViewPool;
import com.zlw.TestEnv;
import com.zlw.webapp.Webapp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Loading.class)
public class WebappActivityTest {
    private String dev;
    private Activity launcher;

    @Before
    public void setUp() {
        // Keeps the stub server's address; the production test blanks the dev-server property and
        // restores it from this field.
        dev = TestEnv.server().address();
        WebappViewPool.clearWebviewCache();
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void opensDevPagesWithLoadingOverlayAndOthersInBrowser() {
        // The https address is expected to map to the dev server's src path for the same package,
        // with the fragment and query kept.
        Webapp.openWebapp(launcher, "https://www.shop.example/webapp/site-app/index.html#/car?statusbarStyle=dark");
        WebappActivity a = Page.start(launcher).get();
        assertEquals(dev + "/site-app/src/index.html#/car?statusbarStyle=dark", shadowOf(Page.Loading.last).getLastLoadedUrl());
        View loading = a.findViewById(R.id.loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("site-app", ((TextView) loading.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) loading.findViewById(R.id.icon)).getDrawable());
        // statusbarStyle=dark is expected to set the light-status-bar flag while loading; the same
        // flag is expected cleared once the page finishes.
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        assertEquals(light, a.getWindow().getDecorView().getSystemUiVisibility() & light);
        WebappView view = Page.finish();
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & light);
        // After a second the overlay must be gone from the hierarchy, not just hidden, and the
        // WebappView must be contentView's first child.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(a.findViewById(R.id.loading));
        assertSame(view, ((ViewGroup) a.findViewById(R.id.contentView)).getChildAt(0));

        // An address outside the webapp path is handed to another activity, and the scheme is
        // expected to become http.
        Webapp.openWebapp(launcher, "https://other.example/page");
        assertEquals("http://other.example/page", shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void inProductionOpensInstalledPackagesOnly() {
        // With the version list loaded and the dev-server property empty, pages resolve to files
        // under the app's files directory in webapp/site-app.
        WebappContext.loadVersionList(launcher, true);
        System.setProperty("zlw.devServer", "");
        Webapp.openOrder(launcher, "all");
        ActivityController<WebappActivity> c = Page.start(launcher);
        String files = "file://" + launcher.getFilesDir().getAbsolutePath() + "/webapp/site-app/";
        assertEquals(files + "index.html#/order?state=all", shadowOf(Page.Loading.last).getLastLoadedUrl());
        // the package's loaded view is reused by its next page, which keeps its own status-bar style
        WebappView view = Page.finish();
        // The first activity is torn down fully, so the view seen by the next page must come from
        // the pool.
        c.pause().stop().destroy();
        Webapp.openWebapp(launcher, "https://www.shop.example/webapp/site-app/index.html#/car?statusbarStyle=dark");
        WebappActivity reused = Page.start(launcher).get();
        assertSame(view, ((ViewGroup) reused.findViewById(R.id.contentView)).getChildAt(0));
        assertEquals(0, reused.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // A path outside webapp is expected to leave the app through an ACTION_VIEW intent.
        Webapp.openWebapp(launcher, "https://www.shop.example/shop/page");
        assertEquals(Intent.ACTION_VIEW, shadowOf(launcher).getNextStartedActivity().getAction());
        // Restores the dev server for later tests.
        System.setProperty("zlw.devServer", dev);
    }

    @Test
    public void backAsksThePageAndResumeTellsIt() {
        Webapp.openCar(launcher);
        ActivityController<WebappActivity> c = Page.start(launcher);
        WebappView view = Page.finish();
        c.get().onBackPressed();
        // Back is sent to the page as script. A callback value of "true" keeps the activity open,
        // while "null" lets it finish.
        assertEquals("window.plus.event._onBackPressed();", Page.js(view));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(c.get().isFinishing());
        c.pause().resume();
        assertEquals("if(window.plus){window.plus.event._onResume();}", Page.js(view));
        c.get().onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void fileChooserAnswersCameraGalleryAndCancel() {
        // Prepares a file provider for the camera case, which needs a content Uri to write the
        // shot to.
        TestEnv.freshFileProvider();
        Webapp.openCar(launcher);
        WebappActivity a = Page.start(launcher).get();
        WebappView view = Page.finish();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int[] buttons = {R.id.camera, R.id.gallery, R.id.cancel};
        // The expected answer for each button: the camera's entry is filled in from its capture
        // intent, the gallery returns the Uri it is given and cancel returns an empty Uri.
        Uri[] answers = {null, Uri.parse("content://media/1"), Uri.parse("")};
        for (int i = 0; i < 3; i++) {
            List<Uri> got = new ArrayList<>();
            // onShowFileChooser must return true, meaning the client takes the request and will
            // call back itself.
            assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> got.add(uris[0]), new Params()));
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(buttons[i]).performClick();
            shadowOf(getMainLooper()).idle();
            // Only camera and gallery start an activity; cancel answers at once.
            if (i < 2) {
                Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
                assertEquals(i == 0 ? "android.media.action.IMAGE_CAPTURE" : Intent.ACTION_GET_CONTENT, sent.getAction());
                if (i == 0) { // the camera answers without data: the page gets the shot's Uri
                    answers[0] = sent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    assertTrue(answers[0].toString().startsWith("content://com.xiezhu.zlw.fileprovider/tmp/"));
                    assertTrue((sent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
                }
                // The camera result carries no data intent, while the gallery result carries the
                // chosen Uri.
                shadowOf(a).receiveResult(sent, Activity.RESULT_OK, i == 0 ? null : new Intent().setData(answers[i]));
            }
            assertEquals(List.of(answers[i]), got);
        }
        List<Uri> got = new ArrayList<>();
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> got.add(uris[0]), new Params() {
            public String[] getAcceptTypes() { return new String[]{".pdf"}; }
        });
        assertEquals(List.of(Uri.parse("")), got); // no chooser for other types: answered at once
    }

    static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }
}
