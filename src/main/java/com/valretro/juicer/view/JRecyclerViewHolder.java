/*
 * Wraps a RecyclerView item view and collects its JuicerView list through Juicer.selectJViews
 * once, in the constructor. getJviews then hands back that same stored list on every call instead
 * of computing it again.
 */
package com.valretro.juicer.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerView;

import java.util.List;

public class JRecyclerViewHolder extends RecyclerView.ViewHolder {

    private View contentView;
    private List<JuicerView> jviews;

    public JRecyclerViewHolder(View itemView) {
        super(itemView);
        this.contentView = itemView;
        this.jviews = Juicer.selectJViews(itemView, false);
    }

    public List<JuicerView> getJviews() {
        return jviews;
    }

    public View getContentView() {
        return contentView;
    }

}
