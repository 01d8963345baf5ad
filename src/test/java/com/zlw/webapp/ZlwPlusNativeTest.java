/*
 * Drives the JavaScript bridge of a page opened through Page.openCar. selectImageToOss runs once
 * from the camera and once from the gallery, and each time the chosen bytes must reach the server
 * under the file id the page is given. It then checks user info, the version name and signout, and
 * four calls that each start an activity, the last of which is expected to finish the page.
 */
package com.zlw.webapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.webapp.Page;
import com.webapp.core.WebappView;
import com.zlw.R;
import com.zlw.TestEnv;
import com.zlw.util.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Loading.class)
public class ZlwPlusNativeTest {

    @Test
    public void invokersAnswerAndSelectImageToOssUploads() throws Exception {
        TestEnv.freshFileProvider();
        WebappView view = Page.openCar();
        Activity a = view.getActivity();
        Uri picked = Uri.parse("content://media/1");
        // The gallery pick resolves to these bytes. Camera permission is granted so the camera
        // choice can go straight to its intent.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("pick".getBytes()));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (int id : new int[]{R.id.camera, R.id.gallery}) {
            view.evaluateJavascript("", null);
            Page.call(view, "selectImageToOss", "{accessKeyId:'k',accessKeySecret:'s',bucketName:'zlw-img',endpoint:'"
                    + TestEnv.server().address() + "'}", null);
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id).performClick();
            Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
            if (id == R.id.camera) { // the camera app writes the shot through its grant and answers without data
                try (OutputStream out = a.getContentResolver().openOutputStream(sent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                    out.write("shot".getBytes());
                }
            }
            // The camera answer carries no data intent, so the image must come from the output uri
            // written above; the gallery answer carries the picked uri.
            shadowOf(a).receiveResult(sent, Activity.RESULT_OK, id == R.id.camera ? null : new Intent().setData(picked));
            TestEnv.waitFor(() -> Page.js(view).startsWith("window.plus.zlw._onSelectImageToOss("));
            // The regex keeps what lies between the last "('" and the final "')", which is the
            // file id passed to the callback.
            String fileId = Page.js(view).replaceAll(".*\\('(.*)'\\)", "$1");
            assertEquals(id == R.id.camera ? "shot" : "pick", new String(TestEnv.server().stored("/zlw-img/" + fileId)));
        }
        UserService.setUserinfo(view.getContext(), "s1", 7);
        Page.call(view, "getUserInfo", null, "cb('${data}')");
        // ${data} is replaced by the URL-encoded JSON {"userId":7,"sid":"s1"}.
        assertEquals("cb('%7B%22userId%22%3A7%2C%22sid%22%3A%22s1%22%7D')", Page.js(view));
        Page.call(view, "getVersionName", null, "cb('${data}')");
        assertEquals("cb('1.2.0')", Page.js(view));
        Page.call(view, "signout", null, null);
        assertNull(UserService.getSid(view.getContext()));
        String[][] calls = {{"openGallery", "{imageArray:'[\"u\"]'}"}, {"share", "{title:'t',url:'u',channel:'more'}"},
                {"openLocation", "{location:'l',latitude:1,longitude:2}"}, {"signin", "{closeSelf:true}"}};
        for (String[] c : calls) {
            Page.call(view, c[0], c[1], null);
            assertNotNull(c[0], shadowOf(a).getNextStartedActivity());
        }
        // signin with closeSelf, the last call, is the one expected to close the page.
        assertTrue(a.isFinishing());
    }
}
