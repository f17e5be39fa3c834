/*
 * Calls WSLogin directly against TestServer. Signing up with gender, email, an MD5 password and a
 * birthday must answer responseCode 1 with a new user_id. Logging in with the same credentials
 * must answer 1 with that id, and a wrong password must answer 0. The set-up Home activity only
 * supplies the KogiActivity that WSLogin needs.
 */
package com.pelsanex.matchmismatch.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.KogiActivity;

import com.pelsanex.matchmismatch.TestServer;
import com.pelsanex.matchmismatch.home.HomeActivity;
import com.pelsanex.matchmismatch.login.ws.WSLogin;
import com.pelsanex.matchmismatch.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSLoginTest {

	@Test
	public void signedUpUserLogsInAndWrongPasswordIsRefused() throws Exception {
		TestServer.start();
		// A fresh WSLogin is built for each call, all sharing this activity.
		KogiActivity activity = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
		String email = TestServer.email();
		JSONObject signUp = new JSONObject().put("gender", "F").put("email", email)
				.put("password", Util.md5("secret")).put("birthday", "1990/05/06");
		JSONObject created = new WSLogin(activity).signUp(signUp);
		assertEquals(1, created.getInt("responseCode"));
		long id = created.getJSONObject("data").getLong("user_id");

		JSONObject login = new WSLogin(activity).performLogin(
				new JSONObject().put("email", email).put("password", Util.md5("secret")));
		assertEquals(1, login.getInt("responseCode"));
		assertEquals(id, login.getJSONObject("data").getLong("user_id"));

		JSONObject wrong = new WSLogin(activity).performLogin(
				new JSONObject().put("email", email).put("password", Util.md5("other")));
		assertEquals(0, wrong.getInt("responseCode"));
	}
}
