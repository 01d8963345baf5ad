/*
 * Downloads a URL to a file on a new background thread and reports to a listener. onStart runs
 * synchronously on the calling thread; progress, completion and failure are posted to the main
 * looper. Data is written to path plus ".download" and renamed to path only after the body is
 * fully read. genDownloadPath picks a name in a folder that no existing file uses.
 */
package com.valretro.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件，回调在UI线程
 */
public class DownloadUtil {

    public static void download(Context context, final String url, final String path, final DownloadListener listener) {
        // Every later callback is posted through this main-looper handler, so it runs on the UI
        // thread even though the download runs elsewhere.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Runs before the thread starts, on whatever thread called download.
        listener.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                // Written beside path and renamed at the end, so a half-done file never looks finished.
                File tmp = new File(path + ".download");
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    final int status = conn.getResponseCode();
                    // Any status other than 200 reports that status to onFailed and writes no
                    // file.
                    if (status != HttpURLConnection.HTTP_OK) {
                        handler.post(() -> listener.onFailed(status, "HTTP " + status));
                        return;
                    }
                    // getContentLength returns -1 when the length is unknown. In that case percent
                    // stays 0 and no progress is posted.
                    long total = conn.getContentLength();
                    tmp.getParentFile().mkdirs();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192];
                        long done = 0;
                        int last = 0;
                        for (int len; (len = in.read(buf)) != -1; ) {
                            out.write(buf, 0, len);
                            done += len;
                            // For example, with total 2,000,000, reaching 20,000 bytes gives 1. A
                            // post happens only when the percent changes, so there are at most 100
                            // posts.
                            final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (percent != last) {
                                last = percent;
                                handler.post(() -> listener.onProgress(percent));
                            }
                        }
                    }
                    File dst = new File(path);
                    // Any old file at path is removed before the finished temporary file takes its
                    // name.
                    dst.delete();
                    tmp.renameTo(dst);
                    handler.post(listener::onComplete);
                } catch (final Exception e) {
                    // Any exception, including one thrown mid-read, removes the partial temporary
                    // file and reports code -1 with the exception text.
                    tmp.delete();
                    handler.post(() -> listener.onFailed(-1, e.toString()));
                } finally {
                    // Runs on every path out of the try, including the early return on a bad
                    // status.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 在folder中生成不覆盖已有文件的路径，name为空时取src的文件名，重名时在扩展名前加序号
     */
    public static String genDownloadPath(String src, String folder, String name) {
        if (StringUtil.isEmpty(name)) {
            name = new File(src).getName();
        }
        // Because the check is dot > 0, a name such as ".nomedia" keeps all its text as the base
        // and gets no extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(folder, name);
        // For example, if a.pdf and a(1).pdf both exist, this loop returns a(2).pdf.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, base + "(" + i + ")" + ext);
        }
        return file.getAbsolutePath();
    }

    /**
     * Receives a download's events: onStart on the caller's thread, the others on the UI thread.
     */
    public interface DownloadListener {
        void onStart();

        void onProgress(int progress);

        void onComplete();

        void onFailed(int code, String msg);
    }
}
