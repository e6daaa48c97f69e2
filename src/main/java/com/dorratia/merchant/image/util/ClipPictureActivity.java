/*
 * Decodes the picture once at a reduced size, cuts the centred clip and shows it. The ok click
 * writes that clip as a JPEG at quality 90 under FileManager's save folder and finishes with its
 * path. The clip bitmap is the only state shared between onCreate and onClick.
 */
package com.dorratia.merchant.image.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.util.FileManager;
import com.dorratia.merchant.util.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 截取图片: shows the largest centred part of the picture at "path" whose width/height is
 * "clipRatio" (default 1, a square); ok saves it as a new JPEG and returns its "path".
 */
public class ClipPictureActivity extends Activity implements View.OnClickListener {
	Bitmap clip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_image);
		String path = getIntent().getStringExtra("path");
		double ratio = getIntent().getDoubleExtra("clipRatio", 1);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Decoded at most about 1024 px on its longer side.
		int sampleSize = 1;
		// Example: a 4000x3000 picture tries 4000, 2000 and 1000 on its longer side, ending at
		// sampleSize 4 and a decode of about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > 1024) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// With ratio 1 that 1000x750 bitmap gives a 750x750 clip at offset (125, 0); with 16/9 it
		// gives 1000x562 at offset (0, 94).
		int clipWidth = (int) Math.min(width, height * ratio);
		int clipHeight = (int) Math.min(height, clipWidth / ratio);
		clip = Bitmap.createBitmap(bitmap, (width - clipWidth) / 2, (height - clipHeight) / 2,
				clipWidth, clipHeight);
		((ImageView) findViewById(R.id.src_pic)).setImageBitmap(clip);
		findViewById(R.id.ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		File dir = new File(FileManager.getSaveFilePath());
		dir.mkdirs();
		File file = new File(dir, "clip_" + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			clip.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			LogFactory.createLog().e(e);
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
		finish();
	}
}
