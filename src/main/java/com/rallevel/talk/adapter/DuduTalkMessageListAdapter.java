/*
 * Lists users who joined the room, one text line each, with the nickname coloured white and
 * followed by a fixed suffix. updateList swaps in the caller's list and refreshes the view.
 */
package com.rallevel.talk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallevel.talk.R;
import com.rallevel.talk.bean.DuduTalkOnlineUserInfo;

import java.util.List;

public class DuduTalkMessageListAdapter extends BaseAdapter {
    private final Context context;
    private List<DuduTalkOnlineUserInfo> list;

    public DuduTalkMessageListAdapter(Context context) {
        this.context = context;
    }

    public void updateList(List<DuduTalkOnlineUserInfo> list) {
        // Keeps the caller's list itself; a null list shows no rows.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Rows are inflated without a parent, so the root's layout parameters are not applied
            // from the ListView.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_talk_message_list, null);

            viewHolder.tvNum = convertView.findViewById(R.id.talk_tv_num);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        DuduTalkOnlineUserInfo info = list.get(position);
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(info.nickName).append(" 来了");
        // The colour span covers only the nickname characters, from 0 to its length; the suffix
        // keeps the text view's own colour.
        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, info.nickName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        viewHolder.tvNum.setText(spannable);
        return convertView;
    }


    private static class ViewHolder {
        TextView tvNum;
    }
}
