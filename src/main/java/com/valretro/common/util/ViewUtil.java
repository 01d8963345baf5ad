/*
 * Fades a view out by calling AnimUtil.fadeOut with a fixed duration argument of 400 and the
 * caller's listener.
 */
package com.valretro.common.util;

import android.view.View;
import android.view.animation.Animation;

public class ViewUtil {

    /**
     * 渐隐
     */
    public static void fadeOut(View view, Animation.AnimationListener listener) {
        AnimUtil.fadeOut(view, 400, listener);
    }
}
