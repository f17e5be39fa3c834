/*
 * Runs the logged-out Gallery flow end to end under Robolectric against TestServer. Each test
 * seeds approved couples with votes, opens the gallery screen from Home, clicks ranking choices
 * and Show, then checks the detail screen's title lines, the ranking query the app asked for, the
 * pager's page count and the photos on the current page. A query counts as requested when the
 * app's cache directory holds a file for it. A photo counts as shown when the ImageView holds the
 * same bitmap object as the image cache entry for its URL. One test pages through the single-women
 * ranking in batches of fifty, with one batch failing while the server is stopped; the other walks
 * four choices, pressing Back between them.
 */
package com.pelsanex.matchmismatch.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.TestServer;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.home.HomeActivity;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

	private static final String URL = "http://server.example/projects/match/index.php?r=index/";

	@Test
	public void hottestGirlsArePagedInFiftiesUntilTheEnd() throws Exception {
		TestServer.start();
		// Twenty-six female couples with scores from -40 up to 35 in steps of 3. The assertion
		// below that the first batch holds exactly 50 pages depends on the ranking having at least
		// that many entries.
		for (int i = 0; i < 26; i++)
			couple("F", "F", i * 3 - 40);
		ActivityController<BaseActivity> c = open();
		BaseActivity a = c.get();
		String query = "GetRankingByhot&user_gender=F&limit=50&order=DESC";
		// The same query with a huge limit and no from offset fetches the whole ranking; it is the
		// reference for every later count and page check.
		JSONArray all = TestServer.get("r=index/" + query.replace("limit=50", "limit=100000")).getJSONArray("data");
		ViewPager pager = choose(a, R.id.rBGallerySingle, R.id.rBGalleryHot, R.id.rBGallerySingleGirls);
		assertTitle(a, "gallery_detail_hot", "gallery_detail_female", "gallery_detail_singles");
		assertTrue(requested(a, query + "&from=0"));
		assertEquals(50, pager.getAdapter().getCount());
		assertShows(a, pager, all, 0);
		pager.setCurrentItem(1, false);
		assertShows(a, pager, all, 1);
		TestServer.stop(); // the next batch fails once, then is asked for again
		try {
			// Moving to the last loaded page makes the app ask for the next batch. With the server
			// down that request fails and the gallery error toast must appear; the finally block
			// restarts the server even if the wait times out.
			pager.setCurrentItem(49, false);
			TestServer.waitFor(() -> a.getString(R.string.message_error_gallery_detail).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			TestServer.start();
		}
		// Clearing the toasts lets the loop's wait treat any new toast as the end signal.
		ShadowToast.reset();
		// Stepping back to page 48 first means that moving to page 49 on the first round is a real
		// page change again.
		pager.setCurrentItem(48, false);
		// Each round jumps to the last loaded page and waits until either more pages arrive or a
		// toast appears, with from tracking the expected offset. For a ranking of 52 entries,
		// round one (from 50) grows the pager from 50 to 52, and round two (from 100) finds it
		// already at 52 and expects the end toast.
		for (int from = 50;; from += 50) {
			int before = pager.getAdapter().getCount();
			pager.setCurrentItem(before - 1, false);
			TestServer.waitFor(() -> pager.getAdapter().getCount() > before || ShadowToast.shownToastCount() > 0);
			assertTrue(requested(a, query + "&from=" + from));
			// Once every entry is loaded, the extra request still goes out, but the app shows the
			// end message and adds no pages.
			if (before == all.length()) {
				assertEquals(a.getString(R.string.message_info_gallery_end), ShadowToast.getTextOfLatestToast());
				assertEquals(before, pager.getAdapter().getCount());
				break;
			}
			// The last batch may be partial, hence the minimum with the full length.
			assertEquals(Math.min(all.length(), from + 50), pager.getAdapter().getCount());
			// Only the first extra batch is checked for content: page 50, its first entry, must
			// show ranking entry 50.
			if (from == 50) {
				pager.setCurrentItem(50, false);
				assertShows(a, pager, all, 50);
			}
		}
		c.pause().stop().destroy();
	}

	@Test
	public void eachChoiceAsksForItsRankingAndTitlesTheScreen() throws Exception {
		TestServer.start();
		// One couple scored +30 and one scored -30 for each gender pair, so every ranking in
		// either order has entries.
		String[][] genders = {{"M", "F"}, {"M", "M"}, {"F", "F"}};
		for (String[] g : genders) {
			couple(g[0], g[1], 30);
			couple(g[0], g[1], -30);
		}
		// Each case holds the ranking query, the resource names of the first title, its label and
		// the second title line, and the button ids to click in order.
		Object[][] cases = {
				{"GetRankingByGender&user_gender1=M&user_gender2=F&limit=50&order=DESC", "gallery_detail_match",
						"gallery_detail_straight", "gallery_detail_couples",
						new int[] {R.id.rBGalleryCouple, R.id.rBGalleryHot, R.id.rBGalleryCoupleStraight}},
				{"GetRankingByGender&user_gender1=M&user_gender2=M&limit=50&order=ASC", "gallery_detail_mismatch",
						"gallery_detail_gay", "gallery_detail_couples",
						new int[] {R.id.rBGalleryCouple, R.id.rBGalleryUgly, R.id.rBGalleryCoupleGayMale}},
				{"GetRankingByGender&user_gender1=F&user_gender2=F&limit=50&order=DESC", "gallery_detail_match",
						"gallery_detail_gay", "gallery_detail_couples",
						new int[] {R.id.rBGalleryCouple, R.id.rBGalleryHot, R.id.rBGalleryCoupleGayFemale}},
				{"GetRankingByhot&user_gender=M&limit=50&order=ASC", "gallery_detail_ugly",
						"gallery_detail_male", "gallery_detail_singles",
						new int[] {R.id.rBGallerySingle, R.id.rBGalleryUgly, R.id.rBGallerySingleBoys}}};
		ActivityController<BaseActivity> c = open();
		BaseActivity a = c.get();
		for (Object[] k : cases) {
			String query = (String) k[0];
			// The reference here uses the same limit with from=0, so it matches the first batch
			// exactly and can be compared with the page count directly.
			JSONArray ranking = TestServer.get("r=index/" + query + "&from=0").getJSONArray("data");
			ViewPager pager = choose(a, (int[]) k[4]);
			assertTitle(a, (String) k[1], (String) k[2], (String) k[3]);
			assertTrue(requested(a, query + "&from=0"));
			assertEquals(ranking.length(), pager.getAdapter().getCount());
			assertShows(a, pager, ranking, 0);
			a.onBackPressed();
			// Back returns to the choice screen; idling lets that transaction finish before the
			// next case clicks its choices.
			shadowOf(Looper.getMainLooper()).idle();
		}
		c.pause().stop().destroy();
	}

	/** Logged out: Home's Gallery button, then the screen it starts. */
	private static ActivityController<BaseActivity> open() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		home.get().findViewById(R.id.bHomeGallery).performClick();
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		home.pause().stop().destroy();
		// The Home button's intent must carry the fragment extra 6. Home is torn down before
		// BaseActivity is built from that intent.
		assertEquals(6, intent.getIntExtra("fragment", -1));
		return Robolectric.buildActivity(BaseActivity.class, intent).setup();
	}

	/** Clicks the choices and Show; returns the detail pager once its first batch is shown. */
	private static ViewPager choose(BaseActivity a, int... choices) throws Exception {
		for (int id : choices)
			a.findViewById(id).performClick();
		a.findViewById(R.id.bGalleryContinue).performClick();
		// Idling runs the fragment switch triggered by Show before the pager is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) a.findViewById(R.id.vPGalleryDetailPhotos);
		// The first batch arrives from the server asynchronously, so the test waits for the
		// adapter to fill.
		TestServer.waitFor(() -> pager.getAdapter().getCount() > 0);
		return pager;
	}

	private static void assertTitle(BaseActivity a, String first, String label, String second) {
		// The first title line is the first name and the label joined by one space; the second
		// line holds the second name alone.
		assertEquals(string(a, first) + " " + string(a, label),
				((TextView) a.findViewById(R.id.tVGalleryDetailTitleFirst)).getText().toString());
		assertEquals(string(a, second), ((TextView) a.findViewById(R.id.tVGalleryDetailTitleSecond)).getText().toString());
	}

	private static String string(BaseActivity a, String name) {
		// Strings are found by resource name. An unknown name yields identifier 0, and getString
		// then throws.
		return a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
	}

	/** Whether the app asked for the ranking query (WSCommand caches each answer under its url's hash). */
	private static boolean requested(BaseActivity a, String query) {
		// The file name is the decimal hashCode of the full URL, so the query's parameters must
		// match the app's request character for character and in the same order.
		return new File(a.getCacheDir(), String.valueOf((URL + query).hashCode())).exists();
	}

	/** The current page shows the photos of the ranked entry at index i of the server's answer. */
	private static void assertShows(BaseActivity a, ViewPager pager, JSONArray ranking, int i) throws Exception {
		// Half a second of looper time lets the pager settle on its page and start image loading.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(i, pager.getCurrentItem());
		View page = null;
		// The pager keeps neighbouring pages as children too; the one whose left edge equals the
		// scroll offset is the page on screen.
		for (int k = 0; k < pager.getChildCount(); k++)
			if (pager.getChildAt(k).getLeft() == pager.getScrollX())
				page = pager.getChildAt(k);
		JSONObject entry = ranking.getJSONObject(i);
		// Entries with user_photo are single photos named by user id and photo number. Other
		// entries are couples, whose two photos are named with suffixes 1 and 2.
		if (entry.has("user_photo")) {
			assertPhoto(a, page, R.id.iVRatingSinglePhoto, entry.getLong("user_id") + "_" + entry.getInt("user_photo"));
		} else {
			assertPhoto(a, page, R.id.iVRatingCouplePhotoLeft, entry.getLong("user_id") + "_1");
			assertPhoto(a, page, R.id.iVRatingCouplePhotoRight, entry.getLong("user_id") + "_2");
		}
	}

	private static void assertPhoto(BaseActivity a, View page, int view, String photo) throws Exception {
		ImageView iv = (ImageView) page.findViewById(view);
		// The image loads asynchronously, so the test waits for a drawable before comparing.
		TestServer.waitFor(() -> iv.getDrawable() != null);
		// assertSame checks object identity, which proves the view shows the very bitmap cached
		// for that photo URL.
		assertSame(a.getImageWorker().getImageCache().getBitmapFromMemCache(
				"http://server.example/projects/match/photos/" + photo), ((BitmapDrawable) iv.getDrawable()).getBitmap());
	}

	/** An approved couple of the genders given, with one vote of that score on each photo and the match. */
	private static long couple(String g1, String g2, int score) throws Exception {
		long id = TestServer.approvedCouple(g1, g2);
		// Voter id 0 gives the same score to both photos and to the match, so the score alone sets
		// the couple's place in every ranking.
		TestServer.get("r=index/vote&vote[vote_user_id_voter]=0&vote[vote_user_id_voted]=" + id
				+ "&vote[vote_photo1_hot]=" + score + "&vote[vote_photo2_hot]=" + score + "&vote[vote_match]=" + score);
		return id;
	}
}
