/*
 * LinearLayout that joins Juicer binding through its config alone; its render draws nothing from
 * the data. Subclasses pass their own styleable array, so the same config loading serves their
 * tags.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.R;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;

/**
 * Container for jvisible, jenable and jclick; its children are bound as well.
 */
public class JLinearLayout extends LinearLayout implements JuicerView {

    private JuicerViewConfig cfg;

    public JLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.styleable.JLinearLayout);
    }

    /**
     * Entry point for subclasses such as JFormView, which supply their own styleable so the
     * attributes are read under their tag's names.
     */
    protected JLinearLayout(Context context, AttributeSet attrs, int[] styleable) {
        super(context, attrs);
        cfg = JuicerViewManager.getJviewConfig(this, attrs, styleable);
    }

    @Override
    public void render(JSONObject data, boolean forUpdate) {
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }
}
