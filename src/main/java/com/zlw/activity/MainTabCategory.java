/*
 * Fragment for a two-pane category browser: the left list holds the top-level categories and the
 * right list shows the selected one's banner, its child groups and their subcategories. refresh
 * fetches the category data once, marks the first entry selected, fills the left list and then
 * calls renderRight. A left tap moves the selection flag, stores the tapped position in
 * currCategoryIndex and rebuilds the right pane from categoryArray. renderRight reads
 * categoryArray, so it must not run before a successful load.
 */
package com.zlw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JListView;
import com.zlw.R;
import com.zlw.comp.LoadingLayout;
import com.zlw.core.Http;
import com.zlw.webapp.Webapp;

import java.util.LinkedList;
import java.util.List;

public class MainTabCategory extends Fragment implements MainActivity.MainTabListener {

  private ViewModel vm;
  private LoadingLayout loading;
  private JListView left, right;
  private boolean isSelected = true;
  /**
   * Null until the category request succeeds; renderRight reads it directly.
   */
  private JSONArray categoryArray;
  /**
   * Index into categoryArray of the category on the right pane; starts at 0 to match the first
   * item being flagged selected on load.
   */
  private int currCategoryIndex = 0;

  public static Fragment newInstance() {
    MainTabCategory fragment = new MainTabCategory();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    vm = new ViewModel(getContext(), R.layout.main_category);
    vm.setClickModel(this);
    loading = vm.getView(R.id.loading, LoadingLayout.class);
    left = vm.getView(R.id.left, JListView.class);
    right = vm.getView(R.id.right, JListView.class);
    // Clearing the flag on every left row and then setting it on the tapped one leaves exactly one
    // row marked before the redraw.
    left.setOnListClickListener(new JListView.OnListClickListener() {
      @Override
      public void onItemClick(View view, JSONObject data, int position) {
        for (JListView.ListItem item : left.getAdapter().getData()) {
          item.viewData.put("isSelected", false);
        }
        data.put("isSelected", true);
        left.getAdapter().notifyDataSetChanged();
        currCategoryIndex = position;
        renderRight();
      }
    });
    right.setOnListClickListener(new JListView.OnListClickListener() {
      @Override
      public void onItemClick(View view, JSONObject data, int position) {
      }
      @Override
      public void onItemPartClick(View itemView, JSONObject data, int itemIndex) {
        // The tapped cell's position among its siblings picks the slot of a three-per-row entry:
        // the second cell gives index 1 and reads categoryId1 and name1.
        ViewGroup layout = (ViewGroup) itemView.getParent();
        int index = layout.indexOfChild(itemView);
        long categoryId = data.getLongValue("categoryId" + index);
        String categoryName = data.getString("name" + index);
        // getLongValue yields 0 for a missing key, so an empty slot in a short last row opens
        // nothing.
        if (categoryId > 0) {
          Webapp.openProductList(getActivity(), categoryId, categoryName);
        }
      }
    });
    // Stays visible until the first successful category load hides it.
    loading.showTextLoding();
    return vm.getRootView();
  }

  @Override
  public void refresh(Activity activity) {
    // Loads only while the left list is empty, so repeated refreshes neither refetch nor append
    // duplicate categories.
    if (left.getAdapter().getData().isEmpty()) {
      RequestConfig config = new RequestConfig();
      config.cache = true;
      Http.request(getActivity(), "/publish/category/info/v1", null, config, new Response() {
        @Override
        public void onSuccess(JSONObject data, String msg) {
          categoryArray = data.getJSONArray("categoryArray");
          for (int i = 0; i < categoryArray.size(); i++) {
            JSONObject category = categoryArray.getJSONObject(i);
            // Only index 0 starts selected, matching the initial currCategoryIndex.
            category.put("isSelected", i == 0);
            JSONArray bannerArray = category.getJSONArray("bannerArray");
            // Gathers each banner's url into a list stored on the category under bannerImageUrls.
            List<String> bannerImageUrls = new LinkedList<String>();
            for (int ii = 0; ii < bannerArray.size(); ii++) {
              JSONObject banner = bannerArray.getJSONObject(ii);
              bannerImageUrls.add(banner.getString("url"));
            }
            category.put("bannerImageUrls", bannerImageUrls);
            left.addItem(category, R.layout.main_category_left_item, false);
          }
          // A single redraw after all left rows are added.
          left.getAdapter().notifyDataSetChanged();
          renderRight();
          loading.hideLoading();
        }
      });
    }
  }


  public void openSearch(View view) {
    Webapp.openSearch(getActivity());
  }

  private void renderRight() {
    JSONObject category = categoryArray.getJSONObject(currCategoryIndex);
    // Empties the right pane so a new selection replaces the previous category's rows instead of
    // appending to them.
    right.getAdapter().clear(true);
    JSONArray bannerArray = new JSONArray();
    // Rebuilds the banners in imageUrl form from each entry's url field.
    JSONArray childBannerArray = category.getJSONArray("bannerArray");
    for (int i = 0; i < childBannerArray.size(); i++) {
      JSONObject banner = new JSONObject();
      banner.put("imageUrl", childBannerArray.getJSONObject(i).getString("url"));
      bannerArray.add(banner);
    }
    // Banner height is the first value from getScreenSize minus 106dp, times 6/16 with integer
    // division; 1080 and 318 px give 762 * 6 / 16 = 285.
    category.put("bannerHeight", (ScreenUtil.getScreenSize(getContext())[0] - PixUtil.dip2px(getContext(), 106)) * 6 / 16);
    category.put("bannerImages", bannerArray);
    category.put("render", true);
    right.addItem(category, R.layout.main_category_right_banner, false);
    JSONArray childArray = category.getJSONArray("childArray");

    // Each child group gets a label row, then its subcategories packed three per row under keys
    // ending in 0, 1 or 2; seven children give rows for k 0–2 and 3–5, plus a row holding only
    // slot 0.
    for (int j = 0; j < childArray.size(); j++) {
      JSONObject itemCategory = childArray.getJSONObject(j);
      right.addItem(itemCategory, R.layout.main_category_right_label, false);

      JSONObject data = new JSONObject();
      JSONArray childCategoryArray = itemCategory.getJSONArray("childArray");
      for (int k = 0; k < childCategoryArray.size(); k++) {
        JSONObject childCategory = childCategoryArray.getJSONObject(k);
        int index = k % 3;
        data.put("has" + index, true);
        data.put("name" + index, childCategory.getString("name"));
        data.put("url" + index, childCategory.getString("url"));
        data.put("categoryId" + index, childCategory.getLongValue("categoryId"));
        if (index == 2) {
          right.addItem(data, R.layout.main_category_right_product, false);
          // A fresh object keeps the next row from overwriting the one just added.
          data = new JSONObject();
        }
      }
      // Adds the partial last row; when the count is a multiple of three the object is empty and
      // nothing is added.
      if (!data.isEmpty()) {
        right.addItem(data, R.layout.main_category_right_product, false);
      }
    }


    right.getAdapter().notifyDataSetChanged();
    // Scrolls the rebuilt pane back to its top.
    right.setSelection(0);
  }

  @Override
  public void onRunningStatusChange(boolean isRunning) {
  }

  @Override
  public void onPageChange(boolean isSelected) {
    this.isSelected = isSelected;
  }

}
