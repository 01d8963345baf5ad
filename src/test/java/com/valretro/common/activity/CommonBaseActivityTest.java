/*
 * Robolectric tests for CommonBaseActivity's permission, activity-result, event and layout
 * behavior. Each test drives a freshly set-up activity and records callbacks as strings in got, so
 * one assertion checks both which callbacks ran and their order. The tests answer the activity's
 * own permission requests with request code 100.
 */
package com.valretro.common.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.MobileUtil;
import com.zlw.TestEnv;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonBaseActivityTest {
    private ActivityController<CommonBaseActivity> controller;
    private CommonBaseActivity activity;
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(CommonBaseActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Shared listener: success adds ok and failure adds fail, so the list shows the order of
     * outcomes.
     */
    private final PermissionListener listener = new PermissionListener() {
        public void onPermissionSuccess() { got.add("ok"); }
        public void onPermissionFail() { got.add("fail"); }
    };

    @Test
    public void permissions() {
        activity.needPermissions(listener, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        // Denying one of the two permissions yields a single fail.
        activity.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // An empty result array, as delivered when a request is interrupted, adds nothing; the
        // final list shows that neither callback ran.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA already granted, the listener gets ok without a new request result.
        activity.needPermissions(listener, Manifest.permission.CAMERA);
        assertEquals("[fail, ok]", got.toString());
    }

    @Test
    public void activityResults() {
        TestEnv.freshFileProvider();
        String shot = activity.getExternalCacheDir() + "/tmp/shot.png";
        // openCamera checks the CAMERA permission before launching anything, so the first
        // started-for-result entry is the permission request.
        MobileUtil.openCamera(activity, shot, () -> got.add("shotted"));
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request
        activity.onRequestPermissionsResult(100, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult()); // camera refused: no capture
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MobileUtil.openCamera(activity, shot, () -> got.add("shotted"));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output path under the external cache dir maps to the file provider's tmp/shot.png
        // content Uri, and the write grant lets the camera app fill it.
        assertEquals(Uri.parse("content://com.xiezhu.zlw.fileprovider/tmp/shot.png"), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // Two OK results for the same capture add only one shotted, so the callback runs once per
        // openCamera.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        // A listener registered with prepareActivityResult gets non-OK codes through
        // onActivityResultNoOk. RESULT_CANCELED is 0, hence no 0.
        activity.prepareActivityResult(new ActivityResultListener() {
            public void onActivityResult(Intent data) { got.add("ok"); }
            public void onActivityResultNoOk(int resultCode) { got.add("no " + resultCode); }
        });
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("[shotted, no 0]", got.toString());

        // a fragment's own requests are answered to the fragment
        Part part = new Part();
        // commitNow attaches the fragment synchronously, so it can start requests on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(part, null).commitNow();
        part.startActivityForResult(new Intent(Intent.ACTION_PICK), 7);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        part.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 8);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[result 7, permission 8]", part.got.toString());
    }

    public static class Part extends Fragment {
        final List<String> got = new ArrayList<>();
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { got.add("result " + requestCode); }
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { got.add("permission " + requestCode); }
    }

    @Test
    public void eventsReachHandlerOnUiThread() throws Exception {
        // The handler records the event and whether it ran on the main looper. Posting a from a
        // worker thread must still arrive with true.
        activity.addEventHandler(String.class, e -> got.add("event " + e + (Looper.myLooper() == Looper.getMainLooper())));
        Thread poster = new Thread(() -> EventBus.getDefault().post("a"));
        poster.start();
        poster.join();
        // An Integer does not match the String handler, so it is dropped.
        EventBus.getDefault().post(1);
        shadowOf(Looper.getMainLooper()).idle();
        // updateUI does not run the task at once, and once the activity is destroyed the task
        // never runs, so ui is absent.
        HandlerUtil.updateUI(activity, args -> got.add("ui"));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy the handler is gone, so b is not recorded.
        EventBus.getDefault().post("b");
        assertEquals("[event atrue]", got.toString());
    }

    @Test
    public void contentFitsVisibleFrame() {
        // The content view's layout height is set to the space from its parent's top in the window
        // down to the bottom of the visible display frame, and the laid-out height matches it.
        View content = new View(activity);
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();
        android.graphics.Rect frame = new android.graphics.Rect();
        content.getWindowVisibleDisplayFrame(frame);
        int[] top = new int[2];
        ((FrameLayout) content.getParent()).getLocationInWindow(top);
        assertEquals(frame.bottom - top[1], content.getLayoutParams().height);
        assertEquals(content.getLayoutParams().height, content.getHeight());
    }
}
