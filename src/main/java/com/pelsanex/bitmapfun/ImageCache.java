/*
 * Two-level bitmap cache: an LruCache in memory, bounded by bitmap bytes, in front of a directory
 * of compressed files under the app's cache dir. findOrCreateCache hands out one instance per
 * unique name from a static map. Disk hits are copied into memory, and writes go to both levels.
 * Disk access is serialized on the instance, while the LruCache does its own locking.
 */
package com.pelsanex.bitmapfun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmap cache: a memory cache in front of a small disk cache. One cache is kept per unique
 * name for the life of the process.
 */
public class ImageCache {

	// The caches created so far, by unique name
	private static final Map<String, ImageCache> caches = new HashMap<String, ImageCache>();

	private final LruCache<String, Bitmap> memoryCache;
	private final File diskCacheDir;
	private final Bitmap.CompressFormat compressFormat;

	/**
	 * Settings of a cache.
	 */
	public static class ImageCacheParams {
		public String uniqueName;
		// Size of the memory cache, in bytes
		public int memCacheSize = 1024 * 1024 * 5;
		// Format of the bitmaps written to disk
		public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}

	private ImageCache(File diskCacheDir, ImageCacheParams params) {
		this.diskCacheDir = diskCacheDir;
		this.compressFormat = params.compressFormat;
		this.memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counting bytes makes memCacheSize a byte budget. The 5 MB default holds, for
				// example, five 512x512 ARGB_8888 bitmaps of 1 MB each.
				return bitmap.getByteCount();
			}
		};
	}

	/**
	 * Returns the cache of the given unique name, creating it the first time.
	 */
	public static ImageCache findOrCreateCache(FragmentActivity activity, ImageCacheParams params) {
		synchronized (caches) {
			ImageCache cache = caches.get(params.uniqueName);
			if (cache == null) {
				// Params passed by later calls with the same name are ignored: the first call's
				// size and format stay in effect.
				cache = new ImageCache(new File(activity.getCacheDir(), params.uniqueName), params);
				caches.put(params.uniqueName, cache);
			}
			return cache;
		}
	}

	/**
	 * Returns the bitmap of the memory cache, or null.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	/**
	 * Returns the bitmap of the disk cache, or null. A bitmap found there goes to the memory cache too.
	 */
	public Bitmap getBitmapFromDiskCache(String key) {
		Bitmap bitmap = null;
		// Locking on the instance keeps a read from seeing a file that addBitmapToCache is still
		// writing.
		synchronized (this) {
			File file = fileFor(key);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
			}
		}
		if (bitmap != null) {
			// Copying the hit into memory lets the next lookup find it without decoding again.
			memoryCache.put(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * Adds a bitmap to the memory and disk caches.
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		memoryCache.put(key, bitmap);
		synchronized (this) {
			// mkdirs does nothing when the directory already exists, so calling it on every write
			// is harmless.
			diskCacheDir.mkdirs();
			OutputStream out = null;
			try {
				out = new FileOutputStream(fileFor(key));
				// Quality 100 matters only for lossy formats; the PNG default ignores it.
				bitmap.compress(compressFormat, 100, out);
			} catch (IOException e) {
				// The bitmap stays in memory only
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// Nothing more to do
					}
				}
			}
		}
	}

	/**
	 * Empties the memory and disk caches.
	 */
	public void clearCaches() {
		memoryCache.evictAll();
		synchronized (this) {
			File[] files = diskCacheDir.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}

	private File fileFor(String key) {
		// Files are named by the key's hashCode, so two keys with the same hash share one file and
		// the later write replaces the earlier one.
		return new File(diskCacheDir, String.valueOf(key.hashCode()));
	}
}
