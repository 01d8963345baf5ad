/*
 * Reads one integer attribute from layout attributes.
 */
package com.valretro.common.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class AttrUtil {

    /**
     * 读取styleable中index位置的整数属性，未设置时返回def
     */
    public static int getAttribute(Context context, AttributeSet attrs, int[] styleable, int index, int def) {
        // index is a position within the styleable array. The array is recycled immediately
        // because TypedArrays are pooled.
        TypedArray a = context.obtainStyledAttributes(attrs, styleable);
        int value = a.getInt(index, def);
        a.recycle();
        return value;
    }
}
