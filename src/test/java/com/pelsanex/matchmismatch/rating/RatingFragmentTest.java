/*
 * Drives the rating screen end to end against the test server. user() signs up and stores a
 * logged-in user, vote() posts votes for that user, and open() goes through Home's Rating button
 * into the activity it starts. shown() and selector() then read back what that screen drew. Each
 * test step rebuilds both the user and the screen, so the helpers must run in that order: user,
 * then any votes, then open.
 */
package com.pelsanex.matchmismatch.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.TestServer;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.home.HomeActivity;
import com.pelsanex.matchmismatch.util.Util;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RatingFragmentTest {

	@Test
	public void ratingShowsTheAveragesOfTheVotesOnEachPage() throws Exception {
		// Approval 1 with photos uploaded. The two votes below give field averages of (30+50)/2 =
		// 40, (-50-10)/2 = -30 and (70+90)/2 = 80.
		long id = user(1, true);
		vote(id, 30, -50, 70);
		vote(id, 50, -10, 90);
		ActivityController<BaseActivity> c = open();
		BaseActivity a = c.get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.vPRatingPhotos);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rLRatingLayoutColorBar).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.tVRatingMessage).getVisibility());
		assertFalse(shown(a).contains("ColorMatrixColorFilter"));
		// Page 0 must start with the selector's middle at 0.80 of the bar, within 0.02.
		assertEquals(0.80, selector(a), 0.02);
		// Right, right, left moves the pager from 0 to 1, to 2 and back to 1, and the selector
		// must follow each page: 0.70 on page 1, 0.35 on page 2.
		int[] pages = {1, 2, 1};
		double[] at = {0.70, 0.35, 0.70};
		for (int i = 0; i < pages.length; i++) {
			a.findViewById(i < 2 ? R.id.bRatingRightArrow : R.id.bRatingLeftArrow).performClick();
			// Advances the main looper clock one second, so the page change and anything posted
			// with a delay have run before the position is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(pages[i], pager.getCurrentItem());
			assertEquals(at[i], selector(a), 0.02);
		}
		c.pause().stop().destroy();
	}

	@Test
	public void waitingCoupleIsGreyUnvotedCoupleClosesAndNoPhotosGivesToast() throws Exception {
		// Photos uploaded but never approved: the screen must hide the colour bar, show its
		// message and draw the couple in grey.
		user(-1, true);
		ActivityController<BaseActivity> c = open();
		BaseActivity a = c.get();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.rLRatingLayoutColorBar).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tVRatingMessage).getVisibility());
		assertTrue(shown(a).contains("ColorMatrixColorFilter"));
		c.pause().stop().destroy();

		// Approved but with no votes: the screen opens an info dialog, and its positive button
		// must close the screen.
		user(1, true);
		c = open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(c.get().getString(R.string.message_info_no_votes), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the dismissal and finish that the click posted before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();

		// No photos uploaded: Home must start nothing and show the not-uploaded toast instead.
		user(-1, false);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		home.get().findViewById(R.id.bHomeRating).performClick();
		assertNull(shadowOf(home.get()).getNextStartedActivity());
		assertEquals(home.get().getString(R.string.message_validation_photo_not_uploaded), ShadowToast.getTextOfLatestToast());
		home.pause().stop().destroy();
	}

	/** Home's Rating button, then the screen it starts, once the rating has loaded. */
	private static ActivityController<BaseActivity> open() throws Exception {
		// Home is destroyed right after the click, so only the intent it started carries over to
		// the rating activity.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		home.get().findViewById(R.id.bHomeRating).performClick();
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		home.pause().stop().destroy();
		// The started intent must carry fragment 5 in its fragment extra.
		assertEquals(5, intent.getIntExtra("fragment", -1));
		ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class, intent).setup();
		// Returns only once the pager has an adapter, so callers always see a rating screen that
		// has loaded.
		TestServer.waitFor(() -> ((ViewPager) c.get().findViewById(R.id.vPRatingPhotos)).getAdapter() != null);
		return c;
	}

	/** How the couple page's left photo was drawn, once downloaded (a grey copy is drawn through a colour filter). */
	private static String shown(BaseActivity a) throws Exception {
		ImageView left = (ImageView) a.findViewById(R.id.iVRatingCouplePhotoLeft);
		// The photo is downloaded, so this waits until the view holds a drawable before reading
		// the bitmap's shadow description.
		TestServer.waitFor(() -> left.getDrawable() != null);
		return shadowOf(((BitmapDrawable) left.getDrawable()).getBitmap()).getDescription();
	}

	/** Where the selector's middle sits on the colour bar, 0 the left end and 1 the right. */
	private static double selector(BaseActivity a) {
		View bar = a.findViewById(R.id.iVColorBar), sel = a.findViewById(R.id.iVSelector);
		// Example: a bar at left 0 and 200 wide, with a selector at left 150, translated 0 and 20
		// wide, gives (150 + 0 + 10 - 0) / 200 = 0.80. translationX is counted so that a selector
		// moved by translation is read where it is drawn.
		return (sel.getLeft() + sel.getTranslationX() + sel.getWidth() / 2.0 - bar.getLeft()) / bar.getWidth();
	}

	private static void vote(long id, int a, int b, int m) throws Exception {
		// Posts one vote through the server's query interface with voter 0. a and b are the two
		// photos' hot values and m is the match value.
		TestServer.get("r=index/vote&vote[vote_user_id_voter]=0&vote[vote_user_id_voted]=" + id
				+ "&vote[vote_photo1_hot]=" + a + "&vote[vote_photo2_hot]=" + b + "&vote[vote_match]=" + m);
	}

	/** A user logged in on the app, with photos in the approval state given, or none. */
	private static long user(int approved, boolean photos) throws Exception {
		// Each call starts the server and signs up under a new address from TestServer.email().
		TestServer.start();
		String email = TestServer.email();
		long id = TestServer.signUp(email, Util.md5("pw"), "F");
		if (photos)
			TestServer.uploadPhotos(id, "M", "F");
		// -1 skips approval altogether and leaves the photos waiting; any other value is passed to
		// approve().
		if (approved != -1)
			TestServer.approve(id, approved);
		// Home is only built here, never set up. It serves to write the stored login and photo
		// flags that the Home built in open() then reads.
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class, new Intent()).get();
		h.setParameter("user_id", id);
		h.setParameter("user_email", email);
		h.setParameter("user_password", Util.md5("pw"));
		h.setParameter("photo_uploaded", photos);
		return id;
	}
}
