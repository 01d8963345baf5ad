/*
 * Hosts one web app inside an Android activity: static openers decide whether a URL runs here or
 * is handed to the SPI's external web page handler. Once started, the activity takes a WebappView
 * from WebappViewPool, shows a loading overlay until the view finishes loading, then inserts it
 * beneath the overlay and fades the overlay out. The stored webappView is the bridge to the page:
 * broadcasts, back presses and resumes are passed to window.plus through evaluateJavascript, and
 * every such call is skipped while the field is null. The activity also reports page analytics in
 * onResume/onPause and serves image file choosers through a bottom dialog offering camera or
 * gallery.
 */
package com.webapp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.ViewUtil;
import com.umeng.analytics.MobclickAgent;
import com.webapp.R;
import com.webapp.core.BroadcastEvent;
import com.webapp.core.OnWebappViewListener;
import com.webapp.core.WebappContext;
import com.webapp.core.WebappManager;
import com.webapp.core.WebappMetadata;
import com.webapp.core.WebappView;
import com.webapp.core.WebappViewPool;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * webview activity类，作为app容器
 */
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class WebappActivity extends CommonBaseActivity {
    // Log tag for the analytics messages; it holds the fully qualified class name.
    protected static final String tag = WebappActivity.class.getName();
    // URL from the "url" intent extra; it keys the pool lookup and metadata, and it builds the
    // analytics page names.
    private String url;

    // Lets onResume skip notifying the page on the call that follows creation.
    private boolean firstOnResume = true;

    // Set only after a successful load and cleared in onDestroy; each JavaScript call checks it
    // first.
    private WebappView webappView;

    // Takes a plain Context, so the start uses FLAG_ACTIVITY_NEW_TASK, which Android requires when
    // the caller is not an Activity.
    public static void openUrlNewTask(Context activity, String url) {
        doOpenUrl(activity, url, true);
    }

    public static void openUrl(Activity activity, String url) {
        doOpenUrl(activity, url, false);
    }

    // In dev mode only dev-server URLs open here; otherwise a URL opens here only if WebappManager
    // knows a web app for it. Any other URL goes to the SPI's openWebPage.
    private static void doOpenUrl(Context context, String url, boolean newTask) {
        if (WebappContext.getWebappSpi().isDev()) {
            if (WebappContext.getWebappSpi().isDevServerUrl(url)) {
                startActivity(context, url, newTask);
            } else {
                WebappContext.getWebappSpi().openWebPage(context, url);
            }
        } else {
            if (WebappManager.getWebappInfo(context, url) != null) {
                startActivity(context, url, newTask);
            } else {
                WebappContext.getWebappSpi().openWebPage(context, url);
            }
        }
    }

    // The URL travels as the "url" extra, which onCreate and onFinish read back.
    private static void startActivity(Context context, String url, boolean newTask) {
        Intent intent = new Intent(context, WebappActivity.class);
        intent.putExtra("url", url);
        if (newTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_webapp_activity);

        LinearLayout actionbar = getView(R.id.actionbar, LinearLayout.class);
        // Pads the action bar's top by the status bar height so its content sits below the status
        // bar.
        int h = ScreenUtil.getStatusBarHeight(this, false);
        actionbar.setPadding(actionbar.getPaddingLeft(), h,
                actionbar.getPaddingRight(), actionbar.getPaddingBottom());

        // url must be set before renderWebappView, which passes it to the pool and the metadata
        // lookup.
        url = getIntent().getStringExtra("url");
        renderWebappView();
        ScreenUtil.setStatusFontStyle(this, true);

        // Page broadcasts arrive as BroadcastEvent objects and are forwarded to
        // window.plus.broadcast through HandlerUtil.updateUI.
        addEventHandler(BroadcastEvent.class, new EventHandler() {
            @Override
            public void onEventPost(final Object event) {
                HandlerUtil.updateUI(WebappActivity.this, new HandlerUtil.Handle() {
                    @Override
                    public void updateUI(Object... objects) {
                        // 转义后放入js单引号字符串
                        String msg = ((BroadcastEvent) event).msg.toJSONString()
                                .replace("\\", "\\\\").replace("'", "\\'");
                        // Backslashes are doubled before quotes are escaped; the other order would
                        // double the backslash added for each quote. Example: {"t":"it's"} becomes
                        // {"t":"it\'s"} inside the quoted argument.
                        String js = "if(window.plus){"
                                + "window.plus.broadcast._onBroadcastReceive('" + msg + "');"
                                + "}";
                        if (webappView != null) {
                            webappView.evaluateJavascript(js, null);
                        }
                    }
                });
            }
        });
    }

    // In dev mode the pool's cache is cleared first, so the view is not taken from the cache.
    private void renderWebappView() {
        if (WebappContext.getWebappSpi().isDev()) {
            WebappViewPool.clearWebviewCache();
        }
        WebappViewPool.getWebview(this, url, new OnWebappViewListener() {
            @Override
            public void onLoad(WebappView webappView) {
                // Fills the loading overlay with the web app's name and icon while the view loads.
                WebappMetadata metadata = WebappContext.getWebappSpi().getWebappMetadata(url);
                View loadingView = findViewById(R.id.loading);
                if (loadingView != null) {
                    ((TextView) loadingView.findViewById(R.id.title)).setText(metadata.name);
                    ((ImageView) loadingView.findViewById(R.id.icon)).setImageResource(metadata.icon);
                }
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish(WebappView webappView, boolean success) {
                if (success) {
                    // The view is kept only on success; until then the back, resume and broadcast
                    // paths treat the page as absent.
                    WebappActivity.this.webappView = webappView;
                    webappView.setActivity(WebappActivity.this);

                    // Reads the URL again from the intent; preActivity must run before changePage
                    // so the status bar style is set as the page appears.
                    String url = getIntent().getStringExtra("url");
                    preActivity(url);
                    webappView.changePage(url);

                    final RelativeLayout contentView = findViewById(R.id.contentView);
                    // Index 0 places the web view under the loading overlay, so the overlay stays
                    // on top while it fades.
                    contentView.addView(webappView, 0, new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    final View loadingView = findViewById(R.id.loading);
                    if (loadingView != null) {
                        // A visible overlay is faded and removed when the animation ends; a hidden
                        // one is removed at once.
                        if (loadingView.getVisibility() == View.VISIBLE) {
                            ViewUtil.fadeOut(loadingView, new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    contentView.removeView(loadingView);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        } else {
                            contentView.removeView(loadingView);
                        }
                    }

                } else {
                    // On failure no view is attached and the toast asks the user to retry.
                    Toast.makeText(WebappActivity.this, "加载错误请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Parses the query after the first '?' into pairs split on '&' and '='; a piece without
    // exactly one '=' is skipped. Example: "a.html?statusbarStyle=dark&x" yields
    // {statusbarStyle=dark}, and "x" is dropped. Only the value "dark" changes the status font
    // style here.
    private void preActivity(String url) {
        Map<String, String> param = new HashMap<>();
        String[] params = url.split("\\?");
        if (params.length > 1) {
            String[] pairs = params[1].split("&");
            for (int i = 0; i < pairs.length; i++) {
                String[] kv = pairs[i].split("=");
                if (kv.length == 2) {
                    param.put(kv[0], kv[1]);
                }
            }
        }
        String statusbarStyle = param.get("statusbarStyle");
        if ("dark".equals(statusbarStyle)) {
            ScreenUtil.setStatusFontStyle(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // destroy(true) releases the view, and nulling it makes later callbacks skip the page.
        if (webappView != null) {
            webappView.destroy(true);
            webappView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The page decides: the JavaScript result arrives as a string, and only "true" keeps the
        // activity open. Any other value, including null or an error result, finishes it.
        if (webappView != null) {
            webappView.evaluateJavascript("window.plus.event._onBackPressed();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (!"true".equals(s)) {
                        finish();
                    }
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics errors are caught and printed so they cannot stop the resume, including the
        // page notification below.
        try {
            if (url != null) {
                // Two page names are reported: one without the fragment and one without the query.
                // Example: for "h/a.html?x=1#/p" they are "<class>.h/a.html?x=1" and
                // "<class>.h/a.html".
                String pageName = url.contains("#") ? url.substring(0, url.indexOf("#")) : url;
                String pageNameNoQuery = url;
                if (url.contains("?")) {
                    pageNameNoQuery = url.substring(0, url.indexOf("?"));
                }
                pageName = getClass().getName() + "." + pageName;
                MobclickAgent.onPageStart(pageName);
                Log.d(tag, "页面统计onPageStart:" + pageName);
                pageNameNoQuery = getClass().getName() + "." + pageNameNoQuery;
                MobclickAgent.onPageStart(pageNameNoQuery);
                Log.d(tag, "页面统计onPageStart:" + pageNameNoQuery);
            }

            MobclickAgent.onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 第一次回调时不通知页面
        if (firstOnResume) {
            firstOnResume = false;
        } else {
            if (webappView != null) {
                webappView.evaluateJavascript("if(window.plus){" +
                        "window.plus.event._onResume();" +
                        "}", null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();


        // Ends the same two page names that onResume started, so each onPageStart has a matching
        // onPageEnd.
        try {
            if (url != null) {
                String pageName = url.contains("#") ? url.substring(0, url.indexOf("#")) : url;
                String pageNameNoQuery = url;
                if (url.contains("?")) {
                    pageNameNoQuery = url.substring(0, url.indexOf("?"));
                }
                pageName = getClass().getName() + "." + pageName;
                MobclickAgent.onPageEnd(pageName);
                Log.d(tag, "页面统计onPageEnd:" + pageName);
                pageNameNoQuery = getClass().getName() + "." + pageNameNoQuery;
                MobclickAgent.onPageEnd(pageNameNoQuery);
                Log.d(tag, "页面统计onPageEnd:" + pageNameNoQuery);
            }

            MobclickAgent.onPause(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Page callback for the current file chooser; it is cleared once a real result is delivered.
    private ValueCallback<Uri[]> filePathCallback;
    // Where the camera writes the shot; camera apps given it answer RESULT_OK without data.
    private Uri shotUri;
    // True while the dialog is open with no choice made; camera and gallery clear it before
    // dismissing so the dismiss listener does not cancel the chooser.
    private boolean canCallback = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 10000 is the gallery request. If the result was already delivered, the callback is null
        // and cancelSelectFile does nothing. Otherwise the chooser is cancelled on a cancel or
        // when no data is returned.
        if (requestCode == 10000) {
            if (resultCode == RESULT_OK && intent != null) {
                Uri result = intent.getData();
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(new Uri[]{result});
                    filePathCallback = null;
                }
            }
            cancelSelectFile();
        } else if (requestCode == 20000) {
            if (resultCode == RESULT_OK) {
                // 20000 is the camera request; a result with no data falls back to shotUri, the
                // file given to the camera.
                Uri result = intent != null && intent.getData() != null ? intent.getData() : shotUri;
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(new Uri[]{result});
                    filePathCallback = null;
                }
            }
            cancelSelectFile();
        }
    }

    // Saves the page callback, then shows the image dialog when the first accepted type contains
    // "image". Cancel, dismissal, permission denial, or a result from camera or gallery then
    // answers the callback. Always returns true.
    public boolean selectFile(final WebView webView, ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        canCallback = true;
        if (fileChooserParams.getAcceptTypes()[0].contains("image")) {
            final Dialog dialog = DialogUtil.createBottomDialog(this, R.layout.lib_webapp_selectimg_dialog, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (canCallback) {
                        cancelSelectFile();
                    }
                }
            });
            dialog.getWindow().getDecorView().getRootView().findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.getWindow().getDecorView().getRootView().findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    canCallback = false;
                    dialog.dismiss();

                    PermissionListener permissionListener = new PermissionListener() {
                        @Override
                        public void onPermissionSuccess() {
                            // The shot goes to a new file in the external cache's tmp folder,
                            // named by a UUID without dashes plus ".tmp", so no two shots share a
                            // file.
                            File tmp = new File(getExternalCacheDir().getAbsolutePath() + "/tmp");
                            if (!tmp.exists()) {
                                tmp.mkdirs();
                            }
                            String tmpFileName = UUID.randomUUID().toString().replace("-", "") + ".tmp";
                            String tmpFilePath = tmp.getAbsolutePath() + "/" + tmpFileName;
                            File file = new File(tmpFilePath);
                            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Keeps the content URI in shotUri so the request-20000 branch can
                            // report it.
                            it.putExtra(MediaStore.EXTRA_OUTPUT, shotUri = FileUtil.getContentUri(WebappActivity.this, file));
                            startActivityForResult(it, 20000);
                        }

                        @Override
                        public void onPermissionFail() {
                            cancelSelectFile();
                            Toast.makeText(WebappActivity.this, "拍照需要系统相机权限", Toast.LENGTH_SHORT).show();
                        }
                    };
                    needPermissions(permissionListener, Manifest.permission.CAMERA);
                }
            });
            dialog.getWindow().getDecorView().getRootView().findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    canCallback = false;
                    dialog.dismiss();

                    // Opens any app that can return an openable image; the result comes back as
                    // request 10000.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, 10000);
                }
            });
            dialog.show();
        } else {
            // Other types have no chooser here, so the page is answered at once and its input does
            // not stay waiting.
            cancelSelectFile();
        }

        return true;
    }

    // Answers the page's callback with a one-element array built from Uri.parse("").
    private void cancelSelectFile() {
        if (filePathCallback != null) {
            Uri[] uris = new Uri[1];
            uris[0] = Uri.parse("");
            filePathCallback.onReceiveValue(uris);
        }
    }

    private String readNightModeScript() {
        return FileUtil.readAssetsFileToString(this, "nightmode.js")
                .replace("${css}", FileUtil.readAssetsFileToString(this, "nightmode.css"))
                .replace("\n", "");
    }

}
