/*
 * Runs the sign-in screen, hosted by ProxyActivity through its Proxy, against the stub server. It
 * checks the account prefilled from key-value storage and the password and code rows that the
 * changeType button swaps. It also checks that typing reaches the proxy's view data and that the
 * form gathers all three fields before submit finishes the activity.
 */
package com.valretro.juicer.proxy;

import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.juicer.view.JFormView;
import com.zlw.R;
import com.zlw.TestEnv;
import com.zlw.activity.SigninActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProxyFormTest {

    /** The sign-in screen: jbind, jvisible ("!isSms" / "isSms"), jclick on the Proxy, typing, the form it posts. */
    @Test
    public void signinBindsTogglesAndPostsItsForm() {
        TestEnv.server();
        // The account is stored before the activity is built, so the account field must already
        // show it once setup returns.
        KeyValueUtil.put("signin_account", "13800000000");
        ProxyActivity a = Robolectric.buildActivity(ProxyActivity.class,
                Proxy.createIntent(RuntimeEnvironment.getApplication(), SigninActivity.class)).setup().get();
        EditText account = a.findViewById(R.id.account);
        EditText password = a.findViewById(R.id.password);
        EditText code = a.findViewById(R.id.code);
        // The code field's visibility is read from its parent row, because the row, not the
        // EditText, is what switches between GONE and VISIBLE.
        View codeRow = (View) code.getParent();
        assertEquals("13800000000", account.getText().toString());
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals(View.GONE, codeRow.getVisibility());

        a.findViewById(R.id.changeType).performClick();
        assertEquals(View.GONE, password.getVisibility());
        assertEquals(View.VISIBLE, codeRow.getVisibility());
        code.setText("1234");
        assertEquals("1234", a.getProxy(Proxy.class).vm.getViewdata().getString("code"));

        a.findViewById(R.id.changeType).performClick();
        assertEquals(View.VISIBLE, password.getVisibility());
        password.setText("123456");
        // The code typed in SMS mode stays in the form after switching back to password mode, so
        // the expected form holds all three fields.
        JSONObject form = new JSONObject();
        form.put("account", "13800000000");
        form.put("password", "123456");
        form.put("code", "1234");
        assertEquals(form, ((JFormView) a.findViewById(R.id.form)).getFormData());

        a.findViewById(R.id.submit).performClick();
        // The test passes only once submitting leads the activity to finish; waitFor polls
        // isFinishing.
        TestEnv.waitFor(a::isFinishing);
    }
}
