/*
 * Hides or shows the soft keyboard for an activity.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil {

    /**
     * 隐藏软键盘，收起后回调
     */
    public static void hide(Activity activity, final OnHideListener listener) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // Falls back to the decor view when nothing has focus, so a window token is still
        // available.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // The listener runs on a later UI-thread pass rather than inside this call.
        // hideSoftInputFromWindow itself returns without waiting for the keyboard.
        view.post(new Runnable() {
            @Override
            public void run() {
                listener.onHided();
            }
        });
    }

    public static void show(Activity activity, EditText editText) {
        // Focus is requested first so that the keyboard has a view to send input to.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public interface OnHideListener {
        void onHided();
    }
}
