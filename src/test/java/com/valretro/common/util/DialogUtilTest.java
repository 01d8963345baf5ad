/*
 * Robolectric tests for DialogUtil's ready-made dialogs. Each test shows a dialog on a fresh
 * CommonBaseActivity, finds its views by the library's ids and clicks them. It then checks texts,
 * visibility and the values passed to callbacks, which are recorded in order in got.
 */
package com.valretro.common.util;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valretro.common.R;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.ui.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {
    private CommonBaseActivity activity;
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(CommonBaseActivity.class).setup().get();
    }

    /**
     * Runs pending main-looper work first, so that a dialog shown from a queued task is already
     * the latest one.
     */
    private static Dialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static TextView text(Dialog d, int id) {
        return d.getWindow().getDecorView().findViewById(id);
    }

    @Test
    public void loadingAlertConfirm() {
        // Cancelling the loading dialog runs the given listener, which records cancel.
        Dialog loading = DialogUtil.createLoading(activity, "稍等", true, d -> got.add("cancel"));
        loading.show();
        assertEquals("稍等", text(loading, R.id.loadingText).getText().toString());
        loading.cancel();

        DialogUtil.alert(activity, "你好", "知道了", () -> got.add("dismiss"));
        Dialog alert = latest();
        // The alert shows the message followed by a tab character.
        assertEquals("你好\t", text(alert, R.id.message).getText().toString());
        assertEquals("知道了", text(alert, R.id.ok).getText().toString());
        text(alert, R.id.ok).performClick();

        // confirm reports the choice as a boolean: the cancel button gives false and ok gives
        // true.
        DialogUtil.confirm(activity, "确定?", got::add);
        text(latest(), R.id.cancel).performClick();
        DialogUtil.confirm(activity, "确定?", got::add);
        text(latest(), R.id.ok).performClick();
        assertEquals("[cancel, dismiss, false, true]", got.toString());
    }

    @Test
    public void list() {
        // The callback gets the index and the item, so clicking the second row records 1b and
        // closes the list. Without a title the heading reads 请选择, and a null callback is accepted.
        DialogUtil.list(activity, new String[]{"a", "b", "c"}, (i, v) -> got.add(i + v));
        Dialog d = latest();
        assertEquals("请选择", text(d, R.id.title).getText().toString());
        LinearLayout list = d.getWindow().getDecorView().findViewById(R.id.list);
        assertEquals(3, list.getChildCount());
        list.getChildAt(1).performClick();
        assertFalse(d.isShowing());
        DialogUtil.list(activity, "城市", new String[]{"x"}, null);
        assertEquals("城市", text(latest(), R.id.title).getText().toString());
        assertEquals("[1b]", got.toString());
    }

    @Test
    public void input() {
        // With type int the field gets the number input class. Pressing ok while the field is
        // empty keeps the dialog open and calls nothing.
        DialogUtil.input(activity, "数量", null, "int", null, got::add);
        Dialog d = latest();
        EditText input = d.getWindow().getDecorView().findViewById(R.id.input);
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType());
        text(d, R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.isShowing());
        // Once the field holds 12, ok closes the dialog and passes the text 12.
        input.setText("12");
        text(d, R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertEquals("[12]", got.toString());
        // The float type adds the decimal flag, and both title and callback may be null.
        DialogUtil.input(activity, null, "1.5", "float", "好", null);
        input = latest().getWindow().getDecorView().findViewById(R.id.input);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, input.getInputType());
    }

    @Test
    public void datepicker() throws Exception {
        long time = new SimpleDateFormat("yyyyMMddHHmm").parse("202403071422").getTime();
        // With 7 the hour panel is hidden, and the result is formatted with the given pattern; the
        // preset time puts the month wheel on 3.
        DialogUtil.datepicker(activity, 7, "yyyy-MM-dd", time, (s, t) -> got.add(s));
        Dialog d = latest();
        View v = d.getWindow().getDecorView();
        assertEquals(View.GONE, v.findViewById(R.id.hourPanel).getVisibility());
        WheelView month = v.findViewById(R.id.month);
        assertEquals("3", month.getSeletedItem());
        // a scroll that stops between rows selects the nearest one
        month.scrollBy(0, PixUtil.dip2px(activity, 40) * 2 + 10);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("5", month.getSeletedItem());
        v.findViewById(R.id.ok).performClick();

        // With 3 the day panel is hidden, and the callback also gets the chosen time in
        // milliseconds.
        DialogUtil.datepicker(activity, 3, "yyyy年M月", time, (s, t) -> got.add(s + t));
        v = latest().getWindow().getDecorView();
        assertEquals(View.GONE, v.findViewById(R.id.dayPanel).getVisibility());
        v.findViewById(R.id.ok).performClick();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.MINUTE, 20); // the wheels keep 14:22 as 14 and 20
        assertEquals("[2024-05-07, 2024年3月" + c.getTimeInMillis() + "]", got.toString());
    }

    @Test
    public void topBottomCenter() {
        // Top and bottom dialogs set their window gravity, and the top one also sets its animation
        // style.
        Dialog top = DialogUtil.createTopDialog(activity, R.layout.common_dialog_alert, 300);
        assertEquals(Gravity.TOP, top.getWindow().getAttributes().gravity);
        assertEquals(R.style.CommonTopDialogAnimation, top.getWindow().getAttributes().windowAnimations);
        assertEquals(Gravity.BOTTOM, DialogUtil.createBottomDialog(activity, R.layout.common_dialog_alert).getWindow().getAttributes().gravity);
        Dialog center = DialogUtil.createCenterDialog(activity, R.layout.common_dialog_alert);
        center.show();
        latest();
        // A center dialog is 8/10 of the screen width, e.g. 384px on a screen 480px wide.
        assertEquals(ScreenUtil.getScreenSize(activity)[0] * 8 / 10, ((View) center.findViewById(R.id.message).getParent()).getWidth());
    }
}
