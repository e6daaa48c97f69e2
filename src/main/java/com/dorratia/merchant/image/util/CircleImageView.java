package com.dorratia.merchant.image.util;

import android.content.Context;
import android.util.AttributeSet;

/** An ImageView whose picture is clipped round: a circle when the view is square. */
public class CircleImageView extends RoundCornerImageView {

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}
}
