/*
 * Static helpers for screen size, dp-to-pixel conversion, hiding the soft keyboard, the storage
 * root path and a timestamp one day back. None of them keep state.
 */
package com.dorratia.merchant.util;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonUtil {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dip2px(Context context, float dip) {
		// The +0.5f rounds to the nearest pixel before truncating: 3dp at density 1.5 gives 4.5 +
		// 0.5, so 5 instead of 4.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 隐藏软键盘 */
	public static void hiddenInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view only supplies the window token. Flag 0 hides the keyboard however it was
		// opened.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExitsSdcard() {
		return hasSDCard();
	}

	/** 存储卡的根目录，没有存储卡时为内部存储的根目录；以 "/" 结尾 */
	public static String getRootFilePath() {
		return (hasSDCard() ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory())
				.getAbsolutePath() + "/";
	}

	/** 一天前的时间，如 2020-01-30 08:05:00 */
	public static String getBeforeTime() {
		// Subtracts a fixed 86,400,000 ms and formats in the default time zone, so across a
		// daylight-saving change the clock time differs by an hour from the same time yesterday.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
	}
}
