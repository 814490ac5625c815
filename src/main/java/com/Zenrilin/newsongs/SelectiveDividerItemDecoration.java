/*
 * Adds dividers between RecyclerView items in a linear layout, but only for rows whose view holder
 * opts in through DividerProvider, or for other rows when includeUnselected is true.
 * getItemOffsets reserves space before each qualifying item for the divider's intrinsic size plus
 * padding, and also adds spacing at the start and end of the list. onDraw paints the divider at
 * the leading edge of each qualifying child. Both methods use the same shouldDrawDivider test, so
 * the reserved space and the drawing stay in step.
 */
package com.Zenrilin.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * One of LinearLayoutManager.HORIZONTAL or VERTICAL, checked in the constructor; it picks the
     * axis used for offsets and drawing.
     */
    private int orientation;
    private Drawable divider;
    private int dividerPadding;
    private int dividerSpacing;
    /**
     * When true, position 1 rather than 0 receives the leading spacing.
     */
    private boolean skipFirstItem;
    /**
     * Answer for view holders that do not implement DividerProvider; it stays false unless
     * changed.
     */
    private boolean includeUnselected;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's listDivider drawable; the TypedArray is recycled straight after, as
        // the API requires.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        skipFirstItem = true;
        // Padding and spacing both start from the same dimension resource.
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        dividerSpacing = dividerPadding;
    }

    /**
     * Per-child decision shared by getItemOffsets and onDraw: a DividerProvider holder decides for
     * itself, and any other holder falls back to includeUnselected.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent){
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof DividerProvider)
            return ((DividerProvider) viewHolder).isDividerEnabled();
        return includeUnselected;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int leadingOffset = 0;
        int trailingOffset = 0;
        // Because of the else-if, an item that is both the spaced first item and the last item
        // gets only leading spacing; with skipFirstItem true and 2 items, position 1 gets the
        // leading spacing and no trailing spacing.
        if(itemPosition == (skipFirstItem ? 1 : 0)) {
            leadingOffset = dividerSpacing;
        }else if(itemPosition == parent.getAdapter().getItemCount() - 1){
            trailingOffset = dividerSpacing;
        }
        // Position 0 never reserves divider space. Example: vertical, divider height 2, padding
        // 16, spacing 16, skipFirstItem true, position 1: top = 2 + 16 + 16 = 34 and bottom = 0.
        if(itemPosition > 0 && shouldDrawDivider(view, parent)) {
            leadingOffset += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + leadingOffset, 0, trailingOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth() + leadingOffset, 0, trailingOffset, 0);
            }
        }else {
            if (orientation == LinearLayoutManager.VERTICAL)
                outRect.set(0, leadingOffset, 0, trailingOffset);
            else
                outRect.set(leadingOffset, 0, trailingOffset, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int height = divider.getIntrinsicHeight();
            // Starting at 1 skips the first attached child, which is not necessarily adapter
            // position 0 once the list has scrolled.
            for (int i = 1; i < childCount; i++) {
                View view = parent.getChildAt(i);
                if (shouldDrawDivider(view, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // Adding 0.5 before truncating rounds the translation to a whole pixel, so the
                    // divider follows items that are animating.
                    int translationY = (int) (0.5f + view.getTranslationY());
                    // Example: top 100, topMargin 4, translation 0 gives a divider from 96 to 96
                    // plus the divider height.
                    int top = view.getTop() - params.topMargin + translationY;
                    int bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal case: the same as the vertical one, with the divider spanning the
            // parent's height inside its padding.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View view = parent.getChildAt(i);
                if (shouldDrawDivider(view, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    int translationX = (int) (0.5f + view.getTranslationX());
                    int left = view.getLeft() - params.leftMargin + translationX;
                    int right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders to switch their own divider on or off, overriding
     * includeUnselected.
     */
    public interface DividerProvider{
        boolean isDividerEnabled();
    }
}
