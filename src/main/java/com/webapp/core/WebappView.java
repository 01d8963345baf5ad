/*
 * WebView that runs a webapp page and exposes a PlusNative JavaScript object whose run calls are
 * posted to the main thread and handed to the invoker found by name. Its context is a
 * MutableContextWrapper, so the view can move between activities: setActivity points it at the
 * hosting activity, and destroy(boolean) detaches it and either returns it to WebappViewPool or
 * destroys it. The listener hears the outcome of the first load only.
 */
package com.webapp.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.valretro.common.util.PixUtil;
import com.webapp.activity.WebappActivity;
import com.webapp.bridge.PlusNative;

/**
 * 运行webapp页面的WebView，页面通过window.PlusNative.run(name, params, callback)调用基座
 */
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class WebappView extends WebView {
    // Shared main-thread handler: JavascriptInterface methods run on a WebView background thread,
    // so bridge calls are posted here before reaching the invokers.
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebappActivity activity;
    private OnWebappViewListener listener;
    // Pool key: the local page address without query or fragment, as WebappViewPool computes it.
    final String key;

    WebappView(Context context, String key, OnWebappViewListener listener) {
        // The wrapper lets setActivity and destroy swap the base context without recreating the
        // WebView.
        super(new MutableContextWrapper(context));
        this.key = key;
        this.listener = listener;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void run(final String name, final String params, final String callback) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // params is parsed as a JSON object; callback is passed to the invoker as
                        // a string.
                        PlusNative.getInvoker(name).run(WebappView.this, JSON.parseObject(params), callback);
                    }
                });
            }
        }, "PlusNative");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                finish(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors in subresources are ignored; only a failure of the main document counts
                // as a failed load.
                if (request.isForMainFrame()) {
                    finish(false);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The file picker is handled by the activity set through setActivity.
                return activity.selectFile(webView, filePathCallback, fileChooserParams);
            }
        });
    }

    // 只回调第一次加载结果
    private void finish(boolean success) {
        // The field is cleared before the call, so when onPageFinished follows an error, or a
        // later navigation finishes, nothing more is reported; an error followed by finishing
        // reports false only.
        if (listener != null) {
            OnWebappViewListener l = listener;
            listener = null;
            l.onFinish(this, success);
        }
    }

    public WebappActivity getActivity() {
        return activity;
    }

    public void setActivity(WebappActivity activity) {
        this.activity = activity;
        ((MutableContextWrapper) getContext()).setBaseContext(activity);
    }

    /**
     * 切换到url对应的页面
     */
    public void changePage(String url) {
        String page = WebappManager.getLocalUrl(getContext(), url);
        // Compared with the current URL, so switching to the page already shown does not reload
        // it.
        if (!page.equals(getUrl())) {
            loadUrl(page);
        }
    }

    /**
     * 离开页面；recycle为true时放回缓存池供下次打开同一个包的页面复用
     */
    public void destroy(boolean recycle) {
        // Removed from its parent first so it can later be added to another activity's layout.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Switched back to the application context so a pooled view keeps no reference to the
        // activity it left.
        activity = null;
        ((MutableContextWrapper) getContext()).setBaseContext(getContext().getApplicationContext());
        if (recycle) {
            WebappViewPool.recycle(this);
        } else {
            destroy();
        }
    }

    /**
     * 页面渲染失败时显示重新加载
     */
    public void showReload() {
        // The overlay is added inside the WebView, filling it from 0,0; a tap removes the overlay
        // and reloads the current page.
        TextView reload = new TextView(getContext());
        reload.setText("页面加载失败，点击重新加载");
        reload.setGravity(Gravity.CENTER);
        reload.setBackgroundColor(Color.WHITE);
        reload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView(v);
                reload();
            }
        });
        addView(reload, new AbsoluteLayout.LayoutParams(-1, -1, 0, 0));
    }

    public void setScrollbarStyle(boolean visible, int paddingTop, int paddingBottom) {
        setVerticalScrollBarEnabled(visible);
        // Only the top and bottom padding change; the values are given in dp and converted to
        // pixels.
        setPadding(getPaddingLeft(), PixUtil.dip2px(getContext(), paddingTop),
                getPaddingRight(), PixUtil.dip2px(getContext(), paddingBottom));
    }
}
