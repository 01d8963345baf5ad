/*
 * Runs one-shot view animations: fading a view from transparent to opaque or back, or playing an
 * animation loaded from a resource ID. The shorter fade overloads hand off to the full versions
 * with fillAfter true, and the one-argument forms also use 400 ms and no listener. A listener is
 * attached only when one is given.
 */
package com.valretro.common.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimUtil {

    /**
     * 渐显
     */
    public static void fadeIn(View target, int duration, boolean fillAfte, Animation.AnimationListener listener) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(duration);
        // With fillAfter true the view keeps the end alpha after the animation finishes; with
        // false it snaps back to its own alpha.
        alphaAnimation.setFillAfter(fillAfte);
        if (listener != null) {
            alphaAnimation.setAnimationListener(listener);
        }
        target.startAnimation(alphaAnimation);
    }

    public static void fadeIn(View target, int duration, Animation.AnimationListener listener) {
        fadeIn(target, duration, true, listener);
    }

    public static void fadeIn(View target) {
        fadeIn(target, 400, null);
    }

    /**
     * 渐隐
     */
    public static void fadeOut(View target, int duration, boolean fillAfte, Animation.AnimationListener listener) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(duration);
        // The view's visibility is never touched, so after fading out it is invisible but still
        // takes its layout space and can still receive touches.
        alphaAnimation.setFillAfter(fillAfte);
        if (listener != null) {
            alphaAnimation.setAnimationListener(listener);
        }
        target.startAnimation(alphaAnimation);
    }

    public static void fadeOut(View target, int duration, Animation.AnimationListener listener) {
        fadeOut(target, duration, true, listener);
    }

    public static void fadeOut(View target) {
        fadeOut(target, 400, null);
    }

    /**
     * 执行动画
     */
    public static void anim(View target, int resAnimId, Animation.AnimationListener listener) {
        // The resource is resolved through the target view's own context.
        Animation animation = AnimationUtils.loadAnimation(target.getContext(), resAnimId);

        if (listener != null) {
            animation.setAnimationListener(listener);
        }

        target.startAnimation(animation);
    }
}
