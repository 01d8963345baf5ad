/*
 * Each public no-argument method returning JsInvoker defines one native action for page script,
 * and initInvoker finds these methods by reflection on the given class and its superclasses, calls
 * each on the instance, and stores the result in the static InvokerMap under the method's name,
 * where getInvoker looks it up. The map is static, so every registration, from any instance,
 * replaces the earlier entry with the same name. Each action reads its arguments from the JSON
 * data, calls an Android or helper API, and answers in one of three ways: returnData with the
 * callback template, a fixed window.plus.* function evaluated in the view, or no reply.
 */
package com.webapp.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valretro.common.socket.RestfulHttp;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.SystemUtil;
import com.webapp.activity.WebappActivity;
import com.webapp.core.BroadcastEvent;
import com.webapp.core.WebappCache;
import com.webapp.core.WebappView;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class PlusNative {

    private static final String tag = PlusNative.class.getSimpleName();
    // 注入的Javascript桥接方法名：方法实现方式
    protected static Map<String, JsInvoker> InvokerMap = new HashMap<String, JsInvoker>();

    /**
     * 根据名称获取JS调用的方法
     *
     * @param name JS调用的方法名
     */
    public static JsInvoker getInvoker(String name) {
        // Gives null for a name with no registered action, which includes every name before
        // initInvoker has run.
        return InvokerMap.get(name);
    }

    /**
     * 初始化可供Javascript调用的桥接方法
     *
     * @param that 桥接实例
     * @param cls 当前扫描的类
     */
    public static void initInvoker(PlusNative that, Class<?> cls) {
        // Recursion ends at Object, so Object's own methods are never scanned.
        if (cls != Object.class) {
            Method[] methods = cls.getDeclaredMethods();
            for (Method method : methods) {
                // getInvoker also returns JsInvoker but needs a name argument, so it is skipped.
                // Any other matching method must be public and take no arguments, or the invoke
                // below throws and registration stops.
                if (!method.getName().equals("getInvoker") && method.getReturnType() == JsInvoker.class) {
                    String key = method.getName();
                    try {
                        // 通过反射在实例上调用，取得实际实现
                        JsInvoker invoker = (JsInvoker) method.invoke(that);
                        // Subclasses are scanned before their superclasses, and invoke dispatches
                        // virtually. If a subclass overrides toast, the later superclass pass
                        // calls the override again, so the entry still holds the subclass action.
                        InvokerMap.put(key, invoker);
                        Log.d(tag, "注入JS桥接: " + key);
                    } catch (Exception e) {
                        // Checked reflection errors are wrapped and rethrown. Entries registered
                        // before the failure stay in the map.
                        throw new RuntimeException(e);
                    }
                }
            }
            // 递归查找父类中的方法
            initInvoker(that, cls.getSuperclass());
        }
    }

    /**
     * 关闭当前窗口
     */
    public JsInvoker close() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                // Finishes the hosting activity; data and callback are ignored.
                mView.getActivity().finish();
            }
        };
    }

    /**
     * JS调用的 锁定当前屏幕方向
     */
    public JsInvoker lock() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String orientation = data.getString("orientation");
                // A missing orientation becomes "" because switching on a null String throws
                // NullPointerException. Every value other than "landscape-primary" falls through
                // to portrait, so "landscape-secondary" locks portrait.
                switch (orientation == null ? "" : orientation) {
                    case "landscape-primary":
                        mView.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case "portrait-primary":
                    default:
                        mView.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
            }
        };
    }


    /**
     * JS调用的 缓存信息方法
     */
    public JsInvoker setCacheItem() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String key = data.getString("key");
                String value = data.getString("value");
                // Stores without a reply; the callback is unused.
                WebappCache.put(mView.getContext(), key, value);
            }
        };
    }

    /**
     * JS调用的 获取缓存信息方法
     */
    public JsInvoker getCacheItem() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String key = data.getString("key");
                String value = WebappCache.get(mView.getContext(), key);
                // A missing key gives null, which returnData turns into an empty ${data}.
                this.returnData(mView, callback, value);
            }
        };
    }

    /**
     * JS调用的 复制到剪贴板
     */
    @SuppressWarnings("deprecation")
    public JsInvoker copy2Clickboard() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String text = data.getString("text");
                // Uses the legacy android.text.ClipboardManager, which handles plain text only,
                // hence the deprecation suppression.
                ClipboardManager mClickboard = (ClipboardManager) mView.getContext().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                mClickboard.setText(text);
            }
        };
    }

    /**
     * JS调用的 获取剪贴板text方法
     */
    @SuppressWarnings("deprecation")
    public JsInvoker getClickboard() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                ClipboardManager mClickboard = (ClipboardManager) mView.getContext().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                CharSequence value = mClickboard.getText();
                // getText is null when the clipboard holds no text, and the page then receives an
                // empty string.
                if (value != null) {
                    this.returnData(mView, callback, value.toString());
                } else {
                    this.returnData(mView, callback, "");
                }
            }
        };
    }

    /**
     * JS调用的 发送HTTP请求
     */
    public JsInvoker httpRequest() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                final String requestId = data.getString("requestId");
                // protocol arrives as a JSON string nested inside data, so it is parsed separately
                // from the outer object.
                final JSONObject protocol = JSON.parseObject(data.getString("protocol"));
                Log.d(tag, "发送请求" + JSON.toJSONString(protocol, true));
                String url = protocol.getString("url").trim();
                JSONObject param = protocol.getJSONObject("param");
                // 转换成字符串Map结构，只需要第一层数据
                Map<String, String> pm = new HashMap<String, String>();
                if (param != null) {
                    for (String key : param.keySet()) {
                        pm.put(key, param.getString(key));
                    }
                }
                // Always sent as a POST with the application context. The reply comes later
                // through window.plus.http._onResponse or _onError, keyed by requestId so the page
                // can match it to its request; the callback argument is unused.
                RestfulHttp.httpClient.post(mView.getContext().getApplicationContext(),
                        url, new RequestParams(pm),
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  byte[] responseBody) {
                                // The body is decoded as UTF-8 whatever the response headers
                                // declare.
                                String response = new String(responseBody, Charset.forName("utf-8"));
                                Log.d(tag, "接收响应: " + response);
                                // 响应和requestId都作为JSON字面量传入，非JSON的响应以字符串传入，不作为脚本执行
                                String js = "window.plus.http._onResponse(" + JSON.toJSONString(requestId) + ", "
                                        + JSON.toJSONString(JSON.isValid(response) ? JSON.parse(response, Feature.OrderedField) : response) + ");";
                                mView.evaluateJavascript(js, null);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  byte[] responseBody, Throwable error) {
                                error.printStackTrace();
                                // The message is URL-encoded before it is wrapped in double
                                // quotes, so the page receives it in encoded form.
                                String msg = StringUtil.urlEncode(error.getMessage());
                                String js = "window.plus.http._onError(" + JSON.toJSONString(requestId) + ", \"" + msg + "\");";
                                mView.evaluateJavascript(js, null);
                            }
                        });
            }
        };
    }

    /**
     * JS调用的 打开网页窗口
     */
    public JsInvoker open() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String url = data.getString("url");
                // A missing closeSelf reads as false, and the current window stays open.
                boolean closeSelf = data.getBooleanValue("closeSelf");
                // The new window is started before this activity finishes.
                WebappActivity.openUrl(mView.getActivity(), url);
                if (closeSelf) {
                    mView.getActivity().finish();
                }
            }
        };
    }

    /**
     * JS调用的 网页渲染失败后
     *
     */
    public JsInvoker onRenderFail() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                // Lets the page hand a render failure back to the native view, which shows its
                // reload state.
                mView.showReload();
            }
        };
    }

    /**
     * JS调用的 弹出系统吐司提示
     */
    public JsInvoker toast() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String msg = data.getString("msg");
                // Shown for the short duration, with no reply to the page.
                Toast.makeText(mView.getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * JS调用的 发送事件给基座处理
     */
    public JsInvoker broadcast() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                // Like protocol in httpRequest, msg is a JSON string inside data. It is posted on
                // the default EventBus for native subscribers of BroadcastEvent, and nothing is
                // sent back to the page.
                JSONObject msg = JSON.parseObject(data.getString("msg"));
                BroadcastEvent event = new BroadcastEvent();
                event.msg = msg;
                EventBus.getDefault().post(event);
            }
        };
    }

    /**
     * JS调用的 提示消息
     */
    public JsInvoker alert() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String msg = data.getString("msg");
                String button = data.getString("button");
                // Dismissal is reported through the fixed function
                // window.plus.dialog._onAlertDismiss, not through the callback template.
                DialogUtil.alert(mView.getActivity(), msg, button, new DialogUtil.OnAlertListener() {

                    @Override
                    public void onDismiss() {
                        mView.evaluateJavascript("window.plus.dialog._onAlertDismiss();", null);
                    }
                });
            }
        };
    }

    /**
     * JS调用的 确认消息
     */
    public JsInvoker confirm() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String msg = data.getString("msg");
                String leftButton = data.getString("leftButton");
                String rightButton = data.getString("rightButton");
                DialogUtil.confirm(mView.getActivity(), msg, leftButton, rightButton, new DialogUtil.OnConfirmListener() {

                    @Override
                    public void onConfirm(boolean btnRight) {
                        // The boolean is written as a JS literal, true or false, and true means
                        // the right button was chosen.
                        String js = "window.plus.dialog._onConfirmDismiss(" + btnRight + ");";
                        mView.evaluateJavascript(js, null);
                    }
                });
            }
        };
    }

    /**
     * JS调用的 输入框
     */
    public JsInvoker input() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String msg = data.getString("msg");
                String type = data.getString("type");
                String button = data.getString("button");
                // The dialog starts with no preset text; type and button are passed through from
                // the page.
                DialogUtil.input(mView.getActivity(), msg, null, type, button, new DialogUtil.OnInputListener() {

                    @Override
                    public void onInput(String inputValue) {
                        String js = "window.plus.dialog._onInputDismiss('${value}')";
                        // 转义反斜杠和单引号，避免破坏JS字符串
                        String escaped = inputValue.replace("\\", "\\\\").replace("'", "\\'");
                        js = js.replace("${value}", escaped);
                        mView.evaluateJavascript(js, null);
                    }
                });
            }
        };
    }

    /**
     * JS调用的 选择列表框
     */
    public JsInvoker list() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String msg = data.getString("msg");
                JSONArray options = data.getJSONArray("options");
                // Options are copied into a String array, and getString turns any non-string
                // element into its text.
                String[] items = new String[options.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = options.getString(i);
                }
                DialogUtil.list(mView.getActivity(), msg, items, new DialogUtil.OnListSelectListener() {

                    @Override
                    public void onSelect(int index, String item) {
                        // Only the index reported by the dialog is sent back; the page maps it to
                        // its own options.
                        String js = "window.plus.dialog._onListItemSelected(" + index + ");";
                        mView.evaluateJavascript(js, null);
                    }
                });
            }
        };
    }

    /**
     * JS调用的 日期时间选择窗口
     */
    public JsInvoker datepicker() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String type = data.getString("type");
                String format = data.getString("format");
                // A null type is switched on as "" to avoid the NullPointerException. Unknown
                // types open no dialog and send no reply.
                switch (type == null ? "" : type) {
                    case "date":
                        // The mode flags are combined with bitwise OR, so "date" picks year, month
                        // and day. The page's format string is passed to the dialog unchanged.
                        DialogUtil.datepicker(mView.getActivity(),
                                DialogUtil.DatePicker_Mode_Year | DialogUtil.DatePicker_Mode_Month | DialogUtil.DatePicker_Mode_Day,
                                format, 0L, new DialogUtil.OnDateSelectedListener() {

                                    @Override
                                    public void onSelected(String date, long time) {
                                        String js = "window.plus.dialog._onDateSelect('${date}')";
                                        // The selected date, as formatted by the dialog, replaces
                                        // ${date} inside the single-quoted argument.
                                        js = js.replace("${date}", date);
                                        mView.evaluateJavascript(js, null);
                                    }
                                });
                        break;
                    case "month":
                        // "month" omits the day flag, so only year and month are picked.
                        DialogUtil.datepicker(mView.getActivity(),
                                DialogUtil.DatePicker_Mode_Year | DialogUtil.DatePicker_Mode_Month,
                                format, 0L, new DialogUtil.OnDateSelectedListener() {

                                    @Override
                                    public void onSelected(String date, long time) {
                                        String js = "window.plus.dialog._onDateSelect('${date}')";
                                        js = js.replace("${date}", date);
                                        mView.evaluateJavascript(js, null);
                                    }
                                });
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * JS调用的 设置滚动条样式
     */
    @SuppressLint("NewApi")
    public JsInvoker setScrollbarStyle() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                // Missing fields read as false and 0, which hides the scrollbar with no padding.
                boolean visible = data.getBooleanValue("visible");
                int paddingTop = data.getIntValue("paddingTop");
                int paddingBottom = data.getIntValue("paddingBottom");
                mView.setScrollbarStyle(visible, paddingTop, paddingBottom);
            }
        };
    }

    /**
     * JS调用的 调用系统外部方法
     */
    public JsInvoker broadcastSystemUrl() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String url = data.getString("url");
                String app = data.getString("app");
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // Checking first avoids calling startActivity when no installed app handles the
                // URI, which would throw ActivityNotFoundException.
                if (SystemUtil.isIntentAvailable(mView.getActivity(), it)) {
                    mView.getActivity().startActivity(it);
                } else {
                    // The toast text names the app given by the page, asking the user to install
                    // or update it.
                    String msg = "请安装" + app + "或升级到最新版" + app;
                    Toast.makeText(mView.getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * JS调用的 获取状态栏高度
     */
    public JsInvoker getStatusbarHeight() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                int statusBarHeight = ScreenUtil.getStatusBarHeight(mView.getContext(), true);
                // The height is sent as decimal text, so a height of 72 makes ${data} become "72".
                this.returnData(mView, callback, statusBarHeight + "");
            }
        };
    }

    /**
     * JS调用的 打开拨号盘
     */
    public JsInvoker openDialer() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String phone = data.getString("phone");
                // The phone number is passed on as given, and no reply is sent.
                MobileUtil.openCall(mView.getActivity(), phone);
            }
        };
    }

    /**
     * JS调用的 打开短信窗口
     */
    public JsInvoker openSms() {
        return new JsInvoker() {

            @Override
            public void run(WebappView mView, JSONObject data, String callback) {
                String mobile = data.getString("mobile");
                String content = data.getString("content");
                // Recipient and body come straight from data, and no reply is sent.
                MobileUtil.openSms(mView.getActivity(), mobile, content);
            }
        };
    }

}
