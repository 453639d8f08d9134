/*
 * The example host: it plays the hybrid-app engine's part under Robolectric and no more. It starts
 * the EMM server stand-in, makes the main widget's data, creates each plug-in once by its name,
 * runs script calls such as uexEMM.login('{"userName":"ann","password":"pw1"}'), one a line, and
 * lets the main looper run until the callbacks stop; the browser view prints each callback.
 *   mvn -q test -Dtest=PluginHost -Dcalls=examples/calls.txt
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import emmserver.EMMServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexWifiInfo.EUExWifiInfo;
import org.sytavik.wbpalmstar.plugin.uexbroadlink.EUExBroadLink;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

@RunWith(RobolectricTestRunner.class)
public class PluginHost {
	/**
	 * Matches a whole call such as uexEMM.login('x'): group 1 is the plug-in name, group 2 the
	 * method and group 3 everything inside the outer parentheses. The semicolon at the end is
	 * optional.
	 */
	private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\);?");
	/**
	 * Matches one single-quoted argument in which a backslash escapes the next character. Text
	 * outside quotes is never picked up as an argument.
	 */
	private static final Pattern ARG = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'");
	public final Context context = RuntimeEnvironment.getApplication();
	public final WWidgetData widget = new WWidgetData();
	public final EBrowserView view = new EBrowserView(widget);
	private final Map<String, EUExBase> plugins = new HashMap<String, EUExBase>();

	/**
	 * Each plug-in is created once here and shares the one view whose calls list collects
	 * callbacks. Every later run reuses the same plug-ins, so state a plug-in keeps carries from
	 * one call to the next.
	 */
	public PluginHost() {
		widget.m_wgtType = 0;
		widget.m_appId = "demoApp";
		widget.m_ver = "1.0.0";
		widget.m_channelCode = "demoChannel";
		widget.m_widgetPath = context.getFilesDir() + "/widget/";
		plugins.put("uexWifiInfo", new EUExWifiInfo(context, view));
		plugins.put("uexBroadLink", new EUExBroadLink(context, view));
		plugins.put("uexEMM", new EUExEMM(context, view));
	}

	/** The EMM server stand-in, where widget_startup_report_host points. */
	public EMMServer startServer() throws Exception {
		// The server starts on the same configured host that AnalyticsAgent builds its report URL
		// from, so reports made during the calls reach it.
		return EMMServer.start(EUExUtil.getString("widget_startup_report_host"));
	}

	/** Runs one script call; returns its callbacks as await does. */
	public List<String> run(String line, int expected, long quietMillis) throws Exception {
		Matcher call = CALL.matcher(line.trim());
		if (!call.matches()) {
			throw new IllegalArgumentException("not a plug-in call: " + line);
		}
		List<String> args = new ArrayList<String>();
		Matcher arg = ARG.matcher(call.group(3));
		while (arg.find()) {
			// Removes each escaping backslash, so an escaped quote reaches the plug-in as a plain
			// quote.
			args.add(arg.group(1).replaceAll("\\\\(.)", "$1"));
		}
		// Only the three names put in the constructor resolve to a plug-in.
		EUExBase plugin = plugins.get(call.group(1));
		// The count is taken before the invoke, so callbacks the plug-in makes synchronously
		// inside the call are part of what is returned.
		int start = view.calls.size();
		// The method must take a single String[] or getMethod throws. The cast passes the array as
		// that one argument instead of spreading it as varargs.
		plugin.getClass().getMethod(call.group(2), String[].class)
				.invoke(plugin, (Object) args.toArray(new String[0]));
		return await(start, expected, quietMillis);
	}

	/**
	 * The callbacks since the start'th, once at least expected came and then none for
	 * quietMillis, or after ten seconds.
	 */
	public List<String> await(int start, int expected, long quietMillis) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		long lastChange = System.currentTimeMillis();
		// Each pass idles the main looper so posted callbacks run, then sleeps 20 ms. For example,
		// expected 1 with quietMillis 0 ends on the first pass that sees a new callback; expected
		// 0 with 1000 waits for a full second with nothing new.
		for (int seen = start; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (view.calls.size() != seen) {
				seen = view.calls.size();
				lastChange = System.currentTimeMillis();
			}
			if (seen - start >= expected && System.currentTimeMillis() - lastChange >= quietMillis) {
				break;
			}
		}
		return new ArrayList<String>(view.calls.subList(start, view.calls.size()));
	}

	/** The data of a callback name(opCode,dataType,'data'). */
	public static String data(String callback) {
		// For example, x.cb(0,0,'a'b') gives a'b, because the data runs from the first quote to
		// the last.
		return callback.substring(callback.indexOf('\'') + 1, callback.lastIndexOf('\''));
	}

	@Test
	public void main() throws Exception {
		EMMServer server = startServer();
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
				// A // line is skipped only when the slashes come first; an indented one is still
				// run.
				if (!line.trim().isEmpty() && !line.startsWith("//")) {
					System.out.println("> " + line);
					run(line, 0, 1000);
				}
			}
		} finally {
			server.stop();
		}
	}
}
