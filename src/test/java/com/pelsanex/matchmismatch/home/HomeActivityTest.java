/*
 * Tests the logout confirmation on Home with a stored login. Answering No leaves the user id and
 * the enabled buttons in place even after three seconds. Answering Yes keeps the id at first;
 * after three seconds of looper time, the user id, password and Facebook id are cleared, the login
 * button reads login again, and the upload, match and rating buttons are disabled.
 */
package com.pelsanex.matchmismatch.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.pelsanex.matchmismatch.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void logoutYesClearsLoginAfterTimerAndNoKeepsIt() {
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		HomeActivity home = c.get();
		home.setParameter("user_id", 7L);
		home.setParameter("user_password", "md5");
		home.setParameter("facebook_id", "fb7");
		c.pause().resume();
		assertButtons(home, true);

		answerLogout(home, DialogInterface.BUTTON_NEGATIVE);
		// Three seconds of looper time rules out a clearing that was only delayed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(7L, home.getLongParameter("user_id", -1));
		assertButtons(home, true);

		answerLogout(home, DialogInterface.BUTTON_POSITIVE);
		// Right after Yes the login is still stored; it is cleared only once the looper has run
		// for three seconds.
		assertEquals(7L, home.getLongParameter("user_id", -1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(-1L, home.getLongParameter("user_id", -1));
		assertEquals("", home.getStringParameter("user_password", ""));
		assertEquals("", home.getStringParameter("facebook_id", ""));
		assertButtons(home, false);
		c.pause().stop().destroy();
	}

	private static void answerLogout(HomeActivity home, int which) {
		// While logged in, the login button opens the confirmation dialog, taken here as the
		// latest one shown.
		home.findViewById(R.id.bHomeLogin).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertButtons(HomeActivity home, boolean in) {
		// Logged in shows the logout label and enables the three buttons; logged out shows the
		// login label and disables them.
		assertEquals(home.getString(in ? R.string.home_logout : R.string.home_login),
				((Button) home.findViewById(R.id.bHomeLogin)).getText().toString());
		for (int id : new int[] { R.id.bHomeUpload, R.id.bHomeMatch, R.id.bHomeRating })
			assertEquals(in, home.findViewById(id).isEnabled());
	}
}
