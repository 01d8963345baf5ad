package com.valretro.common.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 在UI线程执行
 */
public class HandlerUtil {
    private static Handler handler;

    public static void init() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Skipped when the activity is null, finishing or destroyed (also when it is by the time the
     * posted call runs).
     */
    public static void updateUI(final Activity activity, final Handle handle) {
        init();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    handle.updateUI();
                }
            }
        });
    }

    public interface Handle {
        void updateUI(Object... args);
    }
}
