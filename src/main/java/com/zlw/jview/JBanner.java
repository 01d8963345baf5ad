/*
 * Wires a rotating image banner into the Juicer view framework, showing an image list bound from
 * the page's JSON data. The constructor reads the view config, installs a Glide loader, sets the
 * slide interval and click handling, and ties autoplay to the host activity's pause and resume.
 * render() keeps the bound JSON array on every call, but rebuilds the images only when the data
 * carries a true "render" flag, which it then clears. The host context must be a
 * CommonBaseActivity, because the constructor and the click handler cast it.
 */
package com.zlw.jview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;
import com.zlw.R;
import com.zlw.activity.MainTabIndex;

import java.util.LinkedList;
import java.util.List;

public class JBanner extends Banner implements JuicerView {

    private JuicerViewConfig cfg;

    public JBanner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // All setup runs only outside the layout editor; in the editor cfg, the loader and the
        // listeners are never set.
        if(!isInEditMode()){
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JBanner);

            //设置图片加载器，图片加载器在下方
            setImageLoader(new GlideImageLoader());
            // Interval between automatic slides, in milliseconds.
            setDelayTime(4000);
            setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(int position) {
                    // The position indexes the same array that render() used to build the URL
                    // list, so slide i opens item i; the whole item goes to MainTabIndex.itemClick
                    // with "urlType" and "url" as the key names to read.
                    JSONObject jsonObject = bannerImages.getJSONObject(position);
                    MainTabIndex.itemClick((Activity)getContext(), jsonObject, "urlType", "url");
                }
            });

            // Autoplay stops on pause and restarts on resume, so slides do not advance while the
            // activity is in the background.
            onActivityStateListener = new CommonBaseActivity.OnActivityStateListener() {
                @Override
                public void onPause() {
                    stopAutoPlay();
                }

                @Override
                public void onResume() {
                    startAutoPlay();
                }
            };
            ((CommonBaseActivity)getContext()).addOnActivityStateListener(onActivityStateListener);
        }
    }

    /**
     * Kept in a field so the registered activity listener stays referenced by this view.
     */
    private CommonBaseActivity.OnActivityStateListener onActivityStateListener;

    /**
     * The JSON array bound through cfg.jbind; each item supplies "imageUrl" for display and the
     * click payload.
     */
    private JSONArray bannerImages;
    @Override
    public void render(JSONObject data, boolean forUpdate) {
        // Refreshed on every call, even when no re-render happens, so clicks always read the
        // newest array.
        this.bannerImages = data.getJSONArray(cfg.jbind);

        // 是否渲染视图？
        if(data.getBooleanValue("render")){
            // Clearing the flag on the shared data object means a later render with the same
            // object skips the reload; for example, the first call with render=true loads the
            // images, and a second call with that object only updates bannerImages.
            data.put("render", false);

            //放图片地址的集合
            List<String> list = new LinkedList<>();
            // URLs are added in array order, which keeps each slide position aligned with its JSON
            // item.
            for(int i=0; i<bannerImages.size(); i++){
                JSONObject jobj = bannerImages.getJSONObject(i);
                list.add( jobj.getString("imageUrl") );
            }
            update(list);
        }
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    @Override
    public void toFormData(JSONObject formData) {

    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {

    }

    /**
     *  使用 Glide 加载轮播图片，带淡入效果
     */
    private static class GlideImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object o, ImageView imageView) {
            // The 200 ms cross-fade blends each new drawable over the previous one.
            Glide.with(context)
                    .load(o)
                    .transition(new DrawableTransitionOptions().crossFade(200))
                    .into(imageView);
        }
    }
}
