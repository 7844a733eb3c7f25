/*
 * Feeds a list of room members in which only a limited number of cells is shown, and the last cell
 * shows the total member count instead of a member. updateList trims the incoming list and records
 * both the cut-off and the full size. getView then uses these to choose between a member cell and
 * the count cell.
 */
package com.rallevel.talk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallevel.talk.R;
import com.rallevel.talk.bean.DuduTalkRoomMemberInfo;
import com.rallevel.talk.util.DuduTalkFrescoUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class DuduTalkMemberAdapter extends BaseAdapter {
    private final Context context;
    private List<DuduTalkRoomMemberInfo> members;
    /**
     * Index of the count cell: one less than the cell limit passed to updateList.
     */
    private int row;
    /**
     * Size of the full list passed in, shown as text in the count cell.
     */
    private int num;

    public DuduTalkMemberAdapter(Context context) {
        this.context = context;
    }

    public void updateList(List<DuduTalkRoomMemberInfo> list, int row) {
        // A null list leaves the previous members in place.
        if (list == null) {
            return;
        }
        this.row = row - 1;
        num = list.size();
        List<DuduTalkRoomMemberInfo> infos = new ArrayList<>();
        // Trims when the list has at least row entries. With row 5 and 10 members, the first 5 are
        // kept and this.row is 4, so cell 4 shows 10. With 4 members the whole list is used and no
        // count cell appears.
        if (list.size() > this.row) {
            for (int i = 0; i < row; i++) {
                infos.add(list.get(i));
            }
            members = infos;
        } else {
            members = list;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members == null ? 0 : members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_talk_member_list, null);
            viewHolder.avatar = convertView.findViewById(R.id.talk_img_avatar);
            viewHolder.name = convertView.findViewById(R.id.talk_tv_name);
            viewHolder.tvNum = convertView.findViewById(R.id.talk_tv_num);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A recycled view may come from either kind of cell, so every view's visibility is reset
        // before choosing.
        viewHolder.avatar.setVisibility(View.VISIBLE);
        viewHolder.name.setVisibility(View.VISIBLE);
        viewHolder.tvNum.setVisibility(View.GONE);
        // the item after the visible rows shows the total member count
        if (position > row - 1) {
            viewHolder.avatar.setVisibility(View.GONE);
            viewHolder.name.setVisibility(View.GONE);
            viewHolder.tvNum.setVisibility(View.VISIBLE);
            viewHolder.tvNum.setText(num + "");
        } else {
            DuduTalkFrescoUtil.setImageUri(viewHolder.avatar, members.get(position).avatar);
            viewHolder.name.setText(members.get(position).nickName);
        }
        return convertView;
    }


    private static class ViewHolder {
        SimpleDraweeView avatar;
        TextView name;
        TextView tvNum;
    }
}
