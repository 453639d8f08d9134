/*
 * Plain stand-in of the EMM (mobile management) server, not the server: plain http on loopback,
 * state in memory, the login form, the fields each request needs and the start report's answer
 * from stubs/emm-server.json. Answers are {"status":"ok"|"fail","info":...}.
 */
package emmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMMServer implements HttpHandler {
	/** Each request's path, in order. */
	public final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
	/** Each start report's body, in order. */
	public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final Map<String, String> passwords = new HashMap<String, String>();
	/** The last verification code by soft token. */
	private final Map<String, String> codes = new HashMap<String, String>();
	private final JSONObject settings;
	private final HttpServer server;

	/** Listens at the host and port of hostUrl, e.g. http://127.0.0.1:38480. */
	public static EMMServer start(String hostUrl) throws IOException, JSONException {
		URI uri = URI.create(hostUrl);
		return new EMMServer(new InetSocketAddress(uri.getHost(), uri.getPort()));
	}

	private EMMServer(InetSocketAddress address) throws IOException, JSONException {
		settings = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "emm-server.json")),
				StandardCharsets.UTF_8));
		server = HttpServer.create(address, 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		paths.add(path);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String[] segments = path.split("/");
		byte[] answer;
		try {
			if (path.endsWith("/form")) {
				answer = json("ok", settings.get("form"));
			} else if (path.equals("/validateCode/getValidateCode")) {
				String code = String.format("%04d", new Random().nextInt(10000));
				codes.put(fields(exchange.getRequestURI().getRawQuery()).get("softToken"), code);
				answer = ("VERIFY CODE " + code).getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/queryUserCertFile/") && segments.length == 4) {
				answer = passwords.containsKey(segments[2]) && isDomain(segments[3])
						? json("ok", "http://" + exchange.getRequestHeaders().getFirst("Host")
								+ "/cert/" + segments[2])
						: json("fail", "no certificate for this user and domain");
			} else if (path.startsWith("/cert/")) {
				answer = passwords.containsKey(segments[2])
						? ("certificate of " + segments[2]).getBytes(StandardCharsets.UTF_8) : null;
			} else if (path.startsWith("/widgetStartup/postData/")) {
				reports.add(new JSONObject(body));
				answer = json("ok", settings.get("report"));
			} else {
				String action = segments[segments.length > 2 ? segments.length - 2 : segments.length - 1];
				answer = account(action, segments[segments.length - 1], fields(body));
			}
		} catch (JSONException e) {
			answer = null;
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (answer != null) {
				out.write(answer);
			}
		}
	}

	/** The account requests; null for one that the settings don't name. */
	private byte[] account(String action, String softToken, Map<String, String> fields)
			throws JSONException {
		JSONArray needed = settings.getJSONObject("fields").optJSONArray(action);
		if (needed == null) {
			return null;
		}
		for (int i = 0; i < needed.length(); i++) {
			if (!fields.containsKey(needed.getString(i)) || fields.get(needed.getString(i)).isEmpty()) {
				return json("fail", "missing " + needed.getString(i));
			}
		}
		String userName = fields.get("userName");
		switch (action) {
		case "registe":
			if (passwords.containsKey(userName)) {
				return json("fail", "user exists");
			}
			passwords.put(userName, fields.get("password"));
			return withToken(userName);
		case "login":
			return fields.get("password").equals(passwords.get(userName)) ? withToken(userName)
					: json("fail", "wrong user name or password");
		case "changePassword":
			if (!fields.get("oldPassword").equals(passwords.get(userName))) {
				return json("fail", "wrong password");
			}
			passwords.put(userName, fields.get("newPassword"));
			return json("ok", "password changed");
		case "validateCode":
			return fields.get("code").equals(codes.get(softToken)) ? json("ok", "code valid")
					: json("fail", "wrong code");
		case "ssoLogin":
		case "bindUserRelation":
			return withToken(userName);
		default:
			return json("ok", new JSONObject(fields));
		}
	}

	private byte[] withToken(String userName) throws JSONException {
		return json("ok", new JSONObject().put("userName", userName)
				.put("accessToken", UUID.randomUUID().toString()));
	}

	private boolean isDomain(String domainId) throws JSONException {
		JSONArray domains = settings.getJSONObject("form").getJSONArray("domains");
		for (int i = 0; i < domains.length(); i++) {
			if (domains.getJSONObject(i).getString("domainId").equals(domainId)) {
				return true;
			}
		}
		return false;
	}

	private static byte[] json(String status, Object info) throws JSONException {
		return new JSONObject().put("status", status).put("info", info).toString()
				.getBytes(StandardCharsets.UTF_8);
	}

	/** The fields of a form body or query string. */
	private static Map<String, String> fields(String form) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
