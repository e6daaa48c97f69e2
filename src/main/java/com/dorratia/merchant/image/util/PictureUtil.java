package com.dorratia.merchant.image.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PictureUtil {

	/** The image file at localPath, scaled down by powers of two as long as both sides keep size dp. */
	public static Bitmap getSmallBitmap(String localPath, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(localPath, options);
		options.inSampleSize = sampleSize(options, size * Resources.getSystem().getDisplayMetrics().density);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(localPath, options);
	}

	/** The largest power of two that keeps both sides of the measured image at least size pixels. */
	static int sampleSize(BitmapFactory.Options options, float size) {
		int sample = 1;
		while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= size) {
			sample *= 2;
		}
		return sample;
	}
}
