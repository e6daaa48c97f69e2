package com.dorratia.merchant.util;

import android.content.Context;
import android.util.AttributeSet;

/** The index bar of the plate-sorted list: "养", the provinces' plate characters, then "#". */
public class NumberSlideBar extends SlideBar {

	public interface OnTouchLetterChangeListenner extends SlideBar.OnTouchLetterChangeListenner {
	}

	public NumberSlideBar(Context context, AttributeSet attrs) {
		super(context, attrs, "养京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼#");
	}
}
