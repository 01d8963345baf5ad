/*
 * Tests the bottom sheet of MainActivity for a signed-in account. open() clicks the open button,
 * runs pending fragment transactions, checks that the container is visible and the close button is
 * animating, and returns the sheet's list. The test checks the six rows, that a heading row
 * ignores taps, that rows open a warehouse page or the map screen, and that closing removes the
 * sheet fragment and hides the container. It also checks that reopening shows the six rows at
 * once.
 */
package com.zlw.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valretro.juicer.view.JListView;
import com.zlw.R;
import com.zlw.TestEnv;
import com.zlw.comp.MapViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.zlw.activity.MainActivityTest.main;
import static com.zlw.activity.MainActivityTest.next;
import static com.zlw.activity.MainActivityTest.page;
import static com.zlw.activity.MainActivityTest.row;
import static com.zlw.activity.MainActivityTest.signin;
import static com.zlw.activity.MainActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainBottomTest {

    static JListView open(MainActivity a) {
        a.findViewById(R.id.openBottom).performClick();
        // Runs the add right away so the MainBottom fragment and its view exist for the lookups
        // below.
        a.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragmentContainer).getVisibility());
        View v = tab(a, MainBottom.class).getView();
        assertNotNull(v.findViewById(R.id.close).getAnimation());
        return v.findViewById(R.id.list);
    }

    @Test
    public void sheetListsMyAndAllWarehousesOpensRowsAndMapStoredCopyFirst() throws Exception {
        signin("13800000000");
        MainActivity a = main().get();
        JListView list = open(a);
        // 我的无人仓, 城东, 无人仓网点(3), 城东 城西 滨江
        TestEnv.waitFor(() -> list.getAdapter().getCount() == 6);
        assertEquals("无人仓网点(3)", list.getAdapter().getItem(2).viewData.getString("label"));
        View heading = row(list, 2);
        long t = SystemClock.uptimeMillis();
        float y = heading.getTop() + heading.getHeight() / 2f;
        // A real down and up pair is dispatched instead of performItemClick, so the list's own
        // touch handling decides whether the heading reacts.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a heading takes no item click
        assertNull(shadowOf(a).getNextStartedActivity());
        // Row 4 is the second warehouse under the all-warehouses heading, whose page is expected
        // to end with swId=2.
        list.performItemClick(row(list, 4), 4, 4);
        assertTrue(page().endsWith("#/sw?swId=2"));
        ((ViewGroup) row(list, 5)).getChildAt(1).performClick();
        assertEquals(MapViewActivity.class.getName(), next().getStringExtra("proxyClass"));

        a.findViewById(R.id.close).performClick();
        // Idles a full second so the closing animation can finish before the container's
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, a.findViewById(R.id.fragmentContainer).getVisibility());
        assertNull(tab(a, MainBottom.class));

        // The count is read without waiting, so the reopened sheet must have its six rows at once.
        assertEquals(6, open(a).getAdapter().getCount());
    }
}
