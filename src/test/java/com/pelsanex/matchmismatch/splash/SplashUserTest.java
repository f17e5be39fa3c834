/*
 * Checks how the splash screen reloads a stored user. splashWithUploadedUser() gives the server an
 * approved F/M couple but stores flags saying nothing was uploaded, then starts the splash.
 * Online, the splash must refresh those flags before handing over to Home. Offline, it still goes
 * to Home but leaves the flags as stored.
 */
package com.pelsanex.matchmismatch.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelsanex.matchmismatch.TestServer;
import com.pelsanex.matchmismatch.home.HomeActivity;
import com.pelsanex.matchmismatch.util.Util;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashUserTest {

	@Test
	public void storedUserIsReloadedBeforeHome() throws Exception {
		ActivityController<SplashActivity> c = splashWithUploadedUser();
		SplashActivity splash = c.get();
		// The refresh is not done when the splash starts, so this waits for the stored approval
		// flag to turn true before checking the others.
		TestServer.waitFor(() -> splash.getBooleanParameter("photo_approved", false));
		assertTrue(splash.getBooleanParameter("photo_uploaded", false));
		// The server's couple was uploaded as F then M, so left must read F and right must read M.
		assertEquals("F", splash.getStringParameter("gender_left", ""));
		assertEquals("M", splash.getStringParameter("gender_right", ""));
		// Advances the main looper clock four seconds so that the splash's delayed start of Home
		// has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertHomeNext(splash);
		c.pause().stop().destroy();
	}

	@Test
	public void offlineGoesHomeWithoutReload() throws Exception {
		// Clears the active network and delivers the connectivity broadcast, so the app sees
		// itself offline before the splash starts.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		ActivityController<SplashActivity> c = splashWithUploadedUser();
		SplashActivity splash = c.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertHomeNext(splash);
		// Gives any background reload half a second and then drains the looper, so unchanged flags
		// show that no reload took place.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(splash.getBooleanParameter("photo_uploaded", false));
		assertEquals("", splash.getStringParameter("gender_left", ""));
		c.pause().stop().destroy();
	}

	/** A splash started for a stored user whose approved couple (F, M) the stored flags do not know yet. */
	private static ActivityController<SplashActivity> splashWithUploadedUser() throws Exception {
		TestServer.start();
		String email = TestServer.email();
		long id = TestServer.signUp(email, Util.md5("pw"), "F");
		TestServer.uploadPhotos(id, "F", "M");
		TestServer.approve(id, 1);
		// Only created, so the stored parameters below are in place before start and resume run.
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).create();
		SplashActivity splash = c.get();
		splash.setParameter("user_id", id);
		splash.setParameter("user_email", email);
		splash.setParameter("user_password", Util.md5("pw"));
		splash.setParameter("photo_uploaded", false);
		splash.setParameter("photo_approved", false);
		splash.setParameter("gender_left", "");
		return c.start().postCreate(null).resume().visible();
	}

	private static void assertHomeNext(SplashActivity splash) {
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// Exactly one activity may have been started.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
