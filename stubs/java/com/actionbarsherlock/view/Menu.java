/*
 * Stand-in for ActionBarSherlock's Menu: wraps the platform options menu.
 */
package com.actionbarsherlock.view;

public class Menu {

	final android.view.Menu menu;

	public Menu(android.view.Menu menu) {
		this.menu = menu;
	}
}
