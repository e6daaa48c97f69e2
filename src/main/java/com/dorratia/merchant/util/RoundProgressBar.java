package com.dorratia.merchant.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dorratia.merchant.R;

/**
 * A ring that fills clockwise from the top as the progress (0..max) grows, with the percent in its
 * middle. Attributes: R.styleable.RoundProgressBar; style STROKE draws an arc, FILL a sector.
 */
public class RoundProgressBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final int roundColor, progressColor, textColor, max;
	private final float roundWidth, textSize;
	private final boolean textShown, fill;
	private int progress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		float d = getResources().getDisplayMetrics().scaledDensity;
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		progressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 3 * d);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 12 * d);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textShown = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		fill = a.getInt(R.styleable.RoundProgressBar_style, 0) == 1;
		a.recycle();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float r = Math.min(cx, cy) - roundWidth / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(progressColor);
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		oval.set(cx - r, cy - r, cx + r, cy + r);
		canvas.drawArc(oval, -90, 360f * progress / max, fill, paint);
		if (textShown) {
			String text = progress * 100 / max + "%";
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			canvas.drawText(text, cx - paint.measureText(text) / 2, cy + textSize / 3, paint);
		}
	}
}
