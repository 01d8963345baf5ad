/*
 * Builds addresses of the hash-routed web pages and opens them in WebappActivity. Each open method
 * adds a route, and sometimes query parameters, to one of two base pages. It then goes through
 * openWebapp, which rewrites the address with wrapWebappUrl when Profile reports a development
 * build, and starts the page either in a new task or from the calling activity.
 */
package com.zlw.webapp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.StringUtil;
import com.webapp.activity.WebappActivity;
import com.zlw.core.Profile;

public class Webapp {

    /**
     * Everything after "#/" is the page's route, so query parameters added by the open methods sit
     * inside the fragment and are read by the page, not the server.
     */
    private static final String HostZlw = "https://www.shop.example/webapp/site/index.html#/";
    private static final String HostZlwApp = "https://www.shop.example/webapp/site-app/index.html#/";

    public static String getWebappPackageUrl(Context context) {
        if (Profile.isDev(context)) {
            return wrapWebappUrl(context, "https://www.shop.example/webapp/package.json");
        }
        return "https://www.shop.example/webapp/package.json";
    }

    public static void openCar(Activity activity) {
        openWebapp(activity, HostZlwApp + "car");
    }

    public static void openQuote(Activity activity) {
        openWebapp(activity, HostZlwApp + "quote");
    }

    /**
     * Clears every notification and resets the stored "msgcount" to 0 before opening the message
     * list; it takes a Context so it can run where no Activity is at hand when newTask is true.
     */
    public static void openMessage(Context context, boolean newTask) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        KeyValueUtil.put("msgcount", 0);
        openWebapp(context, HostZlwApp + "msg_list", newTask);
    }

    public static void openSearch(Activity activity) {
        openWebapp(activity, HostZlwApp + "search");
    }

    /**
     * The name is passed through StringUtil.urlEncode so spaces or "&" cannot break the query,
     * while categoryId is appended as a plain decimal number.
     */
    public static void openProductList(Activity activity, long categoryId, String name) {
        openWebapp(activity, HostZlwApp + "product_list?name=" + StringUtil.urlEncode(name) + "&categoryId=" + categoryId);
    }

    public static void openOrder(Activity activity, String state) {
        openWebapp(activity, HostZlwApp + "order?state=" + StringUtil.urlEncode(state));
    }

    public static void openSetting(Activity activity) {
        openWebapp(activity, HostZlw + "setting");
    }

    public static void openSignup(Activity activity) {
        openWebapp(activity, HostZlw + "signup");
    }

    public static void openAddOrg(Activity activity) {
        openWebapp(activity, HostZlwApp + "org_add");
    }

    public static void openImageOrder(Activity activity, long orgId) {
        openWebapp(activity, HostZlwApp + "order_submit?type=img&orgId=" + orgId);
    }

    public static void openOrgList(Activity activity) {
        openWebapp(activity, HostZlwApp + "org_list");
    }

    public static void openStoreList(Activity activity) {
        openWebapp(activity, HostZlwApp + "store_list");
    }

    /**
     * When newTask is false the context is cast to Activity, so callers without an Activity must
     * pass true.
     */
    public static void openWebapp(Context context, String url, boolean newTask) {
        url = wrapWebappUrl(context, url);

        if(newTask) {
            WebappActivity.openUrlNewTask(context, url);
        } else {
            WebappActivity.openUrl((Activity)context, url);
        }
    }

    public static void openWebapp(Activity activity, String url) {
        openWebapp(activity, url, false);
    }

    private static String wrapWebappUrl(Context context, String url) {
        return Profile.isDev(context)? url
                .replace("https://", "http://")
                .replace("www.shop.example", Profile.getDevServer().replace("http://", ""))
                .replace("index.html", "src/index.html")
                .replace("/webapp", "")
                : url;
    }

}
