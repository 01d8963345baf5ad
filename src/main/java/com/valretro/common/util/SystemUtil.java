/*
 * Wraps one-shot system-service lookups: night-mode state, clipboard read and write, Wi-Fi status,
 * and checks on running services, processes, resolvable intents and tasks. Each method fetches its
 * manager from the given Context on every call and keeps no state between calls.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

public class SystemUtil {

    public static boolean isNightMode(Context context) {
        // Masking with UI_MODE_NIGHT_YES keeps only that bit, so the value is either
        // UI_MODE_NIGHT_YES or 0. A mode of "no" or "undefined" both yield false.
        int currentNightMode = context.getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_YES;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 复制到剪贴板
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is empty, so only the text is carried.
        cm.setPrimaryClip(ClipData.newPlainText("", text));
    }

    /**
     * 获取剪贴板内容
     */
    public static String getClipboardText(Context context) {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Any failure along this chain, such as no clip, zero items or an item without text,
            // falls through to the empty string below.
            return cm.getPrimaryClip().getItemAt(0).getText().toString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 当前是否Wifi
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // The result is false when no network is active. Only the active network's type is
        // checked.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 判断服务是否运行中
     *
     * @param cls 服务的类
     */
    public static boolean isServiceRunning(Context context, Class<?> cls) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 100 services are listed. A match compares the full class name of each service
        // component with the class's name.
        List<RunningServiceInfo> services = manager.getRunningServices(100);
        for (RunningServiceInfo serviceInfo : services) {
            if (serviceInfo.service.getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断Intent对应组件是否存在
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // True when at least one activity can handle the intent.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        return list.size() > 0;
    }

    /**
     * 判断进程是否存在
     */
    public static boolean isProcessExists(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        // The process name must match exactly against each entry of the running-process list.
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
            if (info.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断Activity是否存在
     */
    public static boolean isActivityExists(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        // A null result means no activity matches the class, and the method gives false without
        // looking at tasks.
        ComponentName activity = intent.resolveActivity(context.getPackageManager());
        if (null != activity) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only up to 16 tasks are scanned, and only each task's base activity is compared. An
            // activity that sits above another in its task is therefore not found.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(16);
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (task.baseActivity.equals(activity)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断activity是否位于前台
     */
    public static boolean isCurrActivity(Context context, Class<? extends Activity> activity) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The first entry is the most recent task. Its top activity, compared by class name,
        // decides the result.
        ActivityManager.RunningTaskInfo rti = mActivityManager.getRunningTasks(2).get(0);
        ComponentName topActivity = rti.topActivity;
        if (topActivity != null && activity.getName().equals(topActivity.getClassName())) {
            return true;
        }
        return false;
    }

}
