/*
 * Helpers shared by the main-screen tests, plus one test of MainActivity's background status
 * events. main() points the dev setting at the stub server, and start() builds MainActivity and
 * waits until at least three fragments exist. The other helpers find a tab fragment by class,
 * scroll a list row into view, sign an account in over HTTP, and read the next started activity or
 * page URL. The test records each RunningStatusChange posted on the EventBus while the activity
 * goes to the background and back.
 */
package com.zlw.activity;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.view.JListView;
import com.zlw.TestEnv;
import com.zlw.core.EventSystem;
import com.zlw.core.ZlwApplication;
import com.zlw.util.UserService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** MainActivity started as the splash starts it, with the stand-in server. */
    static ActivityController<MainActivity> main() {
        TestEnv.server();
        return start();
    }

    static ActivityController<MainActivity> start() {
        ZlwApplication.AppStatus = 1;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.waitFor(() -> c.get().getSupportFragmentManager().getFragments().size() >= 3);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        return c;
    }

    static <T extends Fragment> T tab(MainActivity a, Class<T> cls) {
        // Returns the first attached fragment of that class, or null when none is attached;
        // MainBottomTest relies on null once the sheet is closed.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    /** The row view at a position, scrolled into sight. */
    static View row(JListView list, int pos) {
        list.setSelection(pos);
        TestEnv.waitFor(() -> list.getFirstVisiblePosition() <= pos && pos <= list.getLastVisiblePosition());
        // Child indexes count from the first visible row, so the position is offset by it: for pos
        // 4 with row 2 first visible, the child at index 2 is returned.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** Signs the account in at the stand-in server and stores its sid as the sign-in page does. */
    static void signin(String account) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestEnv.server().address() + "/project/account/login/v1").openConnection();
        c.setDoOutput(true);
        // The credentials go as a form field _json holding URL-encoded JSON; 123456 is the
        // password the server accepts, as the wrong-password case in SigninActivityTest shows.
        c.getOutputStream().write(("_json=" + URLEncoder.encode("{account:'" + account + "',password:'123456'}", "UTF-8")).getBytes());
        // The \A delimiter makes the Scanner return the whole reply, from which data.projectUser
        // supplies the newSid and userId that are stored.
        JSONObject u = JSON.parseObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("data").getJSONObject("projectUser");
        UserService.setUserinfo(RuntimeEnvironment.getApplication(), u.getString("newSid"), u.getLongValue("userId"));
    }

    static Intent next() {
        TestEnv.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String page() {
        Intent i = next();
        // Returns the intent's data URI when it has one, otherwise its url extra.
        return i.getData() != null ? i.getData().toString() : i.getStringExtra("url");
    }

    final List<Boolean> states = new ArrayList<>();

    @Subscribe
    public void on(EventSystem.RunningStatusChange e) {
        states.add(e.isBackgroundRunning);
    }

    @Test
    public void backgroundAndBackPostRunningStatusChange() {
        ActivityController<MainActivity> c = main();
        EventBus.getDefault().register(this);
        c.pause().stop();
        c.restart().start().resume();
        EventBus.getDefault().unregister(this);
        // Expects exactly one true when going to the background and then one false on coming back.
        assertEquals("[true, false]", states.toString());
    }
}
