/*
 * Reports screen and status bar sizes, and switches the colour of the status bar text.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class ScreenUtil {

    /**
     * 屏幕尺寸 {宽, 高}，像素
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * 状态栏高度，inDp为true时返回dp
     */
    public static int getStatusBarHeight(Context context, boolean inDp) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the framework dimen by name and falls back to 0 when the identifier is missing.
        int px = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
        // For example, 72 px at density 3.0 gives 24 dp, rounded to the nearest whole dp.
        return inDp ? (int) (px / context.getResources().getDisplayMetrics().density + 0.5f) : px;
    }

    /**
     * 状态栏文字颜色，dark为true时深色文字
     */
    public static void setStatusFontStyle(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        // Read-modify-write, so that only the light-status-bar bit changes and any other system UI
        // flags stay as they were.
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
