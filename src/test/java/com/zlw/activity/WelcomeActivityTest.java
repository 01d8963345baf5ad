/*
 * Checks the launch path under Robolectric. With the app status reset to 0, the splash screen must
 * finish on its own and start MainActivity, whose list then fills. MainActivity built directly
 * with that status must send the user back to the splash screen and finish.
 */
package com.zlw.activity;

import android.content.Intent;

import com.valretro.juicer.view.JListView;
import com.zlw.R;
import com.zlw.TestEnv;
import com.zlw.core.ZlwApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void splashLoadsPackagesThenOpensMainWithHomeRows() {
        TestEnv.server();
        // AppStatus is static, so each test sets it to 0 itself rather than inherit a value left
        // by another test.
        ZlwApplication.AppStatus = 0;
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).create();
        WelcomeActivity welcome = c.get();
        welcome.onBackPressed(); // the splash's task runs for a second at least: it cannot have ended here
        assertFalse(welcome.isFinishing());
        c.start().postCreate(null).resume().visible();
        TestEnv.waitFor(welcome::isFinishing);
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        JListView list = main.findViewById(R.id.list);
        // Rows arrive asynchronously, so the test waits for a non-empty adapter instead of
        // asserting at once.
        TestEnv.waitFor(() -> list.getAdapter().getCount() > 0);
    }

    @Test
    public void mainRestartsFromSplashWhenNotStartedThroughIt() {
        ZlwApplication.AppStatus = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
