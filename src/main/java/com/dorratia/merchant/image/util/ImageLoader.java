package com.dorratia.merchant.image.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.dorratia.merchant.http.ApiCaller;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image URL into an ImageView off the main thread and keeps recent bitmaps in a small
 * memory cache. A recycled row's ImageView shows only the URL it was last given. Service URLs go
 * to merchant.server when it is set (ApiCaller.toServer).
 */
public class ImageLoader {
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	/** The URL each ImageView was last given; read and written on the main thread only. */
	private static final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final int size;

	/** The context is not read: a screen makes its loader before it has resources (a field of SupplierCard). */
	public ImageLoader(Context context) {
		size = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
	}

	/** flag: callers always pass false. */
	public void DisplayImage(String url, ImageView imageView, boolean flag) {
		DisplayImage(url, imageView, flag, null);
	}

	/** progress gets the download percent as msg.what; 100 when the load has ended. */
	public void DisplayImage(final String url, final ImageView imageView, boolean flag, final Handler progress) {
		String before = wanted.put(imageView, url);
		Bitmap bitmap = url == null ? null : cache.get(url);
		Drawable shown = imageView.getDrawable();
		// Clears a picture loaded here for an earlier URL; a placeholder the caller set stays.
		if (bitmap == null && before != null && shown instanceof BitmapDrawable
				&& ((BitmapDrawable) shown).getBitmap() == cache.get(before)) {
			imageView.setImageDrawable(null);
		}
		if (bitmap != null || url == null || url.length() == 0) {
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			if (progress != null) {
				progress.sendEmptyMessage(100);
			}
			return;
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url, progress);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (loaded != null && url.equals(wanted.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
				if (progress != null) {
					progress.sendEmptyMessage(100);
				}
			}
		});
	}

	private Bitmap load(String url, Handler progress) {
		try {
			URLConnection conn = new URL(ApiCaller.toServer(url)).openConnection();
			int length = conn.getContentLength(), last = -1;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
					int percent = length > 0 ? (int) (out.size() * 99L / length) : 0;
					if (progress != null && percent != last) {
						progress.sendEmptyMessage(last = percent);
					}
				}
			} finally {
				in.close();
			}
			byte[] data = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = PictureUtil.sampleSize(options, size);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (bitmap != null) {
				cache.put(url, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
