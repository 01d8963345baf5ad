/*
 * Fragment for the home feed: it renders the feed string cached in KeyValueUtil at once, then
 * requests fresh data, saves it and renders again. render turns each section into list rows by its
 * type: a banner, a label followed by rows of four or two cells, or one row per list item. A
 * scroll listener swaps the action bar between a drawable background at the top of the list and
 * the main colour further down. A tap on a cell resolves its slot index and hands it to itemClick,
 * which opens either the browser or the in-app web view.
 */
package com.zlw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JListView;
import com.zlw.R;
import com.zlw.comp.LoadingLayout;
import com.zlw.core.Http;
import com.zlw.webapp.Webapp;

/**
 * 首页
 *
 */
public class MainTabIndex extends Fragment implements MainActivity.MainTabListener {

  private ViewModel vm;
  private LoadingLayout loadingLayout;
  private JListView list;
  private LinearLayout actionbar;
  /**
   * Set false by a scroll event at the top of the list; while it is false the next event further
   * down applies the solid colour, and then it is set true again.
   */
  private volatile boolean showActionBar = true;

  public static Fragment newInstance() {
    MainTabIndex fragment = new MainTabIndex();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    vm = new ViewModel(getContext(), R.layout.main_index);
    vm.setClickModel(this);
    loadingLayout = vm.getView(R.id.loading, LoadingLayout.class);
    actionbar = vm.getView(R.id.actionbar, LinearLayout.class);
    list = vm.getView(R.id.list, JListView.class);
    int statusbarHeight = ScreenUtil.getStatusBarHeight(getContext(), true);
    // The status bar value is converted as dp with 2 taken off the top padding, and 2dp is added
    // at the bottom.
    actionbar.setPadding(0, PixUtil.dip2px(getContext(), statusbarHeight - 2), 0, PixUtil.dip2px(getContext(), 2));
    list.setOnListScrollListener(new JListView.OnListScrollListener() {
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // First row visible means the top of the list, so the drawable background is restored.
        if (firstVisibleItem == 0) {
          actionbar.setBackgroundResource(R.drawable.main_actionbar_bg);
          showActionBar = false;
        } else {
          // Applies the colour only when moving away from the top, not on every scroll callback.
          if (!showActionBar) {
            actionbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.main));
          }
          showActionBar = true;
        }
      }
      @Override
      public void onScrollBottom() {

      }
    });
    //单击事件
    list.setOnListClickListener(new JListView.OnListClickListener() {

      @Override
      public void onItemClick(View view, JSONObject data, int position) {

      }

      @Override
      public void onItemPartClick(View itemView, JSONObject data, int itemIndex) {
        // The cell's position in its row selects the suffixed keys: the third cell of a grid4 row
        // reads urlType2 and url2.
        ViewGroup layout = (ViewGroup) itemView.getParent();
        int index = layout.indexOfChild(itemView);
        itemClick(getActivity(), data, "urlType" + index, "url" + index);
      }
    });


    // Defaults to "[]", so with nothing cached the array is empty.
    JSONArray itemArray = JSON.parseArray(KeyValueUtil.getString("main_tab_index_data", "[]"));
    // Cached content is shown immediately, and the loading view appears only when there is none;
    // the network result always renders again.
    if (!itemArray.isEmpty()) {
      render(itemArray);
    }
    getData(itemArray.isEmpty());
    return vm.getRootView();
  }


  public void openSearch(View view) {
    Webapp.openSearch(getActivity());
  }

  public void openCar(View view) {
    Webapp.openCar(getActivity());
  }

  private void getData(boolean isShowLoading) {

    if (isShowLoading) {
      loadingLayout.showTextLoding();
    }
    Http.request(getActivity(), "/main/info/v1", null, new Response() {
      @Override
      public void onSuccess(JSONObject data, String msg) {
        JSONArray itemArray = data.getJSONArray("mainArray");
        // The string is saved before render adds layout keys to these objects, so the cache keeps
        // the server's data as it was sent.
        KeyValueUtil.put("main_tab_index_data", itemArray.toJSONString());
        render(itemArray);
      }
    });

  }

  private void render(JSONArray array) {

    // Removes earlier rows so the network render replaces the cached one instead of appending to
    // it.
    list.getAdapter().clear(false);
    for (int i = 0; i < array.size(); i++) {
      JSONObject jsonObject = array.getJSONObject(i);
      String type = jsonObject.getString("type");
      // Sections with any other type add no rows.
      switch (type) {
        case "banner": {
          // Banner height is 9/16 of the first screen dimension: 1080 gives 607.
          jsonObject.put("bannerHeight", ScreenUtil.getScreenSize(getContext())[0] * 9 / 16);
          jsonObject.put("render", true);
          jsonObject.put("bannerImages", jsonObject.getJSONArray("items"));
          list.addItem(jsonObject, R.layout.main_index_banner, false);
          break;
        }
        // Items are packed four per row under suffixes 0–3; ten items give two full rows and a row
        // holding slots 0 and 1.
        case "grid4": { //pic grid 4
          list.addItem(jsonObject, R.layout.main_index_label, false);
          JSONObject row = new JSONObject();
          JSONArray items = jsonObject.getJSONArray("items");
          for (int j = 0; j < items.size(); j++) {
            int index = j % 4;
            row.put("text" + index, items.getJSONObject(j).getString("text"));
            row.put("imageUrl" + index, items.getJSONObject(j).getString("imageUrl"));
            row.put("has" + index, true);
            row.put("url" + index, items.getJSONObject(j).getString("url"));
            row.put("urlType" + index, items.getJSONObject(j).getString("urlType"));
            if (index == 3) {
              list.addItem(row, R.layout.main_index_grid4, false);
              // A fresh object keeps later items from overwriting the row just added.
              row = new JSONObject();
            }
          }
          // Adds the partial last row, if any.
          if (!row.isEmpty()) {
            list.addItem(row, R.layout.main_index_grid4, false);
          }
          break;
        }
        // Same packing with two cells per row, so an odd count leaves a last row with only slot 0.
        case "grid2": { //pic grid 2
          list.addItem(jsonObject, R.layout.main_index_label, false);
          JSONObject row = new JSONObject();
          JSONArray items = jsonObject.getJSONArray("items");
          for (int j = 0; j < items.size(); j++) {
            int index = j % 2;
            row.put("text" + index, items.getJSONObject(j).getString("text"));
            row.put("imageUrl" + index, items.getJSONObject(j).getString("imageUrl"));
            row.put("has" + index, true);
            row.put("url" + index, items.getJSONObject(j).getString("url"));
            row.put("urlType" + index, items.getJSONObject(j).getString("urlType"));
            if (index == 1) {
              list.addItem(row, R.layout.main_index_grid2, false);
              row = new JSONObject();
            }
          }
          if (!row.isEmpty()) {
            list.addItem(row, R.layout.main_index_grid2, false);
          }
          break;
        }
        case "list": { //pic list
          list.addItem(jsonObject, R.layout.main_index_label, false);
          JSONObject row = new JSONObject();
          JSONArray items = jsonObject.getJSONArray("items");
          for (int j = 0; j < items.size(); j++) {
            JSONObject item = items.getJSONObject(j);
            // Copying url and urlType under the 0 suffix lets list rows use the same click lookup
            // as grid cells.
            item.put("url0", items.getJSONObject(j).getString("url"));
            item.put("urlType0", items.getJSONObject(j).getString("urlType"));
            // Height is the first screen dimension times the item's scale: 1080 with scale 0.5
            // gives 540.0.
            item.put("height", ScreenUtil.getScreenSize(getContext())[0] * item.getFloatValue("scale"));
            list.addItem(item, R.layout.main_index_list, false);
          }
          break;
        }
      }
    }
    // The loading view is hidden after either the cached or the network render.
    list.getAdapter().notifyDataSetChanged();
    loadingLayout.hideLoading();
  }


  /**
   * Does nothing when the url key is absent; a type of "web" opens the system browser, and any
   * other type, including a missing one, opens the in-app web view.
   */
  public static void itemClick(Activity activity, JSONObject data, String urlTypeKey, String urlKey) {
    if (data.getString(urlKey) != null) {
      if ("web".equals(data.getString(urlTypeKey))) {
        MobileUtil.openBrowser(activity, data.getString(urlKey));
      } else {
        Webapp.openWebapp(activity, data.getString(urlKey));
      }
    }
  }

  @Override
  public void onRunningStatusChange(boolean isRunning) {
  }

  @Override
  public void onPageChange(boolean isSelected) {
  }

  @Override
  public void refresh(Activity activity) {
  }

}
