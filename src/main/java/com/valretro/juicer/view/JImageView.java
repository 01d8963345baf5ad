/*
 * Image view bound to JSON data: the constructor reads its config from the XML attributes, and
 * render takes the string under the jbind key and hands it to Glide to load into this view.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.valretro.common.R;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;

/**
 * Loads the image at the jbind URL with Glide.
 */
public class JImageView extends ImageView implements JuicerView {

    private JuicerViewConfig cfg;

    public JImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JImageView);
    }

    @Override
    public void render(JSONObject data, boolean forUpdate) {
        // Without a jbind attribute render does nothing, so whatever image the view already shows
        // stays.
        if (cfg.jbind != null) {
            Glide.with(getContext()).load(data.getString(cfg.jbind)).into(this);
        }
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }
}
