/*
 * Adapter behind JListView that keeps the rows in a list and gives each row its own view. getView
 * inflates a row's layout on the first request, attaches the list's shared part listener to every
 * JuicerView in it that has a jclick, and caches the view on the row. It then renders all of that
 * view's JuicerViews with the row's data on every call; convertView is ignored.
 */
package com.valretro.juicer.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerUtil;
import com.valretro.juicer.core.JuicerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of JListView: each row's view is made from its layout once and kept with the row, so it only
 * ever shows that row.
 */
public class JListViewAdapter extends BaseAdapter {

    private JListView listView;
    private int typeCount;
    private List<JListView.ListItem> data = new ArrayList<>();

    public JListViewAdapter(JListView listView, int typeCount) {
        this.listView = listView;
        this.typeCount = typeCount;
    }

    public List<JListView.ListItem> getData() {
        // Returns the live list itself; JListView appends to it directly, and the changes appear
        // after notifyDataSetChanged.
        return data;
    }

    public void clear(boolean notify) {
        data.clear();
        if (notify) notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public JListView.ListItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when earlier rows are removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs a value of at least 1 here; it is reported even though every row answers
        // IGNORE_ITEM_VIEW_TYPE.
        return typeCount;
    }

    /** No row's view is recycled for another row: each row keeps its own. */
    @Override
    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JListView.ListItem item = data.get(position);
        if (item.view == null) {
            item.view = LayoutInflater.from(parent.getContext()).inflate(item.layout, parent, false);
            // Click listeners are attached only once, at inflation, because the inflated view
            // stays with this row.
            for (JuicerView jview : Juicer.selectJViews(item.view, true)) {
                if (jview.getConfig().jclick != null) {
                    ((View) jview).setOnClickListener(listView.partClickListener);
                }
            }
        }
        // Rendering repeats on every getView so the row shows its current viewData; false is
        // passed as forUpdate.
        for (JuicerView jview : Juicer.selectJViews(item.view, true)) {
            JuicerUtil.renderView(jview, item.viewData, false);
        }
        return item.view;
    }
}
