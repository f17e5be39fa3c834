/*
 * Robolectric test of the splash flow with no stored user. A splash left early starts nothing, a
 * splash kept for four seconds starts HomeActivity once, and that home screen enables login and
 * gallery while upload, match and rating stay disabled.
 */
package com.pelsanex.matchmismatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.pelsanex.matchmismatch.home.HomeActivity;
import com.pelsanex.matchmismatch.splash.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void splashWithoutUserLeadsToLoggedOutHome() {
		ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
		left.pause().stop().destroy(); // left before its timer ends: it opens nothing
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(null, shadowOf(splash).getNextStartedActivity());

		// Advancing the looper by four seconds runs the splash's delayed tasks without waiting in
		// real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// A second null shows that only one activity was started.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());

		// Building home from the very intent the splash sent checks the screen the user would
		// actually get.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		assertTrue(((Button) home.findViewById(R.id.bHomeLogin)).isEnabled());
		// The login button shows the login text because nobody is logged in.
		assertEquals(home.getString(R.string.home_login),
				((Button) home.findViewById(R.id.bHomeLogin)).getText().toString());
		assertTrue(((Button) home.findViewById(R.id.bHomeGallery)).isEnabled());
		assertFalse(((Button) home.findViewById(R.id.bHomeUpload)).isEnabled());
		assertFalse(((Button) home.findViewById(R.id.bHomeMatch)).isEnabled());
		assertFalse(((Button) home.findViewById(R.id.bHomeRating)).isEnabled());
	}
}
