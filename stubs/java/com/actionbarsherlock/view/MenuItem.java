/*
 * Stand-in for ActionBarSherlock's MenuItem: wraps the platform menu item.
 */
package com.actionbarsherlock.view;

public class MenuItem {

	private final android.view.MenuItem item;

	public MenuItem(android.view.MenuItem item) {
		this.item = item;
	}

	public int getItemId() {
		return item.getItemId();
	}
}
