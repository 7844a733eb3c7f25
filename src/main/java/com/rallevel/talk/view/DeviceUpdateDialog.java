/*
 * A firmware update dialog that drives OTASDKUtils and reacts to the UpdateFirewareCallBack it
 * implements. Construction inflates the layout, sizes the window, binds the views and creates
 * OTASDKUtils with this dialog as its callback. Tapping update calls the optional click listener,
 * swaps the button for the progress group, copies a firmware file from assets into the cache
 * directory and starts the update for DuduTalkDeviceBindStatusUtil.address. Progress callbacks
 * move the bar, an error brings the button back, and completion closes the dialog before calling
 * the optional complete listener.
 */
package com.rallevel.talk.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;

import com.rallevel.talk.R;
import com.rallevel.talk.otasdk.OTASDKUtils;
import com.rallevel.talk.otasdk.firware.UpdateFirewareCallBack;
import com.rallevel.talk.util.DuduTalkDeviceBindStatusUtil;
import com.rallevel.talk.util.DuduTalkFileUtil;

import java.io.File;

public class DeviceUpdateDialog extends Dialog implements UpdateFirewareCallBack {

    private Context context;
    private TextView mTitle;
    private TextView mUpdateButton;
    private Group mProgressLayout;
    private ProgressBar mProgressBar;

    private View.OnClickListener updateListener;

    private UpdateCompleteListener updateCompleteListener;

    private String data;

    private OTASDKUtils otasdkUtils;

    public DeviceUpdateDialog(@NonNull Context context, String data) {
        // R.style.UpdateDialog supplies the window theme.
        super(context, R.style.UpdateDialog);
        this.context = context;
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_talk_device_update_layout, null);
        setContentView(view);
        setWindowSize();
        initView(view);

        // The application context is passed, not the dialog's context.
        otasdkUtils = new OTASDKUtils(context.getApplicationContext(), this);
    }

    private void setWindowSize() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }

    private void initView(View view) {
        mTitle = view.findViewById(R.id.talk_device_update_title);
        mUpdateButton = view.findViewById(R.id.talk_device_update_button);
        mProgressBar = view.findViewById(R.id.talk_new_version_download_progress_bar);
        mProgressLayout = view.findViewById(R.id.talk_version_download_layout);

        // The external listener runs first, before the view switch and the update start.
        mUpdateButton.setOnClickListener(view1 -> {
            if(updateListener != null){
                updateListener.onClick(view1);
            }
            mUpdateButton.setVisibility(View.INVISIBLE);
            mProgressLayout.setVisibility(View.VISIBLE);

            // The file is copied again on every tap. copyAssetsFile ignores IO errors, so the
            // update starts even when the copy fails.
            String path = context.getCacheDir() + File.separator +  "UBTLDD_00_0.1.4.hex";
            DuduTalkFileUtil.copyAssetsFile(context, "UBTLDD_00_0.1.4.hex", path);

            otasdkUtils.updateFirware(DuduTalkDeviceBindStatusUtil.address, path);
        });

        // The bar starts at 5, the same floor that onProcess and onError use.
        mProgressBar.setProgress(5);
    }

    /**
     * Returns this so calls can be chained after construction.
     */
    public DeviceUpdateDialog setUpdateClick(View.OnClickListener listener){
        updateListener = listener;
        return this;
    }

    @Override
    public void onProcess(float v) {
        // Progress below 5 still shows 5, and higher values are truncated: 2.3 shows 5 and 42.7
        // shows 42.
        if(v < 5){
            mProgressBar.setProgress(5);
        } else {
            mProgressBar.setProgress((int)v);
        }
    }

    @Override
    public void onUpdateComplete() {
        // The dialog closes before the complete listener runs.
        this.dismiss();
        if(updateCompleteListener != null){
            updateCompleteListener.updateComplete();
        }
    }

    @Override
    public void onError(int i) {
        // Back to the start, so the update can be tried again.
        mProgressBar.setProgress(5);
        mProgressLayout.setVisibility(View.GONE);
        mUpdateButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns this so calls can be chained.
     */
    public DeviceUpdateDialog setUpdateCompleteListener(UpdateCompleteListener updateCompleteListener) {
        this.updateCompleteListener = updateCompleteListener;
        return this;
    }

    public interface UpdateCompleteListener{
        void updateComplete();
    }
}
