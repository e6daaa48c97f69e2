/*
 * Shows a toast, either short or with a duration the caller chooses. Toast.makeText needs a thread
 * with a Looper.
 */
package com.dorratia.merchant.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showmToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
