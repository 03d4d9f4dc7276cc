/*
 * Draws a divider drawable before every item except the first in a RecyclerView that uses a
 * LinearLayoutManager. getItemOffsets reserves a gap the size of the drawable's intrinsic height
 * (vertical lists) or width (horizontal lists) above or left of each item. onDrawOver then paints
 * the drawable for each attached child, so both methods must keep the same rule about which
 * positions are skipped.
 */
package com.caltelix.mia.adapters.decorations;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * May be null when built with the one-argument constructor; both callbacks then add no gap and
     * draw nothing.
     */
    private Drawable mDivider;
    /**
     * Extra inset added only to the left edge of vertical dividers; horizontal dividers ignore it.
     */
    private int mPaddingLeft;

    public SimpleDividerItemDecoration(Drawable divider) {
        mDivider = divider;
        mPaddingLeft = 0;
    }

    public SimpleDividerItemDecoration(Drawable divider, int paddingLeft, int primaryColor) {
        mDivider = divider;
        mPaddingLeft = paddingLeft;
        // Unlike the one-argument constructor, this dereferences divider, so a null drawable fails
        // here.
        mDivider.setColorFilter(primaryColor, PorterDuff.Mode.DARKEN);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (mDivider == null) {
            return;
        }
        // Position 0 and RecyclerView.NO_POSITION (-1, for example a view being removed) both get
        // no gap.
        if (parent.getChildAdapterPosition(view) < 1) {
            return;

        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = mDivider.getIntrinsicHeight();
        } else {
            outRect.left = mDivider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // Initialization needed to avoid a compiler error
        int left = 0, right = 0, top = 0, bottom = 0, size;
        // Throws IllegalStateException before anything is drawn if the layout manager is not
        // linear.
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = mDivider.getIntrinsicHeight();
            // Example: width 1080, padding 16 on each side, mPaddingLeft 72 gives left 88 and
            // right 1064.
            left = parent.getPaddingLeft() + mPaddingLeft;
            right = parent.getWidth() - parent.getPaddingRight();

        } else { //horizontal
            size = mDivider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // Skips children whose adapter position got no offset, mirroring getItemOffsets. Child
        // indices count attached views, not adapter positions.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) < 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // Example: child top 200, topMargin 8, size 2 gives top 190 and bottom 192, just
                // above the margin.
                top = child.getTop() - params.topMargin - size;
                bottom = top + size;
            } else { //horizontal
                left = child.getLeft() - params.leftMargin;
                right = left + size;
            }
            // The same drawable is re-bounded and drawn once per qualifying child.
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }

    /**
     * Each call adds another decoration, so calling it twice on one list draws the dividers twice.
     */
    public static void setDivider(RecyclerView recyclerView, Drawable drawable, int color) {
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(drawable, 0, color));

        recyclerView.setHasFixedSize(true);
    }
}
