package com.dorratia.merchant.imgswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** A GridView inside a ScrollView: it measures the full height of all its cells and does not scroll itself. */
public class NoScrollGridView extends GridView {

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
