/*
 * Robolectric tests of the uexEMM plug-in's start report, its event and crash collection, its file
 * encryption and its widget info. Each test builds a fresh PluginHost and loopback EMMServer, and
 * @After stops the server. Calls go through host.run as script lines, and results are read back
 * from the callback strings and from the report bodies the server records. The crash test swaps
 * the JVM-wide default uncaught-exception handler and restores it in finally, so other tests keep
 * the handler they started with.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import emmserver.EMMServer;
import host.PluginHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EUExEMMReportTest {
	private final PluginHost host = new PluginHost();
	private final EMMServer server;

	public EUExEMMReportTest() throws Exception {
		server = host.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Returns the data of the first answer to a line that must give exactly one, whatever its
	 * callback name.
	 */
	private String callback(String line) throws Exception {
		return PluginHost.data(host.run(line, 1, 0).get(0));
	}

	/** The body of the last start report that carried events. */
	private JSONObject lastReport() {
		// Walks back from the newest recorded report. If no report carries events, the index
		// reaches -1 and get throws, which fails the test.
		for (int i = server.reports.size() - 1; ; i--) {
			if (server.reports.get(i).has("events")) {
				return server.reports.get(i);
			}
		}
	}

	@Test
	public void startReportKeepsTheAnswersValues() throws Exception {
		// A start report gives two callbacks in order: the patch-update notice, then the
		// completion with the server's answer.
		List<String> answers = host.run("uexEMM.widgetStartReport()", 2, 200);
		assertEquals("uexEMM.onWidgetPatchUpdate(0,1,'{\"version\":\"1.0.1\",\"size\":2048}')", answers.get(0));
		assertTrue(answers.get(1), answers.get(1).startsWith("uexEMM.onStartReportComplete(0,1,"));
		JSONObject info = new JSONObject(PluginHost.data(answers.get(1))).getJSONObject("info");
		// After the report, the plug-in's getters return the values taken from that answer:
		// appParam, the disabled plug-ins and windows, and the whole result.
		assertEquals(info.getString("appParam"), callback("uexEMM.updateParams()"));
		assertEquals("[\"uexCamera\"]", callback("uexEMM.getDisablePlugins()"));
		assertEquals("[\"settings\"]", callback("uexEMM.getDisableWindows()"));
		assertEquals(PluginHost.data(answers.get(1)), callback("uexEMM.getWidgetReportResult()"));
		assertEquals("demoApp", lastReport().getString("appId"));
		// The report is posted under a path ending in the plug-in's soft token.
		assertTrue(server.paths.contains("/widgetStartup/postData/" + callback("uexEMM.getSoftToken()")));
	}

	@Test
	public void noServerCompletesTheReportWithFailure() throws Exception {
		server.stop();
		// Without a server, completion comes with opCode 1 and a status of fail.
		assertTrue(host.run("uexEMM.widgetStartReport()", 1, 0).get(0)
				.startsWith("uexEMM.onStartReportComplete(1,1,'{\"status\":\"fail\""));
	}

	@Test
	public void reportCarriesEventsOnceAndTheCrashWhileErrorReportIsOn() throws Exception {
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler recorder = (thread, e) -> handedOn.add(e);
		// The recorder is installed before error reporting is turned on, so the plug-in's handler
		// has it to hand crashes on to.
		Thread.setDefaultUncaughtExceptionHandler(recorder);
		try {
			host.run("uexEMM.setErrorReport('1')", 0, 0);
			RuntimeException crash = new RuntimeException("boom");
			// Calls the plug-in's handler directly rather than crashing a thread; it must pass the
			// same exception to the recorder exactly once.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(List.of(crash), handedOn);
			host.run("uexEMM.setEvent('open','{\"page\":\"home\"}')", 0, 0);
			host.run("uexEMM.beginEvent('load','k1')", 0, 0);
			host.run("uexEMM.endEvent('load','k1')", 0, 0);
			// An endEvent with no matching beginEvent adds no event, so the report holds two: the
			// setEvent and the load pair.
			host.run("uexEMM.endEvent('never','k1')", 0, 0);
			host.run("uexEMM.widgetStartReport()", 2, 200);
			JSONObject report = lastReport();
			assertTrue(report.getString("crash"), report.getString("crash").contains("boom"));
			JSONArray events = report.getJSONArray("events");
			assertEquals(2, events.length());
			assertEquals("home", events.getJSONObject(0).getJSONObject("attrs").getString("page"));
			assertEquals("k1", events.getJSONObject(1).getString("keyword"));
			assertTrue(events.getJSONObject(1).getLong("duration") >= 0);
			// Turning error reporting off must put the recorder back as the default handler.
			host.run("uexEMM.setErrorReport('0')", 0, 0);
			assertEquals(recorder, Thread.getDefaultUncaughtExceptionHandler());
			host.run("uexEMM.widgetStartReport()", 2, 200);
			// Events already sent are not sent again, and the crash is gone, so the next report
			// has an empty event list and no crash field.
			assertEquals(0, lastReport().getJSONArray("events").length());
			assertFalse(lastReport().has("crash"));
		} finally {
			// Restores the JVM-wide handler even if an assertion failed.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void encryptedFileDecryptsToAnotherPathAndInPlace() throws Exception {
		File plain = new File(host.widget.m_widgetPath, "note.txt");
		plain.getParentFile().mkdirs();
		Files.write(plain.toPath(), "secret text".getBytes());
		// Encryption works in place and answers with the real path.
		assertEquals(plain.getPath(), callback("uexEMM.fileEncrypt('wgt://note.txt')"));
		assertNotEquals("secret text", new String(Files.readAllBytes(plain.toPath())));
		File copy = new File(plain.getParent(), "copy.txt");
		assertEquals(copy.getPath(), callback("uexEMM.fileDecrypt('wgt://note.txt','" + copy + "')"));
		assertEquals("secret text", new String(Files.readAllBytes(copy.toPath())));
		// Decryption also accepts a plain absolute path, and the target may be the source itself.
		assertEquals(plain.getPath(), callback("uexEMM.fileDecrypt('" + plain + "','" + plain + "')"));
		assertEquals("secret text", new String(Files.readAllBytes(plain.toPath())));
	}

	@Test
	public void fileJobsFailWithEmptyPath() throws Exception {
		File plain = new File(host.context.getFilesDir(), "plain.txt");
		Files.write(plain.toPath(), "not encrypted".getBytes());
		assertEquals("", callback("uexEMM.fileDecrypt('" + plain + "','" + plain + ".out')"));
		assertEquals("", callback("uexEMM.fileEncrypt('files/plain.txt')"));
		assertEquals("", callback("uexEMM.fileEncrypt('/no/such/file')"));
	}

	@Test
	public void widgetInfoNamesTheCurrentWidget() throws Exception {
		// The widget's appId, channel code and version, as JSON.
		assertEquals("{\"appId\":\"demoApp\",\"channelCode\":\"demoChannel\",\"version\":\"1.0.0\"}",
				callback("uexEMM.getWidgetInfo()"));
	}
}
