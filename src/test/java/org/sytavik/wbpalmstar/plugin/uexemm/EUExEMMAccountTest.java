/*
 * Robolectric tests that drive the uexEMM plug-in's account calls through PluginHost as script
 * lines and check the script callbacks that come back, against the loopback EMMServer. JUnit
 * builds a new instance for each test, so each test gets its own host and a freshly started server
 * whose accounts, tokens and recorded paths start empty; @After stops it. The call helper expects
 * exactly one callback per line and parses its data as JSON. Several tests depend on call order
 * because the server keeps state: a user must be registered before a login, a certificate query or
 * a password change can succeed.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import emmserver.EMMServer;
import host.PluginHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMUtility;

@RunWith(RobolectricTestRunner.class)
public class EUExEMMAccountTest {
	/**
	 * The one account these tests use; the same JSON serves both regist and login, so the login
	 * password matches the one just registered.
	 */
	private static final String ANN = "{\"userName\":\"ann@corp.example\",\"password\":\"pw1\"}";
	private final PluginHost host = new PluginHost();
	private final EMMServer server;

	public EUExEMMAccountTest() throws Exception {
		// Runs once per test, because JUnit builds a new instance for each test method.
		server = host.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The one callback of the call, checked by name; its data as JSON. */
	private JSONObject call(String line, String callback) throws Exception {
		// Fails unless the line yields exactly one callback; the message names the line, so a
		// failing row is easy to find.
		List<String> answers = host.run(line, 1, 100);
		assertEquals(line, 1, answers.size());
		// The answer must be the named callback with opCode 0 and dataType 1, for example
		// uexEMM.cbLogin(0,1,'{...}').
		assertTrue(answers.get(0), answers.get(0).startsWith("uexEMM." + callback + "(0,1,'"));
		return new JSONObject(PluginHost.data(answers.get(0)));
	}

	@Test
	public void accountJobsAnswerInTheirCallbacks() throws Exception {
		// Each row holds the call, the expected callback and the expected status. Order matters:
		// ann is registered before the login, the certificate query and the password change, all
		// of which need a known user on the server. The second regist gives only a userName and is
		// expected to fail. validateCode with "none" is expected to fail, since no code has been
		// fetched yet.
		String[][] rows = {
			{"getLoginProperty()", "cbGetLoginProperty", "ok"},
			{"regist('" + ANN + "')", "cbRegist", "ok"},
			{"regist('{\"userName\":\"bob\"}')", "cbRegist", "fail"},
			{"login('" + ANN + "')", "cbLogin", "ok"},
			{"queryUserCertFile('{\"userName\":\"ann@corp.example\",\"domainId\":\"d1\"}')",
				"cbQueryUserCertFile", "ok"},
			{"changePassword('{\"userName\":\"ann@corp.example\",\"oldPassword\":\"pw1\","
				+ "\"newPassword\":\"pw2\"}')", "cbChangePassword", "ok"},
			{"ssoLogin('{\"userName\":\"ann\",\"ticket\":\"t1\"}')", "cbSsoLogin", "ok"},
			{"bindUserRelation('{\"userName\":\"ann\",\"userId\":\"u1\"}')", "cbBindUserRelation", "ok"},
			{"boundOtherInfo('{\"userName\":\"ann\",\"phone\":\"555\"}')", "cbBoundOtherInfo", "ok"},
			{"validateBindCode('{\"phone\":\"555\",\"bindCode\":\"77\"}')", "cbValidateBindCode", "ok"},
			{"validateCode('{\"code\":\"none\"}')", "cbValidateCode", "fail"},
			{"logout()", "cbLogout", "ok"},
		};
		for (String[] row : rows) {
			assertEquals(row[0], row[2], call("uexEMM." + row[0], row[1]).getString("status"));
		}
		// The server answers the image request with the text "VERIFY CODE dddd" and keeps that
		// code under the caller's soft token. The plug-in stores the answer in the file at
		// imagePath.
		JSONObject image = call("uexEMM.getVerificationImage()", "cbGetVerificationImage");
		String text = new String(Files.readAllBytes(new File(
				image.getJSONObject("info").getString("imagePath")).toPath()));
		// The code is zero-padded to four digits, so the last four characters are always the whole
		// code (for example "VERIFY CODE 0042" gives "0042").
		String code = text.substring(text.length() - 4);
		assertEquals("ok", call("uexEMM.validateCode('{\"code\":\"" + code + "\"}')",
				"cbValidateCode").getString("status"));
	}

	@Test
	public void tokenIsSavedKeptOnFailedLoginAndRemoved() throws Exception {
		call("uexEMM.regist('" + ANN + "')", "cbRegist");
		// A successful login answers info.accessToken with a fresh UUID from the server.
		String token = call("uexEMM.login('" + ANN + "')", "cbLogin")
				.getJSONObject("info").getString("accessToken");
		assertEquals("fail", call("uexEMM.login('{\"userName\":\"ann@corp.example\","
				+ "\"password\":\"bad\"}')", "cbLogin").getString("status"));
		// getAccessToken answers with dataType 0 and plain data rather than JSON, so host.run is
		// used here instead of call. Getting the first token back shows that the failed login did
		// not overwrite it.
		assertEquals("uexEMM.cbGetAccessToken(0,0,'" + token + "')",
				host.run("uexEMM.getAccessToken()", 1, 0).get(0));
		// No callback is expected; demoApp is the widget's appId.
		host.run("uexEMM.removeAccessToken('demoApp')", 0, 0);
		assertEquals("uexEMM.cbGetAccessToken(0,0,'')", host.run("uexEMM.getAccessToken()", 1, 0).get(0));
	}

	@Test
	public void noServerGivesConnectionFailure() throws Exception {
		// Stopped before any call, so every request fails to connect; @After then stops the server
		// a second time.
		server.stop();
		// With no server, the login property answers with empty data.
		assertEquals("uexEMM.cbGetLoginProperty(0,1,'')", host.run("uexEMM.getLoginProperty()", 1, 0).get(0));
		// A failed connection is reported in info as the plug-in's fixed connection-failure
		// message, not as a server status.
		assertEquals("无法连接至服务器，请检查网络", call("uexEMM.login('" + ANN + "')", "cbLogin").getString("info"));
	}

	@Test
	public void caLoginWithNoUserIsAParameterError() throws Exception {
		// With isCaAuth set and no userName, login answers with the parameter-error message.
		JSONObject answer = call("uexEMM.login('{\"password\":\"pw1\"}','{\"isCaAuth\":true}')", "cbLogin");
		assertEquals("参数错误", answer.getString("info"));
	}

	@Test
	public void caLoginFetchesTheCertificateThenLogsInAtItsCaUrl() throws Exception {
		// Called first only so that /demoApp/form heads the recorded paths.
		call("uexEMM.getLoginProperty()", "cbGetLoginProperty");
		call("uexEMM.regist('" + ANN + "')", "cbRegist");
		// The CA URL points at the same stub server under /ca. The server reads the path's
		// second-to-last segment as the action ("login") and its last segment as the soft token.
		String caUrl = EUExUtil.getString("widget_startup_report_host") + "/ca";
		assertEquals("ok", call("uexEMM.login('" + ANN + "','{\"isCaAuth\":true,\"caUrl\":\""
				+ caUrl + "\"}')", "cbLogin").getString("status"));
		String softToken = EMMUtility.getSoftToken(host.context, host.widget.m_appkey, "app");
		// The CA login order: the form, the registration, the certificate lookup for ann in domain
		// d1, the certificate download, then the login at caUrl with the soft token.
		assertEquals(List.of("/demoApp/form", "/registe", "/queryUserCertFile/ann@corp.example/d1",
				"/cert/ann@corp.example", "/ca/login/" + softToken), server.paths);
		// The saved certificate's file path is stored in the "cert_infor" preferences under the
		// MD5 of the user name.
		String certPath = host.context.getSharedPreferences("cert_infor", Context.MODE_PRIVATE)
				.getString(EMMUtility.getMD5Code("ann@corp.example"), "");
		assertEquals("certificate of ann@corp.example",
				new String(Files.readAllBytes(new File(certPath).toPath())));
	}
}
