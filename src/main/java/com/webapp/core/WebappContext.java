/*
 * Holds the host-supplied WebappSpi and installs webapp packages. loadVersionList downloads the
 * package list from the SPI's URL and stores it. When download is true it also fetches and unzips
 * each package whose listed version is newer than the stored one. Any exception is logged and
 * stops the rest of the pass.
 */
package com.webapp.core;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.KeyValueUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WebappContext {
    /**
     * Must be set through setWebappSpi before loadVersionList or WebappManager.getLocalUrl run,
     * because both call it without a null check.
     */
    private static WebappSpi webappSpi;

    public static WebappSpi getWebappSpi() {
        return webappSpi;
    }

    public static void setWebappSpi(WebappSpi spi) {
        webappSpi = spi;
    }

    /**
     * 加载包列表并保存；download为true时下载解压版本更新的包。阻塞执行，不要在UI线程调用
     */
    public static void loadVersionList(Context context, boolean download) {
        try {
            String list = new String(get(webappSpi.getWebappPackageUrl(context)), "UTF-8");
            JSONArray packages = JSON.parseObject(list).getJSONArray("packages");
            // The list is saved before any download, but getWebappInfo returns a package only once
            // its version key has been stored.
            KeyValueUtil.put(WebappManager.KEY_PACKAGES, packages.toJSONString());
            for (int i = 0; download && i < packages.size(); i++) {
                JSONObject p = packages.getJSONObject(i);
                String versionKey = WebappManager.KEY_VERSION + p.getString("name");
                // A package never installed reads -1, so any listed version of 0 or more installs
                // it; for example, listed 3 against stored 2 downloads, and 3 against 3 is
                // skipped.
                if (p.getIntValue("version") > KeyValueUtil.getInt(versionKey, -1)) {
                    unzip(get(p.getString("download")), WebappManager.getWebappDir(context, p.getString("name")));
                    // Stored only after unzip returns, so a failed download keeps the old version
                    // and the next call tries again.
                    KeyValueUtil.put(versionKey, p.getIntValue("version"));
                }
            }
        } catch (Exception e) {
            Log.e(WebappContext.class.getSimpleName(), "加载webapp包失败", e);
        }
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.copy(in, out);
            return out.toByteArray();
        }
    }

    private static void unzip(byte[] zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each entry is written under dir by its own name; directory entries are skipped
            // because each file creates its parent directories.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File f = new File(dir, e.getName());
                if (!e.isDirectory()) {
                    f.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(f)) {
                        FileUtil.copy(in, out);
                    }
                }
            }
        }
    }
}
