/*
 * Adds a bottom gap under each RecyclerView item and draws a line filling that gap. Adapter
 * positions listed at construction get largeHeight with a full-width line; all others get
 * normalHeight with a line inset by the margin on both sides. getItemOffsets and onDrawOver check
 * the same position list, so each drawn line matches the space reserved for it.
 */
package com.rallevel.talk.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ConfigItemDecoration extends RecyclerView.ItemDecoration {
    private Paint paint;
    private int largeHeight, normalHeight;
    private int separatorMargin;
    /**
     * Holds adapter positions, not child indexes. It is filled once, from the varargs.
     */
    private List<Integer> indexesToShowSeparator = new ArrayList<>();

    public ConfigItemDecoration(int largeHeight, int normalHeight, int color, int margin, int... showSeparatorIndex) {
        for(int i = 0; i < showSeparatorIndex.length; i++){
            indexesToShowSeparator.add(showSeparatorIndex[i]);
        }
        this.largeHeight = largeHeight;
        this.normalHeight = normalHeight;
        this.separatorMargin = margin;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This is only a starting value, because onDrawOver sets the width again for each child.
        this.paint.setStrokeWidth(normalHeight);
        this.paint.setColor(color);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The int position is boxed for contains, so it compares values.
        if(indexesToShowSeparator.contains(parent.getChildAdapterPosition(view))){
            outRect.set(0, 0, 0, largeHeight);
        }else {
            outRect.set(0, 0, 0, normalHeight);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int size = parent.getChildCount();
        // With fewer than two visible children nothing is drawn, and the loop stops before the
        // last visible child, so no line appears under it.
        if (size > 1) {
            for (int i = 0; i < size-1; i++) {
                // The bounds are reset for each child because the margin inset changes them.
                int left = parent.getPaddingStart();
                int right = parent.getWidth() - parent.getPaddingEnd();
                View child = parent.getChildAt(i);
                int itemPosition = parent.getChildAdapterPosition(child);
                int height = normalHeight;
                if(indexesToShowSeparator.contains(itemPosition)){
                    // large spacing between groups -- no margin
                    height = largeHeight;
                }else {
                    // between items in the same group -- left/right margin
                    left += separatorMargin;
                    right -= separatorMargin;
                }
                // The stroke width equals the gap height, so a line drawn along the middle fills
                // the gap.
                paint.setStrokeWidth(height);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Example: bottom 100, bottomMargin 0, height 6 gives y 103, covering 100 to 106.
                // With height 5, integer division gives y 102.
                float y = child.getBottom() + layoutParams.bottomMargin + height/2;
                c.drawLine(left, y, right, y, paint);
            }
        }
    }
}
