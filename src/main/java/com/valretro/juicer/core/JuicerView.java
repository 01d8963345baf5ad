package com.valretro.juicer.core;

import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

/**
 * A view that ViewModel binds: it renders viewdata, takes part in forms and may hold its ViewModel.
 * The defaults suit a view that only shows data.
 */
public interface JuicerView {

    void render(JSONObject data, boolean forUpdate);

    JuicerViewConfig getConfig();

    /** false keeps Juicer.selectJViews out of this view's children. */
    default boolean recursiveOnSelect() {
        return true;
    }

    default void toFormData(JSONObject formData) {
    }

    default Object getValue() {
        return null;
    }

    default ValidateResult validate() {
        return null;
    }

    default void holdViewModel(ViewModel viewModel) {
    }

    /** Shows the jbind value as the view's text (null as ""). */
    static void renderText(TextView view, JuicerViewConfig cfg, JSONObject data) {
        if (cfg.jbind != null) {
            String text = data.getString(cfg.jbind);
            view.setText(text == null ? "" : text);
        }
    }
}
