/*
 * Robolectric tests for the common library's utilities: stored key-values, background tasks with a
 * loading mask, downloads from the TestEnv server, notifications, MediaStore copies, system state
 * and a fade-out animation. Callbacks append strings to got, so each test checks what ran and in
 * what order. Waits on background work go through TestEnv.waitFor.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.valretro.common.R;
import com.zlw.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();

    @Test
    public void keyValuesSurviveNewStart() {
        KeyValueUtil.put("s", "v");
        KeyValueUtil.put("i", 3);
        KeyValueUtil.put("l", 4L);
        KeyValueUtil.remove("i");
        // After init runs again, the kept values are still read back and the removed key gives its
        // default.
        KeyValueUtil.init(app);
        assertEquals("v", KeyValueUtil.getString("s", null));
        assertEquals(-1, KeyValueUtil.getInt("i", -1));
        assertEquals(4L, KeyValueUtil.getLong("l", 0));
    }

    @Test
    public void taskRunsInBackgroundWithMask() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TaskUtil.Config cfg = new TaskUtil.Config();
        cfg.maskMessage = "处理中";
        TaskUtil.execute(activity, cfg, new TaskUtil.TaskListener() {
            public Object doInBackground(TaskUtil.CommonTask task) {
                task.setLoadText("快好了");
                // Returns which looper the work ran on. onPostExecute then records that together
                // with whether the mask is still showing.
                return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
            }
            public void onPostExecute(Object result) {
                got.add(result + " " + ShadowDialog.getLatestDialog().isShowing());
            }
        });
        Dialog mask = ShadowDialog.getLatestDialog();
        assertEquals("处理中", ((TextView) mask.findViewById(R.id.loadingText)).getText().toString());
        TestEnv.waitFor(() -> !got.isEmpty());
        // The work ran on a worker thread, the mask was gone before onPostExecute, and setLoadText
        // had changed the mask text.
        assertEquals("[worker false]", got.toString());
        assertEquals("快好了", ((TextView) mask.findViewById(R.id.loadingText)).getText().toString());
        // without a Config there is no mask, and the text has nowhere to go
        TaskUtil.execute(activity, new TaskUtil.TaskListener() {
            public Object doInBackground(TaskUtil.CommonTask task) {
                task.setLoadText("快好了");
                return "done";
            }
            public void onPostExecute(Object result) {
                got.add(result.toString());
            }
        });
        // Waiting for a second entry shows that the task still finishes after its setLoadText
        // call.
        TestEnv.waitFor(() -> got.size() == 2);
    }

    private void download(String url, String path) {
        DownloadUtil.download(app, url, path, new DownloadUtil.DownloadListener() {
            public void onStart() { got.add("start"); }
            public void onProgress(int p) { got.add("" + p); }
            public void onComplete() { got.add("complete"); }
            public void onFailed(int code, String msg) { got.add("failed " + code); }
        });
        // The wait stops on the first complete or failed entry, so all progress entries before it
        // are kept.
        TestEnv.waitFor(() -> got.toString().matches(".*(complete|failed).*"));
    }

    @Test
    public void downloadWritesFileWithProgress() throws Exception {
        File dir = app.getCacheDir();
        String path = new File(dir, "a.png").getPath();
        download(TestEnv.server().address() + "/img/banner1.png", path);
        assertEquals("start", got.get(0));
        // The last progress reported is 100, just before complete; earlier progress values are not
        // checked.
        assertEquals("[100, complete]", got.subList(got.size() - 2, got.size()).toString());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/img/banner1.png").toPath()), Files.readAllBytes(new File(path).toPath()));
        // Because a.png now exists in dir, genDownloadPath inserts (1) before the extension
        // instead of reusing the name.
        assertEquals(new File(dir, "a(1).png").getPath(), DownloadUtil.genDownloadPath("/x/a.png", dir.getPath(), null));
        got.clear();
        download(TestEnv.server().address() + "/img/none.png", path + "2");
        // A 404 goes to onFailed with that code, and no file is left at the target path.
        assertEquals("[start, failed 404]", got.toString());
        assertFalse(new File(path + "2").exists());
    }

    @Test
    public void notifyAndCancel() {
        NotifyUtil.notification(app, "订单", "t", android.R.drawable.ic_dialog_info, "标题", "内容", true, true, new Intent("x"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag t and id 1024. The first argument became its
        // channel id.
        Notification n = shadowOf(nm).getNotification("t", 1024);
        assertEquals("标题", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("订单", n.getChannelId());
        // Cancelling by tag removes it and leaves the manager empty.
        NotifyUtil.cancel(app, "t");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void mediaStoreCopiesFiles() throws Exception {
        File src = new File(app.getCacheDir(), "p.png");
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The shadow resolver sends writes for this image Uri into out, so the copied bytes can be
        // compared.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), out);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", MediaStoreUtil.insertImage(app, src).toString());
        // The MIME type comes from the png file name.
        assertEquals("image/png", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertArrayEquals(new byte[]{1, 2, 3}, out.toByteArray());
        assertThrows(java.io.FileNotFoundException.class, () -> MediaStoreUtil.insertImage(app, new File(app.getCacheDir(), "gone.png")));
        // A plain file path parsed by UriUtil can be snapshotted to a file with the same bytes,
        // while a content Uri string parses unchanged.
        File snapshot = MediaStoreUtil.createUriSnapshot(app, UriUtil.parse(src.getPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(snapshot.toPath()));
        assertEquals("content://a", UriUtil.parse("content://a").toString());
    }

    @Test
    @Config(qualifiers = "night")
    public void systemState() {
        assertTrue(SystemUtil.isNightMode(app));
        assertEquals("", SystemUtil.getClipboardText(app));
        SystemUtil.copyToClipboard(app, "复制");
        assertEquals("复制", SystemUtil.getClipboardText(app));
        assertFalse(SystemUtil.isIntentAvailable(app, new Intent("no.such.ACTION")));
    }

    @Test
    public void fadeOutEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        ViewUtil.fadeOut(view, new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) { }
            public void onAnimationEnd(Animation a) { got.add("end"); }
            public void onAnimationRepeat(Animation a) { }
        });
        // One second of main-looper time is enough for the fade to end and call onAnimationEnd.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[end]", got.toString());
    }
}
