/*
 * ListView whose rows are JSON objects, each tied to a layout resource, with clicks and scrolling
 * forwarded to two optional listener objects. Rows are appended through addItem or addItems into
 * the adapter created by bindAdapter, and that adapter inflates and renders each row. Item clicks,
 * long clicks and taps on a row's jclick views all find the row by position and pass its viewData
 * on. Scroll callbacks are passed through, plus a bottom signal whenever the last row is in view.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.R;
import com.valretro.common.util.AttrUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;

/**
 * ListView of JSON rows, each with its own layout; the rows' JuicerViews render the row's data. An
 * outer ViewModel does not reach into the rows.
 */
public class JListView extends ListView implements JuicerView {

    private JuicerViewConfig cfg;
    /**
     * Number of view types reported by the adapter; set from the typeCount attribute in the
     * constructor, with 1 passed as the fallback.
     */
    private int typeCount;
    /**
     * Current adapter; each bindAdapter call replaces it, and the rows it held go with it.
     */
    private JListViewAdapter adapter;
    private OnListClickListener onListClickListener;
    private OnListScrollListener onListScrollListener;

    /** A tap on a jclick view inside a row. */
    final OnClickListener partClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // getPositionForView finds the row that contains the tapped part; a view outside any
            // visible row gives INVALID_POSITION, and the tap is then dropped.
            int position = getPositionForView(v);
            if (onListClickListener != null && position != INVALID_POSITION) {
                onListClickListener.onItemPartClick(v, adapter.getItem(position).viewData, position);
            }
        }
    };

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JListView);
        typeCount = AttrUtil.getAttribute(context, attrs, R.styleable.JListView, R.styleable.JListView_typeCount, 1);
        // Bound during construction so addItem, addItems and getAdapter work as soon as the view
        // exists.
        bindAdapter();
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onListClickListener != null) {
                    onListClickListener.onItemClick(view, adapter.getItem(position).viewData, position);
                }
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener the long press is reported as unhandled; returning true marks
                // it consumed.
                if (onListClickListener == null) return false;
                onListClickListener.onItemLongClick(view, adapter.getItem(position).viewData, position);
                return true;
            }
        });
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Without a listener nothing is forwarded, including the bottom check.
                if (onListScrollListener == null) return;
                onListScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // Example: first 10, visible 5, total 15 gives 15 >= 15, so onScrollBottom fires,
                // and it fires again on every scroll callback while the last row stays visible.
                // The total > 0 test stops an empty list, where 0 + 0 >= 0, from reporting a
                // bottom.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    onListScrollListener.onScrollBottom();
                }
            }
        });
    }

    /** Takes effect at the next bindAdapter. */
    public void setTypeCount(int typeCount) {
        this.typeCount = typeCount;
    }

    /** Binds a new, empty adapter with the current type count. */
    public void bindAdapter() {
        // Rows held by the previous adapter are not carried over, so callers must add them again.
        adapter = new JListViewAdapter(this, typeCount);
        setAdapter(adapter);
    }

    @Override
    public JListViewAdapter getAdapter() {
        return adapter;
    }

    /**
     * With notify false the row is stored but the list is not redrawn until a later
     * notifyDataSetChanged, which lets several adds share one refresh.
     */
    public void addItem(JSONObject data, int layout, boolean notify) {
        adapter.getData().add(new ListItem(data, layout));
        if (notify) adapter.notifyDataSetChanged();
    }

    /**
     * Every element becomes a row with the same layout, appended after the existing rows; at most
     * one notification is sent for the whole array.
     */
    public void addItems(JSONArray array, int layout, boolean notify) {
        for (int i = 0; i < array.size(); i++) {
            adapter.getData().add(new ListItem(array.getJSONObject(i), layout));
        }
        if (notify) adapter.notifyDataSetChanged();
    }

    public void setOnListClickListener(OnListClickListener onListClickListener) {
        this.onListClickListener = onListClickListener;
    }

    public void setOnListScrollListener(OnListScrollListener onListScrollListener) {
        this.onListScrollListener = onListScrollListener;
    }

    @Override
    public void render(JSONObject data, boolean forUpdate) {
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    /**
     * One row: its data, the layout resource to inflate for it, and its view once the adapter has
     * made it.
     */
    public static class ListItem {
        public JSONObject viewData;
        public int layout;
        /** The row's own view, made at its first getView. */
        View view;

        public ListItem(JSONObject viewData, int layout) {
            this.viewData = viewData;
            this.layout = layout;
        }
    }

    /**
     * Abstract with empty bodies so callers override only the callbacks they need.
     */
    public static abstract class OnListClickListener {
        public void onItemClick(View view, JSONObject data, int position) {
        }

        /** A jclick view inside the row was tapped; the view is that part. */
        public void onItemPartClick(View view, JSONObject data, int position) {
        }

        public void onItemLongClick(View view, JSONObject data, int position) {
        }
    }

    /**
     * Abstract with empty bodies; onScroll is forwarded on every scroll callback, and
     * onScrollBottom follows it when the bottom test passes.
     */
    public static abstract class OnListScrollListener {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        /** The last row is visible. */
        public void onScrollBottom() {
        }
    }
}
