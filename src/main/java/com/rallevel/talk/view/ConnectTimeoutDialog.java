/*
 * A themed, centred dialog that shows a title, a description and a confirm button, made by its
 * Builder. The builder stores the title and description text and the confirm listener. create
 * inflates the layout and sets the text. Confirm closes the dialog and then calls the listener. A
 * touch outside the dialog does not close it.
 */
package com.rallevel.talk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rallevel.talk.R;

public class ConnectTimeoutDialog extends Dialog {
    public ConnectTimeoutDialog(@NonNull Context context) {
        super(context);
    }

    public ConnectTimeoutDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ConnectTimeoutDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * The text setters return the builder for chaining, but setListener returns void, so it must
     * be called as a separate statement.
     */
    public static class Builder{

        private Context context;
        private ConnectTimeoutDialog dialog;
        private TextView mConfirm, mDesc, mTitle;
        private View.OnClickListener listener;
        private String desc, title;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The confirm handler reads this field when the button is clicked, so setting it after
         * create still works.
         */
        public void setListener(View.OnClickListener listener){
            this.listener = listener;
        }

        /**
         * The text is read only inside create, so it must be set before create to appear.
         */
        public Builder setDescText(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ConnectTimeoutDialog create(){
            dialog = new ConnectTimeoutDialog(context, R.style.dialog);
            // Only touches outside are blocked. The back key follows Dialog's default cancel
            // behaviour.
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            // If there is no window, the dialog is returned without content or handlers.
            if(window != null){
                window.setGravity(Gravity.CENTER);
                window.setContentView(R.layout.dialog_talk_connect_timeout);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                mConfirm = window.findViewById(R.id.talk_dct_confirm);
                mDesc = window.findViewById(R.id.talk_dct_desc);
                mTitle = window.findViewById(R.id.talk_dct_title);
                // An unset desc or title is null, which TextView shows as empty text.
                mDesc.setText(desc);
                mTitle.setText(title);

                mConfirm.setOnClickListener(view -> {
                    // The dialog closes before the listener runs.
                    dialog.dismiss();
                    if(listener != null){
                        listener.onClick(view);
                    }
                });

            }
            return dialog;
        }
    }
}
