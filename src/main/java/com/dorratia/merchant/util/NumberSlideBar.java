package com.dorratia.merchant.util;

import android.content.Context;
import android.util.AttributeSet;

/** The index bar of the plate-sorted list, whose sections start with the plate's character after the province: "养", A to Z, then "#". */
public class NumberSlideBar extends SlideBar {

	public interface OnTouchLetterChangeListenner extends SlideBar.OnTouchLetterChangeListenner {
	}

	public NumberSlideBar(Context context, AttributeSet attrs) {
		super(context, attrs, "养ABCDEFGHIJKLMNOPQRSTUVWXYZ#");
	}
}
