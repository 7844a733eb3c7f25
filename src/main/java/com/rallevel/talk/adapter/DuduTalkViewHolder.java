package com.rallevel.talk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder of DuduTalkBaseAdapter; subclasses find their views through itemView.
 */
public class DuduTalkViewHolder extends RecyclerView.ViewHolder {

    public DuduTalkViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Inflates layoutId into parent without attaching it; RecyclerView attaches the row itself.
     */
    public static DuduTalkViewHolder createViewHolder(Context context, ViewGroup parent, int layoutId) {
        // With attachToRoot true, inflate would return parent instead of the row, and the holder
        // would wrap the wrong view.
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new DuduTalkViewHolder(itemView);
    }
}
