/*
 * Checks the share entry points. The four-argument share shows a sheet; its buttons hand the
 * fields to a chooser tagged with a platform name, send an SMS with the link, or offer a plain
 * send of the link. The six-argument form with a platform skips the sheet. Results are read from
 * the activity's next started intent.
 */
package com.zlw.util;

import android.app.Dialog;
import android.content.Intent;

import com.valretro.common.activity.CommonBaseActivity;
import com.zlw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {
    private static final String URL = "http://s.example/p/1";
    private final CommonBaseActivity a = Robolectric.buildActivity(CommonBaseActivity.class).setup().get();

    /**
     * Opens a fresh sheet on each call, taps one button, and expects the sheet to be dismissed
     * before returning the intent it started.
     */
    private Intent tap(int id) {
        ShareUtil.share(a, "标题", "描述", URL);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        assertFalse(d.isShowing());
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Unwraps the chooser to the send intent inside it. The four-argument share is expected to
     * fill in a default logo as the image.
     */
    private static Intent shared(Intent chooser, String platform, String image) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(platform, send.getStringExtra("platform"));
        assertEquals(image, send.getStringExtra("imageUrl"));
        return send;
    }

    @Test
    public void platformSheet() {
        int[] ids = {R.id.wechatMoments, R.id.wechat, R.id.qq, R.id.weibo};
        String[] platforms = {"WechatMoments", "Wechat", "QQ", "SinaWeibo"};
        for (int i = 0; i < ids.length; i++) {
            Intent send = shared(tap(ids[i]), platforms[i], "https://www.shareapp.example/logo.png");
            assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("描述 " + URL, send.getStringExtra(Intent.EXTRA_TEXT));
        }
        Intent sms = tap(R.id.sms);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(URL, sms.getStringExtra("sms_body"));
        Intent more = tap(R.id.more);
        assertEquals(Intent.ACTION_SEND, more.getAction());
        assertEquals(URL, more.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void givenPlatformSharesDirectly() {
        ShareUtil.share(a, "标题", null, URL, "http://s.example/i.png", "QQ");
        // No sheet was shown, so ShadowDialog still has no latest dialog in this test.
        assertNull(ShadowDialog.getLatestDialog());
        Intent send = shared(shadowOf(a).getNextStartedActivity(), "QQ", "http://s.example/i.png");
        assertEquals(URL, send.getStringExtra(Intent.EXTRA_TEXT)); // no description: the url alone
    }
}
