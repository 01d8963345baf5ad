/*
 * Exercises reusable screens and views from a bare CommonBaseActivity host. The image viewer and
 * map screen are started through their static starters and then built as the ProxyActivity the
 * host launched; JSwipeListView is inflated directly. Helpers advance the paused main looper by
 * half a second per frame and replay touch gestures. Results are read back through Robolectric
 * shadows: started intents, the latest dialog and the latest toast.
 */
package com.zlw.comp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.juicer.proxy.ProxyActivity;
import com.zlw.R;
import com.zlw.TestEnv;
import com.zlw.core.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.*;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompTest {
    private final CommonBaseActivity host = Robolectric.buildActivity(CommonBaseActivity.class).setup().get();

    /**
     * Uses the intent the host started most recently, so each call must follow exactly one start
     * call on the host.
     */
    private ProxyActivity opened() {
        return Robolectric.buildActivity(ProxyActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Replays a one-finger vertical drag at x=10: a down at from, a move every 30 px while below
     * to, then an up at to. Event times are offset by y in ms. With from equal to to, as in the
     * viewer test, the loop sends nothing and only down and up remain, which is a tap at one
     * point.
     */
    private static void drag(View v, int from, int to) {
        frame();
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        for (int y = from + 30; y < to; y += 30) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + to, MotionEvent.ACTION_UP, 10, to, 0));
    }

    /**
     * The long press opens a dialog whose first list row is the save action; its outcome is read
     * from the latest toast.
     */
    private static void save(PhotoView image, String toast) {
        image.performLongClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(com.valretro.common.R.id.list)).getChildAt(0).performClick(); // 保存到手机
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageViewer() {
        String base = TestEnv.server().address();
        String[] urls = {base + "/img/icon1.png", base + "/img/banner2.png"};
        ImageViewActivity.startActivity(host, urls, 1);
        ProxyActivity a = opened();
        // Starting at index 1 of two urls gives "2/2", so the counter is 1-based.
        TestEnv.waitFor(() -> "2/2".equals(((TextView) a.findViewById(R.id.index)).getText().toString()));
        frame();
        assertTrue(a.findViewById(R.id.index).getWidth() > 0); // the counter is drawn
        PhotoView[] pages = new PhotoView[2];
        // Each fragment is mapped back through its imageUrl argument, so pages[i] shows urls[i]
        // whatever order the manager lists the fragments in.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            pages[Arrays.asList(urls).indexOf(f.getArguments().getString("imageUrl"))] = (PhotoView) f.getView();
        }
        // Equal lengths of the cached and served files mark the download as complete.
        File cached = new File(Constants.url2LocalImgUrl(a, urls[1])), served = new File("stubs/server/img/banner2.png");
        TestEnv.waitFor(() -> cached.length() == served.length() && pages[1].getDrawable() != null);
        assertFalse(a.findViewById(R.id.progressbar).isShown());

        // Only the second image was waited for, so saving the first is expected to report that it
        // has not been downloaded.
        save(pages[0], "图片未下载");
        save(pages[1], "成功保存到系统相册");
        // A drag from 10 to 10 is a single tap, which should close the viewer within a frame.
        drag(pages[1], 10, 10);
        frame();
        assertTrue(a.isFinishing());
    }

    @Test
    public void imageViewerTurned() {
        String url = TestEnv.server().address() + "/img/icon2.png";
        ImageViewActivity.startActivity(host, new String[]{url}, 0);
        org.robolectric.android.controller.ActivityController<ProxyActivity> c =
                Robolectric.buildActivity(ProxyActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        TestEnv.waitFor(() -> new File(Constants.url2LocalImgUrl(host, url)).length() == new File("stubs/server/img/icon2.png").length());
        c.recreate(); // the turned viewer shows the image in the page it shows
        PhotoView page = (PhotoView) c.get().getSupportFragmentManager().getFragments().get(0).getView();
        TestEnv.waitFor(() -> page.isShown() && page.getDrawable() != null);
    }

    @Test
    public void mapListsPlacesAndNavigatesWithTheMapApp() {
        MapViewActivity.startActivity(host, Arrays.asList(new MapViewActivity.Location("城东无人仓", 30.27, 120.15),
                new MapViewActivity.Location("城西无人仓", 30.28, 120.11)));
        ProxyActivity a = opened();
        ListView list = a.findViewById(R.id.list);
        assertTrue(list.getCount() == 2 && "城西无人仓".equals(list.getItemAtPosition(1)));
        shadowOf(list).performItemClick(1);
        // With no map app installed, a toast asks for one. Once a package with that name is
        // installed, the same click starts navigation carrying the place's name and coordinates,
        // and the screen finishes.
        assertEquals("请安装地图软件", ShadowToast.getTextOfLatestToast());

        PackageInfo map = new PackageInfo();
        map.packageName = "com.autonavi.minimap";
        shadowOf(a.getPackageManager()).installPackage(map);
        shadowOf(list).performItemClick(1);
        Intent nav = shadowOf(a).getNextStartedActivity();
        assertTrue(nav.getDataString().contains("poiname=城西无人仓&lat=30.28&lon=120.11"));
        assertTrue(a.isFinishing());
    }

    /** No app screen places a JSwipeListView: a minimal inflation with its attribute. */
    @Test
    public void swipeListLoadingEmptyPullAndMore() {
        List<String> calls = new ArrayList<>();
        JSwipeListView v = new JSwipeListView(host, Robolectric.buildAttributeSet().addAttribute(R.attr.typeCount, "2").build());
        host.setContentView(v);
        v.setJSwipeListListener(new JSwipeListView.JSwipeListListener() {
            public void onPullRefresh() { calls.add("refresh"); }
            public void onScrollBottom() { calls.add("more"); }
        });
        assertEquals(2, v.getAdapter().getViewTypeCount());
        ViewGroup loading = (ViewGroup) v.getChildAt(0);
        SwipeRefreshLayout swipe = v.findViewById(R.id.swipe);
        View empty = v.findViewById(R.id.empty);
        // While loading, the wrapper holds three children and hides the swipe layout. hideLoading
        // leaves two children, and with no rows the empty view shows.
        assertTrue(loading.getChildCount() == 3 && !swipe.isShown());
        v.hideLoading();
        assertTrue(loading.getChildCount() == 2 && swipe.isShown() && empty.isShown());
        v.showLoading();
        assertEquals(3, loading.getChildCount());
        v.hideLoading();

        drag(swipe, 50, 450);
        for (int i = 0; i < 3; i++) { // the spinner's animation runs as it is drawn
            // draw takes its time from the attach info's mDrawingTime, so setting it to now before
            // each draw moves the spinner animation forward.
            ReflectionHelpers.setField(ReflectionHelpers.getField(v, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
            frame();
        }
        assertEquals("[refresh]", calls.toString());

        // With one row the list is already at its bottom, so the data change should report
        // onScrollBottom.
        v.getListView().addItem(new JSONObject(), R.layout.main_category_right_label, true);
        frame();
        v.getAdapter().notifyDataSetChanged();
        frame();
        assertEquals("[refresh, more]", calls.toString()); // once until hideLoading
        v.hideLoading();
        assertFalse(swipe.isRefreshing() || empty.isShown());
        v.getAdapter().notifyDataSetChanged();
        frame();
        assertEquals("[refresh, more, more]", calls.toString());
    }
}
