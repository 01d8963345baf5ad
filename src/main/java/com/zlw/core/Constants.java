/*
 * Builds the cache file path for an image from its URL, and creates the img folder under the cache
 * directory as a side effect.
 */
package com.zlw.core;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Constants {

    /**
     * 图片的本地缓存文件: cacheDir/img/md5(url), with the url's extension, which gives the file's MIME type
     */
    public static String url2LocalImgUrl(Context context, String url) {
        File dir = new File(context.getCacheDir(), "img");
        dir.mkdirs();
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // %032x left-pads with zeros, so every name is 32 hex digits even when the digest's
            // leading bytes are zero and BigInteger drops them.
            String name = String.format("%032x", new BigInteger(1, md5));
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            return new File(dir, ext.isEmpty() ? name : name + "." + ext).getAbsolutePath();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
