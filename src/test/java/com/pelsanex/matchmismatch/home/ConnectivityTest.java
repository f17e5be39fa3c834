/*
 * Checks how the app reacts to losing and regaining the network under Robolectric. A logged-in
 * Home is resumed, the active network is cleared and the connectivity broadcast is sent twice. The
 * application must then report offline with exactly one no-internet toast, and each of Home's four
 * buttons must start nothing and toast again. Restoring the saved network and broadcasting once
 * more makes the Gallery button start its screen again.
 */
package com.pelsanex.matchmismatch.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.KogiApplication;

import com.pelsanex.matchmismatch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

	@Test
	public void lostNetworkGoesOfflineOnceAndHomeScreensGiveNoInternetToast() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		HomeActivity home = controller.get();
		// A user id and an uploaded photo put Home in the state where its buttons act on a tap.
		home.setParameter("user_id", 7L);
		home.setParameter("photo_uploaded", true);
		// Pause and resume after storing the login so Home is resumed with it in place.
		controller.pause().resume();
		KogiApplication app = (KogiApplication) RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The original network is kept so it can be restored later.
		NetworkInfo network = cm.getActiveNetworkInfo();
		assertTrue(app.isConnectedToInternet());

		shadowOf(cm).setActiveNetworkInfo(null);
		broadcast(app);
		// The second broadcast while already offline must not add a toast, as the count of 1 below
		// shows.
		broadcast(app);
		assertFalse(app.isConnectedToInternet());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.message_error_no_internet), ShadowToast.getTextOfLatestToast());

		int[] buttons = { R.id.bHomeUpload, R.id.bHomeMatch, R.id.bHomeRating, R.id.bHomeGallery };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertNull(shadowOf(home).getNextStartedActivity());
			// Each refused tap adds one toast, giving counts 2, 3, 4 and 5 for the four buttons.
			assertEquals(2 + i, ShadowToast.shownToastCount());
			assertEquals(app.getString(R.string.message_error_no_internet), ShadowToast.getTextOfLatestToast());
		}

		shadowOf(cm).setActiveNetworkInfo(network);
		broadcast(app);
		assertTrue(app.isConnectedToInternet());
		home.findViewById(R.id.bHomeGallery).performClick();
		assertEquals(6, shadowOf(home).getNextStartedActivity().getIntExtra("fragment", -1));
		controller.pause().stop().destroy();
	}

	private static void broadcast(Context context) {
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper lets the registered receivers handle the broadcast before the
		// assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
