/*
 * LogUtils wraps android.util.Log. i, e and w take a caller's tag, while o and oe always log under
 * EUExEMM.TAG, and oe adds the exception's stack trace.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.util.Log;

public class LogUtils {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	/** Logs under the plug-in's tag. */
	public static void o(String msg) {
		Log.i(EUExEMM.TAG, msg);
	}

	/** Logs an exception and where it happened under the plug-in's tag. */
	public static void oe(String where, Exception e) {
		Log.e(EUExEMM.TAG, where, e);
	}
}
