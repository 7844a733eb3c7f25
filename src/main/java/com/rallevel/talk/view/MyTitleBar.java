/*
 * A title bar view that inflates its own layout into itself and lets the screen set a back icon, a
 * right icon, left and right text buttons and a centred title. Each constructor ends in the
 * three-argument one, which inflates the layout and caches the child views, so every setter and
 * getter relies on that having run. Only the white-style flag links calls: it must be set before
 * setTitleText for the title to turn white.
 */
package com.rallevel.talk.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.rallevel.talk.R;

public class MyTitleBar extends ConstraintLayout {

    private ImageView mLeftIcon;
    private TextView mTitleText;
    private ImageView mRightIcon;
    private TextView mLeftText;
    private TextView mRightText;
    private boolean isChange = false;//true: 变更颜色

    public MyTitleBar(@NonNull Context context) {
        this(context, null);
    }

    public MyTitleBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTitleBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing this as the root attaches the layout's views as children of this bar, and the
        // returned view is the bar itself, so init searches the bar's own children.
        init(inflate(getContext(), R.layout.item_talk_layout_title_bar, this));
    }

    private void init(View view) {
        mLeftIcon = view.findViewById(R.id.talk_left_icon);
        mTitleText = view.findViewById(R.id.talk_center);
        mRightIcon = view.findViewById(R.id.talk_right_icon);
        mLeftText = view.findViewById(R.id.talk_left_text);
        mRightText = view.findViewById(R.id.talk_right_text);
    }

    /**
     * True swaps in the white back icon and makes later setTitleText calls colour the title white.
     * False only clears the flag: the icon and any title already set are left unchanged.
     */
    public void setChangeShowColor(boolean isChange){
        this.isChange = isChange;
        if (isChange){
            mLeftIcon.setImageResource(R.mipmap.talk_ic_back_white);
        }
    }

    public void setRightIcon(int id) {
        mRightIcon.setImageResource(id);
    }

    public void setLeftIcon(int id) {
        mLeftIcon.setImageResource(id);
    }

    public void setOnLeftIconClick(OnClickListener onClick) {
        mLeftIcon.setOnClickListener(onClick);
    }

    public void setTitleText(String title) {
        // The colour is applied only here, so a title set before setChangeShowColor(true) keeps
        // its old colour until setTitleText is called again.
        if (isChange) {
            mTitleText.setTextColor(getResources().getColor(R.color.white));
        }
        TextPaint tp = mTitleText.getPaint();
        // Fake bold is switched off on the TextView's own paint on every call, whatever weight the
        // layout gave the title.
        tp.setFakeBoldText(false);
        mTitleText.setText(title);
    }

    public void setOnRightIconClick(OnClickListener onClick) {
        mRightIcon.setOnClickListener(onClick);
    }

    /**
     * The text takes the left icon's place: the text is shown and the icon is set to GONE so it
     * frees its space. Nothing in this class shows the icon again.
     */
    public void setLeftText(String string) {
        mLeftText.setText(string);
        mLeftText.setVisibility(VISIBLE);
        mLeftIcon.setVisibility(GONE);
    }

    public void setLeftTextClick(OnClickListener onClick) {
        mLeftText.setOnClickListener(onClick);
    }

    public void setRightButtonText(String string) {
        mRightText.setText(string);
    }

    public void setRightButtonClick(OnClickListener onClick) {
        // The right text becomes visible only when a click listener is attached.
        // setRightButtonText alone does not change its visibility.
        mRightText.setVisibility(VISIBLE);
        mRightText.setOnClickListener(onClick);
    }

    public TextView getRightText() {
        return mRightText;
    }

    public TextView getTitleText() {
        return mTitleText;
    }

    public ImageView getRightIcon() {
        return mRightIcon;
    }

    public ImageView getLeftIcon() {
        return mLeftIcon;
    }


}
