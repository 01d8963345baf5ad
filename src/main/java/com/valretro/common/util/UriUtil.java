package com.valretro.common.util;

import android.net.Uri;

/**
 * Uri工具
 */
public class UriUtil {

    /**
     * 解析Uri
     */
    public static Uri parse(String uri) {
        if (uri.startsWith("/")) {
            return Uri.parse("file://" + uri);
        } else {
            return Uri.parse(uri);
        }
    }

}
