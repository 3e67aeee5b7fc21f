package com.vellerio.ips.ui.whitelist;

import android.support.annotation.NonNull;

/**
 * A whitelist entry with a display name; the loaders sort entries by that name, ignoring case.
 */
public abstract class WLBase implements Comparable<WLBase> {
  protected String mName;

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    this.mName = name;
  }

  @Override
  public int compareTo(@NonNull WLBase other) {
    // Names that differ only in case compare as equal. A null name throws here, so names must be
    // set before sorting.
    return String.CASE_INSENSITIVE_ORDER.compare(mName, other.mName);
  }
}
