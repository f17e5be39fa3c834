/*
 * Checks the settings pane in two kinds of host. On Home, the Settings button opens it and the
 * rate-view radio buttons write view_rate at once. On the action-bar screens, the settings menu
 * item opens it. pane() idles the main looper before looking up the fragment, so every open or
 * close is checked after its fragment transaction has run.
 */
package com.pelsanex.matchmismatch.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.KogiActivity;
import android.view.View;
import android.widget.RadioButton;

import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.TestServer;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.home.HomeActivity;
import com.pelsanex.matchmismatch.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	@Test
	public void homeSettingsShowsAndStoresViewRateAndClosesOnOkOutsideAndBack() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		HomeActivity home = controller.get();
		// view_rate 2 must check the gay-male button on open. Below, gay female stores 3 and
		// straight stores 1, each on click and without waiting for Ok.
		home.setParameter("view_rate", 2);

		open(home, R.id.rLHomeSettingsLayout);
		assertTrue(checked(home, R.id.rBSettingsRateViewGayMale));
		home.findViewById(R.id.rBSettingsRateViewGayFemale).performClick();
		assertEquals(3, home.getIntegerParameter("view_rate", -1));
		home.findViewById(R.id.bSettingsOk).performClick();
		assertNull(pane(home, R.id.rLHomeSettingsLayout));

		open(home, R.id.rLHomeSettingsLayout);
		assertTrue(checked(home, R.id.rBSettingsRateViewGayFemale));
		home.findViewById(R.id.rBSettingsRateViewStraight).performClick();
		assertEquals(1, home.getIntegerParameter("view_rate", -1));
		// Clicking the pane's lLSettings layout must close the pane just as Ok does.
		home.findViewById(R.id.lLSettings).performClick();
		assertNull(pane(home, R.id.rLHomeSettingsLayout));

		open(home, R.id.rLHomeSettingsLayout);
		// The first back only closes the pane and leaves Home running; the second back finishes
		// Home.
		home.onBackPressed();
		assertNull(pane(home, R.id.rLHomeSettingsLayout));
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void actionBarMenuOpensSettingsUpGoesBackHomeCloses() {
		TestServer.start();
		// One BaseActivity on the gallery fragment and one LoginActivity; both must offer the same
		// settings item and behave the same.
		Intent gallery = new Intent().putExtra("fragment", BaseActivity.FRAGMENT_GALLERY);
		Intent login = new Intent().putExtra("fragment", LoginActivity.FRAGMENT_LOGIN);
		ActivityController<?>[] controllers = { Robolectric.buildActivity(BaseActivity.class, gallery).setup(),
				Robolectric.buildActivity(LoginActivity.class, login).setup() };
		for (ActivityController<?> controller : controllers) {
			KogiActivity activity = (KogiActivity) controller.get();
			assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.bar_settings));
			assertTrue(shadowOf(activity).clickMenuItem(R.id.bar_settings));
			assertTrue(pane(activity, R.id.rLBaseSettingsLayout) instanceof SettingsFragment);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.rLBaseSettingsLayout).getVisibility());
			// Up (android.R.id.home) closes the pane without finishing the activity, whereas
			// bar_home below finishes it.
			activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			assertNull(pane(activity, R.id.rLBaseSettingsLayout));
			assertFalse(activity.isFinishing());
			shadowOf(activity).clickMenuItem(R.id.bar_settings);
			assertTrue(pane(activity, R.id.rLBaseSettingsLayout) instanceof SettingsFragment);
			shadowOf(activity).clickMenuItem(R.id.bar_home);
			assertTrue(activity.isFinishing());
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Opens settings from Home's button, then checks that a SettingsFragment sits in the given
	 * container and that the container is visible.
	 */
	private static void open(HomeActivity home, int container) {
		home.findViewById(R.id.bHomeSettings).performClick();
		assertTrue(pane(home, container) instanceof SettingsFragment);
		assertEquals(View.VISIBLE, home.findViewById(container).getVisibility());
	}

	private static Fragment pane(KogiActivity activity, int container) {
		// Fragment transactions commit on the main looper, so without this idle the lookup would
		// see the state from before the last open or close.
		idle();
		return activity.getSupportFragmentManager().findFragmentById(container);
	}

	private static boolean checked(KogiActivity activity, int id) {
		return ((RadioButton) activity.findViewById(id)).isChecked();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
