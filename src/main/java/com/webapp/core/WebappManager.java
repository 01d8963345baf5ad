package com.webapp.core;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;

import java.io.File;

public class WebappManager {
    static final String KEY_PACKAGES = "webapp_packages";
    static final String KEY_VERSION = "webapp_version_";

    /**
     * 已安装的、url前缀与页面地址匹配的包（name, version, url, download），没有时返回null
     */
    public static JSONObject getWebappInfo(Context context, String url) {
        JSONArray packages = JSON.parseArray(KeyValueUtil.getString(KEY_PACKAGES, "[]"));
        for (int i = 0; i < packages.size(); i++) {
            JSONObject p = packages.getJSONObject(i);
            if (url.startsWith(p.getString("url")) && KeyValueUtil.getInt(KEY_VERSION + p.getString("name"), -1) >= 0) {
                return p;
            }
        }
        return null;
    }

    static File getWebappDir(Context context, String name) {
        return new File(context.getFilesDir(), "webapp/" + name);
    }

    /**
     * 页面实际加载的地址：开发模式下是url本身，否则是已安装包里的文件
     */
    static String getLocalUrl(Context context, String url) {
        // In dev mode the URL is used unchanged, with no package lookup.
        if (WebappContext.getWebappSpi().isDev()) {
            return url;
        }
        JSONObject p = getWebappInfo(context, url);
        return "file://" + getWebappDir(context, p.getString("name")).getAbsolutePath() + "/"
                + url.substring(p.getString("url").length());
    }
}
