/*
 * Builds a loading dialog without showing it: it inflates the dialog layout, starts the rotate
 * animation on its image, puts the message in the text view and wraps the layout in a styled
 * Dialog.
 */
package com.dorratia.merchant.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratia.merchant.R;

public class DialogUtil {
	public static final Dialog createLoadingDialog(Context context, String msg) {
		Dialog loadingDialog = null;
		try {
		// Any failure while inflating, finding views or animating lands in the catch and makes the
		// method return null, so callers must check the result before calling show.
		View v = LayoutInflater.from(context).inflate(R.layout.dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView ivView = (ImageView) v.findViewById(R.id.load);
		// 加载动画
		Animation rotateAnim = AnimationUtils
				.loadAnimation(context, R.anim.anim_rotate);// 加载动画
		ivView.startAnimation(rotateAnim);
		TextView tv_request = (TextView) v.findViewById(R.id.tv_request);
		tv_request.setText(msg);
		
		loadingDialog = new Dialog(context, R.style.Dialog);// 创建自定义样式Dialog
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		} catch (Exception e) {
			e.printStackTrace();
			loadingDialog = null;
		}
		return loadingDialog;
	}
}
