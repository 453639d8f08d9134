/*
 * AnalyticsUtility reads back what AnalyticsAgent stores and derives tokens the same way. The
 * report result comes from the preferences named by AnalyticsAgent.spName under the same key that
 * report writes, and getSoftToken forwards to EMMUtility so both sides produce identical tokens.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMUtility;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AnalyticsUtility {

	/** The last start report's answer for the widget, "" when there is none. */
	public static String getWidgetReportResult(Context context, WWidgetData wData) {
		return context.getSharedPreferences(AnalyticsAgent.spName(wData), Context.MODE_PRIVATE)
				.getString(AnalyticsAgent.REPORT_RESULT, "");
	}

	public static String getSoftToken(Context context, String appKey, String type) {
		return EMMUtility.getSoftToken(context, appKey, type);
	}
}
