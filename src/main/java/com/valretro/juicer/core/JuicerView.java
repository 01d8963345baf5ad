package com.valretro.juicer.core;

import com.alibaba.fastjson.JSONObject;

/**
 * A view that ViewModel binds: it renders viewdata, takes part in forms and may hold its ViewModel.
 */
public interface JuicerView {

    void render(JSONObject data, boolean forUpdate);

    JuicerViewConfig getConfig();

    /** false keeps Juicer.selectJViews out of this view's children. */
    boolean recursiveOnSelect();

    void toFormData(JSONObject formData);

    Object getValue();

    ValidateResult validate();

    void holdViewModel(ViewModel viewModel);
}
