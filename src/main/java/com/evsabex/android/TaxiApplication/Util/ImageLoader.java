/*
 * Shows a cached bitmap at once, otherwise the placeholder, and queues a download on a shared pool
 * of three threads. A finished download goes into the cache and is set on the view only if the
 * view still asks for that url.
 */
package com.evsabex.android.TaxiApplication.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.evsabex.android.TaxiApplication.R;

/**
 * Loads images from the web into image views: the download runs on a
 * background thread, the bitmap is set on the main thread, and a failed
 * download leaves the placeholder.
 */
public class ImageLoader {

	private static final int PLACEHOLDER = R.drawable.ic_launcher;
	/**
	 * LruCache counts entries here, so it holds at most 20 bitmaps whatever their sizes, shared by
	 * every instance.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
	private static final ExecutorService executor = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ImageLoader");
					t.setDaemon(true);
					return t;
				}
			});

	/**
	 * Weak keys let dropped views be collected; each value is the latest url asked for that view,
	 * which the main-thread check compares against.
	 */
	private final Map<ImageView, String> views = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	/**
	 * Touches the view directly, so it must be called on the main thread.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		views.put(imageView, url);
		Bitmap cached = url == null ? null : cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(PLACEHOLDER);
		// A null url is still recorded, so any earlier pending download for this view no longer
		// matches and is not applied.
		if (url == null)
			return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				// A failed download caches nothing, so the next call for that url tries again.
				if (bitmap == null)
					return;
				cache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been given another image meanwhile.
						if (url.equals(views.get(imageView)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			// Spaces are escaped because URL does not encode them.
			conn = (HttpURLConnection) new URL(url.trim().replace(" ", "%20")).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setInstanceFollowRedirects(true);
			// A status of 400 or more gives null without reading the body; BitmapFactory also
			// returns null for data it cannot decode.
			if (conn.getResponseCode() >= 400)
				return null;
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
