/*
 * Walks the photo-upload flow against the test server. open() stores a logged-in user on Home,
 * clicks Upload and keeps the started BaseActivity in base, which every helper then reads. pick()
 * and crop() answer the gallery and crop requests that the upload screen starts. shown() names the
 * fragment in the content layout, so tests can follow the switches between the upload, approval,
 * edit and match screens. Every controller that is built goes into controllers and is torn down
 * after the test, including those replaced when a test calls open() a second time.
 */
package com.pelsanex.matchmismatch.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.TestServer;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.home.HomeActivity;
import com.pelsanex.matchmismatch.match.MatchFragment;
import com.pelsanex.matchmismatch.util.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	/**
	 * The same hash is stored as the app's password and sent in server logins, so the two always
	 * agree.
	 */
	private static final String MD5 = Util.md5("secret");
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	/**
	 * The screen opened by the latest open(); all helpers act on it.
	 */
	private BaseActivity base;

	@Before
	public void start() {
		TestServer.start();
	}

	@After
	public void destroy() {
		for (ActivityController<?> c : controllers)
			c.pause().stop().destroy();
	}

	@Test
	public void uploadsTwoPhotosAndShowsApproval() throws Exception {
		// Registers a camera so that taking a photo is possible; the refusal test clears cameras
		// and expects the button to be disabled.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		String email = TestServer.email();
		long id = open(email, TestServer.signUp(email, MD5, "F"), false, false);
		assertTrue(shown() instanceof UploadFragment);

		// Fills the left photo from the gallery, then selects the right slot and sets left to male
		// and right to female.
		crop(pick());
		base.findViewById(R.id.iVUploadPhotoRight).performClick();
		base.findViewById(R.id.rBUploadPhotoLeftMale).performClick();
		base.findViewById(R.id.rBUploadPhotoRightFemale).performClick();
		base.findViewById(R.id.bUploadTakePhoto).performClick();
		IntentForResult take = shadowOf(base).getNextStartedActivityForResult();
		// The camera request must carry the right photo's gender, F.
		assertEquals("F", take.intent.getStringExtra("gender"));
		ActivityController<UploadCameraActivity> camera = Robolectric.buildActivity(UploadCameraActivity.class,
				take.intent).setup();
		controllers.add(camera);
		Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture app's answer has no data. The camera screen must still finish and return the
		// URI it passed as EXTRA_OUTPUT.
		shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(camera.get().isFinishing());
		Uri picture = shadowOf(camera.get()).getResultIntent().getData();
		assertNotNull(picture);
		assertEquals(picture, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Handing that result back makes the upload screen start a crop of the same picture, which
		// crop() answers.
		shadowOf(base).receiveResult(take.intent, Activity.RESULT_OK, shadowOf(camera.get()).getResultIntent());
		assertEquals(picture, crop(shadowOf(base).getNextStartedActivityForResult()).getData());
		// A filled slot hides its title.
		assertEquals(View.GONE, base.findViewById(R.id.tVUploadPhotoRightTitle).getVisibility());

		base.findViewById(R.id.cBUploadConfirmRights).performClick();
		base.findViewById(R.id.cBUploadConfirmTerms).performClick();
		// With both photos set and both boxes ticked, the upload goes out and the approval screen
		// must follow.
		base.findViewById(R.id.bUploadContinue).performClick();
		TestServer.waitFor(() -> shown() instanceof UploadApprovalFragment);
		JSONObject user = login(email);
		assertEquals("M", user.getString("user_gender1"));
		assertEquals("F", user.getString("user_gender2"));
		// Both photos must be stored on the server as JPEG.
		assertTrue(isJpeg(id, 1) && isJpeg(id, 2));
		assertTrue(base.getBooleanParameter("photo_uploaded", false));
		assertEquals("M", base.getStringParameter("gender_left", ""));
		assertEquals("F", base.getStringParameter("gender_right", ""));
	}

	@Test
	public void uploadRefusesIncompleteFormOrUnknownUserAndOpensItsDialogs() throws Exception {
		// No camera is registered, so the take-photo button must be off.
		ShadowCamera.clearCameraInfo();
		// Long.MAX_VALUE is an id the server has no user for, so even a complete form fails at
		// upload.
		open(TestServer.email(), Long.MAX_VALUE, false, false);
		assertFalse(base.findViewById(R.id.bUploadTakePhoto).isEnabled());
		// Only the left photo is set and both boxes are ticked, so the missing photo is the only
		// fault.
		crop(pick());
		base.findViewById(R.id.cBUploadConfirmRights).performClick();
		base.findViewById(R.id.cBUploadConfirmTerms).performClick();
		continueWith(R.string.message_validation_upload_photos);

		// Adds the right photo, then clicks rights again, which unticks it while terms stays
		// ticked.
		base.findViewById(R.id.iVUploadPhotoRight).performClick();
		crop(pick());
		base.findViewById(R.id.cBUploadConfirmRights).performClick();
		continueWith(R.string.message_validation_rights);
		// Rights is ticked again and terms unticked, so terms is now the only fault.
		base.findViewById(R.id.cBUploadConfirmRights).performClick();
		base.findViewById(R.id.cBUploadConfirmTerms).performClick();
		continueWith(R.string.message_validation_terms);

		// Each pair is a view and the title of the info dialog it must open.
		int[][] dialogs = { { R.id.bUploadTakePhotoInfo, R.string.upload_take_info_tittle },
				{ R.id.bUploadUploadInfo, R.string.upload_upload_info_tittle },
				{ R.id.tVUploadConfirmRights, R.string.upload_rights_tittle },
				{ R.id.tVUploadConfirmTerms, R.string.upload_terms_tittle } };
		for (int[] d : dialogs) {
			base.findViewById(d[0]).performClick();
			assertEquals(base.getString(d[1]),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// Terms is ticked again, so the form is complete. Only the unknown user now makes the
		// upload fail: an error toast appears, the last dialog is no longer showing and the upload
		// screen stays.
		base.findViewById(R.id.cBUploadConfirmTerms).performClick();
		base.findViewById(R.id.bUploadContinue).performClick();
		String error = base.getString(R.string.message_error_upload);
		TestServer.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shown() instanceof UploadFragment);
	}

	@Test
	public void waitingApprovalShowsPhotosAndLeadsToMatch() throws Exception {
		// -1 leaves the photos waiting, so the approval screen must show the pending message.
		long id = uploaded(-1);
		assertEquals(base.getString(R.string.upload_approval_pending_message), text(R.id.tVUploadApprovalMessage));
		// The titles hide once the photos are shown, so the bitmaps are compared only after that.
		TestServer.waitFor(() -> base.findViewById(R.id.tVUploadApprovalTitleRight).getVisibility() == View.GONE
				&& base.findViewById(R.id.tVUploadApprovalTitleLeft).getVisibility() == View.GONE);
		assertRounded(R.id.iVUploadApprovalPhotoLeft, id, 1);
		assertRounded(R.id.iVUploadApprovalPhotoRight, id, 2);
		// Yes on a waiting couple must lead to the match screen.
		base.findViewById(R.id.bUploadApprovalYes).performClick();
		TestServer.waitFor(() -> shown() instanceof MatchFragment);
	}

	@Test
	public void rejectedLeadsToUploadAndApprovedToEdit() throws Exception {
		// Rejected: Yes must return to the upload screen.
		uploaded(0);
		assertEquals(base.getString(R.string.upload_approval_reject_message), text(R.id.tVUploadApprovalMessage));
		base.findViewById(R.id.bUploadApprovalYes).performClick();
		TestServer.waitFor(() -> shown() instanceof UploadFragment);

		// A second open() replaces base. An approved couple must go straight to the edit screen
		// and store photo_approved.
		uploaded(1);
		TestServer.waitFor(() -> shown() instanceof UploadEditFragment);
		assertTrue(base.getBooleanParameter("photo_approved", false));
	}

	@Test
	public void editShowsPhotosChangesAndDeletes() throws Exception {
		String email = TestServer.email();
		// The couple is uploaded as M left and F right and then approved, so the edit icons must
		// be male, then female.
		long id = TestServer.signUp(email, MD5, "M");
		TestServer.uploadPhotos(id, "M", "F");
		TestServer.approve(id, 1);
		open(email, id, true, true);
		assertTrue(shown() instanceof UploadEditFragment);
		assertEquals(R.drawable.upload_icon_male, icon(R.id.iVUploadEditIconLeft));
		assertEquals(R.drawable.upload_icon_female, icon(R.id.iVUploadEditIconRight));
		TestServer.waitFor(() -> base.findViewById(R.id.tVUploadEditPhotoRightTitle).getVisibility() == View.GONE
				&& base.findViewById(R.id.tVUploadEditPhotoLeftTitle).getVisibility() == View.GONE);
		assertRounded(R.id.iVUploadEditPhotoLeft, id, 1);

		base.findViewById(R.id.bUploadEditChange).performClick();
		TestServer.waitFor(() -> shown() instanceof UploadFragment);
		// Back from the change screen must return to edit rather than close.
		base.onBackPressed();
		TestServer.waitFor(() -> shown() instanceof UploadEditFragment);

		// A successful delete must finish the screen with a toast, clear the stored flag and
		// remove the server photo. The server then reports the gender as the string null.
		base.findViewById(R.id.bUploadEditDelete).performClick();
		TestServer.waitFor(base::isFinishing);
		assertEquals(base.getString(R.string.message_info_photos_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(base.getBooleanParameter("photo_uploaded", true));
		assertFalse(isJpeg(id, 1));
		assertEquals("null", login(email).getString("user_gender1"));
	}

	@Test
	public void failedDeleteKeepsScreenAndNoClosesIt() throws Exception {
		String email = TestServer.email();
		long id = TestServer.signUp(email, MD5, "F");
		TestServer.uploadPhotos(id, "F", "M");
		TestServer.approve(id, 1);
		// The stored id is Long.MAX_VALUE instead of the user's own, so the server refuses the
		// delete.
		open(email, Long.MAX_VALUE, true, true);
		base.findViewById(R.id.bUploadEditDelete).performClick();
		String error = base.getString(R.string.message_error_upload_delete);
		TestServer.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(base.isFinishing());
		// After the failed delete, No must still close the screen.
		base.findViewById(R.id.bUploadEditNo).performClick();
		assertTrue(base.isFinishing());
	}

	/** Stores the logged-in user, clicks Home's Upload and opens the screen it starts. */
	private long open(String email, long id, boolean uploaded, boolean approved) throws Exception {
		// Only created, so the stored parameters below are in place before start and resume run.
		// The genders are fetched from the server only when photos are said to be uploaded.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).create();
		controllers.add(home);
		home.get().setParameter("user_id", id);
		home.get().setParameter("user_email", email);
		home.get().setParameter("user_password", MD5);
		home.get().setParameter("photo_uploaded", uploaded);
		home.get().setParameter("photo_approved", approved);
		if (uploaded) {
			JSONObject user = login(email);
			home.get().setParameter("gender_left", user.getString("user_gender1"));
			home.get().setParameter("gender_right", user.getString("user_gender2"));
		}
		home.start().postCreate(null).resume().visible();
		home.get().findViewById(R.id.bHomeUpload).performClick();
		// Opens the activity that Home started, with that intent's extras.
		ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup();
		controllers.add(c);
		base = c.get();
		return id;
	}

	/** A user whose photos wait (-1), were rejected (0) or approved (1), on the approval screen. */
	private long uploaded(int approval) throws Exception {
		String email = TestServer.email();
		long id = TestServer.signUp(email, MD5, "F");
		TestServer.uploadPhotos(id, "F", "M");
		if (approval >= 0)
			TestServer.approve(id, approval);
		open(email, id, true, false);
		// Waits until the latest dialog is no longer showing before the test reads the approval
		// screen.
		TestServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return id;
	}

	/** Clicks "Choose photo" and answers the picker with a picture. */
	private IntentForResult pick() {
		base.findViewById(R.id.bUploadUpload).performClick();
		IntentForResult pick = shadowOf(base).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picker must browse external images. Its answer, a content URI, is fed back, and the
		// crop request the screen starts in response is returned.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		shadowOf(base).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		return shadowOf(base).getNextStartedActivityForResult();
	}

	/** Answers the crop screen with a bitmap; returns its request. */
	private Intent crop(IntentForResult crop) {
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// Answers with a 60 by 80 bitmap in the data extra. The request is returned so that
		// callers can check which picture it asked to crop.
		shadowOf(base).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)));
		return crop.intent;
	}

	/**
	 * Clicks Continue on a form that is not complete. The given validation toast must show, and
	 * the shown fragment must have no loader 0, so nothing was started.
	 */
	private void continueWith(int toast) {
		base.findViewById(R.id.bUploadContinue).performClick();
		assertEquals(base.getString(toast), ShadowToast.getTextOfLatestToast());
		assertNull(shown().getLoaderManager().getLoader(0));
	}

	/**
	 * Checks that the shown photo is a new bitmap, not the cached download itself, and has the
	 * same width. The cache key is the photo URL for the user id and photo number 1 or 2.
	 */
	private void assertRounded(int view, long id, int photo) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) base.findViewById(view)).getDrawable()).getBitmap();
		Bitmap fetched = base.getImageWorker().getImageCache()
				.getBitmapFromMemCache("http://service.example/projects/app/photos/" + id + "_" + photo);
		assertNotNull(fetched);
		assertNotSame(fetched, shown);
		assertEquals(fetched.getWidth(), shown.getWidth());
	}

	private Fragment shown() {
		return base.getSupportFragmentManager().findFragmentById(R.id.rLBaseContentLayout);
	}

	private String text(int id) {
		return ((TextView) base.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		return shadowOf(((ImageView) base.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private JSONObject login(String email) throws Exception {
		// Logs in to the server with the test hash and returns the data object of the Getuser
		// answer.
		return TestServer.get("r=index/Getuser&user[user_email]=" + email + "&user[user_password]=" + MD5)
				.getJSONObject("data");
	}

	/** Whether the server holds a JPEG as the user's photo. */
	private static boolean isJpeg(long id, int photo) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://service.example/projects/app/photos/" + id + "_"
				+ photo).openConnection();
		// Any status other than 200 counts as no photo.
		if (c.getResponseCode() != 200)
			return false;
		try (InputStream in = c.getInputStream()) {
			// A JPEG starts with the bytes 0xFF 0xD8, so only the first two bytes are read.
			return in.read() == 0xFF && in.read() == 0xD8;
		}
	}
}
