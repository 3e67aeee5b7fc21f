package com.vellerio.ips.ui.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a drawable as a horizontal line between the rows of a vertical list, optionally also
 * above the first row and below the last. The drawable's intrinsic height is the line's height.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
  /**
   * Drawn at its intrinsic height. getItemOffsets reserves space for it and onDraw paints into
   * that space.
   */
  private final Drawable mDivider;
  private final boolean mShowFirstDivider;
  private final boolean mShowLastDivider;

  public DividerItemDecoration(Drawable divider, boolean showFirstDivider,
                               boolean showLastDivider) {
    mDivider = divider;
    mShowFirstDivider = showFirstDivider;
    mShowLastDivider = showLastDivider;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                             RecyclerView.State state) {
    // A child with no adapter position gets no offsets, so it takes no divider space.
    int position = parent.getChildAdapterPosition(view);
    if (position == RecyclerView.NO_POSITION) {
      return;
    }
    // Offsets and onDraw use the same height and the same first/last rules, so every line drawn
    // lands in space set aside for it.
    int height = mDivider.getIntrinsicHeight();
    if (position == 0 && mShowFirstDivider) {
      outRect.top = height;
    }
    // Every row but the last has a line below it; the last only when asked for.
    if (position < state.getItemCount() - 1 || mShowLastDivider) {
      outRect.bottom = height;
    }
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    // Lines run across the list's width inside its left and right padding.
    int left = parent.getPaddingLeft();
    int right = parent.getWidth() - parent.getPaddingRight();
    int height = mDivider.getIntrinsicHeight();
    int lastPosition = state.getItemCount() - 1;

    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      int position = parent.getChildAdapterPosition(child);
      if (position == RecyclerView.NO_POSITION) {
        continue;
      }
      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      if (position == 0 && mShowFirstDivider) {
        // The line ends just above the child's top margin. For example, with top 100, topMargin 8
        // and height 2, it is drawn from 90 to 92.
        int bottom = child.getTop() - params.topMargin;
        mDivider.setBounds(left, bottom - height, right, bottom);
        mDivider.draw(c);
      }
      // This uses the same rule as getItemOffsets, with the last position taken from the state's
      // item count.
      if (position < lastPosition || mShowLastDivider) {
        int top = child.getBottom() + params.bottomMargin;
        mDivider.setBounds(left, top, right, top + height);
        mDivider.draw(c);
      }
    }
  }
}
