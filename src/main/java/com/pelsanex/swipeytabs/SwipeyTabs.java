/*
 * Tab strip that builds one TextView per adapter position, listens to its ViewPager and passes
 * every page event on to an optional outside listener. Tab clicks and page changes both end in
 * markSelected, which sets the selected state of the child at the current position. setViewPager
 * must be called before setCurrentItem, which uses the pager directly.
 */
package com.pelsanex.swipeytabs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontal strip of tabs, one per page of a {@link ViewPager}, marking the current page's tab
 * as selected.
 */
public class SwipeyTabs extends LinearLayout implements PageIndicator {

  private SwipeyTabsAdapter adapter;
  private ViewPager pager;
  private ViewPager.OnPageChangeListener listener;

  public SwipeyTabs(Context context) {
    this(context, null);
  }

  public SwipeyTabs(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
  }

  /**
   * Sets the adapter that builds the tabs.
   */
  public void setAdapter(SwipeyTabsAdapter adapter) {
    this.adapter = adapter;
    // Without a pager the tabs are built later, by setViewPager.
    if (pager != null) {
      notifyDataSetChanged();
    }
  }

  @Override
  public void setViewPager(ViewPager view) {
    pager = view;
    // This takes the pager's single listener slot, so other code must register through
    // setOnPageChangeListener to keep getting events.
    pager.setOnPageChangeListener(this);
    notifyDataSetChanged();
  }

  @Override
  public void setViewPager(ViewPager view, int initialPosition) {
    setViewPager(view);
    setCurrentItem(initialPosition);
  }

  @Override
  public void setCurrentItem(int item) {
    pager.setCurrentItem(item);
    markSelected(item);
  }

  @Override
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    this.listener = listener;
  }

  @Override
  public void notifyDataSetChanged() {
    // Rebuilds from scratch: the old tabs are removed first, so a null adapter leaves the strip
    // empty.
    removeAllViews();
    if (adapter == null) {
      return;
    }
    for (int i = 0; i < adapter.getCount(); i++) {
      // A final copy, so each click listener keeps its own position.
      final int position = i;
      TextView tab = adapter.getTab(i, this);
      tab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          setCurrentItem(position);
        }
      });
      addView(tab);
    }
    if (pager != null) {
      // Marks the pager's current page on the freshly built tabs.
      markSelected(pager.getCurrentItem());
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    if (listener != null) {
      listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
  }

  @Override
  public void onPageSelected(int position) {
    markSelected(position);
    if (listener != null) {
      listener.onPageSelected(position);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    if (listener != null) {
      listener.onPageScrollStateChanged(state);
    }
  }

  // Marks the tab of the given page as selected, the others not
  private void markSelected(int position) {
    // A position outside 0..count-1 leaves every tab unselected.
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).setSelected(i == position);
    }
  }
}
