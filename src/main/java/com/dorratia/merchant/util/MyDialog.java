/*
 * Builds and shows two kinds of AlertDialog at once: a list that reports the tapped entry, and a
 * message with a cancel button and one confirm button. Both call their listener from the dialog's
 * click handler.
 */
package com.dorratia.merchant.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 选择对话框与提示对话框；回调收到的就是传入数组中的那个字符串
 */
public class MyDialog {

	public interface DialogItemClickListener {
		void confirm(String item);
	}

	public interface OnAlertViewClickListener {
		void confirm(String result);

		void cancel();
	}

	public static void ShowDialog(Context context, String title, final String[] items,
			final DialogItemClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped row, so for items {"A","B"} a tap on
						// the second row reports "B".
						listener.confirm(items[which]);
					}
				}).show();
	}

	public static void showAlertView(Context context, String title, String message, String cancel,
			final String[] others, final OnAlertViewClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.cancel();
					}
				}).setPositiveButton(others[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.confirm(others[0]);
					}
				}).show();
	}
}
