package com.dorratia.merchant.image.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;

import com.dorratia.merchant.util.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

	/** Starts the camera (request code 0) on a file named fileName; returns that file's path. */
	public static String takePhoto(Activity activity, String fileName) {
		File dir = new File(FileManager.getSaveFilePath());
		dir.mkdirs();
		File file = new File(dir, fileName);
		// the camera writes to a file:// Uri, which the default policy refuses to hand on
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, 0);
		return file.getAbsolutePath();
	}

	/** Starts the gallery picker (request code 1); the result's data is the picked image's Uri. */
	public static void choosePhoto(Activity activity) {
		activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
	}

	/** A file path for the image at uri: a file Uri's own path, else a copy in the cache folder; null on failure. */
	public static String uriConverToPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		File file = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}
}
