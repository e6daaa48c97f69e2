/*
 * Draws the usual EditText, then a grey line one density-pixel thick along the bottom of the
 * visible area.
 */
package com.dorratia.merchant.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/** An EditText underlined by a thin line along its bottom edge. */
public class LineEditText extends EditText {
	private final Paint paint = new Paint();

	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		// The stroke is 1dp wide in pixels, and this width also sets how far up from the bottom
		// edge the line sits.
		paint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The canvas is in scrolled content coordinates. Adding the scroll offsets keeps the line
		// at the bottom of the visible area when the text scrolls.
		float y = getScrollY() + getHeight() - paint.getStrokeWidth();
		canvas.drawLine(getScrollX(), y, getScrollX() + getWidth(), y, paint);
	}
}
