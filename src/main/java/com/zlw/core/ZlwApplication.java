/*
 * Application entry that, once per process, sets up stored key-values, the REST handler, the
 * webapp bridge and push registration. It then tracks started activities and posts a
 * RunningStatusChange on EventBus whenever the app moves between foreground and background.
 * launchTime records when this process's Application was created.
 */
package com.zlw.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valretro.common.socket.RestfulHandler;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.push.PushClient;
import com.webapp.bridge.PlusNative;
import com.webapp.core.WebappContext;
import com.zlw.webapp.ZlwPlusNative;
import com.zlw.webapp.ZlwWebappSpi;

import org.greenrobot.eventbus.EventBus;

public class ZlwApplication extends Application {

    /** 1: started through WelcomeActivity */
    public static int AppStatus = 0;
    public static long launchTime;

    private static final String MI_APP_ID = "2882303761500000000";
    private static final String MI_APP_KEY = "5500000000000";

    /**
     * Counts activities that are started and not yet stopped. It reaches zero only when no
     * activity is started.
     */
    private int startedCount;
    private boolean background;

    @Override
    public void onCreate() {
        super.onCreate();
        launchTime = System.currentTimeMillis();
        KeyValueUtil.init(this);
        RestfulHandler.setInstance(new ZlwRestfulHandler());
        WebappContext.setWebappSpi(new ZlwWebappSpi(this));
        PlusNative.initInvoker(new ZlwPlusNative(), ZlwPlusNative.class);
        PushClient.registerPush(this, ZlwMessageReceiver.class, MI_APP_ID, MI_APP_KEY);

        // 前后台切换: the last started activity stopped, or one started again after that
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                // This posts only on a return from the background. The first start at launch finds
                // background false and posts nothing, while a later start after the count fell to
                // 0 posts false.
                if (startedCount++ == 0 && background) {
                    post(background = false);
                }
            }

            public void onActivityStopped(Activity activity) {
                // Example: with two started activities, stopping one leaves 1 and posts nothing,
                // and stopping the other leaves 0 and posts true.
                if (--startedCount == 0) {
                    post(background = true);
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private static void post(boolean isBackgroundRunning) {
        EventSystem.RunningStatusChange change = new EventSystem.RunningStatusChange();
        change.isBackgroundRunning = isBackgroundRunning;
        EventBus.getDefault().post(change);
    }
}
