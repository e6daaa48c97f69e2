/*
 * Hands a runnable to View.postOnAnimation, which runs it on the next animation frame.
 */
package com.dorratia.merchant.image.util;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {
	/**
	 * TargetApi(16) only quiets lint, so callers must check the SDK level first.
	 */
	public static void postOnAnimation(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}
}
