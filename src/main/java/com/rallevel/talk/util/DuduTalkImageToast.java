/*
 * Shows a short toast, centred on screen, built from a custom layout with an optional icon above
 * the text.
 */
package com.rallevel.talk.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.talk.R;

public class DuduTalkImageToast extends Toast {

    /**
     * Private, so showToast is the only way to get an instance.
     */
    private DuduTalkImageToast(Context context) {
        super(context);
    }

    public static void showToast(Context context, String text, int drawableID) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent because the toast becomes its owner through
        // setView.
        View layout = inflater.inflate(R.layout.item_talk_tost_with_icon_text, null);

        ImageView image = layout.findViewById(R.id.talk_itwit_image);
        TextView content = layout.findViewById(R.id.talk_itwit_text);
        content.setText(text);
        // -1 hides the icon. Any other value is passed to setImageResource as a drawable resource
        // id.
        if (drawableID == -1) {
            image.setVisibility(View.GONE);
        } else {
            image.setImageResource(drawableID);
        }
        // Each call builds and shows a new toast. No instance is kept.
        DuduTalkImageToast toast = new DuduTalkImageToast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
