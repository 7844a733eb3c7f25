/*
 * A centred two-button dialog built through a fluent Builder that stores a title, a description,
 * two button labels and two callbacks. create() themes a new dialog, sets its content layout to
 * full width with content height, fills in the stored texts and wires both buttons. Each button
 * first dismisses the dialog and then calls its callback if one was set. The returned dialog is
 * not shown yet.
 */
package com.rallevel.talk.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rallevel.talk.R;

public class OpenBluetoothDialog extends Dialog {

    public OpenBluetoothDialog(@NonNull Context context) {
        super(context);
    }

    public OpenBluetoothDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected OpenBluetoothDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Callback for the right, "open", button. It carries no arguments, unlike the left button's
     * OnClickListener, which receives the clicked view.
     */
    public interface OpenBluetoothListener {
        void onOpenBluetoothListener();
    }

    public static class Builder {
        private Context context;
        private OpenBluetoothListener openBluetoothListener;
        private View.OnClickListener mOnClickListener;
        private String titleString;
        private String descString;
        private String cancelString;
        private String confirmString;
        private OpenBluetoothDialog dialog;

        private TextView mOpen, mCancel, title, desc;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOnRightClickListener(OpenBluetoothListener openBluetoothListener) {
            this.openBluetoothListener = openBluetoothListener;
            return this;
        }

        public Builder setOnLeftClickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
            return this;
        }

        public Builder setTitle(String title) {
            titleString = title;
            return this;
        }

        public Builder setDesc(String desc) {
            descString = desc;
            return this;
        }

        public Builder setLeftButtonText(String string) {
            cancelString = string;
            return this;
        }

        public Builder setRightButtonText(String string) {
            confirmString = string;
            return this;
        }

        /**
         * Texts and callbacks are read only at this point, so setters called after create() do not
         * affect the dialog already built. Each call makes a new dialog and replaces the cached
         * dialog and view fields.
         */
        public OpenBluetoothDialog create() {
            dialog = new OpenBluetoothDialog(context, R.style.dialog);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
                window.setContentView(R.layout.dialog_talk_open_bluetooth);
                // The size is set after the content view, and MATCH_PARENT width with WRAP_CONTENT
                // height makes the dialog span the window width while fitting its content height.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mCancel = window.findViewById(R.id.talk_dob_cancel);
                mOpen = window.findViewById(R.id.talk_dob_open);
                title = window.findViewById(R.id.talk_dob_title);
                desc = window.findViewById(R.id.talk_dob_tip);
                title.setText(titleString);
                desc.setText(descString);
                mCancel.setText(cancelString);
                mOpen.setText(confirmString);
            }
            mCancel.setOnClickListener((v) -> {
                // The dialog is already dismissed when the left callback runs, and the callback
                // receives the cancel view that was clicked.
                dialog.dismiss();
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            });
            mOpen.setOnClickListener((v) -> {
                dialog.dismiss();
                if (openBluetoothListener != null) {
                    openBluetoothListener.onOpenBluetoothListener();
                }
            });
            // The caller must call show() on the returned dialog.
            return dialog;
        }
    }

}
