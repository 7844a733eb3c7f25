/*
 * A themed, centred confirmation dialog made by its Builder, with a cancel button and a delete
 * button. Cancel only closes the dialog. Delete closes it and then calls the listener given to the
 * builder. The constructors pass straight through to Dialog.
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

import com.rallevel.talk.R;

public class CommonDialog extends Dialog {

	public CommonDialog(Context context) {
		super(context);
	}

	public CommonDialog(Context context, int theme) {
		super(context, theme);
	}

	protected CommonDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * A builder can be used for several dialogs. Its cancel and delete fields hold the views of
	 * the most recent dialog.
	 */
	public static class Builder {
        private Context context;
        private TextView cancel;
        private TextView delete;
        private View.OnClickListener listener;
        /**
         * The delete handler reads this field when the button is clicked, so a listener set after
         * create still takes effect.
         */
        public void setListener(View.OnClickListener listener) {
            this.listener = listener;
        }
        public Builder(Context context) {
            this.context = context;
        }
        
        /**
         * Each call makes a new dialog, and its buttons act on it alone. If the window is null, a
         * dialog with no content and no listeners is returned.
         */
        public CommonDialog create() {
            // R.style.dialog supplies the window theme.
            CommonDialog dialog = new CommonDialog(context, R.style.dialog);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
                window.setContentView(R.layout.dialog_talk_common);
                // Full width, with height set by the content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cancel = window.findViewById(R.id.talk_ddd_cancel);
                delete = window.findViewById(R.id.talk_ddd_delete);
                cancel.setOnClickListener((view -> {
                    dialog.dismiss();
                }));
                delete.setOnClickListener((view -> {
                    // The dialog is dismissed before the listener runs, so the listener sees it
                    // already closed.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(view);
                    }
                }));
            }
            return dialog;
        }
    }
}
