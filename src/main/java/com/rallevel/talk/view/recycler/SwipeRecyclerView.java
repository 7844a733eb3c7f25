package com.rallevel.talk.view.recycler;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The module's list widget: yanzhenjie's SwipeRecyclerView (item click, header and footer views).
 * Its item click listener must be set before setAdapter.
 */
public class SwipeRecyclerView extends com.yanzhenjie.recyclerview.SwipeRecyclerView {

    public SwipeRecyclerView(Context context) {
        super(context);
    }

    /**
     * This is the constructor layout inflation calls; without it the view could not be used from
     * XML.
     */
    public SwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
