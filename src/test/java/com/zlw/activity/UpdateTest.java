/*
 * Tests the update check that MainActivity runs on start. start() sets the versionCode the app
 * reports, builds MainActivity, and waits for a showing dialog that holds the given view id.
 * Version 40 gets an optional update dialog and 20 gets a forced one. Version 41, with
 * notifications off, gets a prompt to turn them on instead. The download test makes the first
 * download fail, then lets the second finish and checks the installer intent and the shared file.
 */
package com.zlw.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.*;
import android.provider.Settings;
import android.widget.TextView;

import com.zlw.R;
import com.zlw.TestEnv;
import com.zlw.core.ZlwApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** checkUpdate against the stand-in: latest version 41, oldest allowed 30. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity a;

    private Dialog start(int versionCode, int id) {
        TestEnv.server();
        // Changes the versionCode the package manager reports, which is what the update check
        // compares with the server's versions.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
        ZlwApplication.AppStatus = 1;
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog[] d = {null};
        TestEnv.waitFor(() -> {
            // Several dialogs can be shown; only a showing one that holds the view counts, and the
            // last such one is kept.
            for (Dialog x : ShadowDialog.getShownDialogs()) if (x.isShowing() && x.findViewById(id) != null) d[0] = x;
            return d[0] != null;
        });
        return d[0];
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void newVersionDownloadsAndOpensInstaller() throws Exception {
        // Clears FileProvider's cached roots so the content URI below resolves against this test's
        // folders.
        TestEnv.freshFileProvider();
        Dialog d = start(40, R.id.updateInfo);
        assertTrue(text(d, R.id.updateInfo).contains("新增无人仓网点"));
        assertEquals(GONE, d.findViewById(R.id.force).getVisibility());
        assertEquals(VISIBLE, d.findViewById(R.id.cancel).getVisibility());

        File apk = new File(a.getExternalFilesDir("update"), "zlw.apk");
        // The download goes first to the apk path plus .download, so a folder at that path makes
        // writing it fail.
        File blocker = new File(apk + ".download");
        blocker.mkdirs(); // the download cannot be written
        d.findViewById(R.id.update).performClick();
        TestEnv.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // After a failure the dialog goes back to its buttons so the update can be tried again.
        assertEquals(VISIBLE, d.findViewById(R.id.operatePanel).getVisibility());
        assertEquals(GONE, d.findViewById(R.id.progressPanel).getVisibility());

        blocker.delete();
        d.findViewById(R.id.update).performClick();
        assertEquals(VISIBLE, d.findViewById(R.id.progressPanel).getVisibility());
        TestEnv.waitFor(() -> "100%".equals(text(d, R.id.percent)));
        Intent installer = shadowOf(a).getNextStartedActivity();
        // The installer receives a content URI from the app's FileProvider with read permission,
        // not a file path.
        assertEquals("content://com.xiezhu.zlw.fileprovider/update/zlw.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Reading through the content resolver checks that the URI serves exactly the bytes of the
        // downloaded apk.
        try (InputStream in = a.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void tooOldVersionMustUpdate() {
        Dialog d = start(20, R.id.updateInfo);
        assertEquals(VISIBLE, d.findViewById(R.id.force).getVisibility());
        assertEquals(GONE, d.findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void latestVersionWithNotificationsOffAsksToOpenThem() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Dialog d = start(41, com.valretro.common.R.id.message);
        assertTrue(text(d, com.valretro.common.R.id.message).contains("开启推送通知"));
        // Ok is expected to open the app's notification settings screen.
        d.findViewById(com.valretro.common.R.id.ok).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
