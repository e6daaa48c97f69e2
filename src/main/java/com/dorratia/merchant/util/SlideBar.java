/*
 * An index bar that splits its height into one equal slot per entry. onTouchEvent maps the
 * finger's y to a slot, reports it to the listener and marks it as chosen, and onDraw paints the
 * chosen entry blue and the rest dark grey. Subclasses pass their own entry string through the
 * package-private constructor.
 */
package com.dorratia.merchant.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An index bar of letters from top to bottom; touching it reports the letter under the finger, and
 * lifting the finger reports it once more with isTouched false. "养" is the first entry.
 */
public class SlideBar extends View {

	public interface OnTouchLetterChangeListenner {
		void onTouchLetterChange(boolean isTouched, String letter);
	}

	private final String letters;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchLetterChangeListenner listener;
	/**
	 * This is the index of the highlighted slot, or -1 while no finger is down.
	 */
	private int chosen = -1;

	public SlideBar(Context context, AttributeSet attrs) {
		this(context, attrs, "养ABCDEFGHIJKLMNOPQRSTUVWXYZ#");
	}

	SlideBar(Context context, AttributeSet attrs, String letters) {
		super(context, attrs);
		this.letters = letters;
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Maps y to a slot and clamps it. With a height of 560 and 28 entries, y=100 gives
		// 100*28/560 = 5, which is "E". A finger above or below the bar clamps to the first or
		// last entry.
		int i = Math.max(0, Math.min(letters.length() - 1, (int) (ev.getY() * letters.length() / getHeight())));
		int action = ev.getActionMasked();
		boolean touched = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		// While the finger stays down, the listener is called only when the slot changes. On up or
		// cancel it is always called, with touched false.
		if (listener != null && (i != chosen || !touched)) {
			listener.onTouchLetterChange(touched, String.valueOf(letters.charAt(i)));
		}
		chosen = touched ? i : -1;
		invalidate();
		// Returning true keeps the later move and up events coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float slot = (float) getHeight() / letters.length();
		for (int i = 0; i < letters.length(); i++) {
			String letter = String.valueOf(letters.charAt(i));
			paint.setColor(i == chosen ? Color.BLUE : Color.DKGRAY);
			// Each entry is centred across the width and placed at the middle of its slot, with a
			// third of the text size added to centre the glyph on its baseline.
			canvas.drawText(letter, (getWidth() - paint.measureText(letter)) / 2, slot * i + slot / 2 + paint.getTextSize() / 3, paint);
		}
	}
}
