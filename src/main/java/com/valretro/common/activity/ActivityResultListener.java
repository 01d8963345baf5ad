/*
 * Callback for one activity result; non-OK codes are ignored unless overridden.
 */
package com.valretro.common.activity;

import android.content.Intent;

public abstract class ActivityResultListener {
    public abstract void onActivityResult(Intent data);
    public void onActivityResultNoOk(int resultCode) {

    }
}
