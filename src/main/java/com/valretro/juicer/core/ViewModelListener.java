/*
 * Callback a ViewModel invokes after a data key changes and its views update.
 */
package com.valretro.juicer.core;

public interface ViewModelListener {

    void onModelChanged(String viewdataName);
}
