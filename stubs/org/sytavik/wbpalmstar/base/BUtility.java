/* Plain stand-in of the hybrid-app engine's path helper: only makeRealPath. */
package org.sytavik.wbpalmstar.base;

import java.io.File;

public class BUtility {
	/** wgt://a/b → the widget path's a/b. */
	public static String makeRealPath(String path, String widgetPath, int wgtType) {
		return new File(widgetPath, path.substring("wgt://".length())).getPath();
	}
}
