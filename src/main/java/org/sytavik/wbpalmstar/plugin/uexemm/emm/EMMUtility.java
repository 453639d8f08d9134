/*
 * EMMUtility holds helpers for the EMM requests: a hex MD5 digest, a per-device soft token built
 * on it, a log line under the plug-in's tag and the current time in a given pattern.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;

public class EMMUtility {

	/** The stored app key is handed on as it is. */
	public static String decodeStr(String str) {
		return str;
	}

	/** The hex MD5 of the text. */
	public static String getMD5Code(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0..255 and padding to two digits gives 32 lowercase hex characters.
				// For example, byte -1 gives ff and byte 5 gives 05.
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A token that stays the same for this device, app key and type. */
	public static String getSoftToken(Context context, String appKey, String type) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// The parts are joined with colons, so each type yields a different token for the same
		// device and key.
		return getMD5Code(deviceId + ":" + appKey + ":" + type);
	}

	public static String getWidgetSoftToken(Context context, String appKey) {
		return getSoftToken(context, appKey, "widget");
	}

	public static void log(String msg) {
		LogUtils.i(EUExEMM.TAG, msg);
	}

	/** Now, in the given pattern. */
	public static String getSpecialFormatTime(String pattern) {
		// Locale.US keeps digits and month names the same whatever the device locale.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}
}
