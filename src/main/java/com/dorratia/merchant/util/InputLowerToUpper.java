/*
 * Shows a to z as A to Z by pairing the two arrays index by index. The text the field holds stays
 * lowercase, so a reader of that text has to uppercase it itself.
 */
package com.dorratia.merchant.util;

import android.text.method.ReplacementTransformationMethod;

/**
 * 输入框中小写字母显示为大写（只改显示）
 */
public class InputLowerToUpper extends ReplacementTransformationMethod {
	private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	@Override
	protected char[] getOriginal() {
		return LOWER;
	}

	@Override
	protected char[] getReplacement() {
		return UPPER;
	}
}
