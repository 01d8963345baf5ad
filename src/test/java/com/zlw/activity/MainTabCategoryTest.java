/*
 * Tests the MainTabCategory fragment on its own, hosted in a plain CommonBaseActivity and filled
 * from the stub server by refresh(). The left list holds three categories with the first one
 * selected. The right list shows a banner and then label and product rows for the selected
 * category. Picking the second category moves the text into a different left slot and reloads the
 * right side. Clicking a product opens its product list, while clicking an empty slot opens
 * nothing.
 */
package com.zlw.activity;

import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.juicer.view.JListView;
import com.zlw.R;
import com.zlw.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTabCategoryTest {

    /** A row's texts by slot ("" when hidden). */
    private static String row(JListView list, int i) {
        // Idles briefly so pending layout and rebinding are applied before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup g = (ViewGroup) list.getChildAt(i);
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < g.getChildCount(); k++) {
            View v = g.getChildAt(k);
            // A slot is either a TextView or a group whose first child is one. Each slot adds its
            // text, or nothing when hidden, and then a bar, so two slots with only the first shown
            // read "x||".
            TextView t = (TextView) (v instanceof TextView ? v : ((ViewGroup) v).getChildAt(0));
            s.append(t.isShown() ? t.getText() : "").append('|');
        }
        return s.toString();
    }

    @Test
    public void categoriesBannerRowsAndProductList() {
        TestEnv.server();
        CommonBaseActivity a = Robolectric.buildActivity(CommonBaseActivity.class).setup().get();
        MainTabCategory tab = (MainTabCategory) MainTabCategory.newInstance();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        tab.refresh(a);

        JListView left = a.findViewById(R.id.left), right = a.findViewById(R.id.right);
        TestEnv.waitFor(() -> left.getAdapter().getCount() == 3);
        assertEquals("建材||", row(left, 0)); // selected
        assertEquals(5, right.getAdapter().getCount()); // banner, label, row, label, row
        ViewGroup banner = (ViewGroup) ((ViewGroup) right.getChildAt(0)).getChildAt(0);
        assertEquals(2, banner.getChildCount());
        // The banner's measured height must equal the bannerHeight value carried in the row's
        // data.
        assertEquals(right.getAdapter().getItem(0).viewData.getIntValue("bannerHeight"), banner.getHeight());
        assertEquals("水泥砂浆|", row(right, 1));
        assertEquals("水泥|砂浆|石膏|", row(right, 2));

        left.performItemClick(left.getChildAt(1), 1, 1);
        // Selected and unselected rows show the name in different slots, so the old selection now
        // reads in the second slot.
        assertEquals("|建材|", row(left, 0));
        assertEquals("五金||", row(left, 1));
        assertEquals("电钻|扳手|锤子|", row(right, 2));
        assertEquals("卷尺|||", row(right, 3));
        assertEquals(1, ((ViewGroup) ((ViewGroup) right.getChildAt(0)).getChildAt(0)).getChildCount()); // 五金's one slide
        ViewGroup last = (ViewGroup) right.getChildAt(3);
        last.getChildAt(1).performClick(); // an empty slot
        assertNull(shadowOf(a).getNextStartedActivity());
        last.getChildAt(0).performClick();
        String url = Uri.decode(shadowOf(a).getNextStartedActivity().toUri(0));
        assertTrue(url, url.contains("product_list?name=%E5%8D%B7%E5%B0%BA&categoryId=214"));
    }
}
