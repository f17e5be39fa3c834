/*
 * Downloads the bytes at an image URL and decodes them twice: first only the bounds, then the
 * pixels at a power-of-two sample size that keeps the image at least the requested width and
 * height. Any HTTP status other than 200, or any I/O error, yields null, which ImageWorker treats
 * as no bitmap.
 */
package com.pelsanex.bitmapfun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image worker that downloads its bitmaps over HTTP, scaled down near the given size.
 */
public class ImageFetcher extends ImageWorker {

	/**
	 * Connect and read timeouts, in milliseconds.
	 */
	private static final int TIMEOUT = 10000;

	private int imageWidth;
	private int imageHeight;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		byte[] bytes = download(String.valueOf(data));
		if (bytes == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	/**
	 * Largest power of two that keeps the image at least the requested size.
	 */
	private int sampleSize(int width, int height) {
		int sampleSize = 1;
		// Example: a 1000x800 image requested at 200x200 goes to 2 (500x400), then to 4 (250x200),
		// then stops because 1000/8 = 125 is below 200, so the result is 4.
		while (width / (sampleSize * 2) >= imageWidth && height / (sampleSize * 2) >= imageHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * Returns the body of the URL, or null when the request fails.
	 */
	private byte[] download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				// The whole body is kept in memory because it is decoded twice.
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
