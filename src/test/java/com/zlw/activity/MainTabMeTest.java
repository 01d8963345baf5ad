/*
 * Tests the me tab of MainActivity, from an expired session through to a signed-in account. With
 * the stored sid "expired", opening the tab clears the sid and starts sign-in. Coming back
 * unsigned, a second tap starts sign-in again. After sign-in, the profile shows, each entry opens
 * its page, and customer service dials a number. The image order entry depends on the account: the
 * first goes straight to an order page, the second picks from a list, and the third gets a prompt
 * that leads to adding an organization.
 */
package com.zlw.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zlw.R;
import com.zlw.TestEnv;
import com.zlw.util.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.zlw.activity.MainActivityTest.main;
import static com.zlw.activity.MainActivityTest.next;
import static com.zlw.activity.MainActivityTest.page;
import static com.zlw.activity.MainActivityTest.signin;
import static com.zlw.activity.MainActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainTabMeTest {

    static View dialog(int id) {
        // Waits until the most recent dialog holds a view with that id, then returns that view.
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void meTabProfileEntriesImageOrderAndExpiredSession() throws Exception {
        UserService.setUserinfo(RuntimeEnvironment.getApplication(), "expired", 1);
        ActivityController<MainActivity> c = main();
        MainActivity a = c.get();
        a.findViewById(R.id.tab_me).performClick();
        // the expired session ends in sign-in; back from it unsigned, the tab is not left covered
        TestEnv.waitFor(() -> UserService.getSid(a) == null);
        assertEquals(SigninActivity.class.getName(), next().getStringExtra("proxyClass"));
        // Pausing and resuming stands for coming back from the sign-in screen.
        c.pause().resume();
        assertEquals(1, ((ViewGroup) tab(a, MainTabMe.class).getView().findViewById(R.id.loading)).getChildCount());
        a.findViewById(R.id.tab_me).performClick();
        assertEquals(SigninActivity.class.getName(), next().getStringExtra("proxyClass"));

        signin("13800000000");
        c.pause().resume(); // back from sign-in on the me tab
        View v = tab(a, MainTabMe.class).getView();
        TestEnv.waitFor(() -> v.findViewById(R.id.profile).getVisibility() == View.VISIBLE);
        assertEquals("张三", ((TextView) v.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.signin).getVisibility());

        // ids and pages are paired by index, so both arrays must keep the same length and order.
        int[] ids = {R.id.setting, R.id.order_all, R.id.order_unpay, R.id.order_done, R.id.message, R.id.orgList,
                R.id.storeList, R.id.baizhu, R.id.imageOrder};
        String[] pages = {"#/setting", "#/order?state=all", "#/order?state=unpay", "#/order?state=done", "#/msg_list",
                "#/org_list", "#/store_list", "#/baizhu", "#/order_submit?type=img&orgId=101"};
        for (int i = 0; i < ids.length; i++) {
            v.findViewById(ids[i]).performClick();
            assertTrue(pages[i], page().endsWith(pages[i]));
        }
        v.findViewById(R.id.customerService).performClick();
        assertEquals("tel:400-800-1234", next().getDataString());

        // Signing in as another account changes what the image order entry does without reopening
        // the tab.
        signin("13900000000");
        v.findViewById(R.id.imageOrder).performClick();
        ((ViewGroup) dialog(R.id.list)).getChildAt(1).performClick();
        assertTrue(page().endsWith("orgId=202"));
        signin("13700000000");
        v.findViewById(R.id.imageOrder).performClick();
        // This account gets a dialog with an ok button, which leads to the org_add page.
        dialog(R.id.ok).performClick();
        assertTrue(page().endsWith("#/org_add"));
    }
}
