package com.valretro.juicer.core;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class Juicer {

    /**
     * The JuicerViews under view, in layout order; view itself only with includeSelf. Does not
     * descend into a JuicerView whose recursiveOnSelect() is false.
     */
    public static List<JuicerView> selectJViews(View view, boolean includeSelf) {
        List<JuicerView> jviews = new ArrayList<>();
        select(view, includeSelf, jviews);
        return jviews;
    }

    private static void select(View view, boolean self, List<JuicerView> jviews) {
        if (view instanceof JuicerView) {
            if (self) jviews.add((JuicerView) view);
            if (!((JuicerView) view).recursiveOnSelect()) return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                select(group.getChildAt(i), true, jviews);
            }
        }
    }
}
