/*
 * Stand-in for ActionBarSherlock's MenuInflater: inflates with the platform menu inflater.
 */
package com.actionbarsherlock.view;

public class MenuInflater {

	private final android.view.MenuInflater inflater;

	public MenuInflater(android.view.MenuInflater inflater) {
		this.inflater = inflater;
	}

	public void inflate(int menuRes, Menu menu) {
		inflater.inflate(menuRes, menu.menu);
	}
}
