/*
 * Collects form values from a view subtree: getFormData creates an empty JSONObject and passes it
 * to each JuicerView that Juicer.selectJViews returns under this container, letting each view
 * write its own entry.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.R;
import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerView;

/**
 * Form container: getFormData collects the fields under it by their jbind names.
 */
public class JFormView extends JLinearLayout {

    public JFormView(Context context, AttributeSet attrs) {
        // Passes the JFormView styleable so the inherited config is read from this tag's
        // attributes.
        super(context, attrs, R.styleable.JFormView);
    }

    public JSONObject getFormData() {
        JSONObject formData = new JSONObject();
        for (JuicerView jview : Juicer.selectJViews(this, false)) {
            jview.toFormData(formData);
        }
        return formData;
    }
}
