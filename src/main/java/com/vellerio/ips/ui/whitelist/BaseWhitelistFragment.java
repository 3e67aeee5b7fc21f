/*
 * Base fragment for the whitelist tabs. It inflates a layout holding a recycler view and an
 * empty-state view, and sets up a linear layout manager, an item animator and a line divider. It
 * exposes the views through protected fields for subclasses. Subclasses must call
 * super.onCreateView before touching these fields, as ApplicationTab does. The loader ids are
 * shared constants, so each tab type uses its own id.
 */
package com.vellerio.ips.ui.whitelist;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellerio.ips.R;
import com.vellerio.ips.ui.view.DividerItemDecoration;

public class BaseWhitelistFragment extends Fragment {
  protected static final int WIFI_LOADER_ID = 1;
  protected static final int APPS_LOADER_ID = 2;

  protected View mEmptyView;
  protected ImageView mEmptyViewImage;
  protected TextView mEmptyViewText;
  protected RecyclerView mRecyclerView;
  protected DefaultItemAnimator mAnimation;
  protected long mResId;

  public BaseWhitelistFragment() {
    // Required empty public constructor
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View v = inflater.inflate(R.layout.fragment_recycleview, container, false);

    mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
    mEmptyView = v.findViewById(R.id.empty_view);
    mEmptyViewImage = (ImageView)v.findViewById(R.id.empty_view_image);
    mEmptyViewText = (TextView)v.findViewById(R.id.empty_view_text);

    // Tells the recycler that adapter changes do not change its own size, so item updates need not
    // relayout it.
    mRecyclerView.setHasFixedSize(true);

    // use a linear layout manager
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    mRecyclerView.setLayoutManager(mLayoutManager);

    mAnimation = new DefaultItemAnimator();
    mRecyclerView.setItemAnimator(mAnimation);

    Drawable divider = ResourcesCompat.getDrawable(getResources(), R.drawable.line_divider, null);
    mRecyclerView.addItemDecoration(new DividerItemDecoration(divider, false, true));

    return v;
  }

}
