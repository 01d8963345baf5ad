/*
 * A compound view that puts a list inside a pull-to-refresh container with a loading overlay and
 * an empty-state panel. It forwards list clicks, scroll-to-bottom and pull-to-refresh to a single
 * JSwipeListListener. isLoadingMore lets only one load-more request run at a time. hideLoading
 * ends a load: it stops the refresh spinner, reopens load-more and shows the empty panel when the
 * adapter holds no data. Callers set the listener and call hideLoading after each refresh or
 * load-more completes.
 */
package com.zlw.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.AttrUtil;
import com.valretro.juicer.view.JListView;
import com.valretro.juicer.view.JListViewAdapter;
import com.zlw.R;

/**
 * 下滑刷新列表组件
 */
public class JSwipeListView extends LinearLayout {
	private SwipeRefreshLayout swipe;
	private JListView listview;
	private View emptyPanel;
	private LoadingLayout loadingLayout;
	private JSwipeListListener listener;
	
	private volatile boolean isLoadingMore =false;
    
	public JSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View rootView =LayoutInflater.from(context).inflate(R.layout.common_swipelist_view, null);
		this.addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// In the layout editor only the layout is inflated; no child views are looked up and no
		// listeners are attached.
		if(!isInEditMode()) {
			int type =AttrUtil.getAttribute(context, attrs, R.styleable.JSwipeListView, 0, 1);
			// The root of the inflated layout is the LoadingLayout itself, which also contains the
			// list, the swipe container and the empty panel.
			loadingLayout =(LoadingLayout) rootView;
			emptyPanel = rootView.findViewById(R.id.empty);
			listview =rootView.findViewById(R.id.list);
			swipe = rootView.findViewById(R.id.swipe);
			
			listview.setTypeCount(type);
			listview.bindAdapter();
			loadingLayout.showTextLoding();
			
			// 列表点击事件
			listview.setOnListClickListener(new JListView.OnListClickListener() {
				public void onItemPartClick(View view, JSONObject item, int position) {
					// The listener is checked on every event, so events that arrive before
					// setJSwipeListListener are dropped.
					if(listener!=null) listener.onItemPartClick(view, item, position);
				}
				public void onItemClick(View view, JSONObject item, int position) {
					if(listener!=null) listener.onItemClick(view, item, position);
				}
				public void onItemLongClick(View view, JSONObject item, int position) {
					if(listener!=null) listener.onItemLongClick(view, item, position);
				}
			});
			
			// 列表滚动事件
			listview.setOnListScrollListener(new JListView.OnListScrollListener() {
				public void onScrollBottom() {
					// 滚动到底部加载更多数据
					if(listener!=null && !isLoadingMore) {
						isLoadingMore =true;
						listener.onScrollBottom();
			        }
				}
			});
			
			// 列表下滑事件
			swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// With no listener the spinner is stopped at once; otherwise the listener must
					// stop it later through hideLoading.
					if(listener!=null) listener.onPullRefresh();
					else swipe.setRefreshing(false);
				}
			});
		}
	}
	
	/** 动画加载 */
	public void showLoading() {
		loadingLayout.addAnimLoading();
	}
	
	/** 隐藏动画 */
	public void hideLoading() {
		swipe.setVisibility(View.VISIBLE);
		// Decided from the adapter's contents at the moment of the call, so the data must be added
		// before hideLoading is called.
		emptyPanel.setVisibility( listview.getAdapter().isEmpty()? View.VISIBLE:View.GONE );
		loadingLayout.hideLoading();
		swipe.setRefreshing(false);
		isLoadingMore =false;
	}

    public JListView getListView() {
        return listview;
    }

	public JListViewAdapter getAdapter() {
		return listview.getAdapter();
	}

	public void setJSwipeListListener(JSwipeListListener listener) {
		this.listener =listener;
	}

	/**
	 * Only onPullRefresh must be implemented; the other callbacks default to doing nothing.
	 */
	public static abstract class JSwipeListListener<Data> {
		public abstract void onPullRefresh();
		public void onScrollBottom() {}
		public void onItemPartClick(View view, JSONObject item, int position) {} // 条目部分点击事件
		public void onItemClick(View view, JSONObject item, int position) {} // 条目点击事件
		public void onItemLongClick(View view, JSONObject item, int position) {} // 条目长按事件
	}
}
