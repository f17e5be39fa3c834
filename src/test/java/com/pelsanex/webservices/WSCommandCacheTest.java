/*
 * Robolectric tests that the web-service layer caches JSON answers, works out each cache entry's
 * lifetime from the response headers, and follows HTTP redirects. Before each test, a HomeActivity
 * is built against the running TestServer and a new user is signed up; the tests share that user's
 * id and login parameters. After each test, the activity is taken down through pause, stop and
 * destroy. The cache tests change the user's data on the server after a first answer, so a stale
 * result proves the answer came from the cache.
 */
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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
	/**
	 * The signed-up user's id, so that the tests can change that user's photos on the server.
	 */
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
		// The password is hashed the same way as at sign-up, so these parameters log in as the new
		// user.
		params = new JSONObject().put("email", email).put("password", Util.md5("pw"));
	}

	@After
	public void destroy() {
		controller.pause().stop().destroy();
	}

	@Test
	public void onlineAnswerIsCachedAndAnswersOffline() throws Exception {
		JSONObject online = new WSLogin(home).performLogin(params);
		// The server's data now differs from the first answer, so an equal answer below can only
		// come from the cache.
		TestServer.uploadPhotos(id, "F", "M");
		app.setConnectedToInternet(false);
		// Offline, the login is expected to return exactly the text of the earlier online answer.
		assertEquals(online.toString(), new WSLogin(home).performLogin(params).toString());
		app.setConnectedToInternet(true);
		// Back online, the server's new data is expected, not the cached copy.
		assertEquals("F", new WSLogin(home).performLogin(params).getJSONObject("data").getString("user_gender1"));
	}

	@Test
	public void maxAgeLessAgeDecidesWhenCacheExpires() throws Exception {
		// Gives the test direct access to the command's result and to its cache file, so the
		// file's age can be set by hand.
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
				// This relies on the cache file being named by the URL's hashCode in the cache
				// dir; if the naming changes, setLastModified touches no file and the expiry
				// checks below fail.
				return new File(home.getCacheDir(), "" + getURL().hashCode());
			}
		}
		Login login = new Login();
		assertEquals("null", login.gender());
		assertEquals(60, app.getCacheTime(login.getURL().hashCode()));
		TestServer.uploadPhotos(id, "F", "M");
		// At 59 seconds old, the entry is 1 second short of the 60-second lifetime, so the cached
		// "null" is still returned although the server now has "F".
		login.file().setLastModified(System.currentTimeMillis() - 59000);
		assertEquals("null", login.gender());
		// At 61 seconds old, the entry has expired, so the command fetches again and sees "F".
		login.file().setLastModified(System.currentTimeMillis() - 61000);
		assertEquals("F", login.gender());

		RestClient client = new RestClient(login.getURL());
		client.execute("GET");
		Header[] headers = Arrays.copyOf(client.getResponseHeaders(), client.getResponseHeaders().length + 1);
		// The server's own headers are kept and Age: 20 is added, so the expected lifetime is the
		// max-age of 60 less 20, giving 40.
		headers[headers.length - 1] = new BasicHeader("Age", "20");
		new CacheFileManager(home).updateCache(1, client.getResponse(), headers);
		assertEquals(40, app.getCacheTime(1));
		// Other directives beside max-age are expected to be ignored, giving 60.
		new CacheFileManager(home).updateCache(2, "{}", new Header[] { new BasicHeader("Cache-Control", "max-age=60, private") });
		assertEquals(60, app.getCacheTime(2));
		// With no headers at all, the default of 60 is expected, and no exception.
		new CacheFileManager(home).updateCache(3, "{}", null);
		assertEquals(60, app.getCacheTime(3));
	}

	@Test
	public void redirectIsFollowedWithItsOwnQueryAndALoopStops() throws Exception {
		// Port 0 takes a free port; base is built after binding, so Location headers carry the
		// real port.
		HttpServer redirects = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + redirects.getAddress().getPort();
		// /target echoes its query, so "a=x" shows that the parameter added with addParam survived
		// the hop through the Location URL.
		redirects.createContext("/moved", ex -> answer(ex, 302, base + "/target?" + ex.getRequestURI().getRawQuery()));
		redirects.createContext("/target", ex -> answer(ex, 200, ex.getRequestURI().getRawQuery()));
		// Redirects to itself forever; the client is expected to stop and report the last 302.
		redirects.createContext("/loop", ex -> answer(ex, 302, base + "/loop"));
		redirects.start();
		try {
			RestClient moved = new RestClient(base + "/moved");
			moved.addParam("a", "x");
			moved.execute("GET");
			assertEquals("a=x", moved.getResponse());
			RestClient loop = new RestClient(base + "/loop");
			loop.execute("GET");
			assertEquals(302, loop.getResponseCode());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			redirects.stop(0);
		}
	}

	/** A 302 to the location given, with no body, or a 200 with the text. */
	private static void answer(HttpExchange ex, int code, String text) throws IOException {
		if (code == 302) {
			ex.getResponseHeaders().set("Location", text);
			// A length of -1 tells HttpServer that there is no body.
			ex.sendResponseHeaders(code, -1);
		} else {
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
		}
		// Closing ends the exchange, so the client's read completes.
		ex.close();
	}
}
