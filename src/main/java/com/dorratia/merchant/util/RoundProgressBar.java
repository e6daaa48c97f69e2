/*
 * Draws a grey ring, then a green arc whose sweep is the progress share of 360 degrees, then the
 * percent text centred inside. setProgress clamps the value and asks for a redraw, and onDraw
 * sizes everything from the view's current width and height.
 */
package com.dorratia.merchant.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress (0..100) grows, with the percent in its
 * middle: a light grey ring, the arc and the text green.
 */
public class RoundProgressBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final float roundWidth, textSize;
	private int progress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float d = getResources().getDisplayMetrics().scaledDensity;
		// scaledDensity makes the ring width and the text size follow the user's font scale as
		// well as the screen density.
		roundWidth = 3 * d;
		textSize = 12 * d;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		// Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0. postInvalidate can be
		// called off the UI thread.
		this.progress = Math.max(0, Math.min(progress, 100));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// The radius gives up half the stroke width so the ring is not cut off at the view's edge.
		float r = Math.min(cx, cy) - roundWidth / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(Color.GREEN);
		oval.set(cx - r, cy - r, cx + r, cy + r);
		// The arc starts at -90 degrees, which is twelve o'clock; progress 25 sweeps 90 degrees
		// clockwise.
		canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
		String text = progress + "%";
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSize);
		// Adding a third of the text size to the centre places the baseline so the digits sit
		// roughly in the middle.
		canvas.drawText(text, cx - paint.measureText(text) / 2, cy + textSize / 3, paint);
	}
}
