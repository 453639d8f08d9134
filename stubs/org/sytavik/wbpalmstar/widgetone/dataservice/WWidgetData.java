/* Plain stand-in of the hybrid-app engine's widget data: only the fields that the plug-ins use. */
package org.sytavik.wbpalmstar.widgetone.dataservice;

public class WWidgetData {
	/** 0 for the main widget. */
	public int m_wgtType;
	public String m_appId;
	public String m_appkey;
	public String m_ver;
	public String m_channelCode;
	public String m_widgetPath;
}
