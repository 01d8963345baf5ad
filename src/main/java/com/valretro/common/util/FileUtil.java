/*
 * Helpers for handing a local file to another app as a FileProvider content Uri with a MIME type
 * derived from its extension. Also copies files, assets and streams through one 8 KB buffer loop.
 */
package com.valretro.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * 用系统中能打开该类型的应用打开文件
     */
    public static void openInSystemApp(Context context, String path, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getContentUri(context, new File(path)), getMIMEType(path));
        // Without this read grant, the receiving app cannot open the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (newTask) {
            // Needed when context is not an activity, because starting an activity from such a
            // context without a new task fails.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Throws ActivityNotFoundException when no installed app handles this MIME type.
        context.startActivity(intent);
    }

    /**
     * 交给其他应用的文件的content Uri（manifest中的FileProvider，authority为包名.fileprovider）
     */
    public static Uri getContentUri(Context context, File file) {
        // getUriForFile throws IllegalArgumentException for a file outside the paths the provider
        // is configured to share.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * 按扩展名取MIME类型，未知时为任意类型
     */
    public static String getMIMEType(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        // apk is answered here, before the MimeTypeMap lookup is reached.
        if (ext.equals("apk")) {
            return "application/vnd.android.package-archive";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "*/*";
    }

    /**
     * 复制文件，目标已存在且不覆盖时不复制
     */
    public static void copyFile(String src, String dst, boolean overwrite) throws IOException {
        File dstFile = new File(dst);
        // When the destination exists and overwrite is false, this returns silently and the caller
        // gets no error.
        if (dstFile.exists() && !overwrite) {
            return;
        }
        // Both streams close on return or on exception. FileOutputStream truncates an existing
        // destination before writing.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dstFile)) {
            copy(in, out);
        }
    }

    public static String readAssetsFileToString(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole asset is buffered in memory and decoded as UTF-8. A missing asset surfaces
            // as a RuntimeException.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Copies until end of stream. It neither flushes nor closes, so the caller keeps ownership
        // of both streams.
        for (int len; (len = in.read(buf)) != -1; ) {
            out.write(buf, 0, len);
        }
    }
}
