// Stand-in for the carousel library's Banner: one ImageView per item, one shown at a time,
// advancing every delay ms while autoplay runs; a click reports the shown page's 0-based position.
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;
import java.util.List;

public class Banner extends FrameLayout {
    private final Handler h = new Handler(Looper.getMainLooper());
    private ImageLoader loader;
    private OnBannerListener listener;
    private int delay = 2000, cur;
    private boolean auto;
    /**
     * Pages change only through this timer. Unlike the library's Banner, which pages a ViewPager
     * and follows swipes, this stub does not respond to swipes and has no page transition.
     */
    private final Runnable next = new Runnable() {
        public void run() {
            int n = getChildCount();
            if (n > 1) {
                getChildAt(cur).setVisibility(GONE);
                cur = (cur + 1) % n;
                getChildAt(cur).setVisibility(VISIBLE);
            }
            h.postDelayed(this, delay);
        }
    };

    public Banner(Context c, AttributeSet a) { super(c, a); }

    public void setImageLoader(ImageLoader l) { loader = l; }
    public void setDelayTime(int ms) { delay = ms; }
    public void setOnBannerListener(OnBannerListener l) { listener = l; }

    public void update(List<?> items) {
        removeAllViews();
        cur = 0;
        for (int i = 0; i < items.size(); i++) {
            final int p = i;
            ImageView v = new ImageView(getContext());
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setVisibility(i == 0 ? VISIBLE : GONE);
            v.setOnClickListener(x -> { if (listener != null) listener.OnBannerClick(p); });
            addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (loader != null) loader.displayImage(getContext(), items.get(i), v);
        }
        if (auto) startAutoPlay();
    }

    public void startAutoPlay() {
        auto = true;
        h.removeCallbacks(next);
        h.postDelayed(next, delay);
    }

    public void stopAutoPlay() {
        auto = false;
        h.removeCallbacks(next);
    }
}
