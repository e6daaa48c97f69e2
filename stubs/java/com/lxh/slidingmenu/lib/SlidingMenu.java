// Stand-in for the SlidingMenu library, which can't be had here: a frame added to the activity
// that holds the menu layout and the content layout and shows one of them at a time, without
// sliding. The touch mode, mode, shadow, offset and fade settings are kept but not drawn.
package com.lxh.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private View content;
	private View menu;
	private boolean menuShowing;
	private int touchModeAbove;
	private int mode;
	private int shadowWidth;
	private int shadowDrawable;
	private int behindOffset;
	private float fadeDegree;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setContent(int layoutRes) {
		content = replace(content, layoutRes);
		show(menuShowing);
	}

	public void setMenu(int layoutRes) {
		menu = replace(menu, layoutRes);
		show(menuShowing);
	}

	private View replace(View old, int layoutRes) {
		removeView(old);
		View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		addView(view);
		return view;
	}

	public void showMenu() {
		show(true);
	}

	public void showContent() {
		show(false);
	}

	private void show(boolean showMenu) {
		menuShowing = showMenu;
		if (menu != null) {
			menu.setVisibility(showMenu ? VISIBLE : GONE);
		}
		if (content != null) {
			content.setVisibility(showMenu ? GONE : VISIBLE);
		}
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setShadowWidthRes(int dimenRes) {
		shadowWidth = getResources().getDimensionPixelSize(dimenRes);
	}

	public void setShadowDrawable(int drawableRes) {
		shadowDrawable = drawableRes;
	}

	public void setBehindOffsetRes(int dimenRes) {
		behindOffset = getResources().getDimensionPixelSize(dimenRes);
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}
}
