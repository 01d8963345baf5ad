/*
 * Foreground push service that keeps a websocket client alive while a user is logged in. It starts
 * itself as a foreground service with a silent ongoing notification. On each onStartCommand, and
 * on each JobScheduler run, checkClient creates or tears down the client based on PushInfo.userId,
 * then scheduleJob queues the next run about 30 seconds later. Messages from the socket that carry
 * a route go to a freshly created MessageReceiver. It depends on PushClient.registerPush having
 * set the receiver and stored its class name.
 */
package com.valretro.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.SystemUtil;

/**
 * 推送后台服务
 */
public class PushService extends JobService {

    private final static String tag = Service.class.getName();
    /**
     * Job ids start at 0 in each process and grow by one per schedule. Old jobs are cancelled
     * first, so reused ids do not pile up.
     */
    private static int jobId = 0;
    private WebsocketClient client;

    /**
     * It starts only when SystemUtil reports the service is not running. From API 26,
     * startForegroundService requires startForeground soon after, which onCreate does.
     */
    public static void startService(Context context) {
        // 判断服务是否存在
        if (!SystemUtil.isServiceRunning(context, PushService.class)) {
            Intent intent = new Intent(context, PushService.class);
            // 兼容Android 8.0
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, PushService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "推送服务创建");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This reads PushClient's static receiver, so it needs registerPush to have run in this
        // process.
        int notifyIcon = PushClient.getPushInfo(getApplicationContext()).notifyIcon;
        Intent intent = null;
        try {
            // The receiver class name comes from PushConstants, where registerPush stored it, so
            // this works without the static PushClient instance.
            Class<?> cls = Class.forName(PushConstants.getMessageRecieverClass(this));
            intent = new Intent(this, cls);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        intent.setAction(PushConstants.getMessageRecieverClass(this));
        JSONObject data = new JSONObject();
        // Tapping the ongoing notification reaches onNoticationClick with route "/pushservice".
        data.put("route", "/pushservice");
        Message msg = new Message();
        msg.type = Message.Type_Notification;
        msg.notificationData = data;
        Bundle bundle = new Bundle();
        bundle.putSerializable("msg", msg);
        intent.putExtras(bundle);
        Notification notification;
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is low importance with lights, sound and vibration turned off and is
            // hidden on the lock screen, so the persistent notification stays quiet.
            NotificationChannel channel = new NotificationChannel("pushservice", "推送服务",
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), "pushservice");
            builder.setSmallIcon(notifyIcon);
            builder.setContentTitle("消息推送");
            builder.setContentText("推送服务正在后台运行");
            // Request code 8888 with FLAG_UPDATE_CURRENT replaces the extras of an existing
            // matching PendingIntent. From Android 12 a PendingIntent must declare mutability,
            // hence FLAG_IMMUTABLE.
            builder.setContentIntent(PendingIntent.getBroadcast(this, 8888, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            builder.setShowWhen(false);
            builder.setAutoCancel(false);
            notification = builder.build();
        } else {
            // Before API 26 there are no channels, so the channel-less compat builder and
            // PRIORITY_LOW stand in for channel importance.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(notifyIcon);
            builder.setContentTitle("消息推送");
            builder.setContentText("推送服务正在后台运行");
            builder.setContentIntent(PendingIntent.getBroadcast(this, 8888, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setAutoCancel(false);
            builder.setSound(null);
            notification = builder.build();
        }
        // Calling startForeground with id 1000 satisfies the startForegroundService contract and
        // shows the ongoing notification.
        startForeground(1000, notification);
        Log.d(tag, "推送服务创建通知");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command first syncs the client with login state, then queues the 30-second
        // job loop.
        this.checkClient();

        // 作业调度管理器
        PushService.scheduleJob(this);
        // START_STICKY asks the system to recreate the service after it kills the process.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "推送服务被销毁");
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // cancelAll removes every job of this app, not only the ones scheduled by this
            // service.
            jobScheduler.cancelAll();
        }
        if (this.client != null) {
            this.client.destory();
            this.client = null;
            Log.d(tag, "推送服务被销毁, 销毁WebsockClient");
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(tag, "推送服务开始运行");
        this.checkClient();
        // 手动标记任务完成，避免立即循环
        jobFinished(params, false);
        // 再创建一个任务，实现循环
        PushService.scheduleJob(this);
        // Returning false tells JobScheduler no work is still running, since checkClient finishes
        // synchronously.
        return false;
    }

    private static void scheduleJob(Context context) {
        // Every call cancels all of the app's pending jobs and then schedules one new job. After a
        // call, exactly one such job is queued when a scheduler exists, and it runs no sooner than
        // 30 seconds later.
        JobInfo.Builder builder = new JobInfo.Builder(jobId++, new ComponentName(context, PushService.class)); // 任务ID
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY); // 网络条件
        builder.setRequiresCharging(false); // 设备充电状态
        builder.setRequiresDeviceIdle(false); // 设备空闲状态
        builder.setMinimumLatency(30 * 1000); // 延迟执行(毫秒)
        builder.setPersisted(true); // 设备重启后也会恢复执行
        JobInfo jobInfo = builder.build();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancelAll();
            jobScheduler.schedule(jobInfo);
            Log.d(tag, "推送服务加入系统任务队列");
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not retried. The next run depends
        // on scheduleJob being called again.
        return false;
    }

    /**
     * synchronized guards the client field, because both onStartCommand and onStartJob call this
     * method.
     */
    private synchronized void checkClient() {
        // 启动WebSocket
        PushClient.PushInfo info = PushClient.getPushInfo(getApplicationContext());
        // A userId above 0 counts as logged in. A userId of 0 or below destroys any existing
        // client and sets it to null.
        if (info.userId > 0) {
            Log.d(tag, "推送服务发现用户已登录");
            if (this.client == null) {
                this.client = new WebsocketClient(getApplicationContext(), new WebsocketClientProvider() {
                    @Override
                    public WebsocketListener getWebsocketListener() {
                        return new WebsocketListener() {
                            @Override
                            public void onSocketClosed(Throwable e) {
                                Log.d(tag, "推送服务WebsockClient断开连接");
                                if (e != null) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onSocketConnected() {
                                Log.d(tag, "推送服务WebsockClient连接成功");
                            }

                            @Override
                            public void onSocketConnectFail(Throwable e) {
                                Log.d(tag, "推送服务WebsockClient连接失败");
                                if (e != null) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onActionEvent(JSONObject message) {
                                Context context = PushService.this.getApplicationContext();
                                // Messages without a non-empty "route" are dropped before any
                                // receiver is created.
                                if (StringUtil.isEmpty(message.getString("route"))) {
                                    return;
                                }
                                // A new receiver instance is made by reflection for each message.
                                // createReceiver returns null if that fails.
                                PushService.createReceiver(context).
                                        onMessageReceive(context, message);
                            }
                        };
                    }
                });
                Log.d(tag, "推送服务发现WebsockClient不存在, 开始创建websockClient");
            } else {
                Log.d(tag, "推送服务发现WebsockClient存活");
            }
        } else {
            Log.d(tag, "推送服务发现用户未登录");
            if (this.client != null) {
                this.client.destory();
                this.client = null;
                Log.d(tag, "推送服务销毁WebsockClient");
            }
        }
    }

    /**
     * The receiver class needs a public no-arg constructor. Any reflection failure prints the
     * trace and returns null.
     */
    public static MessageReceiver createReceiver(Context context) {
        try {
            return (MessageReceiver) Class.forName(PushConstants.getMessageRecieverClass(context)).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected void post(Context context, Message message) {
        // The action is the stored receiver class name and delivery is limited to this package, so
        // the dynamically registered receiver from PushClient picks it up.
        String action = PushConstants.getMessageRecieverClass(context);
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("msg", message);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

}
