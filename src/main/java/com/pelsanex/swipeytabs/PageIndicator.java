package com.pelsanex.swipeytabs;

import android.support.v4.view.ViewPager;

/**
 * <p>
 * This interface defines what features a given page indicator must have.
 * </p>
 * 
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
  /**
   * <p>
   * Bind the indicator to a ViewPager.
   * </p>
   */
  public void setViewPager(ViewPager view);

  /**
   * <p>
   * Bind the indicator to a ViewPager.
   * </p>
   */
  public void setViewPager(ViewPager view, int initialPosition);

  /**
   * <p>
   * Set the current page of both the ViewPager and indicator.
   * </p>
   * 
   * This must be used if you need to set the page before the views are drawn on screen (e.g., default start page).
   */
  public void setCurrentItem(int item);

  /**
   * <p>
   * Set a page change listener which will receive forwarded events.
   * </p>
   */
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

  /**
   * <p>
   * Notify the indicator that the fragment list has changed.
   * </p>
   */
  public void notifyDataSetChanged();
}
