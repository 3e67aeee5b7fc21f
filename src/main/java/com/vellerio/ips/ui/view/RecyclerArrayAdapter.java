package com.vellerio.ips.ui.view;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter backed by a list that it owns: setAll and addAll copy the items given, so
 * the caller's list can change afterwards without touching the rows shown.
 */
public abstract class RecyclerArrayAdapter<T, VH extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<VH> {

  /**
   * Only this class changes the list, and every change is followed by a notify call.
   */
  private final List<T> mItems = new ArrayList<>();

  /**
   * Replaces the items; null leaves the adapter empty.
   */
  public void setAll(Collection<? extends T> items) {
    mItems.clear();
    if (items != null) {
      mItems.addAll(items);
    }
    notifyDataSetChanged();
  }

  /**
   * Appends the items; null adds nothing.
   */
  public void addAll(Collection<? extends T> items) {
    // Empty input is skipped so that no zero-length insert is reported.
    if (items != null && !items.isEmpty()) {
      // New rows start at the old size. For example, 3 rows plus 2 new ones fill positions 3 and
      // 4.
      int start = mItems.size();
      mItems.addAll(items);
      notifyItemRangeInserted(start, items.size());
    }
  }

  public void clear() {
    mItems.clear();
    notifyDataSetChanged();
  }

  /**
   * Throws IndexOutOfBoundsException outside 0 to getItemCount() - 1.
   */
  public T getItem(int position) {
    return mItems.get(position);
  }

  @Override
  public int getItemCount() {
    return mItems.size();
  }
}
