/*
 * TextView bound to JSON data: the constructor loads its config from the tag's attributes, and
 * each render hands the view, that config and the data to the shared JuicerView.renderText helper.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.R;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;

/**
 * Shows the jbind value as text (null as "").
 */
public class JTextView extends TextView implements JuicerView {

    private JuicerViewConfig cfg;

    public JTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JTextView);
    }

    @Override
    public void render(JSONObject data, boolean forUpdate) {
        JuicerView.renderText(this, cfg, data);
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }
}
