/*
 * Supplies the tab count and, for each position, a TextView tab created for the given SwipeyTabs
 * parent.
 */
package com.pelsanex.swipeytabs;

import android.widget.TextView;

public interface SwipeyTabsAdapter {

  /**
   * Gets the total number of tabs that are available.
   * @return The total number of tabs
   */
  int getCount();
  
  /**
   * Gets a {@link TextView} to be used as a tab.
   * @param position The position of the tab
   * @param parent The parent which will own the tab. 
   * @return The created tab
   */
  TextView getTab(int position, SwipeyTabs parent);
}
