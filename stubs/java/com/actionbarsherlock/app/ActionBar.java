/*
 * Stand-in for ActionBarSherlock's ActionBar: hands each call on to the platform action bar.
 */
package com.actionbarsherlock.app;

/**
 * Unlike the library's abstract ActionBar, this only forwards to the platform bar.
 */
public class ActionBar {

	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		actionBar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setTitle(CharSequence title) {
		actionBar.setTitle(title);
	}
}
