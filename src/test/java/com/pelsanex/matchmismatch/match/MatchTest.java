/*
 * Tests the Match flow under Robolectric against TestServer. open signs up one voter per test on
 * first use, starts Home with that login, optionally picks a rate view in settings and starts
 * Match, keeping the controller and activity in fields that tearDown destroys. Wheels are turned
 * with synthesized touch drags. The tests check the displayed percentages and the fragment order
 * (Opinion or Why, then Summary), the vote requests read back from RestClient's GET log, and the
 * Summary screen's selector and dots. The synchronized block on Server holds back the server's
 * answers.
 */
package com.pelsanex.matchmismatch.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.TestServer;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.home.HomeActivity;
import com.pelsanex.matchmismatch.util.Util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class MatchTest {

	/**
	 * Query suffix asking for the whole ranking from its start, in descending order.
	 */
	private static final String ALL = "&limit=100000&order=DESC&from=0";
	private ActivityController<BaseActivity> controller;
	private BaseActivity activity;
	private long voter;
	private String email;

	@Before
	public void setUp() {
		TestServer.start();
	}

	@After
	public void tearDown() {
		// A test can fail before open runs, leaving no controller.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	@Test
	public void matchShowsCoupleAndTurnLeadsToOpinionThenWhy() throws Exception {
		TestServer.approvedCouple("F", "M");
		open(0);
		waitForCouple();
		// From 355 down to 85 the angle decreases by 270, and 270 of 360 reads 75%.
		turn(R.id.iVMatchWheel, 355, 85); // 270 degrees clockwise
		assertEquals("75%", text(R.id.tVMatchPercentage));
		// Ok at 75% leads to the opinion step.
		click(R.id.bMatchOk);
		assertTrue(current() instanceof MatchOpinionFragment);
		click(R.id.rBMatchOpinionHot);
		click(R.id.bMatchOpinionContinue);
		assertTrue(current() instanceof MatchWhyFragment);
		// The drag runs 1, 0, -1, so the finger crosses the 0 degree axis.
		turn(R.id.iVMatchWhyWheel, 1, -1); // 2 degrees clockwise across the 0/360 axis
		assertEquals("1%", text(R.id.tVMatchWhyPercentage));
		// Nothing has been voted yet, because the Why wheel's Ok was never pressed.
		assertEquals(0, votes().size());
	}

	@Test
	public void rateViewLimitsCouplesAndNoCoupleLeftCloses() throws Exception {
		TestServer.approvedCouple("M", "M");
		TestServer.approvedCouple("F", "F");
		TestServer.approvedCouple("M", "F");
		int[] rates = { R.id.rBSettingsRateViewStraight, R.id.rBSettingsRateViewGayMale, R.id.rBSettingsRateViewGayFemale };
		// Expected gender pairs with letters sorted, so left and right order does not matter:
		// straight, gay male, gay female.
		String[] genders = { "FM", "MM", "FF" };
		for (int i = 0; i < rates.length; i++) {
			open(rates[i]);
			waitForCouple();
			char[] offered = (activity.getVotedPhotoLeftGender() + activity.getVotedPhotoRightGender()).toUpperCase().toCharArray();
			Arrays.sort(offered);
			assertEquals(genders[i], new String(offered));
			// The voter and email stay the same across the reopens.
			tearDown();
		}
		// the voter votes on every couple left, then finds none
		JSONObject couple;
		// The voter casts a zero vote on every couple the server still offers, until
		// Getrandomcouple answers a code other than 1.
		while ((couple = TestServer.get("r=index/Getrandomcouple&user_id=" + voter)).getInt("responseCode") == 1)
			TestServer.get("r=index/vote&vote[vote_user_id_voter]=" + voter + "&vote[vote_user_id_voted]="
					+ couple.getJSONArray("data").getJSONObject(0).getLong("user_id")
					+ "&vote[vote_photo1_hot]=0&vote[vote_photo2_hot]=0&vote[vote_match]=0");
		open(0);
		// With no couple left, Match closes with the no-couple toast.
		TestServer.waitFor(() -> activity.isFinishing());
		assertEquals(activity.getString(R.string.message_error_no_couple), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opinionAtHundredVotesAtOnceAndShowsSummary() throws Exception {
		TestServer.approvedCouple("F", "M");
		open(0);
		waitForCouple();
		turn(R.id.iVMatchWheel, 5, 6); // 1 degree counterclockwise: 359 of 360
		assertEquals("100%", text(R.id.tVMatchPercentage));
		click(R.id.bMatchOk);
		// With 100% and Average, the vote goes out at once: 50 for each photo and the couple, 100
		// for the match.
		click(R.id.rBMatchOpinionAverage);
		click(R.id.bMatchOpinionContinue);
		TestServer.waitFor(() -> current() instanceof MatchSummaryFragment);
		assertTrue(votes().get(0).endsWith("&vote[vote_photo1_hot]=50&vote[vote_photo2_hot]=50&vote[vote_match]=100"
				+ "&vote[vote_couple_hot]=50"));
	}

	@Test
	public void whyWheelSplitsPercentAndVotesOnce() throws Exception {
		TestServer.approvedCouple("M", "F");
		open(0);
		waitForCouple();
		// From 355 down to 265 is 90 of 360 degrees, read as 25%, and Ok then leads to the Why
		// step.
		turn(R.id.iVMatchWheel, 355, 265);
		assertEquals("25%", text(R.id.tVMatchPercentage));
		click(R.id.bMatchOk);
		assertTrue(current() instanceof MatchWhyFragment);
		String genders = (activity.getVotedPhotoLeftGender() + activity.getVotedPhotoRightGender()).toLowerCase();
		ImageView wheel = (ImageView) activity.findViewById(R.id.iVMatchWhyWheel);
		// The Why wheel's bitmap was made from a bitmap loaded from match_why_circle_ plus the
		// lowercase left and right genders, so the resource id is read through both shadows.
		assertEquals(activity.getResources().getIdentifier("match_why_circle_" + genders, "drawable", activity.getPackageName()),
				shadowOf(shadowOf(((BitmapDrawable) wheel.getDrawable()).getBitmap()).getCreatedFromBitmap()).getCreatedFromResId());
		// 45 of 180 reads 25%, and the vote must give photo 1 -25, photo 2 +25 and match 25.
		turn(R.id.iVMatchWhyWheel, 355, 310); // 45 of 180 degrees clockwise: the right photo gains
		assertEquals("25%", text(R.id.tVMatchWhyPercentage));
		synchronized (Server.class) { // the server answers nothing until this block ends
			activity.findViewById(R.id.bMatchWhyOk).performClick();
			controller.pause().stop(); // the user leaves and comes back while the vote is sending
			shadowOf(Looper.getMainLooper()).idle();
			controller.restart().resume();
			click(R.id.bMatchWhyOk); // a second tap while the vote is sending
		}
		// Once the block ends, only one vote may have been logged despite the second tap and the
		// stop and restart.
		TestServer.waitFor(() -> current() instanceof MatchSummaryFragment);
		assertEquals(1, votes().size());
		assertTrue(votes().get(0).endsWith("&vote[vote_photo1_hot]=-25&vote[vote_photo2_hot]=25&vote[vote_match]=25"));
	}

	@Test
	public void whyCounterclockwiseFavoursLeftAndRefusedVoteToasts() throws Exception {
		TestServer.approvedCouple("F", "F");
		open(0);
		waitForCouple();
		turn(R.id.iVMatchWheel, 355, 265);
		click(R.id.bMatchOk);
		turn(R.id.iVMatchWhyWheel, 5, 50); // 45 degrees counterclockwise reads 135 of 180: the left photo gains
		assertEquals("75%", text(R.id.tVMatchWhyPercentage));
		// The refused vote must close Match with the vote error toast.
		activity.setVotedUser(-5); // a user the server does not know: it answers 0
		click(R.id.bMatchWhyOk);
		TestServer.waitFor(() -> activity.isFinishing());
		assertEquals(activity.getString(R.string.message_error_match_vote), ShadowToast.getTextOfLatestToast());
		// 75% read counterclockwise gives the left photo +75 and the right -75.
		assertTrue(votes().get(0).contains("&vote[vote_photo1_hot]=75&vote[vote_photo2_hot]=-75&"));
	}

	@Test
	public void summaryPlacesSelectorPerPageAndContinueOffersAnotherCouple() throws Exception {
		TestServer.approvedCouple("F", "M");
		TestServer.approvedCouple("M", "M");
		open(0);
		waitForCouple();
		turn(R.id.iVMatchWheel, 5, 6);
		click(R.id.bMatchOk);
		click(R.id.rBMatchOpinionHot);
		click(R.id.bMatchOpinionContinue);
		TestServer.waitFor(() -> current() instanceof MatchSummaryFragment);
		// Idling lets the Summary pager lay out before positions are measured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long voted = activity.getVotedUser();
		// totals holds the match total, the photo 1 total, the photo 2 total and the vote count.
		long[] totals = totals(voted);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vPMatchSummaryPhotos);
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The page's average is its total over the vote count, divided as integers. The match
			// runs 0 to 100 and a photo -100 to 100; an average of 50 on a photo page gives
			// fraction 0.75, so the selector's centre must sit three quarters along the bar,
			// within 1 pixel.
			long average = totals[page] / totals[3];
			View bar = activity.findViewById(R.id.iVColorBar), selector = activity.findViewById(R.id.iVSelector);
			float fraction = page == 0 ? average / 100f : (average + 100) / 200f;
			assertEquals(bar.getLeft() + fraction * bar.getWidth(),
					selector.getLeft() + selector.getTranslationX() + selector.getWidth() / 2f, 1f);
			LinearLayout dots = (LinearLayout) activity.findViewById(R.id.lLMatchSummaryDots);
			assertEquals(3, dots.getChildCount());
			// Only the dot of the current page uses the selected drawable.
			for (int i = 0; i < 3; i++)
				assertEquals(i == page ? R.drawable.match_summary_dot_selected : R.drawable.match_summary_dot,
						shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		click(R.id.bMatchSummaryContinue);
		waitForCouple();
		// Two couples were seeded, and Continue must offer one other than the couple just voted.
		assertNotEquals(voted, activity.getVotedUser());
	}

	/** The voted couple's match, photo 1 and photo 2 totals and its votes, from the server's rankings. */
	private static long[] totals(long id) throws Exception {
		long[] totals = new long[4];
		// The couple ranking, with both gender filters left empty, supplies the match total and
		// the vote count.
		JSONArray rows = TestServer.get("r=index/GetRankingByGender&user_gender1=&user_gender2=" + ALL).getJSONArray("data");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).getLong("user_id") == id) {
				totals[0] = rows.getJSONObject(i).getLong("user_match_total");
				totals[3] = rows.getJSONObject(i).getLong("user_votes");
			}
		// The hot ranking, with the gender filter empty, lists each photo; user_photo 1 or 2 picks
		// its slot in totals.
		rows = TestServer.get("r=index/GetRankingByhot&user_gender=" + ALL).getJSONArray("data");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).getLong("user_id") == id)
				totals[rows.getJSONObject(i).getInt("user_photo")] = rows.getJSONObject(i).getLong("user_photo_total");
		return totals;
	}

	/** Opens Match from Home as the voter (a fresh one on the first call), after picking the rate view in settings. */
	private void open(int rateButton) throws Exception {
		// Only the first call of a test signs up a voter; later calls reuse it.
		if (email == null) {
			email = TestServer.email();
			voter = TestServer.signUp(email, Util.md5("pw"), "M");
		}
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class);
		// The login is stored before setup, so Home starts logged in without a pause and resume.
		home.get().setParameter("user_id", voter);
		home.get().setParameter("user_email", email);
		home.get().setParameter("user_password", Util.md5("pw"));
		home.setup();
		if (rateButton != 0) {
			// The settings screen opens first, and its rate-view button is clicked after the
			// transaction runs.
			home.get().findViewById(R.id.bHomeSettings).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			home.get().findViewById(rateButton).performClick();
		}
		home.get().findViewById(R.id.bHomeMatch).performClick();
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		home.pause().stop().destroy();
		controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
		activity = controller.get();
	}

	/** Waits until the Match screen shows both photos of its couple. */
	private void waitForCouple() throws Exception {
		TestServer.waitFor(() -> photo(R.id.iVMatchPhotoLeft) && photo(R.id.iVMatchPhotoRight));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private boolean photo(int id) {
		ImageView v = (ImageView) activity.findViewById(id);
		// The view may not exist yet, and only a BitmapDrawable counts as a loaded photo.
		return v != null && v.getDrawable() instanceof BitmapDrawable;
	}

	/** Drags a finger slowly (no fling) around the wheel's centre between two angles (counterclockwise from 3 o'clock). */
	private void turn(int wheelId, int from, int to) {
		View wheel = activity.findViewById(wheelId);
		// Points are placed at a radius of half of c around the centre, which assumes a square
		// wheel.
		float c = wheel.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		// The loop bound to + step makes the final angle part of the drag; from 5 to 6 sends a
		// down at 5, then a move and an up at 6.
		int step = to > from ? 1 : -1;
		for (int a = from; a != to + step; a += step) {
			// Screen y grows downward, so subtracting the sine makes rising angles turn
			// counterclockwise.
			float x = (float) (c + c / 2 * Math.cos(Math.toRadians(a))), y = (float) (c - c / 2 * Math.sin(Math.toRadians(a)));
			// 100 ms per degree keeps the drag slow, and the up comes 1000 ms after the last move,
			// so no fling is detected.
			long at = t + 100 * Math.abs(a - from);
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, at, a == from ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (a == to)
				wheel.dispatchTouchEvent(MotionEvent.obtain(t, at + 1000, MotionEvent.ACTION_UP, x, y, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The vote requests the app sent, as RestClient logs them. */
	private List<String> votes() {
		List<String> urls = new ArrayList<>();
		// Only GET log entries for the vote endpoint are kept, in the order they were sent.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("***GET>"))
			if (item.msg.contains("r=index/vote&"))
				urls.add(item.msg);
		return urls;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Each click idles 100 ms of looper time so fragment changes and animations run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private Fragment current() {
		// The fragment now shown in the base content layout, used to check which step of the flow
		// is on screen.
		return activity.getSupportFragmentManager().findFragmentById(R.id.rLBaseContentLayout);
	}
}
