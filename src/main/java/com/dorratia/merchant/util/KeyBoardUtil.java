/*
 * Hides the soft keyboard for an activity's window, or shows it for an EditText either at once or
 * after a delay.
 */
package com.dorratia.merchant.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyBoardUtil {
	public static void hideSoftInput(Activity acitivity) {
		// A null activity is ignored rather than failing.
		if (acitivity != null) {
			InputMethodManager imm = (InputMethodManager) acitivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(acitivity.getWindow().getDecorView()
					.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 显示键盘
	 * 
	 * @param et
	 */
	public static void showSoftInput(EditText et) {
		et.requestFocus();
		InputMethodManager imm = (InputMethodManager) et.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.showSoftInput(et, 0);
	}

	/**
	 * 延迟显示键盘
	 * 
	 * @param et
	 */
	public static void showSoftInputDelay(final EditText et) {
		// Posts to the view's message queue so showSoftInput runs 300 ms later on the UI thread.
		et.postDelayed(new Runnable() {
			@Override
			public void run() {
				showSoftInput(et);
			}
		}, 300);

	}
}
