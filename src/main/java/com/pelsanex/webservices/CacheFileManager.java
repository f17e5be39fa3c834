package com.pelsanex.webservices;

import android.content.Context;
import android.support.v4.app.KogiApplication;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;

import org.apache.http.Header;

/**
 * @hide
 * 
 */
public class CacheFileManager {

	private static final String TAG = "CacheFileManager";
	Context context;
	/**
	 * One minute, in seconds as isCacheValid counts. This value is stored as the request's cache
	 * time whenever the headers give no usable max-age.
	 */
	private int defaultCacheTime = 60;

	/**
	 * Default Constructor
	 */

	public CacheFileManager(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Returns the default elapsed time that should pass in order to consider a
	 * request as "Expired".
	 * 
	 * @return The default interval.
	 */
	public int getDefaultCacheTime() {
		return defaultCacheTime;
	}

	/**
	 * Sets the default cache time, used whenever the response headers do not
	 * provide a usable max-age.
	 * 
	 * @param defaultCacheTime
	 *            An interval in seconds, e.g. 60
	 */
	public void setDefaultCacheTime(int defaultCacheTime) {
		this.defaultCacheTime = defaultCacheTime;
	}

	/**
	 * Verifies if the cache for a request is still valid, comparing the age of
	 * the cache file with the time returned by
	 * {@link KogiApplication#getCacheTime(int)}.
	 * 
	 * @param hashCode
	 *            The unique request hash code
	 * @return {@code True} or {@code False}
	 */
	public boolean isCacheValid(int hashCode) {
		File directory = context.getCacheDir();
		// The file name is the decimal hash code, so -42 becomes "-42". getFromCache and
		// updateCache build the same name, so all three methods must agree on it.
		File file = new File(directory, hashCode + "");

		// A modification time in the future is never considered valid
		if (System.currentTimeMillis() - file.lastModified() < 0) {
			return false;
		}

		// Age is counted in whole seconds, and integer division truncates, so 59999 ms counts as
		// 59. An age equal to the cache time is still valid. A missing file has lastModified 0, so
		// its age is huge and it normally reads as expired.
		if (((System.currentTimeMillis() - file.lastModified()) / 1000) > ((KogiApplication) context
				.getApplicationContext()).getCacheTime(hashCode)) {
			return false;
		} else
			return true;

	}

	/**
	 * Retrieves any existing file cache for a particular request. It may not be
	 * updated.
	 * 
	 * @param hashCode
	 *            The unique request hash code
	 * @return The cached content, or {@code null} if it could not be read
	 */
	public String getFromCache(int hashCode) {
		// This stays null on any failure, including a missing file.
		String cache = null;

		InputStream is = null;
		try {
			File directory = context.getCacheDir();
			File file = new File(directory, hashCode + "");
			is = new FileInputStream(file);

			// The stream is read in 4096-char chunks until read returns -1, and decoded as UTF-8.
			final char[] buffer = new char[0x1000];
			StringWriter out = new StringWriter();
			Reader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			int read;
			do {
				read = in.read(buffer, 0, buffer.length);
				if (read <= 0)
					break;

				out.write(buffer, 0, read);
			} while (true);

			cache = out.toString();
			in.close();
			out.close();

		} catch (Exception e) {
			Log.d(TAG,"Error reading the file: " + e.getMessage(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
				}

			}
		}

		return cache;
	}

	/**
	 * Whenever a response gets returned from the WebService a new Cache would
	 * be generated as well. This method updates the cache time and writes the
	 * response to a file in the APP cache folder.
	 * 
	 * @param hashCode
	 *            The unique request hash code
	 * @param response
	 *            The response String that needs to be saved as a file
	 * @param headers
	 *            {@link Header} Array that comes from {@code AndroidHttpClient}
	 */
	public void updateCache(int hashCode, String response,
			org.apache.http.Header[] headers) {
		// The cache time is recorded before writing, so it is updated even if the write below
		// fails.
		checkCacheTime(headers, hashCode);

		FileOutputStream fos = null;
		boolean usedWriter = false;
		OutputStream writer = null;
		try {
			File directory = context.getCacheDir();
			File file = new File(directory, hashCode + "");
			// Opening the stream truncates any old content, so a null response leaves an empty
			// file with a fresh modification time.
			fos = new FileOutputStream(file);

			// getBytes uses the platform default charset, which is UTF-8 on Android and matches
			// how getFromCache decodes the file.
			fos.write(response.getBytes());

		} catch (Exception e) {
			Log.e("Error saving On Cache :" , " " + e.getMessage(), e);
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			if (usedWriter) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}

	/**
	 * Stores a per-request cache time in seconds: max-age less Age. "max-age=300, private" with Age
	 * "20" gives 300 - 20 = 280. With plain "max-age=300" there is no ", ", so subSequence throws and
	 * the rest of the string is parsed. No Age header counts as an age of 0.
	 */
	private void checkCacheTime(org.apache.http.Header[] headers, int hashCode) {
		if (headers != null) {
			String cacheControl = "";
			String cacheAge = "0";
			for (Header header : headers) {

				// Header names match case-insensitively. If a header repeats, the last value wins.
				if (header.getName().toLowerCase().equals("cache-control"))
					cacheControl = header.getValue();
				if (header.getName().toLowerCase().equals("age"))
					cacheAge = header.getValue();
			}
			// This is null only when a Cache-Control header has a null value. An absent header
			// leaves it empty, and it then fails the max-age check.
			if (cacheControl != null) {
				try {
					if (cacheControl.contains("max-age=")) {
						int best = 0;
						int workAgainst = cacheControl.indexOf("max-age=") + 8;
						int end = cacheControl.indexOf(", ",
								cacheControl.indexOf("max-age=") + 8);
						best = defaultCacheTime;
						int current = 0;

						try {
							String myInt = cacheControl.subSequence(
									workAgainst, end) + "";
							current = Integer.parseInt(myInt)
									- Integer.parseInt(cacheAge);
						} catch (StringIndexOutOfBoundsException ex) {
							Log.d(TAG,
									"Looks like just have the max age: "
											+ cacheControl);
							String myInt2 = cacheControl.substring(cacheControl
									.indexOf("max-age=") + 8);
							current = Integer.parseInt(myInt2)
									- Integer.parseInt(cacheAge);
						}

						// A negative result, where Age exceeds max-age, falls back to the default.
						// Zero is kept, which makes the entry expire at once.
						if (current > -1) {
							best = current;
							((KogiApplication) context
									.getApplicationContext()).setCacheTime(
									hashCode, best);
						} else {
							((KogiApplication) context
									.getApplicationContext()).setCacheTime(
									hashCode, defaultCacheTime);
						}

					} else {
						Log.d(TAG, "Cache controls are not presents: "
								+ cacheControl);
					}

				} catch (Exception ex) {
					Log.w(TAG, "Exception while retrieving the time from the cache controls: "
									+ cacheControl , ex);
					((KogiApplication) context.getApplicationContext())
							.setCacheTime(hashCode, defaultCacheTime);
				}
			} else {
				Log.d(TAG, "Header not found, displaying list of current headers: ");
				for (Header t : headers) {
					Log.d(TAG, "Name: " + t.getName());
					Log.d(TAG, "Value: " + t.getValue());
				}
				((KogiApplication) context.getApplicationContext())
						.setCacheTime(hashCode, defaultCacheTime);
			}

		} else {
			Log.w(TAG, "Headers were nulls, setting cache time to 0");
			((KogiApplication) context.getApplicationContext()).setCacheTime(
					hashCode, defaultCacheTime);
		}
	}

}
