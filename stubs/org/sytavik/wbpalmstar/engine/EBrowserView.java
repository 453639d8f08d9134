/*
 * Plain stand-in of the hybrid-app engine's browser view: it holds the current widget, prints each
 * script call that a plug-in hands it and keeps them in order for its host to read.
 */
package org.sytavik.wbpalmstar.engine;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EBrowserView {
	public final List<String> calls = new ArrayList<String>();
	private final WWidgetData mWidget;

	public EBrowserView(WWidgetData widget) {
		mWidget = widget;
	}

	public WWidgetData getCurrentWidget() {
		return mWidget;
	}

	/** The stand-in has one window, the view itself. */
	public Object getBrowserWindow() {
		return this;
	}

	public synchronized void loadUrl(String script) {
		System.out.println(script);
		calls.add(script);
	}
}
