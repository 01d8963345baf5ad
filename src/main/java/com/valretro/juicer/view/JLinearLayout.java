package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.R;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

/**
 * Container for jvisible, jenable and jclick; its children are bound as well.
 */
public class JLinearLayout extends LinearLayout implements JuicerView {

    private JuicerViewConfig cfg;

    public JLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.styleable.JLinearLayout);
    }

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

    @Override
    public boolean recursiveOnSelect() {
        return true;
    }

    @Override
    public void toFormData(JSONObject formData) {
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {
    }
}
