/*
 * Opens system screens and apps through intents: notification settings, browser, dialer, SMS
 * composer and camera. start adds FLAG_ACTIVITY_NEW_TASK for contexts that are not activities.
 * openCamera asks CommonBaseActivity for the camera permission first. Only after that is granted
 * does it register a result listener and start capture with request code 30000, writing the photo
 * to a FileProvider Uri for the given path.
 */
package com.valretro.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import com.valretro.common.activity.ActivityResultListener;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;

import java.io.File;

public class MobileUtil {

    /**
     * 打开本应用的通知设置
     */
    public static void openNotificationSetting(Activity activity) {
        Intent intent = new Intent();
        // Android O and later open this app's notification page directly. Older versions open the
        // app details page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        // Started directly on the activity, so no new-task flag is needed.
        activity.startActivity(intent);
    }

    public static void openBrowser(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * 打开拨号盘
     */
    public static void openCall(Context context, String mobile) {
        // ACTION_DIAL only opens the dialer with the number filled in, so the user still places
        // the call.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
    }

    /**
     * 打开短信，mobile可空
     */
    public static void openSms(Context context, String mobile, String content) {
        // A null mobile gives "smsto:", which opens the composer with no recipient filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (mobile == null ? "" : mobile)));
        intent.putExtra("sms_body", content);
        start(context, intent);
    }

    /**
     * 拍照，先申请相机权限（拒绝则不拍照），照片写入filePath，成功后回调
     */
    public static void openCamera(final CommonBaseActivity activity, String filePath, final OnCameraListener listener) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The Uri is built before the permission request. A path outside the provider's shared
        // paths throws here, before anything is asked.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getContentUri(activity, new File(filePath)));
        activity.needPermissions(new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                // The listener is registered before startActivityForResult so that the result has
                // a receiver. Whatever Intent comes back is ignored.
                activity.prepareActivityResult(new ActivityResultListener() {
                    @Override
                    public void onActivityResult(Intent data) {
                        listener.onShotted();
                    }
                });
                activity.startActivityForResult(intent, 30000);
            }
        }, Manifest.permission.CAMERA);
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so the flag is added for those contexts.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public interface OnCameraListener {
        void onShotted();
    }
}
