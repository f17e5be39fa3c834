/*
 * Stand-in for the Facebook SDK's LoginButton (a sign-in service, not rebuilt). Its click signs out
 * an open session, or signs in the account that a test or a try gave with setAccount and reports
 * it to the callback; with no account given it signs in nobody.
 */
package com.facebook;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.List;

public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private static GraphUser account;

	private String applicationId;
	private List<String> readPermissions;
	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The account that the next sign-in reports; null signs in nobody. */
	public static void setAccount(GraphUser user) {
		account = user;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setReadPermissions(List<String> permissions) {
		this.readPermissions = permissions;
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		this.userInfoChangedCallback = callback;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		Session session = Session.getActiveSession();
		// An open session is closed at once here, whereas the SDK's button by default first asks
		// in a dialog to confirm the sign-out.
		if (session != null && session.getState() == SessionState.OPENED) {
			session.close();
			report(null);
		} else if (account != null && applicationId != null && readPermissions != null) {
			Session.openActiveSession();
			report(account);
		}
		return true;
	}

	private void report(GraphUser user) {
		if (userInfoChangedCallback != null)
			userInfoChangedCallback.onUserInfoFetched(user);
	}
}
