/*
 * Draws grid dividers for a RecyclerView. getItemOffsets reserves a strip of size pixels to the
 * right of and below each child, and onDraw paints the divider drawable into those strips.
 */
package com.melderia.pic2word.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 网格分割线：a line under and to the right of every cell, drawn with the theme's list divider
 */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int size;

    public DividerGridItemDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable themeDivider = a.getDrawable(0);
        a.recycle();
        // Falls back to a light grey fill when the theme defines no list divider.
        divider = themeDivider != null ? themeDivider : new ColorDrawable(Color.LTGRAY);
        // Thickness is the drawable's intrinsic height, at least 1; a ColorDrawable reports -1, so
        // the fallback draws 1 pixel.
        size = Math.max(1, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The bottom strip runs size pixels past the right edge, so it also fills the corner
            // where the two strips meet.
            divider.setBounds(child.getLeft(), child.getBottom(), child.getRight() + size, child.getBottom() + size);
            divider.draw(c);
            // The right strip covers only the child's height, because the corner is already
            // painted.
            divider.setBounds(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom());
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Every cell gets the same offsets, including the last row and column, so the grid also
        // ends with a divider on its right and bottom.
        outRect.set(0, 0, size, size);
    }
}
