/*
 * EMMAgent turns each account call of the page into an EMMThread started with its own type number,
 * 0 to 12. Form calls go through post, which flattens the page's JSON into name-value pairs. login
 * and queryUserCertFile also pass the certificate info, and a few calls start get-data threads
 * with no fields. The parse helpers never throw on null, empty or bad JSON and yield empty results
 * instead. Access tokens that EMMThread saves are read and removed here in the auth preferences,
 * keyed by app id.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.DomainInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/** Turns the page's account calls into EMM server requests, each on its own EMMThread. */
public class EMMAgent {
	private static final String TAG = "EMMAgent";
	private static EMMAgent sInstance;

	/**
	 * The instance is created lazily under the class lock, so concurrent first calls share one
	 * instance.
	 */
	public static synchronized EMMAgent getInstance() {
		if (sInstance == null) {
			sInstance = new EMMAgent();
		}
		return sInstance;
	}

	/**
	 * Only the user name is kept. parseLoginInfoJson sets this private field directly, and it is
	 * null when the key is absent.
	 */
	public static class LoginInfo {
		private String userName;

		public String getUserName() {
			return userName;
		}
	}

	/** Sends the startup data of the widget (type 0). */
	public void initialWithAppKey(String appKey, WWidgetData wData, Context context) {
		JSONObject data = new JSONObject();
		try {
			data.put("appId", wData.m_appId).put("appKey", appKey)
					.put("version", wData.m_ver).put("channelCode", wData.m_channelCode);
		} catch (JSONException e) {
			LogUtils.oe("initialWithAppKey", e);
		}
		// Type 0 carries a JSON body rather than form fields and is started without a handler.
		EMMThread.getPostDataThread(context, null, wData, 0, data.toString()).start();
	}

	public void getLoginProperty(WWidgetData wData, EUExEMM.EMMHandler handler, Context context) {
		EMMThread.getGetDataThread(context, handler, wData, 1).start();
	}

	public void regist(String info, WWidgetData wData, EUExEMM.EMMHandler handler, Context context) {
		post(info, wData, handler, context, 2);
	}

	public void login(String info, WWidgetData wData, EUExEMM.EMMHandler handler, Context context,
			AppCanCertInfo certInfo) {
		// Type 3 is the only form post that also carries the certificate info.
		EMMThread.getPostNameValuePairsWithCertThread(context, handler, wData, 3,
				toNameValuePairs(info), certInfo).start();
	}

	public void ssoLogin(String info, WWidgetData wData, EUExEMM.EMMHandler handler, Context context) {
		post(info, wData, handler, context, 4);
	}

	public void bindUserRelation(String info, WWidgetData wData, EUExEMM.EMMHandler handler,
			Context context) {
		post(info, wData, handler, context, 5);
	}

	public void validateCode(String info, WWidgetData wData, EUExEMM.EMMHandler handler,
			Context context) {
		post(info, wData, handler, context, 6);
	}

	public void boundOtherInfo(String info, WWidgetData wData, EUExEMM.EMMHandler handler,
			Context context) {
		post(info, wData, handler, context, 7);
	}

	public void validateBindCode(String info, WWidgetData wData, EUExEMM.EMMHandler handler,
			Context context) {
		post(info, wData, handler, context, 8);
	}

	/** info may be null: the request then carries no fields. */
	public void logout(String info, WWidgetData wData, EUExEMM.EMMHandler handler, Context context) {
		post(info, wData, handler, context, 9);
	}

	public void getVerificationImage(WWidgetData wData, EUExEMM.EMMHandler handler, Context context) {
		EMMThread.getGetDataThread(context, handler, wData, 10).start();
	}

	public void changePassword(String info, WWidgetData wData, EUExEMM.EMMHandler handler,
			Context context) {
		post(info, wData, handler, context, 11);
	}

