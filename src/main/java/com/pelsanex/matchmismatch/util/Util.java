/*
 * Static helpers for the app's screens: reloading a stored user in the background, MD5 hex
 * digests, software layers for image views, placing a selector along a colour bar, and grey or
 * rounded copies of bitmaps. The user check reads parameters that a KogiActivity stores. The
 * bitmap helpers draw into new ARGB_8888 bitmaps and leave the source unchanged.
 */
package com.pelsanex.matchmismatch.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.app.KogiActivity;
import android.view.View;
import android.widget.ImageView;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.MatchOrMismatchApp;
import com.pelsanex.matchmismatch.base.ws.BaseAsyncTask;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the app's screens.
 */
public class Util {

	/**
	 * When a user is stored, reloads its data in the background (BaseAsyncTask stores the photo
	 * flags) and returns true; returns false when nobody is logged in.
	 */
	public static boolean checkUser(KogiActivity activity) {
		// -1 is the default that stands for no stored id.
		if (activity.getLongParameter(Constants.USER_ID, -1L) == -1L)
			return false;
		JSONObject params = new JSONObject();
		try {
			params.put("email", activity.getStringParameter(Constants.USER_EMAIL, ""));
			params.put("password", activity.getStringParameter(Constants.USER_PASSWORD, ""));
		} catch (JSONException e) {
			// A failed put leaves that key out; the task still runs with whatever was put.
			e.printStackTrace();
		}
		// The task runs asynchronously, so true means a reload has started, not that it succeeded.
		new BaseAsyncTask(MatchOrMismatchApp.TASK.LOAD_USER_DATA, activity).execute(params);
		return true;
	}

	/**
	 * Returns the MD5 of the UTF-8 bytes of the string, as 32 lowercase hex digits.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff gives an int from 0 to 255, so byte -1 becomes 255 and prints as ff;
				// %02x pads small values, so 10 prints as 0a.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5 and UTF-8, so these cases are
			// rethrown unchecked.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Puts the image view on a software layer, so the rounded and grey copies that replace its
	 * photos are drawn by the software renderer.
	 */
	public static void forceLayoutToBackground(Context context, ImageView imageView) {
		imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Places the selector over the colour bar at the value: 0..100 for the couple page, -100..100
	 * for photo pages (-100 the left end, 0 the middle, 100 the right end).
	 */
	public static void positionSelector(Context context, final ImageView colorBar, final ImageView selector,
			int value, boolean photo) {
		// Example: a photo value of -50 gives (-50+100)/200 = 0.25, and a couple value of 30 gives
		// 0.3. Fractions outside 0..1 are clamped to the ends.
		float fraction = photo ? (value + 100) / 200f : value / 100f;
		final float position = Math.max(0f, Math.min(1f, fraction));
		// A width of 0 means the bar has no size yet, which would put every value at the bar's
		// left edge.
		if (colorBar.getWidth() == 0) {
			// Not laid out yet: place it afterwards
			colorBar.post(new Runnable() {
				@Override
				public void run() {
					placeSelector(colorBar, selector, position);
				}
			});
		} else {
			placeSelector(colorBar, selector, position);
		}
	}

	private static void placeSelector(ImageView colorBar, ImageView selector, float fraction) {
		// Translation is measured from the selector's own left edge. It is the bar's left offset,
		// plus the fraction of the bar's width, minus half the selector's width to centre it.
		// Example: a bar at 20 with width 200, a selector at 0 with width 10 and a fraction of 0.5
		// give 20 + 100 - 5 = 115.
		selector.setTranslationX(colorBar.getLeft() - selector.getLeft() + fraction * colorBar.getWidth()
				- selector.getWidth() / 2f);
	}

	/**
	 * Returns a grey copy of the bitmap.
	 */
	public static Bitmap getGrayScaleBitmap(Bitmap bitmap) {
		Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(gray);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 maps each pixel to its luminance and keeps its alpha.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return gray;
	}

	/**
	 * Returns a copy of the bitmap with rounded corners.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, width, height);
		// The radius is an eighth of the shorter side, for example 40 for a 320x480 bitmap.
		float radius = Math.min(width, height) / 8f;
		// Clearing to full transparency keeps the corners outside the round rect transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff000000);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps bitmap pixels only where the black round rect was drawn, taking that
		// shape's alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
