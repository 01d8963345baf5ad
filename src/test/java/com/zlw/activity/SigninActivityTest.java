/*
 * Tests SigninActivity, started from a plain host and run inside ProxyActivity with the intent
 * that the host started. submit() taps submit and waits either for the given toast or, when that
 * is null, for the activity to finish. The password test covers a wrong password, a successful
 * sign-in that stores uid and sid and registers a push device with the server, and the account
 * being prefilled on the next open. The sms test covers the phone number check, the send button's
 * countdown, and sign-in with the code the server issued.
 */
package com.zlw.activity;

import android.view.View;
import android.widget.*;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.juicer.proxy.ProxyActivity;
import com.valretro.push.PushClient;
import com.zlw.R;
import com.zlw.TestEnv;
import com.zlw.util.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {
    /**
     * Fields are set per test instance, so each test gets its own host activity while sharing the
     * one server.
     */
    private final zlwstub.StubServer server = TestEnv.server();
    private final CommonBaseActivity host = Robolectric.buildActivity(CommonBaseActivity.class).setup().get();
    private ProxyActivity a;

    private void open() {
        SigninActivity.startActivity(host);
        a = Robolectric.buildActivity(ProxyActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private EditText field(int id) {
        return a.findViewById(id);
    }

    private void submit(String toast) {
        a.findViewById(R.id.submit).performClick();
        // A null toast means success is expected, which the activity shows by finishing.
        TestEnv.waitFor(() -> toast == null ? a.isFinishing() : toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void passwordSigninThenPrefillAndSignup() {
        open();
        assertEquals("", field(R.id.account).getText().toString());
        field(R.id.account).setText("13800000000");
        field(R.id.password).setText("000000");
        submit("账号或密码错误");
        field(R.id.password).setText("123456");
        submit(null);
        assertEquals(1, UserService.getUid(a));
        assertNotNull(UserService.getSid(a));
        // Sign-in is expected to register this device's push app key for uid 1 with the server.
        TestEnv.waitFor(() -> server.device(PushClient.getPushInfo(host).appKey, 1) != null);

        open();
        assertEquals("13800000000", field(R.id.account).getText().toString());
        a.findViewById(R.id.signup).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().toUri(0).contains("signup"));
    }

    @Test
    public void smsCodeSignin() {
        open();
        a.findViewById(R.id.changeType).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.password).getVisibility());
        assertTrue(a.findViewById(R.id.code).isShown());
        Button send = a.findViewById(R.id.send);
        // Ten digits, one short of a full number, so sending is refused with a toast.
        field(R.id.account).setText("1390000000");
        send.performClick();
        TestEnv.waitFor(() -> "请输入手机号码".equals(ShadowToast.getTextOfLatestToast()));
        field(R.id.account).setText("13900000000");
        send.performClick();
        TestEnv.waitFor(() -> "60".equals(send.getText().toString()));
        assertFalse(send.isEnabled());
        // Waiting for 59 confirms that the countdown ticks rather than staying at 60.
        TestEnv.waitFor(() -> "59".equals(send.getText().toString()));
        field(R.id.code).setText(server.code("13900000000"));
        submit(null);
        assertEquals(2, UserService.getUid(a));
    }
}
