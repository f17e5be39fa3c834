/*
 * Stand-in for the Facebook SDK's FacebookActivity (a sign-in service, not rebuilt): an action-bar
 * activity that hands out the current sign-in session.
 */
package com.facebook;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public abstract class FacebookActivity extends SherlockFragmentActivity {

	/** The current session, or null before anyone has signed in. */
	public Session getSession() {
		return Session.getActiveSession();
	}
}
