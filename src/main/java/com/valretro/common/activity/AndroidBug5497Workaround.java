/*
 * Resizes the activity's content child to the height that is actually visible above the soft
 * keyboard. assistActivity adds a global layout listener to the first child of the content frame.
 * On each layout pass, resize measures the visible display frame and sets the child's layout
 * height only when that height has changed.
 */
package com.valretro.common.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏（内容画到状态栏下）时软键盘不会缩小布局：把内容高度设为可见区域的高度。
 */
public class AndroidBug5497Workaround {
    private final View content;
    private final View child;
    /**
     * Last height applied. It starts at 0, so the first layout pass always applies a height.
     */
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        content = activity.findViewById(android.R.id.content);
        // The cast requires the content view to be a FrameLayout with at least one child.
        child = ((FrameLayout) content).getChildAt(0);
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resize();
            }
        });
    }

    private void resize() {
        Rect r = new Rect();
        child.getWindowVisibleDisplayFrame(r);
        int[] location = new int[2];
        content.getLocationInWindow(location);
        // For example, a visible frame bottom of 1200 with the content top at 80 in the window
        // gives 1120.
        int usableHeight = r.bottom - location[1];
        // requestLayout starts another global layout pass, so this check keeps an unchanged height
        // from looping.
        if (usableHeight != usableHeightPrevious) {
            child.getLayoutParams().height = usableHeight;
            child.requestLayout();
            usableHeightPrevious = usableHeight;
        }
    }
}
