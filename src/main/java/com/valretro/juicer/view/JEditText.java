/*
 * Two-way bound text field. render writes the jbind value into the field, and user edits are sent
 * to the held ViewModel through triggerPut. The rendering flag separates the two directions, so
 * text set by render is not echoed back. Edits are forwarded only after holdViewModel has been
 * called.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.R;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ViewModel;

/**
 * Form field named by jbind: shows its value, and what the user types goes back into the ViewModel.
 */
public class JEditText extends EditText implements JuicerView {

    private JuicerViewConfig cfg;
    /**
     * Stays null until holdViewModel is called. Edits made before then are not forwarded.
     */
    private ViewModel viewModel;
    /**
     * True only while render runs. setText calls the TextWatcher synchronously, so without this
     * flag the rendered value would be put back into the ViewModel.
     */
    private boolean rendering;

    public JEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JEditText);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Forwards an edit only when render is not running, a ViewModel is held and jbind
                // is set. This view is passed along with the key and the new text.
                if (!rendering && viewModel != null && cfg.jbind != null) {
                    viewModel.triggerPut(JEditText.this, cfg.jbind, s.toString());
                }
            }
        });
    }

    @Override
    public void render(JSONObject data, boolean forUpdate) {
        rendering = true;
        JuicerView.renderText(this, cfg, data);
        rendering = false;
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public void toFormData(JSONObject formData) {
        // Adds nothing when jbind is unset. Otherwise the value is always a String, "" for an
        // empty field.
        if (cfg.jbind != null) formData.put(cfg.jbind, getValue());
    }

    @Override
    public Object getValue() {
        return getText().toString();
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {
        this.viewModel = viewModel;
    }
}
