/*
 * A two-pane category browser: the left list holds top-level categories, and the right list shows
 * the selected category's labels, each followed by its products packed two per row. Building the
 * view only shows a loading state. refresh fetches the category tree, with caching requested, and
 * only while the left list is still empty. It fills the left list with the first entry flagged
 * selected and then calls renderRight. A left click moves the flag and the stored index and
 * rebuilds the right pane. A tap on one half of a product row opens that product's list.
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
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JListView;
import com.zlw.R;
import com.zlw.comp.LoadingLayout;
import com.zlw.core.Http;
import com.zlw.webapp.Webapp;

/**
 * 分类选择
 */
public class MainTabSelection extends Fragment implements MainActivity.MainTabListener {
	private ViewModel vm;
	private LoadingLayout loading;
	
	private JListView left;
	private JListView right;
	private JSONArray categoryArray;
	/**
	 * Index into categoryArray that renderRight reads; it starts at 0 to match the first item
	 * flagged selected on load.
	 */
	private int currCategoryIndex = 0;
	private boolean isSelected = true;
	
	public static Fragment newInstance() {
		MainTabSelection frag =new MainTabSelection();
		frag.setArguments(new Bundle());
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vm =new ViewModel(getContext(), R.layout.main_selection);
		vm.setClickModel(this);
		
		loading =vm.getView(R.id.loading, LoadingLayout.class);
		left =vm.getView(R.id.left, JListView.class);
		right =vm.getView(R.id.right, JListView.class);
		
		left.setOnListClickListener(new JListView.OnListClickListener() {
			public void onItemClick(View view, JSONObject item, int position) {
				// Clears the flag on every left row before setting it on the clicked one, so only
				// one row is drawn as selected after the redraw.
				for (JListView.ListItem listItem : left.getAdapter().getData()) listItem.viewData.put("isSelected", false);
				item.put("isSelected", true);
				left.getAdapter().notifyDataSetChanged();
				currCategoryIndex =position; // 当前选择的菜单索引
				renderRight();
			}
		});
		
		right.setOnListClickListener(new JListView.OnListClickListener() {
			public void onItemPartClick(View view, JSONObject item, int position) {
				// The clicked cell's position inside its row picks the key suffix written by
				// renderRight: 0 for the first product cell, 1 for the second.
				int index =((ViewGroup)view.getParent()).indexOfChild(view);
				long categoryId =item.getLongValue("categoryId" +index);
				String name =item.getString("name" +index);
				// getLongValue gives 0 for a missing key, so the unfilled second cell of an
				// odd-length row opens nothing.
				if(categoryId>0) Webapp.openProductList(getActivity(), categoryId, name);
			}
			public void onItemClick(View view, JSONObject item, int position) {
				
			}
		});
		
		loading.showTextLoding();
		return vm.getRootView();
	}
	
	public void refresh(Activity activity) {
		// Before onCreateView has run, vm and the lists are still null, so the call is ignored.
		if(vm==null) return;
		// Once the left list holds data, later refreshes send no request and keep the current
		// categories.
		if(left.getAdapter().getData().isEmpty()) {
			RequestConfig config =new RequestConfig();
			config.cache =true;
			Http.request(getActivity(), "/publish/category/info/v1", null, config, new Response() {
				public void onSuccess(JSONObject data, String msg) {
					categoryArray =data.getJSONArray("categoryArray");
					for (int i=0; i<categoryArray.size(); i++) {
						JSONObject item =categoryArray.getJSONObject(i);
						item.put("isSelected", i==0);
						left.addItem(item, R.layout.main_selection_left_item, false);
					}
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
		// Relies on categoryArray being loaded; renderRight runs only after the load or from a
		// left click, and left rows exist only after the load.
		JSONObject currCategory =categoryArray.getJSONObject(currCategoryIndex);
		right.getAdapter().clear(true);
		JSONArray labels =currCategory.getJSONArray("childArray");
		for(int i=0; i<labels.size(); i++) {
			JSONObject labelItem =labels.getJSONObject(i);
			right.addItem(labelItem, R.layout.main_selection_right_label, false);
			JSONArray products =labelItem.getJSONArray("childArray");
			JSONObject dataItem =new JSONObject();
			for(int j=0; j<products.size(); j++) {
				JSONObject productItem =products.getJSONObject(j);
				// Products alternate between suffix 0 and 1. With three products, j=0 and j=1 fill
				// one row, which is added at j=1; j=2 starts a fresh object holding only the 0
				// keys.
				int index =j%2;
				dataItem.put("has" +index, true);
				dataItem.put("name" +index, productItem.getString("name"));
				dataItem.put("url" +index, productItem.getString("url"));
				dataItem.put("categoryId" +index, productItem.getLongValue("categoryId"));
				if(index==1) {
					right.addItem(dataItem, R.layout.main_selection_right_product, false);
					dataItem =new JSONObject();
				}
			}
			// Adds that trailing half-filled row; with an even count or no products the object is
			// empty and nothing is added.
			if(!dataItem.isEmpty()) right.addItem(dataItem, R.layout.main_selection_right_product, false);
		}
		right.getAdapter().notifyDataSetChanged();
		right.setSelection(0); // 重置滚动距离
	}
	
	@Override
	public void onPageChange(boolean isSelected) {
		this.isSelected =isSelected;
	}
	
	@Override
	public void onRunningStatusChange(boolean isOnRunning) {
		
	}
}
