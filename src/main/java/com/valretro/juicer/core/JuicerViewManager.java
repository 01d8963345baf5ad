package com.valretro.juicer.core;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.valretro.common.R;

public class JuicerViewManager {

    /**
     * Reads the juicer attributes through any widget's styleable; aapt sorts a styleable by attr id,
     * so each attr is looked up by its id.
     */
    public static JuicerViewConfig getJviewConfig(View view, AttributeSet attrs, int[] styleable) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, styleable);
        JuicerViewConfig cfg = new JuicerViewConfig();
        cfg.jbind = getString(a, styleable, R.attr.jbind);
        cfg.jvisible = getString(a, styleable, R.attr.jvisible);
        cfg.jenable = getString(a, styleable, R.attr.jenable);
        cfg.jclick = getString(a, styleable, R.attr.jclick);
        cfg.jheight = getString(a, styleable, R.attr.jheight);
        a.recycle();
        return cfg;
    }

    private static String getString(TypedArray a, int[] styleable, int attr) {
        for (int i = 0; i < styleable.length; i++) {
            if (styleable[i] == attr) return a.getString(i);
        }
        return null;
    }
}
