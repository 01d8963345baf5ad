package com.zlw.core;

import android.content.Context;

/**
 * 运行环境: the dev server address is the system property zlw.devServer; empty means production.
 */
public class Profile {

    public static boolean isDev(Context context) {
        return !getDevServer().isEmpty();
    }

    public static String getDevServer() {
        return System.getProperty("zlw.devServer", "");
    }

    public static String getServer(Context context) {
        return isDev(context) ? getDevServer() : "https://www.shop.example";
    }
}
