package com.valretro.juicer.core;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

public class JuicerUtil {

    /**
     * Sets visibility (jvisible) and enabled state (jenable) from the boolean keys, a leading '!'
     * negating, and the height from the pixel value under jheight, then renders the view.
     */
    public static void renderView(JuicerView jview, JSONObject data, boolean forUpdate) {
        View view = (View) jview;
        JuicerViewConfig cfg = jview.getConfig();
        if (cfg.jvisible != null) {
            view.setVisibility(getBoolean(data, cfg.jvisible) ? View.VISIBLE : View.GONE);
        }
        if (cfg.jenable != null) {
            view.setEnabled(getBoolean(data, cfg.jenable));
        }
        if (cfg.jheight != null && data.get(cfg.jheight) != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = data.getIntValue(cfg.jheight);
            view.setLayoutParams(lp);
        }
        jview.render(data, forUpdate);
    }

    private static boolean getBoolean(JSONObject data, String name) {
        boolean not = name.charAt(0) == '!';
        return data.getBooleanValue(name.replace("!", "")) != not;
    }
}
