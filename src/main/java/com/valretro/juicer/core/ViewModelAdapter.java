/*
 * Empty ViewModelListener implementation, so subclasses override only the callbacks they need.
 */
package com.valretro.juicer.core;

import android.view.View;

public class ViewModelAdapter implements ViewModelListener {

    @Override
    public void onModelChanged(String viewdataName) {
    }

    public void onClick(String jclickName, JuicerView jViewJuicer, View view) {

    }
}
