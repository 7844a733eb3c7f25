/*
 * Shows Bluetooth LE scan results as selectable rows, plus one extra row at the end with a
 * progress spinner and a "searching" label. onBindViewHolder looks up the row's views into fields
 * and then resetItemView fills them, so the lookups must happen first. setSelectDevice marks one
 * position, which binding shows with a checked radio icon and a spinner on the right.
 */
package com.rallevel.talk.adapter;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallevel.talk.R;

public class DuduTalkScanDevicesListAdapter extends DuduTalkBaseAdapter<ScanResult> {
    /**
     * When false, onBindViewHolder leaves rows untouched: no background, text or selection state
     * is set.
     */
    private boolean showScanType = true;
    /**
     * -1 means no row is selected, because no position matches it.
     */
    private int currentPosition = -1;
    /**
     * These view fields hold the views of the row currently being bound and are overwritten on
     * each bind.
     */
    private ImageView selectedButton;
    private ProgressBar progressBar;
    private ProgressBar mRightProgressBar;
    private TextView rightText;
    private TextView contentText;
    private ScanResult currentDevice;

    public DuduTalkScanDevicesListAdapter(Context context) {
        super(context);
    }

    @Override
    public DuduTalkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return DuduTalkViewHolder.createViewHolder(context, parent, R.layout.item_talk_scan_devices_list);
    }

    @Override
    public void onBindViewHolder(DuduTalkViewHolder holder, int position) {
        selectedButton = holder.itemView.findViewById(R.id.talk_isdl_radio_button);
        contentText = holder.itemView.findViewById(R.id.talk_isdl_content_text);
        rightText = holder.itemView.findViewById(R.id.talk_isdl_right_text);
        progressBar = holder.itemView.findViewById(R.id.talk_isdl_progress_bar);
        mRightProgressBar = holder.itemView.findViewById(R.id.talk_isdl_right_progress_bar);

        if (showScanType) {
            holder.itemView.setClickable(true);
            holder.itemView.setEnabled(true);
            // More than one row means at least one device exists. With size 2, row 0 is a device
            // with the first-item background and row 1 is the searching row.
            if (getItemCount() > 1) {
                if (position == 0) {
                    holder.itemView.setBackgroundResource(R.drawable.talk_background_first_item);
                    // Device rows use the same index into dataList, because the extra row comes
                    // last.
                    resetItemView(true, dataList.get(position).getScanRecord().getDeviceName());
                } else if (position == getItemCount() - 1) {
                    holder.itemView.setBackgroundResource(R.drawable.talk_background_last_item);
                    resetItemView(false, "正在搜索");
                } else {
                    holder.itemView.setBackgroundColor(Color.WHITE);
                    resetItemView(true, dataList.get(position).getScanRecord().getDeviceName());
                }
            } else {
                // No devices yet: the only row is the searching row, with the fully rounded
                // background.
                holder.itemView.setBackgroundResource(R.drawable.talk_background_item);
                resetItemView(false, "正在搜索");
            }

            if (position == currentPosition) {
                mRightProgressBar.setVisibility(View.VISIBLE);
                selectedButton.setImageResource(R.mipmap.talk_icon_radio_roomsel);
            } else {
                mRightProgressBar.setVisibility(View.GONE);
                selectedButton.setImageResource(R.mipmap.talk_readio_icon_normal);
            }
        }
    }

    /**
     * Device rows show the radio icon and hide the spinner; the searching row does the opposite.
     */
    private void resetItemView(boolean isDeviceRow, String text) {
        selectedButton.setVisibility(isDeviceRow ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(isDeviceRow ? View.GONE : View.VISIBLE);
        contentText.setText(text);
    }

    // one extra row at the end for the "searching" indicator
    @Override
    public synchronized int getItemCount() {
        return dataList.size() + 1;
    }

    /**
     * A full refresh redraws both the old and the new selected rows.
     */
    public void setSelectDevice(int position, ScanResult device) {
        currentPosition = position;
        currentDevice = device;
        notifyDataSetChanged();
    }
}
