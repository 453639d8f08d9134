/*
 * AnalyticsAgent builds the app's start report, carrying the events recorded since the last
 * accepted report and, while crash recording is on, the last saved stack trace. setEUExEMMInstance
 * must come before startWithAppKey, which reads the plug-in's handler and runs report on a new
 * thread. Only an answer with status ok and an info object clears the sent events and crash,
 * stores info in the widget's preferences and ends with callback 22; every other outcome gives 23.
 * Events live in static lists with their own locks, so the static event methods work before any
 * instance exists. setErrorReport installs the crash handler, which chains to the one it replaced.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMUtility;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/** The start report, with the events and the crash recorded since the last one. */
public class AnalyticsAgent {
	/**
	 * This is the key of the saved raw answer, which AnalyticsUtility.getWidgetReportResult reads
	 * back.
	 */
	static final String REPORT_RESULT = "reportResult";
	private static final String CRASH = "crash";
	private static AnalyticsAgent sInstance;
	/** Events not yet carried by a report that was answered ok. */
	private static final List<JSONObject> sEvents = new ArrayList<JSONObject>();
	/** Begun events by app id, event id and keyword. */
	private static final Map<String, JSONObject> sBegun = new HashMap<String, JSONObject>();
	/**
	 * This is the default handler that was in place when recording was switched on. Crashes are
	 * passed on to it, and it is restored when recording is switched off.
	 */
	private static Thread.UncaughtExceptionHandler sPreviousHandler;
	/** Records an uncaught exception for the next report, then hands it on. */
	private static final Thread.UncaughtExceptionHandler sCrashHandler =
			new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			EUExEMM emm = getInstance().mEUExEMM;
			if (emm != null) {
				// commit writes before it returns, so the trace is stored before the previous
				// handler runs. With no plug-in set yet, the crash is not saved but is still
				// handed on.
				crashPrefs(emm.mContext).edit().putString(CRASH, Log.getStackTraceString(e)).commit();
			}
			if (sPreviousHandler != null) {
				sPreviousHandler.uncaughtException(thread, e);
			}
		}
	};
	private EUExEMM mEUExEMM;

	/**
	 * The instance is created lazily under the class lock, so concurrent first calls share one
	 * instance.
	 */
	public static synchronized AnalyticsAgent getInstance() {
		if (sInstance == null) {
			sInstance = new AnalyticsAgent();
		}
		return sInstance;
	}

	/** Answers go to this plug-in's handler. */
	public void setEUExEMMInstance(EUExEMM euExEMM) {
		mEUExEMM = euExEMM;
	}

	/** The preferences that EUExEMM reads the report's values from. */
	static String spName(WWidgetData wData) {
		// For example, type 0 uses saveData, while any other type with app id demoApp uses
		// saveDatademoApp.
		return wData.m_wgtType == 0 ? "saveData" : "saveData" + wData.m_appId;
	}

	private static SharedPreferences crashPrefs(Context context) {
		return context.getSharedPreferences("errorReport", Context.MODE_PRIVATE);
	}

	/** Posts the start report on a background thread. */
	public void startWithAppKey(final String appKey, final WWidgetData wData,
			final Context context, boolean flag) {
		// This is read on the caller's thread, so setEUExEMMInstance must have been called first.
		final EUExEMM.EMMHandler handler = mEUExEMM.cbHandler;
		new Thread() {
			@Override
			public void run() {
				report(appKey, wData, context, handler);
			}
		}.start();
	}

	private void report(String appKey, WWidgetData wData, Context context,
			EUExEMM.EMMHandler handler) {
		List<JSONObject> events;
		synchronized (sEvents) {
			// This copy is a snapshot, so events recorded while the request runs are neither sent
			// nor cleared; they wait for the next report.
			events = new ArrayList<JSONObject>(sEvents);
		}
		// A saved crash is sent only while the crash handler is the default, so a trace saved
		// before recording was switched off stays unsent.
		boolean errorReport = Thread.getDefaultUncaughtExceptionHandler() == sCrashHandler;
		JSONObject body = new JSONObject();
		try {
			// putOpt skips a null value, so with no saved crash the body has no crash key. That
			// key later decides whether the saved crash is removed.
			body.put("appId", wData.m_appId).put("appKey", appKey).put("version", wData.m_ver)
					.put("channelCode", wData.m_channelCode).put("events", new JSONArray(events))
					.putOpt(CRASH, errorReport ? crashPrefs(context).getString(CRASH, null) : null);
		} catch (JSONException e) {
			LogUtils.oe("report", e);
		}
		// The URL ends in this device's soft token for the app key with type app.
		// AnalyticsUtility.getSoftToken returns the same value for that type.
		String url = EUExUtil.getString("widget_startup_report_host") + "/widgetStartup/postData/"
				+ EMMUtility.getSoftToken(context, appKey, "app");
		String result = EMMHttpClient.sendPostData(body.toString(), url, context, wData);
		JSONObject info = null;
		try {
			// An answer that is null or not JSON ends up in the catch and leaves info null.
			JSONObject answer = new JSONObject(result);
			if ("ok".equals(answer.optString("status"))) {
				info = answer.optJSONObject("info");
			}
		} catch (Exception e) {
			LogUtils.w("AnalyticsAgent", "report answer: " + result);
		}
		if (info != null) {
			synchronized (sEvents) {
				// removeAll takes out only the snapshot's events, so events recorded during the
				// post stay queued.
				sEvents.removeAll(events);
			}
			if (body.has(CRASH)) {
				crashPrefs(context).edit().remove(CRASH).commit();
			}
			context.getSharedPreferences(spName(wData), Context.MODE_PRIVATE).edit()
					.putString(REPORT_RESULT, result)
					.putString("appParam", info.optString("appParam"))
					.putString("disablePlugins", info.optString("disablePlugins"))
					.putString("disableWindows", info.optString("disableWindows")).commit();
			JSONObject patchUpdate = info.optJSONObject("patchUpdate");
			if (patchUpdate != null) {
				// A patch update in the answer goes out as its own callback 20, before the
				// report's own callback.
				handler.send2Callback(patchUpdate.toString(), 20);
			}
		}
		// The data is the raw answer, which is null when the server could not be reached.
		handler.send2Callback(result, info != null ? 22 : 23);
	}

	public static void setEvent(String appId, String eventId, Map<String, String> attrs) {
		record(event(appId, eventId, null, attrs));
	}

	public static void beginEvent(String appId, String eventId, String keyword,
			Map<String, String> attrs) {
		synchronized (sBegun) {
			// A second begin with the same three ids replaces the first, including its start time.
			sBegun.put(appId + "/" + eventId + "/" + keyword, event(appId, eventId, keyword, attrs));
		}
	}

	/** Records the event of the matching beginEvent with its duration; nothing without one. */
	public static void endEvent(String appId, String eventId, String keyword) {
		JSONObject event;
		synchronized (sBegun) {
			event = sBegun.remove(appId + "/" + eventId + "/" + keyword);
		}
		if (event != null) {
			try {
				// For example, an event begun at time 1000 and ended at 1500 records a duration of
				// 500. Since remove takes the event out, each begin is recorded at most once.
				event.put("duration", System.currentTimeMillis() - event.getLong("time"));
			} catch (JSONException e) {
				LogUtils.oe("endEvent", e);
			}
			record(event);
		}
	}

	private static JSONObject event(String appId, String eventId, String keyword,
			Map<String, String> attrs) {
		JSONObject event = new JSONObject();
		try {
			event.put("appId", appId).put("eventId", eventId).putOpt("keyword", keyword)
					.put("attrs", new JSONObject(attrs)).put("time", System.currentTimeMillis());
		} catch (JSONException e) {
			LogUtils.oe("event", e);
		}
		return event;
	}

	private static void record(JSONObject event) {
		synchronized (sEvents) {
			sEvents.add(event);
		}
	}

	/** On: uncaught exceptions are recorded for the next report; off: they no longer are. */
	public static synchronized void setErrorReport(boolean on) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// The guards make repeated calls harmless. Switching on twice never stores the crash
		// handler as its own previous handler. Switching off restores the previous handler only
		// while the crash handler is still the default.
		if (on && current != sCrashHandler) {
			sPreviousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(sCrashHandler);
		} else if (!on && current == sCrashHandler) {
			Thread.setDefaultUncaughtExceptionHandler(sPreviousHandler);
		}
	}
}
