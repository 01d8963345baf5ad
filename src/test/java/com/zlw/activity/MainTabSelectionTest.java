/*
 * Tests the selection tab, which has a left category list and a right list of products laid out
 * two to a row. left() switches to the tab and waits for three categories. Selecting the second
 * category moves the marker view from row 0 to row 1 and cuts the right list to three rows. The
 * last step edits the cached reply for the category request and checks that a fresh start shows
 * the edited name.
 */
package com.zlw.activity;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.socket.Cache;
import com.valretro.juicer.view.JListView;
import com.zlw.R;
import com.zlw.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

import static com.zlw.activity.MainActivityTest.main;
import static com.zlw.activity.MainActivityTest.page;
import static com.zlw.activity.MainActivityTest.row;
import static com.zlw.activity.MainActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainTabSelectionTest {

    static JListView left(MainActivity a) {
        a.findViewById(R.id.tab_contact).performClick();
        JListView left = tab(a, MainTabSelection.class).getView().findViewById(R.id.left);
        TestEnv.waitFor(() -> left.getAdapter().getCount() == 3);
        return left;
    }

    @Test
    public void categoriesLeftProductsRightInTwosAndReplyCachedByMd5() throws Exception {
        MainActivity a = main().get();
        JListView left = left(a), right = tab(a, MainTabSelection.class).getView().findViewById(R.id.right);
        // 水泥砂浆 (水泥 砂浆) (石膏) 钢材 (钢筋 螺纹钢)
        assertEquals(5, right.getAdapter().getCount());

        left.performItemClick(row(left, 1), 1, 1);
        assertEquals(View.GONE, ((ViewGroup) row(left, 0)).getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, ((ViewGroup) row(left, 1)).getChildAt(0).getVisibility());
        assertEquals(3, right.getAdapter().getCount());
        ((ViewGroup) row(right, 2)).getChildAt(1).performClick();
        assertTrue(page().endsWith("#/product_list?name=" + URLEncoder.encode("卷尺", "UTF-8") + "&categoryId=214"));

        // the next start sends the stored md5 and is answered from the stored copy
        JSONObject key = new JSONObject();
        // The cache key is the JSON of the request url and its _json body, and it must match what
        // the tab sends or the lookup finds nothing.
        key.put("url", TestEnv.server().address() + "/publish/category/info/v1");
        key.put("_json", "{}");
        Cache c = Cache.get(a, key.toJSONString());
        c.data.getJSONArray("categoryArray").getJSONObject(0).put("name", "缓存");
        Cache.put(a, c.key, c.md5, c.data);
        // Only the cached copy holds this name, so seeing it proves the reply came from the cache.
        assertEquals("缓存", left(main().get()).getAdapter().getItem(0).viewData.getString("name"));
    }
}
