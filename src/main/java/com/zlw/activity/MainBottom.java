/*
 * Overlay fragment that lists the user's own unmanned warehouses and all warehouse sites, shown
 * over MainActivity through openBottom. onCreateView renders the last cached response at once, if
 * there is one, then always fetches fresh data; each successful fetch overwrites the cache and
 * re-renders. Tapping a row opens its clickUrl as a webapp, and tapping the part area opens a map
 * at that row's coordinates. dismiss plays exit animations and only then asks the host
 * MainActivity to pop the fragment and hide its container, so the host must be MainActivity.
 */
package com.zlw.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.juicer.view.JListView;
import com.zlw.R;
import com.zlw.comp.LoadingLayout;
import com.zlw.comp.MapViewActivity;
import com.zlw.core.Http;
import com.zlw.webapp.Webapp;

import java.util.LinkedList;
import java.util.List;

public class MainBottom extends Fragment {

    /**
     * Kept after the first inflation, so listeners and entry animations are set up only once per
     * instance; data loading still runs on every onCreateView.
     */
    private View view;
    private View close;
    private LoadingLayout loading;
    private JListView list;

    /**
     * Returns a new fragment on every call, so each openBottom starts with no cached view.
     */
    public static MainBottom getInstance() {
        return new MainBottom();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (this.view == null) {
            this.view = inflater.inflate(R.layout.main_bottom, container, false);
            this.close = this.view.findViewById(R.id.close);
            this.loading = this.view.findViewById(R.id.loading);
            this.list = this.view.findViewById(R.id.list);
            // Top padding equal to the status bar height keeps the list clear of the status bar.
            int top = ScreenUtil.getStatusBarHeight(this.getContext(), false);
            this.loading.setPadding(this.loading.getPaddingLeft(), top, this.loading.getPaddingRight(), this.loading.getPaddingBottom());
            Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.main_bottom_close_in);
            close.startAnimation(animation);
            animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.main_bottom_list_in);
            this.loading.startAnimation(animation);
            this.list.setOnListClickListener(new JListView.OnListClickListener() {
                @Override
                public void onItemClick(View view, JSONObject json, int position) {
                    Webapp.openWebapp(getActivity(), json.getString("clickUrl"));
                }

                @Override
                public void onItemPartClick(View view, JSONObject json, int position) {
                    // The map gets a single location built from the row. fastjson's getDoubleValue
                    // yields 0 for a missing latitude or longitude.
                    List<MapViewActivity.Location> list = new LinkedList<>();
                    String location = json.getString("location");
                    double latitude = json.getDoubleValue("latitude");
                    double longitude = json.getDoubleValue("longitude");
                    list.add(new MapViewActivity.Location(location, latitude, longitude));
                    MapViewActivity.startActivity(getActivity(), list);
                }
            });
        }
        // 是否直接展示历史数据
        String json = KeyValueUtil.getString("main_bottom_sw", null);
        // The spinner is shown only when nothing is cached; with a cache, the old data stays
        // visible while the refresh runs quietly.
        boolean show = true;
        if (json != null) {
            render(JSON.parseObject(json));
            show = false;
        }
        // 远程获取数据
        getData(show);
        return this.view;
    }

    /**
     * 渲染无人仓列表数据
     */
    private void render(JSONObject data) {
        // Rebuilds the whole list from the response, which must contain both userSwArray and
        // swArray. The "我的无人仓" section appears only when the user's array is non-empty, while the
        // site section always appears; 12 sites give the label "无人仓网点(12)". Items are added with
        // false, and the adapter is notified once at the end.
        this.list.getAdapter().clear(false);
        JSONArray swUserArray = data.getJSONArray("userSwArray");
        JSONArray swArray = data.getJSONArray("swArray");
        if (!swUserArray.isEmpty()) {
            JSONObject label = new JSONObject();
            label.put("label", "我的无人仓");
            this.list.addItem(label, R.layout.main_bottom_label, false);
            this.list.addItems(swUserArray, R.layout.main_bottom_item, false);
        }
        JSONObject label = new JSONObject();
        label.put("label", "无人仓网点(" + swArray.size() + ")");
        this.list.addItem(label, R.layout.main_bottom_label, false);
        this.list.addItems(swArray, R.layout.main_bottom_item, false);
        this.list.getAdapter().notifyDataSetChanged();
        // Hiding the loader here covers both the cached render and the fresh one.
        this.loading.hideLoading();
    }

    /**
     * 获取数据
     */
    private void getData(boolean showLoading) {
        if (showLoading) {
            loading.showLoading();
        }
        // No parameters are sent. Only success is handled; the whole response is stored under
        // "main_bottom_sw", so the next open can render it at once, and then it is rendered.
        Http.request(getActivity(), "/user/swList/v1", null, new Response() {

            @Override
            public void onSuccess(JSONObject data, String message) {
                KeyValueUtil.put("main_bottom_sw", data.toJSONString());
                render(data);
            }
        });
    }

    /**
     * The close button and list animate out together. Only the list animation's end pops the back
     * stack and hides MainActivity's fragment container, so until then the fragment stays
     * attached.
     */
    public void dismiss() {
        Animation close = AnimationUtils.loadAnimation(this.getContext(), R.anim.main_bottom_close_out);
        this.close.startAnimation(close);
        Animation list = AnimationUtils.loadAnimation(this.getContext(), R.anim.main_bottom_list_out);
        list.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.getSupportFragmentManager().popBackStack();
                mainActivity.getFragmentContainer().setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.loading.startAnimation(list);
    }
}
