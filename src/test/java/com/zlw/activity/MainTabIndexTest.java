/*
 * Tests the home tab of MainActivity against the stub server. It covers the ten rows, what
 * clicking cells opens, the action bar color as the list scrolls, and the search and cart buttons.
 * Cells open either a webapp page or, for an outside address, a VIEW intent. With the dev setting
 * pointed at a closed port, a new activity still shows ten rows, taken from the copy stored by the
 * first start.
 */
package com.zlw.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.valretro.juicer.view.JListView;
import com.zlw.R;
import com.zlw.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zlw.activity.MainActivityTest.main;
import static com.zlw.activity.MainActivityTest.next;
import static com.zlw.activity.MainActivityTest.page;
import static com.zlw.activity.MainActivityTest.row;
import static com.zlw.activity.MainActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainTabIndexTest {

    @Test
    public void homeRowsCellsActionBarSearchCartAndStoredCopy() {
        MainActivity a = main().get();
        View v = tab(a, MainTabIndex.class).getView();
        JListView list = v.findViewById(R.id.list);
        // banner, label, grid4 4+1, label, grid2 2+1, label, list 2
        TestEnv.waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals(2, ((ViewGroup) v.findViewById(R.id.loading)).getChildCount()); // no loading overlay left

        ((ViewGroup) row(list, 2)).getChildAt(1).performClick();
        assertEquals(TestEnv.server().address() + "/site-app/src/index.html#/product_list?categoryId=121", page());
        ((ViewGroup) row(list, 3)).getChildAt(0).performClick();
        Intent web = next();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.shop.example/", web.getDataString());
        ((ViewGroup) row(list, 9)).getChildAt(0).performClick();
        assertTrue(page().endsWith("#/product_list?categoryId=2"));

        View actionbar = v.findViewById(R.id.actionbar);
        // While the list is scrolled down to row 9, the bar has a solid color; back at the top it
        // has a different kind of background.
        assertEquals(Color.parseColor("#00abbe"), ((ColorDrawable) actionbar.getBackground()).getColor());
        row(list, 0);
        assertFalse(actionbar.getBackground() instanceof ColorDrawable);

        v.findViewById(R.id.search).performClick();
        assertTrue(page().endsWith("#/search"));
        v.findViewById(R.id.car).performClick();
        assertTrue(page().endsWith("#/car"));

        // next start without a reachable server: the stored copy
        System.setProperty("zlw.devServer", "http://127.0.0.1:1");
        try {
            MainActivity b = MainActivityTest.start().get();
            assertEquals(10, ((JListView) tab(b, MainTabIndex.class).getView().findViewById(R.id.list)).getAdapter().getCount());
        } finally {
            // Points the dev setting back at the stub server whatever the outcome, since the
            // setting is a JVM-wide system property that other tests read.
            TestEnv.server();
        }
    }
}
