/*
 * Posts and cancels status-bar notifications that all share one fixed ID and are told apart only
 * by tag. On Android O and above, the long notification method builds a platform Notification on a
 * channel. Below O, it builds a NotificationCompat one with explicit sound, vibration and light
 * defaults. The short form forwards with a null tag and both sound and vibration on. cancel
 * removes the notification with the same tag and ID.
 */
package com.valretro.common.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

/**
 * 通知工具
 */
public class NotifyUtil {

    /**
     * Every post uses this ID, so a second notification with the same tag replaces the first.
     */
    private static final int ID = 1024;

    /**
     * 推送通知
     *
     * @param context context
     * @param channel 通道ID
     * @param icon    图标res
     * @param title   标题
     * @param content 消息
     * @param intent  intent（被通知消息点击时使用）
     */
    public static void notification(Context context, String channel, int icon, String title, String content, Intent intent) {
        notification(context, channel, null, icon, title, content, true, true, intent);
    }

    /**
     * 推送通知
     *
     * @param context context
     * @param channel 通道ID
     * @param tag     标记
     * @param icon    图标res
     * @param title   标题
     * @param content 消息
     * @param music   是否使用默认提示音
     * @param vibrate 是否振动
     * @param intent  intent（被通知消息点击时使用）
     */
    public static void notification(Context context, String channel, String tag, int icon, String title, String content, boolean music, boolean vibrate, Intent intent) {
        Context applicationContext = context.getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before posting. On this branch music and vibrate are not
            // read, and the channel's settings govern the alert.
            createChannel(manager, channel);

            Notification.Builder builder = new Notification.Builder(applicationContext, channel);
            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(content);
            // Every call uses request code 1000, so FLAG_CANCEL_CURRENT voids the earlier
            // PendingIntent for a matching intent. The intent is sent as a broadcast when the
            // notification is tapped.
            builder.setContentIntent(PendingIntent.getBroadcast(applicationContext, 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setAutoCancel(true);
            manager.notify(tag, ID, builder.build());
        } else {
            // Lights are always on, and sound and vibration are OR-ed in per flag. For example,
            // music true and vibrate false give DEFAULT_LIGHTS | DEFAULT_SOUND.
            int defaults = Notification.DEFAULT_LIGHTS;
            if (music)
                defaults = defaults | Notification.DEFAULT_SOUND;
            if (vibrate)
                defaults = defaults | Notification.DEFAULT_VIBRATE;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext);
            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setContentIntent(PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setAutoCancel(true);
            builder.setDefaults(defaults);
            manager.notify(tag, ID, builder.build());
        }
    }

    /**
     * 取消通知
     */
    public static void cancel(Context context, String tag) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(tag, ID);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannel(NotificationManager manager, String channelId) {
        // An existing channel with this ID is left as is, so it keeps the settings it had when
        // first created.
        if (manager.getNotificationChannel(channelId) == null) {
            // The channel ID doubles as its user-visible name.
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
    }

}
