/*
 * Keeps one shared logger that writes under the "merchant" tag. e() passes a Throwable as the
 * exception argument, so its stack trace is logged; any other value is logged as text.
 */
package com.dorratia.merchant.util;

import android.util.Log;

/**
 * 日志
 */
public class LogFactory {
	private static final Logger LOG = new Logger();

	public static Logger createLog() {
		return LOG;
	}

	public static class Logger {
		private static final String TAG = "merchant";

		public void i(Object msg) {
			Log.i(TAG, String.valueOf(msg));
		}

		public void e(Object msg) {
			if (msg instanceof Throwable) {
				Log.e(TAG, String.valueOf(msg), (Throwable) msg);
			} else {
				Log.e(TAG, String.valueOf(msg));
			}
		}
	}
}
