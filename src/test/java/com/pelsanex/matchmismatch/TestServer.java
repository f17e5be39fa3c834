/*
 * Test helpers around Server: they start and stop it, create users through the same HTTP queries
 * the app sends, and run the main looper while waiting for the app. get, signUp and uploadPhotos
 * need a started server, and every reply body is parsed as one JSON object.
 */
package com.pelsanex.matchmismatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import server.Server;

/** Test helpers: the replacement server, users made on it over HTTP, and waiting for the app. */
public final class TestServer {

	/**
	 * Every request appends its query string to this base.
	 */
	static final String BASE = "http://service.example/projects/app/index.php?";
	/**
	 * An atomic counter, so concurrent calls still get distinct numbers.
	 */
	private static final AtomicInteger COUNT = new AtomicInteger();

	private TestServer() {
	}

	public static void start() {
		Server.start();
	}

	/** Takes the server away until start() is called again. */
	public static void stop() {
		Server.stop();
	}

	/** A new e-mail address on each call. */
	public static String email() {
		// The counter plus nanoTime keeps addresses distinct within a run and across repeated runs
		// against the same server.
		return "user" + COUNT.incrementAndGet() + "x" + System.nanoTime() + "@test.example";
	}

	public static JSONObject get(String query) throws Exception {
		return read((HttpURLConnection) new URL(BASE + query).openConnection());
	}

	/** Signs up an e-mail user (password given as md5) and returns its id. */
	public static long signUp(String email, String passwordMd5, String gender) throws Exception {
		// The e-mail is URL-encoded because it contains @; the other values go in as given, so
		// they must need no encoding. The reply's data object carries the new user_id.
		return get("r=index/user&user[user_gender]=" + gender + "&user[user_email]=" + URLEncoder.encode(email, "UTF-8")
				+ "&user[user_password]=" + passwordMd5 + "&user[user_birth_date]=1990/01/02")
				.getJSONObject("data").getLong("user_id");
	}

	/** Uploads two small JPEGs with the genders, as the app's savephoto does. */
	public static JSONObject uploadPhotos(long userId, String gender1, String gender2) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + "r=index/savephoto&user[user_id]=" + userId
				+ "&user[user_gender1]=" + gender1 + "&user[user_gender2]=" + gender2).openConnection();
		// With doOutput set, writing to the output stream makes the request a POST carrying the
		// photos in its body.
		c.setDoOutput(true);
		// Base64 output can contain +, / and =, which a form body would misread, so each image is
		// URL-encoded.
		String body = "img[1]=" + URLEncoder.encode(jpeg(), "UTF-8") + "&img[2]=" + URLEncoder.encode(jpeg(), "UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return read(c);
	}

	public static void approve(long userId, int approved) throws Exception {
		get("r=index/approvephoto&user[user_id]=" + userId + "&user[user_photoaproved]=" + approved);
	}

	/** An approved couple of another user, with the genders given. */
	public static long approvedCouple(String gender1, String gender2) throws Exception {
		// Every user made here gets the same fixed password digest.
		long id = signUp(email(), "0cc175b9c0f1b6a831c399e269772661", gender1);
		uploadPhotos(id, gender1, gender2);
		// Approval comes last, after the photos exist.
		approve(id, 1);
		return id;
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Fails the test once 10 s pass without the condition holding.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Idling runs the tasks posted to the main thread, such as results posted by
			// background threads.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String jpeg() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A blank 40x40 RGB image is enough to produce a valid JPEG.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", bytes);
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	private static JSONObject read(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			// readAllBytes reads the whole body; an error status makes getInputStream throw, which
			// fails the test.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
