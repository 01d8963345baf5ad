/*
 * Keeps at most one idle WebappView per key, the key being the local page address without query or
 * fragment. getWebview takes a pooled view out of the pool or creates and loads a new one. recycle
 * stores a view and destroys any view it displaces.
 */
package com.webapp.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * WebappView缓存池：同一个包（开发模式下同一个页面）加载过的WebView被复用
 */
public class WebappViewPool {
    private static final Map<String, WebappView> pool = new HashMap<>();

    public static void getWebview(Activity activity, String url, OnWebappViewListener listener) {
        String page = WebappManager.getLocalUrl(activity, url);
        // Example: page.html?a=1#top gives the key page.html, so pages that differ only in query
        // or fragment share one pooled view.
        String key = page.replaceFirst("[?#].*", "");
        WebappView view = pool.remove(key);
        if (view != null) {
            // Delivered after getWebview returns, as a fresh load's onFinish is.
            final WebappView reused = view;
            // onFinish is posted rather than called directly, so the caller sees it after
            // getWebview returns, as with a new load.
            new Handler(Looper.getMainLooper()).post(() -> listener.onFinish(reused, true));
        } else {
            view = new WebappView(activity, key, listener);
            view.loadUrl(page);
            // onLoad is sent only for new views; a reused view gets onFinish alone.
            listener.onLoad(view);
        }
    }

    static void recycle(WebappView view) {
        WebappView old = pool.put(view.key, view);
        if (old != null) {
            old.destroy(false);
        }
    }

    public static void clearWebviewCache() {
        for (WebappView view : pool.values()) {
            view.destroy(false);
        }
        pool.clear();
    }
}
