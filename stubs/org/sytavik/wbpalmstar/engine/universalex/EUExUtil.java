/* Plain stand-in of the hybrid-app engine's resource helper: only getString. */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {
	static Context sContext;

	/** The app's string resource of that name, "" when there is none. */
	public static String getString(String name) {
		int id = sContext.getResources().getIdentifier(name, "string", sContext.getPackageName());
		return id == 0 ? "" : sContext.getString(id);
	}
}
