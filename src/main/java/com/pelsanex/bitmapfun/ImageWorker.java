/*
 * Loads one bitmap per image view. A memory-cache hit is shown at once. Otherwise a Request runs
 * on the AsyncTask thread pool: it tries the disk cache, then the subclass's processBitmap, stores
 * any result in both caches and posts it to the main thread. The view's tag ties the view to its
 * latest Request, so a result that arrives after the view was reused for other data is dropped.
 */
package com.pelsanex.bitmapfun;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * Loads bitmaps into image views: from the cache when it holds them, else fetched off the main
 * thread by the subclass, cached and shown on the main thread.
 */
public abstract class ImageWorker {

	private static final int FADE_IN_TIME = 200;

	/**
	 * Bound to the main looper, so results reach the views on the UI thread whichever pool thread
	 * ran the request.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ImageCache imageCache;
	private boolean fadeInBitmap;
	private OnImageDownloadedListener onImageDownloadedListener;

	/**
	 * Called on the main thread after a bitmap is shown in an image view.
	 */
	public interface OnImageDownloadedListener {
		void onImageDownloaded(ImageView imageView, Bitmap bitmap);
	}

	/**
	 * A request for one image view; the view's tag holds the request it waits for.
	 */
	private class Request implements Runnable {
		private final String key;
		private final Object data;
		private final ImageView imageView;

		Request(String key, Object data, ImageView imageView) {
			this.key = key;
			this.data = data;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;
			if (imageCache != null) {
				// Disk reads happen here, off the main thread; loadImage only checks memory.
				bitmap = imageCache.getBitmapFromDiskCache(key);
			}
			if (bitmap == null) {
				bitmap = processBitmap(data);
				if (bitmap != null && imageCache != null) {
					imageCache.addBitmapToCache(key, bitmap);
				}
			}
			final Bitmap result = bitmap;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Identity check on the tag: if loadImage was called again for this view, the
					// tag holds the newer Request and this result is discarded. A null result
					// leaves the view unchanged.
					if (result != null && imageView.getTag() == Request.this) {
						// Clearing the tag marks the view as served.
						imageView.setTag(null);
						showBitmap(imageView, result, fadeInBitmap);
					}
				}
			});
		}
	}

	/**
	 * Shows the bitmap of the given data in the image view, at once if cached, else once fetched.
	 * A later call for the same view replaces this one.
	 */
	public void loadImage(Object data, ImageView imageView) {
		String key = String.valueOf(data);
		Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromMemCache(key) : null;
		if (bitmap != null) {
			// Clearing the tag orphans any pending Request for this view, so its later result
			// can't overwrite this bitmap.
			imageView.setTag(null);
			// Bitmaps found in memory never fade in; only fetched ones can.
			showBitmap(imageView, bitmap, false);
		} else {
			Request request = new Request(key, data, imageView);
			imageView.setTag(request);
			AsyncTask.THREAD_POOL_EXECUTOR.execute(request);
		}
	}

	private void showBitmap(ImageView imageView, Bitmap bitmap, boolean fadeIn) {
		imageView.setImageBitmap(bitmap);
		if (fadeIn) {
			AlphaAnimation animation = new AlphaAnimation(0f, 1f);
			animation.setDuration(FADE_IN_TIME);
			imageView.startAnimation(animation);
		}
		if (onImageDownloadedListener != null) {
			onImageDownloadedListener.onImageDownloaded(imageView, bitmap);
		}
	}

	/**
	 * Fetches the bitmap of the given data; runs off the main thread. Returns null on failure.
	 */
	protected abstract Bitmap processBitmap(Object data);

	public void setImageCache(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	/**
	 * Whether fetched bitmaps fade in when shown.
	 */
	public void setImageFadeIn(boolean fadeIn) {
		this.fadeInBitmap = fadeIn;
	}

	public void setOnImageDownloadedListener(OnImageDownloadedListener listener) {
		this.onImageDownloadedListener = listener;
	}
}
