/*
 * Runs each Webapp opener on a plain activity and checks the url of the intent it starts. The url
 * is the dev address, then /site, then the page path with '#' expanded to /src/index.html# and
 * query values URL-encoded. Each url must also be fetchable from the server.
 */
package com.zlw.webapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import com.valretro.common.util.KeyValueUtil;
import com.zlw.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebappTest {

    @Test
    public void openersReachTheirPages() throws Exception {
        String dev = TestEnv.server().address();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        nm.notify(1, new Notification());
        KeyValueUtil.put("msgcount", 3);
        List<Consumer<Activity>> openers = Arrays.asList(Webapp::openCar, Webapp::openQuote, x -> Webapp.openMessage(x, false),
                Webapp::openSearch, x -> Webapp.openProductList(x, 2, "电 器"), x -> Webapp.openOrder(x, "all"),
                Webapp::openSetting, Webapp::openSignup, Webapp::openAddOrg, Webapp::openOrgList,
                x -> Webapp.openImageOrder(x, 5), Webapp::openStoreList);
        // Example: "-app#/car" becomes /site-app/src/index.html#/car under the dev address, while
        // "#/setting" becomes /site/src/index.html#/setting. The space in the product name is
        // encoded as '+'.
        String[] pages = {"-app#/car", "-app#/quote", "-app#/msg_list", "-app#/search",
                "-app#/product_list?name=%E7%94%B5+%E5%99%A8&categoryId=2", "-app#/order?state=all", "#/setting",
                "#/signup", "-app#/org_add", "-app#/org_list", "-app#/order_submit?type=img&orgId=5", "-app#/store_list"};
        for (int i = 0; i < pages.length; i++) {
            openers.get(i).accept(a);
            String url = shadowOf(a).getNextStartedActivity().getStringExtra("url");
            assertEquals(dev + "/site" + pages[i].replace("#", "/src/index.html#"), url);
            new URL(url).openStream().close();
        }
        // One of the openers, by the test's expectation openMessage, must clear the notification
        // posted above and reset msgcount to 0.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, KeyValueUtil.getInt("msgcount", -1));
    }
}
