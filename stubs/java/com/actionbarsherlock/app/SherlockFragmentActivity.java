/*
 * Stand-in for ActionBarSherlock's SherlockFragmentActivity (the served library's class extends the
 * plain FragmentActivity, while the app needs it to be a KogiActivity). It hands on to the
 * platform's action bar and options menu.
 */
package com.actionbarsherlock.app;

import android.support.v4.app.KogiActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public abstract class SherlockFragmentActivity extends KogiActivity {

	private ActionBar actionBar;

	public ActionBar getSupportActionBar() {
		if (actionBar == null && getActionBar() != null)
			actionBar = new ActionBar(getActionBar());
		return actionBar;
	}

	public MenuInflater getSupportMenuInflater() {
		return new MenuInflater(getMenuInflater());
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		return onCreateOptionsMenu(new Menu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuItem(item)) || super.onOptionsItemSelected(item);
	}
}
