/*
 * Wires a ViewPager to a fixed-size fragment adapter whose fragments and titles come from the
 * subclass's getFragment and getTitle. Each fragment is created once and cached per position. The
 * subclass's onPageSelected(position, fragment) is called once per settled selection. The pager's
 * own selection callback only raises a flag, and the next scroll callback at zero offset delivers
 * the page. The pager's context must be a FragmentActivity.
 */
package com.valretro.juicer.list;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class JEasyViewPager {

    private ViewPager pager;
    private Adapter adapter;
    /**
     * Starts true, so the first zero-offset scroll report is delivered even without a prior
     * selection.
     */
    private boolean canLoadData = true;

    public JEasyViewPager(ViewPager pager, int size) {

        this.pager = pager;
        adapter = new Adapter(((FragmentActivity) pager.getContext()).getSupportFragmentManager(), size) {
            @Override
            public Fragment createFragment(int position) {
                return getFragment(position);
            }

            @Override
            public String createTitle(int position) {
                return getTitle(position);
            }
        };

        pager.setAdapter(adapter);
        // An offscreen limit equal to the page count keeps every page's fragment alive once
        // created.
        pager.setOffscreenPageLimit(size);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Example: after a swipe from 0 to 1, onPageSelected(1) sets the flag, then
                // onPageScrolled(1, 0, 0) at rest reports page 1 and clears it, so later
                // zero-offset reports do not repeat it.
                if(canLoadData && positionOffset == 0 && positionOffsetPixels == 0) {
                    // getItem returns the cached fragment or creates it through getFragment.
                    Fragment fragment = adapter.getItem(position);
                    JEasyViewPager.this.onPageSelected(position, fragment);
                    canLoadData = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                canLoadData = true;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public ViewPager getPager() {
        return pager;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public abstract Fragment getFragment(int position);

    public String getTitle(int position) {
        return "";
    }

    public void onPageSelected(int position, Fragment fragment) {

    }

    public static abstract class Adapter extends FragmentPagerAdapter {

        private Fragment[] frames;
        /**
         * The initial 1 is always overwritten by the constructor.
         */
        private int count = 1;

        public Adapter(FragmentManager fm, int size) {

            super(fm);
            this.count = size;
            // Positions run from 0 to size - 1; any other index fails on this array.
            this.frames = new Fragment[size];
        }

        @Override
        public Fragment getItem(int position) {

            // Lazy creation: getFragment is called at most once per position unless
            // instantiateItem replaces the entry.
            if (frames[position] == null) {
                frames[position] = createFragment(position);
            }
            return frames[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // After a recreation the fragment manager hands back the restored fragment without
            // calling getItem, so that is the one kept for this position.
            frames[position] = (Fragment) super.instantiateItem(container, position);
            return frames[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is asked of the subclass on every call, not cached.
            return createTitle(position);
        }

        @Override
        public int getCount() {
            return count;
        }

        abstract public String createTitle(int position);

        abstract public Fragment createFragment(int position);
    }
}
