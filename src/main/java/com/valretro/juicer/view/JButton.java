/*
 * Button bound into juicer rendering. The constructor reads the juicer attributes through the
 * JButton styleable, and render writes the jbind value as the button's text. The other JuicerView
 * members keep their defaults.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.R;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;

/**
 * Button that shows the jbind value as text when it has one.
 */
public class JButton extends Button implements JuicerView {

    private JuicerViewConfig cfg;

    public JButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The config is read once, when the button is inflated. Without a jbind attribute, render
        // leaves the text unchanged.
        cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JButton);
    }

    @Override
    public void render(JSONObject data, boolean forUpdate) {
        // forUpdate is ignored. A null value shows as empty text.
        JuicerView.renderText(this, cfg, data);
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }
}
