/*
 * EMMHttpClient sends every EMM request through one private request method. It does a GET when
 * there is no body and a POST otherwise, and returns the raw bytes or null. The public methods
 * choose the content type and body (JSON text, UTF-8 form fields or none) and turn the bytes into
 * UTF-8 text or a file. setCertificate loads a client certificate into a static socket factory
 * that later CA form posts use. It must run before such a post for the certificate to be
 * presented.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Requests to the EMM server. Each answer is the server's text, or null when it can't be
 * reached.
 */
public class EMMHttpClient {
	private static final String TAG = "EMMHttpClient";
	/** The client certificate of CA requests, set by setCertificate. */
	private static SSLSocketFactory sCaSocketFactory;

	public static String getGetData(String url, Context context, WWidgetData wData) {
		return text(request(url, null, null, false));
	}

	public static String sendPostData(String data, String url, Context context,
			WWidgetData wData) {
		// A null body is sent as an empty POST, never as a GET.
		return text(request(url, "application/json; charset=utf-8",
				data == null ? "" : data, false));
	}

	public static String sendPostDataByNameValuePair(String url,
			List<NameValuePair> nameValuePairs, Context context, WWidgetData wData,
			boolean isCaAuth) {
		// For example, userName ann and password p w are sent as userName=ann&password=p+w.
		return text(request(url, "application/x-www-form-urlencoded; charset=utf-8",
				URLEncodedUtils.format(nameValuePairs, StandardCharsets.UTF_8), isCaAuth));
	}

	/** Saves the answer to file; true when it came. */
	public static boolean getGetFileData(String url, Context context, WWidgetData wData,
			File file) {
		byte[] data = request(url, null, null, false);
		if (data == null) {
			return false;
		}
		// The file is opened only after the whole answer is in memory, so a failed request leaves
		// it untouched.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (Exception e) {
			LogUtils.oe("getGetFileData", e);
			return false;
		}
	}

	/** Makes the PKCS#12 file at the cert info's path the client certificate of CA requests. */
	public static void setCertificate(AppCanCertInfo certInfo) {
		String password = certInfo.getCertPassword();
		// A null password is treated as empty for both the store and its key.
		char[] secret = password == null ? new char[0] : password.toCharArray();
		try (InputStream in = new FileInputStream(certInfo.getCertPath())) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, secret);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(
					KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, secret);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), null, null);
			// The factory is replaced only after every step succeeds. On any failure, the earlier
			// factory, or none, stays in use.
			sCaSocketFactory = sslContext.getSocketFactory();
		} catch (Exception e) {
			LogUtils.oe("setCertificate", e);
		}
	}

	private static String text(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	/** GET when body is null, else POST of body; the answer's bytes, null on any failure. */
	private static byte[] request(String url, String contentType, String body,
			boolean isCaAuth) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The connection gets 10 s to connect and 20 s per read, so an unreachable server ends
			// in null instead of blocking the request thread.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// The client certificate is used only when asked for, already loaded and the URL is
			// HTTPS; otherwise the request goes out without it.
			if (isCaAuth && sCaSocketFactory != null && conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(sCaSocketFactory);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// A status of 400 or above makes getInputStream throw, so error answers also come back
			// as null.
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, n);
				}
				return bytes.toByteArray();
			}
		} catch (Exception e) {
			LogUtils.w(TAG, url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
