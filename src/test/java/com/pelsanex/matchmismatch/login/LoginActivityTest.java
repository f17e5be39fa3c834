/*
 * Tests LoginActivity against TestServer. Before each test, Home's login button is tapped and
 * Login is built from the intent Home started for a result; after each test the static Facebook
 * account on LoginButton is cleared and both activities are torn down. The tests cover sign-up
 * success and its validation errors, email login success and failure, Facebook login with and
 * without an account set, and email login after a Facebook attempt fails while the server is
 * stopped. A null loader 0 in the content fragment is the sign that no request was started.
 */
package com.pelsanex.matchmismatch.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.GraphUser;
import com.facebook.LoginButton;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.TestServer;
import com.pelsanex.matchmismatch.home.HomeActivity;
import com.pelsanex.matchmismatch.util.Util;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private ActivityController<HomeActivity> homeC;
	private ActivityController<LoginActivity> loginC;
	private HomeActivity home;
	private LoginActivity login;
	/**
	 * Kept so Home can later receive a result for the same request intent.
	 */
	private IntentForResult request;

	/** Home → Login, as the user taps it. */
	@Before
	public void openLogin() {
		TestServer.start();
		homeC = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		home = homeC.get();
		home.findViewById(R.id.bHomeLogin).performClick();
		request = shadowOf(home).getNextStartedActivityForResult();
		loginC = Robolectric.buildActivity(LoginActivity.class, request.intent).setup();
		login = loginC.get();
	}

	@After
	public void close() {
		// The account is static, so clearing it stops one test's Facebook user from reaching the
		// next.
		LoginButton.setAccount(null);
		loginC.pause().stop().destroy();
		homeC.pause().stop().destroy();
	}

	@Test
	public void signUpStoresUserAndHomeShowsLoggedIn() throws Exception {
		// The plus sign means the address needs URL encoding, which the Getuser lookup below does
		// with URLEncoder.
		String email = "a+" + TestServer.email();
		// Twenty years before today counts as an adult birthday.
		signUp(email, email, "secret", birthday(-20, 0));
		// The sign-up request is asynchronous, so the test waits until a user id is stored.
		TestServer.waitFor(() -> login.getLongParameter("user_id", -1) != -1);
		JSONObject user = TestServer.get("r=index/Getuser&user[user_email]=" + URLEncoder.encode(email, "UTF-8")
				+ "&user[user_password]=" + Util.md5("secret")).getJSONObject("data");
		assertEquals(user.getLong("user_id"), login.getLongParameter("user_id", -1));
		assertEquals(email, login.getStringParameter("user_email", ""));
		assertEquals(Util.md5("secret"), login.getStringParameter("user_password", ""));
		// After sign-up, Login starts Home directly; Home built from that intent must show the
		// logged-in state.
		Intent next = shadowOf(login).getNextStartedActivity();
		HomeActivity home2 = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		assertLoggedIn(home2, true);
	}

	@Test
	public void signUpErrorsToastAndStoreNothing() throws Exception {
		String e = TestServer.email();
		String adult = birthday(-20, 0);
		// Each refused case must show its own toast and start no loader: empty email, bad format,
		// unequal emails, a date not in yyyy/MM/dd, tomorrow, and the day after today fourteen
		// years ago.
		signUp("", e, "pw", adult);
		assertRefused(R.string.message_error_complete_fields);
		signUp("not-an-email", "not-an-email", "pw", adult);
		assertRefused(R.string.message_error_invalid_email_format);
		signUp(e, TestServer.email(), "pw", adult);
		assertRefused(R.string.message_error_unmatching_emails);
		signUp(e, e, "pw", "06/05/1990");
		assertRefused(R.string.message_error_invalid_birthday_format);
		signUp(e, e, "pw", birthday(0, 1));
		assertRefused(R.string.message_error_invalid_birthday_future);
		signUp(e, e, "pw", birthday(-14, 1));
		assertRefused(R.string.message_error_invalid_birthday_underage);

		// The address is registered on the server first, so the app's own sign-up passes local
		// checks but is refused by the server. The toast joins the app message with the server's
		// text.
		TestServer.signUp(e, Util.md5("a"), "M");
		signUp(e, e, "b", adult);
		String taken = login.getString(R.string.message_error_signup) + ": E-mail already registered";
		TestServer.waitFor(() -> taken.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(-1, login.getLongParameter("user_id", -1));
	}

	@Test
	public void emailLoginReturnsOkAndHomeTurnsLoggedIn() throws Exception {
		String email = "a+" + TestServer.email();
		long id = TestServer.signUp(email, Util.md5("secret"), "M");
		logIn(email, "secret");
		TestServer.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(id, login.getLongParameter("user_id", -1));
		// Home is handed the RESULT_OK for its original request, which must switch it to the
		// logged-in state.
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertLoggedIn(home, true);
	}

	@Test
	public void emailLoginErrors() throws Exception {
		String email = TestServer.email();
		TestServer.signUp(email, Util.md5("secret"), "F");
		// An empty password is refused locally, so no loader is created.
		logIn(email, "");
		assertEquals(login.getString(R.string.message_error_complete_fields), ShadowToast.getTextOfLatestToast());
		assertNull(content().getLoaderManager().getLoader(0));
		logIn(email, "wrong");
		String expected = login.getString(R.string.message_error_authentication);
		TestServer.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password leaves Login open and stores neither id nor email.
		assertFalse(login.isFinishing());
		assertEquals(-1, login.getLongParameter("user_id", -1));
		assertEquals("", login.getStringParameter("user_email", ""));
	}

	@Test
	public void facebookTapLogsInGivenAccountOnly() throws Exception {
		// With no account set on LoginButton, the tap starts nothing and Login stays open.
		login.findViewById(R.id.bLoginFacebook).performClick();
		assertNull(content().getLoaderManager().getLoader(0));
		assertFalse(login.isFinishing());

		String fbId = "fb" + System.nanoTime();
		// The GraphUser carries the Facebook id, email, birthday and gender that Login sends on.
		LoginButton.setAccount(new GraphUser(fbId, TestServer.email(), "01/02/1990", "male"));
		login.findViewById(R.id.bLoginFacebook).performClick();
		TestServer.waitFor(login::isFinishing);
		assertEquals(fbId, login.getStringParameter("facebook_id", ""));
		// The server's user for that Facebook id must be the one whose id Login stored.
		JSONObject user = TestServer.get("r=index/Getuser&user[user_fb_id]=" + fbId).getJSONObject("data");
		assertEquals(user.getLong("user_id"), login.getLongParameter("user_id", -1));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void emailLoginWorksAfterFailedFacebookLogin() throws Exception {
		String email = TestServer.email();
		long id = TestServer.signUp(email, Util.md5("secret"), "M");
		LoginButton.setAccount(new GraphUser("fb" + System.nanoTime(), TestServer.email(), "01/02/1990", "male"));
		// With the server stopped, the Facebook login request fails; the finally block restarts
		// the server even if the wait times out.
		TestServer.stop();
		try {
			login.findViewById(R.id.bLoginFacebook).performClick();
			String failed = login.getString(R.string.message_error_authentication);
			TestServer.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			TestServer.start();
		}
		// Email login must still succeed after the failed Facebook attempt.
		logIn(email, "secret");
		TestServer.waitFor(login::isFinishing);
		assertEquals(id, login.getLongParameter("user_id", -1));
	}

	private Fragment content() {
		// Loaders are checked on the fragment in the base content layout.
		return login.getSupportFragmentManager().findFragmentById(R.id.rLBaseContentLayout);
	}

	private void assertRefused(int message) {
		assertEquals(login.getString(message), ShadowToast.getTextOfLatestToast());
		assertNull(content().getLoaderManager().getLoader(0));
	}

	private void logIn(String email, String password) {
		((EditText) login.findViewById(R.id.eTLoginUsername)).setText(email);
		((EditText) login.findViewById(R.id.eTLoginPassword)).setText(password);
		login.findViewById(R.id.bLoginContinue).performClick();
	}

	/** Fills the sign-up form (opened from the login screen the first time) and taps continue. */
	private void signUp(String email, String confirm, String password, String birthday) {
		// The first call opens the sign-up form from Login and idles for the transaction; later
		// calls find its continue button and reuse the form.
		if (login.findViewById(R.id.bSignUpContinue) == null) {
			login.findViewById(R.id.bLoginSignUp).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Female is chosen on every fill.
		login.findViewById(R.id.rBSignUpGenderFemale).performClick();
		((EditText) login.findViewById(R.id.eTSignUpEmail)).setText(email);
		((EditText) login.findViewById(R.id.eTSignUpEmailConfirm)).setText(confirm);
		((EditText) login.findViewById(R.id.eTSignUpPassword)).setText(password);
		((EditText) login.findViewById(R.id.eTSignUpBirthday)).setText(birthday);
		login.findViewById(R.id.bSignUpContinue).performClick();
	}

	/** Today moved by the years and days, as yyyy/MM/dd. */
	private static String birthday(int years, int days) {
		// Calendar.add carries over month and year ends, so adding days works across them. The
		// date is formatted in the default locale.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, years);
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
	}

	private static void assertLoggedIn(HomeActivity home, boolean in) {
		// Logged in shows the logout label and enables upload, match and rating; logged out shows
		// the login label and disables them.
		assertEquals(home.getString(in ? R.string.home_logout : R.string.home_login),
				((Button) home.findViewById(R.id.bHomeLogin)).getText().toString());
		for (int id : new int[] { R.id.bHomeUpload, R.id.bHomeMatch, R.id.bHomeRating })
			assertEquals(in, home.findViewById(id).isEnabled());
	}
}
