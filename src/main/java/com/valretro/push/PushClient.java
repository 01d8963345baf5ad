/*
 * Registers vendor push (Xiaomi or Huawei/Honor, chosen by Build.BRAND and only in the main
 * process), creates the app's MessageReceiver subclass and registers it dynamically for its own
 * class-name action. getPushInfo hands out that receiver's configuration. PushService relies on
 * it, and reportDeivceInfo uses it to upload device details. registerPush must run before
 * getPushInfo or initPushClient, because they read the static receiver it sets.
 */
package com.valretro.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.valretro.common.socket.Response;
import com.valretro.common.socket.RestfulHttp;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.VersionUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 推送客户端
 */
public class PushClient {

    private final static String tag = PushClient.class.getSimpleName();
    /**
     * Set only by registerPush. Until then getPushInfo, and PushService's onCreate and
     * checkClient, have no receiver to ask for its PushInfo.
     */
    private static MessageReceiver messageReceiver;
    public static String deviceToken;

    /**
     * 注册系统推送
     * @param application
     * @param messageReceiverClass
     * @param miAppId
     * @param miAppKey
     */
    public static void registerPush(Application application, Class<? extends MessageReceiver> messageReceiverClass,
        String miAppId, String miAppKey) {
        Context context = application.getApplicationContext();
        String phoneBrand = Build.BRAND.toLowerCase();
        Log.d(tag, "系统推送: 手机品牌" + phoneBrand);
        // shouldInit keeps vendor SDK registration out of secondary processes of the same app.
        if (PushClient.isXiaomi() && PushClient.shouldInit(context)) {
            MiPushClient.registerPush(context, miAppId, miAppKey);
            Log.d(tag, "系统推送: 注册小米推送");
        }
        if (isHuawei() && PushClient.shouldInit(context)) {
            HMSAgent.init(application);
            Log.d(tag, "系统推送: 注册华为推送");
            HMSAgent.Push.getToken(new GetTokenHandler() {
                @Override
                public void onResult(int rstCode) {
                    Log.d(tag, "系统推送: 华为推送获取token完成， " + "结果:" + rstCode);
                }
            });
            Log.d(tag, "系统推送: 华为推送开始获取token");
        }
        // The class name is stored so that PushService can rebuild the receiver by reflection
        // later, through PushConstants.
        PushConstants.setMessageRecieverClass(context, messageReceiverClass);
        try {
            // newInstance needs a public no-arg constructor. If it throws, the stack trace is
            // printed and messageReceiver keeps its earlier value.
            messageReceiver = messageReceiverClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        IntentFilter intentFilter = new IntentFilter();
        // The action is the receiver's class name, the same action that MessageReceiver.broadcast
        // and PushService.post send.
        intentFilter.addAction(messageReceiver.getClass().getName());
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 on, a dynamically registered receiver must declare its export state.
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
            context.registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // 低版本没有RECEIVER_NOT_EXPORTED，只收持有本应用签名权限的发送者的广播
            context.registerReceiver(messageReceiver, intentFilter, context.getPackageName() + ".permission.MIPUSH_RECEIVE", null);
        }
    }

    /**
     * 初始化推送客户端
     * @param context
     */
    public static void initPushClient(Context context) {
        PushService.startService(context);
    }

    /**
     * 同步信息到服务器
     * @param activity
     */
    public static void reportDeivceInfo(Activity activity) {
        PushInfo pushInfo = PushClient.getPushInfo(activity);
        JSONObject device = new JSONObject();
        device.put("appName", pushInfo.appKey);
        device.put("clientType", "android");
        device.put("userId", pushInfo.userId);
        // This is the public static field's current value. It stays null unless some caller has
        // assigned it.
        device.put("deviceToken", PushClient.deviceToken);
        device.put("maker", Build.BRAND.toLowerCase());
        device.put("model", Build.MODEL.toLowerCase());
        device.put("os", Build.VERSION.RELEASE);
        device.put("version", "" + VersionUtil.getVersionCode(activity));
        device.put("versionName", VersionUtil.getVersionName(activity));
        int[] whs = ScreenUtil.getScreenSize(activity);
        // The width and height from getScreenSize are joined with "x". For example, 1080 and 1920
        // become "1080x1920".
        device.put("resolution", "" + whs[0] + "x" + whs[1]);
        Map<String, String> args = new HashMap<>();
        // The whole device object is sent as one form parameter, "_json", holding a JSON string.
        args.put("_json", device.toJSONString());
        RestfulHttp.request(activity, "http://"+ pushInfo.pushServer + "/push-server/http/api/device/update/v1", args, new Response() {

            @Override
            public void onSuccess(JSONObject rst, String msg) {
                Log.d(tag, rst.toJSONString());
            }

        });
    }

    /**
     * 获取推送信息
     * @param context
     * @return
     */
    public static PushInfo getPushInfo(Context context) {
        return messageReceiver.getPushInfo(context);
    }

    /**
     * Returns true only when the running-process list has an entry with this pid whose name equals
     * the package name, which is the default main process. A process named "pkg:push" gets false,
     * and so does an empty list.
     */
    private static boolean shouldInit(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isXiaomi() {
        // The brand is lowercased, so "Xiaomi" and "XIAOMI" both match.
        String phoneBrand = Build.BRAND.toLowerCase();
        if ("xiaomi".equals(phoneBrand)) {
            return true;
        }
        return false;
    }

    private static boolean isHuawei() {
        String phoneBrand = Build.BRAND.toLowerCase();
        // Honor devices are grouped with Huawei, so both brands take the HMS path.
        if ("huawei".equals(phoneBrand) || "honor".equals(phoneBrand)) {
            return true;
        }
        return false;
    }

    public static class PushInfo {
        public int notifyIcon;
        public String appKey;
        public String pushServer;
        public long userId;
    }

}
