/*
 * Builds two JButtons that carry a jenable attribute and renders both against the same JSON data
 * through JuicerUtil.renderView. It then checks that each button's enabled state follows the bound
 * key, or that key's negation.
 */
package com.valretro.juicer.core;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.view.JButton;
import com.zlw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JuicerUtilTest {

    /** No layout binds jenable yet: "key" enables by the value, "!key" by its negation. */
    @Test
    public void jenableFollowsItsKeyAndLeadingBangNegates() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        JButton on = new JButton(a, Robolectric.buildAttributeSet().addAttribute(R.attr.jenable, "ready").build());
        JButton off = new JButton(a, Robolectric.buildAttributeSet().addAttribute(R.attr.jenable, "!ready").build());
        // With ready set to true, "ready" should leave the first button enabled and "!ready"
        // should disable the second; fastjson's lenient parser accepts the unquoted key.
        JSONObject data = JSON.parseObject("{ready:true}");
        JuicerUtil.renderView(on, data, false);
        JuicerUtil.renderView(off, data, false);
        assertTrue(on.isEnabled());
        assertFalse(off.isEnabled());
    }
}