	public void queryUserCertFile(WWidgetData wData, EUExEMM.EMMHandler handler, Context context,
			AppCanCertInfo certInfo) {
		EMMThread.getGetCertDataThread(context, handler, wData, 12, certInfo).start();
	}

	private void post(String info, WWidgetData wData, EUExEMM.EMMHandler handler, Context context,
			int threadType) {
		EMMThread.getPostNameValuePairsThread(context, handler, wData, threadType,
				toNameValuePairs(info)).start();
	}

	/** One form field a key of the page's JSON; none when it is absent or not JSON. */
	private List<NameValuePair> toNameValuePairs(String info) {
		// For example, {"userName":"ann","password":"pw1"} gives userName=ann and password=pw1.
		// Values go through optString, so numbers and nested objects become their text.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		JSONObject json = parse(info);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			pairs.add(new BasicNameValuePair(key, json.optString(key)));
		}
		return pairs;
	}

	private JSONObject parse(String json) {
		// Null, empty and malformed input all give an empty object, so callers never need a null
		// check.
		if (!TextUtils.isEmpty(json)) {
			try {
				return new JSONObject(json);
			} catch (JSONException e) {
				LogUtils.w(TAG, "not JSON: " + json);
			}
		}
		return new JSONObject();
	}

	public AppCanCertInfo parseCertInfoJson(String certInfoJson) {
		JSONObject json = parse(certInfoJson);
		AppCanCertInfo certInfo = new AppCanCertInfo();
		certInfo.setIsCaAuth(json.optBoolean("isCaAuth"));
		// A null fallback leaves absent keys null rather than empty, and isCaAuth is false when
		// absent. certPath is never set here.
		certInfo.setUserName(json.optString("userName", null));
		certInfo.setDomainId(json.optString("domainId", null));
		certInfo.setCaUrl(json.optString("caUrl", null));
		certInfo.setCertPassword(json.optString("certPassword", null));
		return certInfo;
	}

	public LoginInfo parseLoginInfoJson(String loginInfoJson) {
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.userName = parse(loginInfoJson).optString("userName", null);
		return loginInfo;
	}

	/** The domains of the login property: {"info":{"domains":[{"domainId","domainName"}]}}. */
	public List<DomainInfo> parseDomainInfosJson(String loginProperty) {
		List<DomainInfo> domains = new ArrayList<DomainInfo>();
		// A missing info object or domains array gives an empty list.
		JSONObject info = parse(loginProperty).optJSONObject("info");
		JSONArray array = info == null ? null : info.optJSONArray("domains");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject domain = array.optJSONObject(i);
			domains.add(new DomainInfo(domain.optString("domainId"), domain.optString("domainName")));
		}
		return domains;
	}

	/** The id of the domain named after the last '@' of the login name; null when none is. */
	public String getDomainIdFromDomainName(String loginName, List<DomainInfo> domainInfos) {
		// Without an '@', lastIndexOf gives -1 and the whole name is compared. For example,
		// ann@corp matches a domain named CORP because case is ignored, and the first match wins.
		String domainName = loginName.substring(loginName.lastIndexOf('@') + 1);
		for (DomainInfo domain : domainInfos) {
			if (domainName.equalsIgnoreCase(domain.getDomainName())) {
				return domain.getDomainId();
			}
		}
		return null;
	}

	/** The access token saved for the app id, the current widget's when none is given. */
	public String getAccessTokenByAppId(String appId, WWidgetData wData, Context context) {
		// An app with no saved token gives "".
		return auth(context).getString(TextUtils.isEmpty(appId) ? wData.m_appId : appId, "");
	}

	public void removeAccessTokenByAppId(String appId, WWidgetData wData, Context context) {
		auth(context).edit().remove(TextUtils.isEmpty(appId) ? wData.m_appId : appId).commit();
	}

	/** The preferences where EMMThread saves the access tokens. */
	private SharedPreferences auth(Context context) {
		return context.getSharedPreferences("auth", Context.MODE_PRIVATE);
	}
}
