/*
 * Vertical scroll picker that is three items tall. Items are TextViews in a padded column; the
 * item in the middle row is the selection and is drawn black, and the others are gray. Each scroll
 * change recomputes the selection from the offset and, once scrolling pauses for 100 ms, smoothly
 * aligns that item. setSeletion jumps there directly and repeats the jump after the next layout,
 * once the new children have a size.
 */
package com.valretro.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valretro.common.util.PixUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择：三行高，中间一行为选中项；滚动停下后对齐到最近的一项。
 */
public class WheelView extends ScrollView {
    private final LinearLayout container;
    /**
     * Row height of 40dp in pixels. It is the unit both for each item's height and for converting
     * between scroll offset and index.
     */
    private final int itemHeight;
    private List<String> items = new ArrayList<>();
    private int selection;
    /**
     * Set by setSeletion so that onLayout repeats the scroll once the children are laid out.
     */
    private boolean pendingScroll;

    /**
     * onScrollChanged removes and reposts this runnable on every change, so it runs only after 100
     * ms without scrolling.
     */
    private final Runnable snap = new Runnable() {
        @Override
        public void run() {
            smoothScrollTo(0, selection * itemHeight);
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = PixUtil.dip2px(context, 40);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // One row of padding at the top and bottom lets the first and last items reach the middle
        // row, so offset index*itemHeight centres item index.
        container.setPadding(0, itemHeight, 0, itemHeight);
        addView(container);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to exactly three rows, whatever the parent allows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * 3, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScroll) {
            pendingScroll = false;
            // ScrollView clamps scrollTo to the child's current size, so a scroll made before the
            // new items were measured can fall short. Repeating it here applies the full offset.
            scrollTo(0, selection * itemHeight);
        }
    }

    public void setItems(List<String> items) {
        this.items = items;
        container.removeAllViews();
        for (String item : items) {
            TextView text = new TextView(getContext());
            text.setText(item);
            text.setGravity(Gravity.CENTER);
            container.addView(text, LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        }
        // New items always reset the selection to the first one.
        setSeletion(0);
    }

    public void setSeletion(int index) {
        selection = index;
        pendingScroll = true;
        scrollTo(0, index * itemHeight);
        highlight();
        requestLayout();
    }

    public String getSeletedItem() {
        // selection is 0 after setItems, so with an empty list this get throws
        // IndexOutOfBoundsException.
        return items.get(selection);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // For example, with itemHeight 120 and t 170, 170/120 is 1.42, which rounds to index 1.
        // The result is then clamped to 0..size-1.
        selection = Math.max(0, Math.min(items.size() - 1, Math.round((float) t / itemHeight)));
        highlight();
        removeCallbacks(snap);
        postDelayed(snap, 100);
    }

    private void highlight() {
        for (int i = 0; i < container.getChildCount(); i++) {
            ((TextView) container.getChildAt(i)).setTextColor(i == selection ? Color.BLACK : Color.GRAY);
        }
    }
}
