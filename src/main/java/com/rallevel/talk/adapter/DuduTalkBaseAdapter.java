/*
 * Keeps the item list for RecyclerView adapters in the talk module and tells the view which rows
 * changed after each edit. setData, addData and replace can drop duplicates when a subclass
 * returns true from isDistinctData. In that case they do a full refresh, because row positions may
 * move. Subclasses create and bind the view holders; setBackground gives them rounded first and
 * last row backgrounds.
 */
package com.rallevel.talk.adapter;

import android.content.Context;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.rallevel.talk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class DuduTalkBaseAdapter<T> extends RecyclerView.Adapter<DuduTalkViewHolder> {
    /**
     * Live backing list. getData hands out this same instance, so edits made through it send no
     * change notifications.
     */
    protected List<T> dataList = new ArrayList<>();
    protected Context context;

    public DuduTalkBaseAdapter(Context context) {
        // Fails at construction, since subclasses use context later to inflate rows.
        Objects.requireNonNull(context, "Input context is NULL");
        this.context = context;
    }

    @Override
    public synchronized int getItemCount() {
        return dataList.size();
    }

    public synchronized void setData(List<T> data) {
        dataList.clear();
        if ((data != null) && (!data.isEmpty())) {
            dataList.addAll(data);
            if (isDistinctData()) {
                // A LinkedHashSet drops later duplicates by equals/hashCode and keeps first-seen
                // order, so [a, b, a, c] becomes [a, b, c].
                Set<T> listSet = new LinkedHashSet<>(dataList);
                dataList.clear();
                dataList.addAll(listSet);
            }
        }
        notifyDataSetChanged();
    }

    public synchronized void addData(T data) {
        if (data != null)
            addData(Arrays.asList(data));
    }

    public synchronized void addData(List<T> data) {
        if ((data != null) && (!data.isEmpty())) {
            // The old size is the first new position: 3 items plus 2 gives
            // notifyItemRangeInserted(3, 2).
            int lastUbound = dataList.size();
            dataList.addAll(data);
            if (isDistinctData()) {
                Set<T> listSet = new LinkedHashSet<>(dataList);
                dataList.clear();
                dataList.addAll(listSet);
                // Deduplication may remove new or old rows, so the exact inserted positions are
                // unknown and the whole list is refreshed.
                notifyDataSetChanged();
            } else
                notifyItemRangeInserted(lastUbound, dataList.size() - lastUbound);
        }
    }

    public List<T> getData() {
        return dataList;
    }

    /**
     * Returns null rather than throwing for an index outside 0..size-1.
     */
    public T get(int index) {
        if ((index >= 0) && (index < dataList.size()))
            return dataList.get(index);
        return null;
    }

    public void replace(int index, T data) {
        if ((index >= 0) && (index < dataList.size())) {
            dataList.set(index, data);
            if (isDistinctData()) {
                Set<T> listSet = new LinkedHashSet<>(dataList);
                dataList.clear();
                dataList.addAll(listSet);
                notifyDataSetChanged();
            } else
                notifyItemChanged(index);
        }
    }

    /**
     * Hook for subclasses; returning true turns on deduplication in setData, addData and replace.
     */
    public boolean isDistinctData() {
        return false;
    }

    public void setBackground(DuduTalkViewHolder holder, int position) {
        // A single row gets all corners rounded; otherwise the first and last rows get their own
        // shapes and middle rows plain white. The single-row test uses getItemCount, which
        // subclasses may override, while the last-row test uses the list size.
        if (position == 0) {
            if (getItemCount() == 1) {
                holder.itemView.setBackgroundResource(R.drawable.talk_background_white_8dp);
            } else {
                holder.itemView.setBackgroundResource(R.drawable.talk_background_first_item);
            }
        } else if (position == dataList.size() - 1) {
            holder.itemView.setBackgroundResource(R.drawable.talk_background_last_item);
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public T remove(T model) {
        for (int i = 0; i < dataList.size(); i++) {
            // Matches by reference, not equals, and removes only the first identical instance;
            // returns null when none is found.
            if (dataList.get(i) == model) {
                dataList.remove(i);
                notifyItemRemoved(i);
                return model;
            }
        }
        return null;
    }
}
