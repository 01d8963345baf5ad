/*
 * FrameLayout that lays at most one loading overlay over its content. Each show variant first
 * removes the current overlay, then adds a clickable full-size frame with a spinner or text
 * centred in it. The covering variants paint that frame white to hide the content. hideLoading
 * removes the overlay.
 */
package com.zlw.comp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中: an overlay over the content, removed by hideLoading.
 */
public class LoadingLayout extends FrameLayout {

    private View overlay;

    public LoadingLayout(Context context) {
        super(context);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 转圈遮住内容 */
    public void showLoading() {
        show(new ProgressBar(getContext()), true);
    }

    /** 文字"加载中..."遮住内容 */
    public void showTextLoding() {
        TextView text = new TextView(getContext());
        text.setText("加载中...");
        text.setTextColor(Color.GRAY);
        show(text, true);
    }

    /** 内容之上的转圈动画 */
    public void addAnimLoading() {
        // No background, so the content stays visible under the spinner, but touches are still
        // taken by the overlay.
        show(new ProgressBar(getContext()), false);
    }

    public void hideLoading() {
        removeView(overlay);
        overlay = null;
    }

    private void show(View child, boolean cover) {
        // Removing the previous overlay first keeps a single overlay when the show calls are
        // repeated.
        hideLoading();
        FrameLayout frame = new FrameLayout(getContext());
        // Clickable so taps go to the overlay instead of the content beneath it.
        frame.setClickable(true);
        if (cover) {
            frame.setBackgroundColor(Color.WHITE);
        }
        frame.addView(child, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added last, so the overlay is drawn above the existing children.
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay = frame;
    }
}
