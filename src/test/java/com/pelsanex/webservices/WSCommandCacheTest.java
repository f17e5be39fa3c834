package com.pelsanex.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.KogiApplication;

import com.pelsanex.matchmismatch.TestServer;
import com.pelsanex.matchmismatch.home.HomeActivity;
import com.pelsanex.matchmismatch.login.ws.LoginCommand;
import com.pelsanex.matchmismatch.login.ws.WSLogin;
import com.pelsanex.matchmismatch.util.Util;

import java.io.File;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WSCommandCacheTest {

	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	private KogiApplication app;
	private long id;
	private JSONObject params;

	@Before
	public void signUp() throws Exception {
		TestServer.start();
		controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
		home = controller.get();
		app = (KogiApplication) home.getApplication();
		String email = TestServer.email();
		id = TestServer.signUp(email, Util.md5("pw"), "F");
		params = new JSONObject().put("email", email).put("password", Util.md5("pw"));
	}

	@After
	public void destroy() {
		controller.pause().stop().destroy();
	}

	@Test
	public void onlineAnswerIsCachedAndAnswersOffline() throws Exception {
		JSONObject online = new WSLogin(home).performLogin(params);
		TestServer.uploadPhotos(id, "F", "M");
		app.setConnectedToInternet(false);
		assertEquals(online.toString(), new WSLogin(home).performLogin(params).toString());
		app.setConnectedToInternet(true);
		assertEquals("F", new WSLogin(home).performLogin(params).getJSONObject("data").getString("user_gender1"));
	}

	@Test
	public void maxAgeLessAgeDecidesWhenCacheExpires() throws Exception {
		class Login extends LoginCommand {
			Login() throws Exception {
				super(home);
				setUrl(params);
			}

			String gender() throws Exception {
				assertTrue(execute());
				return ((JSONObject) getResult()).getJSONObject("data").getString("user_gender1");
			}

			File file() {
				return new File(home.getCacheDir(), "" + getURL().hashCode());
			}
		}
		Login login = new Login();
		assertEquals("null", login.gender());
		assertEquals(60, app.getCacheTime(login.getURL().hashCode()));
		TestServer.uploadPhotos(id, "F", "M");
		login.file().setLastModified(System.currentTimeMillis() - 59000);
		assertEquals("null", login.gender());
		login.file().setLastModified(System.currentTimeMillis() - 61000);
		assertEquals("F", login.gender());

		RestClient client = new RestClient(login.getURL());
		client.execute("GET");
		Header[] headers = Arrays.copyOf(client.getH(), client.getH().length + 1);
		headers[headers.length - 1] = new BasicHeader("Age", "20");
		new CacheFileManager(home).updateCache(1, client.getResponse(), headers);
		assertEquals(40, app.getCacheTime(1));
		new CacheFileManager(home).updateCache(2, "{}", new Header[] { new BasicHeader("Cache-Control", "max-age=60, private") });
		assertEquals(60, app.getCacheTime(2));
	}
}
