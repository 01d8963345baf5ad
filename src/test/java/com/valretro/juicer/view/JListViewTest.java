/*
 * Exercises JListView on the main screen and inside JSwipeListView. The first test loads
 * MainActivity against the stub server and waits for the index list to fill. It then checks row
 * heights, per-row visibility, image loading, taps that start activities carrying category ids,
 * rows scrolled into view, and the contact tab's two linked lists. The second test builds a
 * JSwipeListView by hand, feeds it rows of two layouts and records the listener's bottom and
 * long-press callbacks.
 */
package com.valretro.juicer.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.ScreenUtil;
import com.zlw.R;
import com.zlw.TestEnv;
import com.zlw.activity.MainActivity;
import com.zlw.comp.JSwipeListView;
import com.zlw.core.ZlwApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JListViewTest {

    /**
     * Returns child number child of the row at adapter position position. ListView keeps only
     * on-screen rows, so the position is offset by the first visible one: position 4 with first
     * visible 2 reads getChildAt(2). This only works while that row is on screen.
     */
    private static View slot(JListView list, int position, int child) {
        return ((ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition())).getChildAt(child);
    }

    /**
     * Decodes the next started intent's URI form so that query parts such as categoryId=121 can be
     * matched as plain text; each call takes that intent off the shadow's queue.
     */
    private static String nextStarted(Activity a) {
        return Uri.decode(shadowOf(a).getNextStartedActivity().toUri(0));
    }

    /** The main tabs' lists: rows of several layouts, jheight, jvisible per row, part taps, item taps, scrolling. */
    @Test
    public void mainTabListsRenderRowsAndRouteTaps() {
        TestEnv.server();
        ZlwApplication.AppStatus = 1;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JListView index = a.findViewById(R.id.list);
        TestEnv.waitFor(() -> index.getChildCount() > 3);
        // banner, label, grid4 (4 items), grid4 (1 item), ...
        assertEquals(ScreenUtil.getScreenSize(a)[0] * 9 / 16, slot(index, 0, 0).getLayoutParams().height);
        assertEquals(View.VISIBLE, slot(index, 3, 0).getVisibility());
        assertEquals(View.GONE, slot(index, 3, 1).getVisibility());
        // The icon loads asynchronously, so the test waits for a drawable before tapping the item
        // next to it.
        ImageView icon = (ImageView) ((ViewGroup) slot(index, 2, 0)).getChildAt(0);
        TestEnv.waitFor(() -> icon.getDrawable() != null);
        // Clears earlier started activities so that nextStarted reads only the intent started by
        // this tap.
        shadowOf(a).clearNextStartedActivities();
        slot(index, 2, 1).performClick();
        assertTrue(nextStarted(a).contains("categoryId=121"));

        // rows scrolled in below are made from their own layouts and rendered
        index.scrollListBy(400);
        assertEquals("精选推荐", ((TextView) slot(index, 4, 0)).getText().toString());
        // The action bar's background is checked after the scroll against a fixed ColorDrawable
        // colour.
        assertEquals(0xff00abbe, ((ColorDrawable) a.findViewById(R.id.actionbar).getBackground()).getColor());

        a.findViewById(R.id.tab_contact).performClick();
        JListView left = a.findViewById(R.id.left), right = a.findViewById(R.id.right);
        TestEnv.waitFor(() -> left.getChildCount() == 3 && right.getChildCount() > 0);
        assertEquals(View.VISIBLE, slot(left, 0, 0).getVisibility());
        assertEquals(View.GONE, slot(left, 1, 0).getVisibility());
        // Tapping the second left row should move the visible marker from row 0 to row 1 and
        // reload the right list with that category's data.
        shadowOf(left).performItemClick(1);
        TestEnv.waitFor(() -> slot(left, 1, 0).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, slot(left, 0, 0).getVisibility());
        assertEquals("工具", right.getAdapter().getData().get(0).viewData.getString("name"));
        // label, (电钻, 扳手), (锤子, 卷尺): the second category's rows
        TestEnv.waitFor(() -> right.getChildCount() == 3);
        slot(right, 2, 1).performClick();
        assertTrue(nextStarted(a).contains("categoryId=214"));
    }

    /** JSwipeListView: type count from its attribute, long press and the bottom of the list. */
    @Test
    public void swipeListTakesTypeCountAndReportsLongPressAndBottom() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.typeCount, "2").build();
        JSwipeListView sw = new JSwipeListView(a, attrs);
        List<String> events = new ArrayList<>();
        sw.setJSwipeListListener(new JSwipeListView.JSwipeListListener() {
            public void onPullRefresh() {
            }

            public void onScrollBottom() {
                events.add("bottom");
            }

            public void onItemLongClick(View view, JSONObject item, int position) {
                events.add(item.getString("name") + position);
            }
        });
        a.setContentView(sw);
        JListView list = sw.getListView();
        list.addItem(JSON.parseObject("{label:'无人仓网点'}"), R.layout.main_bottom_label, false);
        list.addItems(JSON.parseArray("[{name:'城东'},{name:'城西'}]"), R.layout.main_bottom_item, true);
        sw.hideLoading();
        shadowOf(getMainLooper()).idle();
        // The typeCount attribute of 2 sets the adapter's view type count.
        assertEquals(2, sw.getAdapter().getViewTypeCount());

        // Child 2 is the second item (城西), after the label row at 0 and the first item at 1. A
        // press at its vertical middle should report that item with position 2.
        View row = list.getChildAt(2);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row.getTop() + row.getHeight() / 2f, 0));
        // Advancing the main looper past the long-press timeout lets the pending long press fire;
        // the extra 500 ms is margin.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
        // The bottom callback is expected before the long-press callback, and each is expected
        // exactly once.
        assertEquals(Arrays.asList("bottom", "城西2"), events);
    }
}
