/*
 * Bridges script calls from a web view to the EMM agent, the analytics agent and file encryption,
 * and returns every result to script through a single Handler. Each public method takes the script
 * arguments as a String array and checks how many there are. It then either starts an EMMAgent
 * request that answers later through cbHandler, or reads SharedPreferences or widget data itself
 * and posts the value through send2Callback. EMMHandler turns each numeric message code into one
 * named script callback, and replaces empty network results with a failure JSON. A
 * CA-authenticated login may first query for a certificate, and the code-21 reply resumes the
 * login from state saved in fields.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.FileEncryption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EUExEMM extends EUExBase implements EMMConsts {

	/**
	 * Script callback names used by EMMHandler.handleMessage, each tied to exactly one message
	 * code there, for example CB_login to 3 and CB_queryUserCertFile to 21.
	 */
	private static final String CB_getVerificationImage = "uexEMM.cbGetVerificationImage";
	private static final String ON_StartReportComplete = "uexEMM.onStartReportComplete";
	private static final String CB_logout = "uexEMM.cbLogout";
	private static final String CB_boundOtherInfo = "uexEMM.cbBoundOtherInfo";
	private static final String CB_validateBindCode = "uexEMM.cbValidateBindCode";
	private static final String CB_bindUserRelation = "uexEMM.cbBindUserRelation";
	private static final String CB_validateCode = "uexEMM.cbValidateCode";
	private static final String CB_ssoLogin = "uexEMM.cbSsoLogin";
	private static final String CB_regist = "uexEMM.cbRegist";
	private static final String CB_login = "uexEMM.cbLogin";
	private static final String CB_getLoginProperty = "uexEMM.cbGetLoginProperty";
	private static final String CB_updateParams = "uexEMM.cbUpdateParams";
	private static final String CB_getAccessToken = "uexEMM.cbGetAccessToken";
	private static final String CB_getDisablePlugins = "uexEMM.cbGetDisablePlugins";
	private static final String CB_getDisableWindows = "uexEMM.cbGetDisableWindows";
	private static final String CB_changePassword = "uexEMM.cbChangePassword";
	private static final String CB_getWidgetInfo = "uexEMM.cbGetWidgetInfo";
	private static final String CB_reportResult = "uexEMM.cbGetWidgetReportResult";
	private static final String CB_getSoftToken = "uexEMM.cbGetSoftToken";
	private static final String CB_fileEncrypt = "uexEMM.cbFileEncrypt";
	private static final String CB_fileDecrypt = "uexEMM.cbFileDecrypt";
	private static final String ON_widgetPatchUpdate = "uexEMM.onWidgetPatchUpdate";
	private static final String CB_queryUserCertFile = "uexEMM.cbQueryUserCertFile";
	public static boolean startedReport = false;

	public static final String TAG = "uexEMM";

	/**
	 * Set from the code-1 reply of getLoginProperty, and null until that reply arrives; login
	 * parses it for the domain list when a CA login has no domain id.
	 */
	private String mLoginProperty;
	private WWidgetData mCurWData;
	private EMMAgent mAgent;
	/**
	 * SharedPreferences file read by updateParams, getDisablePlugins and getDisableWindows; the
	 * main widget (type 0) uses the plain name, and other widgets append their app id so each
	 * reads its own store.
	 */
	private String mSPName;

	/**
	 * Pending-login state, set together when login must fetch a certificate first; the code-21
	 * branch of handleMessage clears isLoggingIn and resumes login with the two saved values.
	 */
	private boolean isLoggingIn = false;
	private AppCanCertInfo mTempCertInfo = null;
	private String mTempLoginInfo = null;

	public EUExEMM(Context context, EBrowserView inParent) {
		super(context, inParent);
		mAgent = EMMAgent.getInstance();
		mCurWData = inParent.getCurrentWidget();
		// Registers this instance with the analytics agent singleton, so the most recently created
		// plugin is the one it holds.
		AnalyticsAgent.getInstance().setEUExEMMInstance(this);
		// For the main widget the app key is read from a resource string and decoded onto the
		// widget data, which getSoftToken later reads; sub widgets keep the m_appkey they already
		// have.
		if(mCurWData.m_wgtType == 0){
			String appKey = EUExUtil.getString("appkey");
			mCurWData.m_appkey = EMMUtility.decodeStr(appKey);
			mSPName = "saveData";
		}else{
			mSPName = "saveData" + mCurWData.m_appId;
		}
	}

	/**
	 * 获取登录配置信息
	 * 
	 * @param params
	 */
	public void getLoginProperty(String[] params) {
		LogUtils.i(TAG, "getLoginProperty");
		// The reply arrives as code 1, and the handler caches it in mLoginProperty before
		// forwarding it, so this must have completed before a CA login that has to look up a
		// domain.
		mAgent.getLoginProperty(mCurWData, cbHandler, mContext);
	}

	/**
	 * 注册
	 * 
	 * @param params
	 */
	public void regist(String[] params) {
		// With no argument the call is ignored and no callback ever fires; the other
		// single-argument methods below follow the same rule.
		if (params.length > 0) {
			String registInfo = params[0];
			LogUtils.i(TAG, "Regist " + registInfo);
			mAgent.regist(registInfo, mCurWData, cbHandler, mContext);
		}
	}

	/**
	 * 查询用户证书
	 * 
	 * @param params
	 */
	public void queryUserCertFile(String[] params) {
		LogUtils.i(TAG, "into  queryUserCertFile");
		if (params.length >= 1) {
			String certInfo = params[0];
			LogUtils.i(TAG, "Login " + certInfo);
			// The reply comes back as code 21, which reaches CB_queryUserCertFile only when no
			// login is waiting on it.
			AppCanCertInfo mCertInfo = mAgent.parseCertInfoJson(certInfo);
			mAgent.queryUserCertFile(mCurWData, cbHandler, mContext, mCertInfo);
		}
	}
	/**
	 * 根据登录名获取本地保存的证书路径
	 * 
	 * @param loginName
	 */
	private String getCertPathByLoginName(String loginName){
		String path = "";
		// Saved certificate paths are keyed by the MD5 of the login name in the "cert_infor"
		// preferences; an empty result means no certificate is stored yet.
		String nameMD5 = EMMUtility.getMD5Code(loginName);
		SharedPreferences mSP = mContext.getSharedPreferences("cert_infor",
				Context.MODE_PRIVATE);
		path = mSP.getString(nameMD5, "");
		return path;
	}
	/**
	 * 登录
	 * 
	 * @param params
	 */
	public void login(String[] params) {
		// A single argument logs in straight away with an empty AppCanCertInfo; a second argument
		// carrying CA auth either reuses a stored certificate path or fetches a certificate before
		// logging in.
		if (params.length > 0) {
			boolean flg = true;
			String loginInfoStr = params[0];
			AppCanCertInfo certInfo = new AppCanCertInfo();
			JSONObject json = new JSONObject();
			// Certificate handling runs only for exactly two arguments; with three or more the
			// extras are ignored and the login goes ahead without it.
			if ( 2 == params.length) {
				String certInfoStr = params[1];
				certInfo = mAgent.parseCertInfoJson(certInfoStr);
				EMMAgent.LoginInfo mLoginInfo = mAgent.parseLoginInfoJson(loginInfoStr);
				try {
					if (certInfo.getIsCaAuth()) {
						String userName =  certInfo.getUserName();
						// The user name comes from the certificate info first and falls back to
						// the login info; if both are empty, the failure path below is taken.
						if(TextUtils.isEmpty(userName)){
							userName = mLoginInfo.getUserName();
						}
						if(TextUtils.isEmpty(userName)){
							throw new Exception("Wrong Cert Params");
						}
						certInfo.setUserName(userName);
						String path = getCertPathByLoginName(userName);
						if (TextUtils.isEmpty(path)) {
							String domainId = certInfo.getDomainId();
							// Without a domain id, the id is resolved by matching the login name
							// against the domains parsed from mLoginProperty; a null match is
							// treated as a parameter error.
							if(TextUtils.isEmpty(domainId)){
								String loginName = certInfo.getUserName();
								List<DomainInfo> domainInfoList = mAgent.parseDomainInfosJson(mLoginProperty);
								domainId = mAgent.getDomainIdFromDomainName(loginName, domainInfoList);
								if(domainId == null){
									throw new Exception("Wrong Cert Params");
								}else {
									certInfo.setDomainId(domainId);
								}
							}
							// The state is saved and the method returns without logging in; case
							// 21 of the handler performs the login once the certificate query
							// replies.
							isLoggingIn = true;
							mTempCertInfo = certInfo;
							mTempLoginInfo = loginInfoStr;
							mAgent.queryUserCertFile(mCurWData, cbHandler, mContext, certInfo);
							return;
						} else {
							// A stored certificate is installed on EMMHttpClient before
							// mAgent.login runs, so the login request can use it.
							certInfo.setCertPath(path);
							EMMHttpClient.setCertificate(certInfo);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.oe("login", e);
					flg = false;
					try {
						json.put("status", "fail");
						json.put("info", "参数错误");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}

			LogUtils.i(TAG, "Login " + loginInfoStr);
			if(flg){
				mAgent.login(loginInfoStr, mCurWData, cbHandler, mContext, certInfo);
			}else {
				// Code 3 routes to CB_login, so script gets the parameter error through the same
				// callback as a server reply; the result is not empty, so send2Callback leaves it
				// unchanged.
				cbHandler.send2Callback(json.toString(), 3);
			}
		}
	}

	/**
	 * 修改密码
	 * 
	 * @param params
	 */
	public void changePassword(String[] params) {
		if (params.length > 0) {
			String changePasswordInfo = params[0];
			LogUtils.i(TAG, "Login " + changePasswordInfo);
			mAgent.changePassword(changePasswordInfo, mCurWData, cbHandler,
					mContext);
		}
	}

	/**
	 * 登录(SSO)
	 * 
	 * @param params
	 */
	public void ssoLogin(String[] params) {
		if (params.length > 0) {
			String ssoLoginInfo = params[0];
			LogUtils.i(TAG, "ssoLogin " + ssoLoginInfo);
			mAgent.ssoLogin(ssoLoginInfo, mCurWData, cbHandler, mContext);
		}
	}

	/**
	 * 关联用户ID
	 * 
	 * @param params
	 */
	public void bindUserRelation(String[] params) {
		if (params.length > 0) {
			String bindInfo = params[0];
			LogUtils.i(TAG, "bindUserRelation " + bindInfo);
			mAgent.bindUserRelation(bindInfo, mCurWData, cbHandler, mContext);
		}
	}

	/**
	 * 验证验证码
	 * 
	 * @param params
	 */
	public void validateCode(String[] params) {
		if (params.length > 0) {
			String validateInfo = params[0];
			LogUtils.i(TAG, "validateCode " + validateInfo);
			mAgent.validateCode(validateInfo, mCurWData, cbHandler, mContext);
		}
	}

	/**
	 * 验证绑定验证码
	 * 
	 * @param params
	 */
	public void validateBindCode(String[] params) {
		if (params.length > 0) {
			String bindValidateInfo = params[0];
			LogUtils.i(TAG, "validateBindCode " + bindValidateInfo);
			mAgent.validateBindCode(bindValidateInfo, mCurWData, cbHandler,
					mContext);
		}
	}

	/**
	 * 补充信息
	 * 
	 * @param params
	 */
	public void boundOtherInfo(String[] params) {
		if (params.length > 0) {
			String otherInfo = params[0];
			LogUtils.i(TAG, "boundOtherInfo " + otherInfo);
			mAgent.boundOtherInfo(otherInfo, mCurWData, cbHandler, mContext);
		}
	}

	/**
	 * 退出登录
	 * 
	 * @param params
	 */
	public void logout(String[] params) {
		LogUtils.i(TAG, "logout");
		try {
			if (params.length > 0) {
				String logoutInfo = params[0];
				LogUtils.i(TAG, "logout " + logoutInfo);
				// With no argument the agent is called with null logout info; exceptions are only
				// logged, so script gets no callback in that case.
				mAgent.logout(logoutInfo, mCurWData, cbHandler, mContext);
			} else {
				mAgent.logout(null, mCurWData, cbHandler, mContext);
			}
		} catch (Exception e) {
			LogUtils.oe("logout", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取验证码图片
	 */
	public void getVerificationImage(String[] params) {
		try {
			// The image reply arrives later as code 14 and goes to CB_getVerificationImage.
			mAgent.getVerificationImage(mCurWData, cbHandler, mContext);
		} catch (Exception e) {
			LogUtils.oe("getVerificationImage", e);
			e.printStackTrace();
		}
	}

	public void setEvent(String[] parm) {
		Log.i(TAG, "setEvent");
		// Takes one or two arguments, an event id and an optional JSON object of attributes; any
		// other count returns without doing anything, as does an empty event id.
		String inEventId = null;
		String inAttri = null;
		try {
			if (parm.length == 2) {
				inEventId = parm[0];
				inAttri = parm[1];
			} else if (parm.length == 1) {
				inEventId = parm[0];
			} else {
				return;
			}
			if (!TextUtils.isEmpty(inEventId)) {
				Map<String, String> inMap = new HashMap<String, String>();
				if (!TextUtils.isEmpty(inAttri)) {
					// Attribute values are read with getString; if the JSON is malformed the error
					// is logged and the event is still recorded, with only the entries added
					// before the failure.
					try {
						JSONObject json = new JSONObject(inAttri);
						Iterator<String> iterator = json.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							inMap.put(key, json.getString(key));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Events are recorded only while the view is attached to a browser window;
				// otherwise they are silently dropped.
				if (mBrwView.getBrowserWindow() != null) {
					AnalyticsAgent.setEvent(mCurWData.m_appId, inEventId, inMap);
				}
			}
		} catch (Exception e) {
			LogUtils.oe("setEvent", e);
			e.printStackTrace();
		}
	}

	public void beginEvent(String[] parm) {
		Log.i(TAG, "beginEvent");
		// Accepts one to three arguments in the order event id, keyword and attribute JSON;
		// missing trailing values stay null.
		String inEventId = null;
		String inKeyWord = null;
		String inAttri = null;
		try {
			if (parm.length == 3) {
				inEventId = parm[0];
				inKeyWord = parm[1];
				inAttri = parm[2];
			} else if (parm.length == 2) {
				inEventId = parm[0];
				inKeyWord = parm[1];
			} else if (parm.length == 1) {
				inEventId = parm[0];
			} else {
				return;
			}
			if (!TextUtils.isEmpty(inEventId)) {
				Map<String, String> inMap = new HashMap<String, String>();
				if (!TextUtils.isEmpty(inAttri)) {
					try {

						JSONObject json = new JSONObject(inAttri);
						Iterator<String> iterator = json.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							inMap.put(key, json.getString(key));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (mBrwView.getBrowserWindow() != null) {
					AnalyticsAgent.beginEvent(mCurWData.m_appId, inEventId,
							inKeyWord, inMap);
				}
			}
		} catch (Exception e) {
			LogUtils.oe("beginEvent", e);
			e.printStackTrace();
		}
	}

	public void endEvent(String[] parm) {
		Log.i(TAG, "endEvent");
		// Accepts one or two arguments, an event id and an optional keyword, which is passed on as
		// null when absent.
		String inEventId = null;
		String inKeyWord = null;
		try {

			if (parm.length == 2) {
				inEventId = parm[0];
				inKeyWord = parm[1];
			} else if (parm.length == 1) {
				inEventId = parm[0];
			} else {
				return;
			}
			if (!TextUtils.isEmpty(inEventId)) {
				if (mBrwView.getBrowserWindow() != null) {
					AnalyticsAgent.endEvent(mCurWData.m_appId, inEventId,
							inKeyWord);
				}
			}
		} catch (Exception e) {
			LogUtils.oe("endEvent", e);
			e.printStackTrace();
		}
	}

	public void updateParams(String[] parm) {
		SharedPreferences mSP = mContext.getSharedPreferences(mSPName,
				Context.MODE_PRIVATE);
		// Returns the stored "appParam" value as code 10; that code is not treated as a network
		// result, so an empty string reaches script unchanged.
		String result = mSP.getString("appParam", "");
		cbHandler.send2Callback(result, 10);
	}

	public void getAccessToken(String[] parm) {
		// With no argument the app id passed to the agent is null; the token comes back
		// synchronously on code 11 without any error substitution.
		String appId = null;
		if (parm.length > 0) {
			appId = parm[0];
		}
		String accessToken = mAgent.getAccessTokenByAppId(appId, mCurWData,
				mContext);
		cbHandler.send2Callback(accessToken, 11);
	}

	public void removeAccessToken(String[] parm) {
		String appId = null;
		if (parm.length > 0) {
			appId = parm[0];
		}
		// Removes the token and sends no callback.
		mAgent.removeAccessTokenByAppId(appId, mCurWData, mContext);
	}

	public void getDisablePlugins(String[] parm) {
		SharedPreferences mSP = mContext.getSharedPreferences(mSPName,
				Context.MODE_PRIVATE);
		// Follows the same pattern as updateParams, using the "disablePlugins" key on code 12;
		// getDisableWindows below uses the "disableWindows" key on code 13.
		String result = mSP.getString("disablePlugins", "");
		cbHandler
				.send2Callback(result, 12);
	}

	public void getDisableWindows(String[] parm) {
		SharedPreferences mSP = mContext.getSharedPreferences(mSPName,
				Context.MODE_PRIVATE);
		String result = mSP.getString("disableWindows", "");
		cbHandler.send2Callback(result, 13);
	}

	public void setErrorReport(String[] parm) {
		// Needs exactly one argument; "1" enables error reporting and any other value disables it,
		// and nothing changes while the view has no browser window.
		if(parm.length != 1) {
			LogUtils.e(TAG, "setErrorReport paramsError");
			return;
		}
		if (mBrwView.getBrowserWindow() != null) {
			if("1".equals(parm[0])) {
				AnalyticsAgent.setErrorReport(true);
			}else {
				AnalyticsAgent.setErrorReport(false);
			}
		}
	}

	public void getWidgetInfo(String[] parm) {
		LogUtils.i(TAG, "getWidgetInfo");
		try {
			String appId = mCurWData.m_appId;
			String channelCode = mCurWData.m_channelCode;
			String version = mCurWData.m_ver;
			// Builds a JSON object with appId, channelCode and version taken from the current
			// widget, and sends it as code 17.
			String widgetInfo = new JSONStringer()
				.object()
				.key("appId")
				.value(appId)
				.key("channelCode")
				.value(channelCode)
				.key("version")
				.value(version)
				.endObject().toString();
			cbHandler.send2Callback(widgetInfo, 17);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getWidgetReportResult(String[] parm) {
		LogUtils.i(TAG, "getWidgetReportResult");
		try {
			// The report result is sent as code 0, which goes to CB_reportResult and is never
			// replaced by the network error text.
			String widgetReportResult = AnalyticsUtility.getWidgetReportResult(mContext, mCurWData);
			cbHandler.send2Callback(widgetReportResult, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A Handler created by a field initializer, so it is bound to the Looper of the thread that
	 * builds the plugin; the background tasks below post to it and handleMessage runs on that
	 * thread.
	 */
	public class EMMHandler extends Handler {
		public void send2Callback(String result, int what) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.obj = result;
			
			// Only network codes with an empty result are rewritten; for example an empty code-3
			// result becomes the fail JSON, while an empty code-10 result stays empty.
			if(isNeedNetwork(what) && TextUtils.isEmpty(result)) {
				msg.obj = handleNetError(result, msg);
			}
			sendMessage(msg);
		}

		/**判断该消息的结果是否来自网络请求。*/
		private boolean isNeedNetwork(int what){
			// The excluded codes are the ones this class answers locally (0, 10 to 13 and 15 to
			// 18); every other code, including 20 to 23, counts as a network reply.
			return what != 10
					&& what != 11
					&& what != 12
					&& what != 13
					&& what != 0
					&& what != 16
					&& what != 15
					&& what != 17
					&& what != 18;
		}
		
		/**处理无网络情况。*/
		private String handleNetError(String result, Message msg) {
			try {
				// An empty code-1 reply stays empty, so handleMessage then caches an empty
				// mLoginProperty.
				if(msg.what == 1) {
					//不处理此失败
					result = "";
				} else {
					result = new JSONStringer()
					.object()
					.key("status")
					.value("fail")
					.key("info")
					.value("无法连接至服务器，请检查网络")
					.endObject()
					.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		public void handleMessage(Message msg) {
			try {
				// Each code maps to one callback; codes not listed here are dropped without
				// notice.
				switch (msg.what) {
				case 0:
					LogUtils.i(TAG, "start report success!");
					jsCallback(CB_reportResult, 0, 1, (String) msg.obj);
					break;
				case 22:
				case 23:
					// Codes 22 and 23 share one callback, whose second argument is what minus 22,
					// giving 0 or 1.
					jsCallback(ON_StartReportComplete, msg.what - 22, 1, (String) msg.obj);
					break;
				case 1:
					mLoginProperty = (String) msg.obj;
					jsCallback(CB_getLoginProperty, 0, 1, mLoginProperty);
					break;
				case 2:
					jsCallback(CB_regist, 0, 1, (String) msg.obj);
					break;
				case 3:
					jsCallback(CB_login, 0, 1, (String) msg.obj);
					break;
				case 4:
					jsCallback(CB_ssoLogin, 0, 1, (String) msg.obj);
					break;
				case 5:
					jsCallback(CB_bindUserRelation, 0, 1, (String) msg.obj);
					break;
				case 6:
					jsCallback(CB_validateCode, 0, 1, (String) msg.obj);
					break;
				case 7:
					jsCallback(CB_boundOtherInfo, 0, 1, (String) msg.obj);
					break;
				case 8:
					jsCallback(CB_validateBindCode, 0, 1, (String) msg.obj);
					break;
				case 9:
					jsCallback(CB_logout, 0, 1, (String) msg.obj);
					break;
				case 10:
					jsCallback(CB_updateParams, 0, 1, (String) msg.obj);
					break;
				case 11:
					jsCallback(CB_getAccessToken, 0, 0, (String) msg.obj);
					break;
				case 12:
					jsCallback(CB_getDisablePlugins, 0, 1, (String) msg.obj);
					break;
				case 13:
					jsCallback(CB_getDisableWindows, 0, 1, (String) msg.obj);
					break;
				case 14:
					jsCallback(CB_getVerificationImage, 0, 1, (String) msg.obj);
					break;
				case 15:
					jsCallback(CB_fileEncrypt, 0, 0, (String) msg.obj);
					break;
				case 16:
					jsCallback(CB_fileDecrypt, 0, 0, (String) msg.obj);
					break;
				case 17:
					jsCallback(CB_getWidgetInfo, 0, 1, (String) msg.obj);
					break;
				case 18:
					jsCallback(CB_getSoftToken, 0, 0, (String) msg.obj);
					break;
				case 19:
					jsCallback(CB_changePassword, 0, 1, (String) msg.obj);
					break;
				case 20:
					jsCallback(ON_widgetPatchUpdate, 0, 1, (String) msg.obj);
					break;
				case 21:
					// 登录过程中查询证书完成后继续登录
					if(isLoggingIn){
						isLoggingIn = false;
						mAgent.login(mTempLoginInfo, mCurWData, cbHandler, mContext, mTempCertInfo);
					}else {
						jsCallback(CB_queryUserCertFile, 0, 1, (String) msg.obj);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.oe("EMMHandleMessageCallback", e);
			}
		}
	}

	public EMMHandler cbHandler = new EMMHandler();

	/**
	 * 获取软令牌
	 * 
	 * @param parm
	 */
	public void getSoftToken(String[] parm) {
		LogUtils.i(TAG, "getSoftToken");
		try {
			// Uses m_appkey, which the constructor decodes for the main widget; the token is sent
			// as code 18.
			String softToken = AnalyticsUtility.getSoftToken(mContext,
					mCurWData.m_appkey, "app");
			cbHandler.send2Callback(softToken, 18);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void fileEncrypt(final String[] params) {
		LogUtils.i(TAG, "fileEncrypt");
		if(params.length < 1){
			LogUtils.e(TAG, "fileEncrypt paramsError");
			return ;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... parm) {
				String path = params[0];
				path = parsePath(path);
				if(TextUtils.isEmpty(path)){
					LogUtils.o("fileEncrypt: path--> " + path + " <--format error");
					cbHandler.send2Callback("", 15);
				}else {
					File file = new File(path);
					boolean isSuccess = FileEncryption.encryptFile(file);
					cbHandler.send2Callback(isSuccess ? file.getAbsolutePath() : "", 15);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute();
	}

	public void fileDecrypt(final String[] params) {
		LogUtils.i(TAG, "fileDecrypt");
		// Needs a source and a destination path; decryption runs in an AsyncTask and reports on
		// code 16 with the destination's absolute path on success, or an empty string otherwise.
		if(params.length < 2){
			LogUtils.e(TAG, "fileDecrypt paramsError");
			return ;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... parm) {
				String srcPath = params[0];
				String dstPath = params[1];
				// Checked before parsePath because parsePath calls startsWith and would throw on a
				// null argument.
				if(TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)){
					LogUtils.o("fileDecrypt: srcPath--> " + srcPath + " <--  dstPath--> " + dstPath + " <--path params error");
					cbHandler.send2Callback("", 16);
				}else {
					srcPath = parsePath(srcPath);
					dstPath = parsePath(dstPath);
					if(TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)){
						LogUtils.o("fileDecrypt: srcPath--> " + srcPath + " <--  dstPath--> " + dstPath + " <--format error");
						cbHandler.send2Callback("", 16);
					}else {
						File srcFile = new File(srcPath);
						File dstFile = new File(dstPath);
						boolean isSuccess;
						// The paths are compared after resolution, so the same path decrypts the
						// source file on its own, while different paths use decryptFileInCoverly
						// from source to destination.
						if (srcPath.equals(dstPath)) {
							isSuccess = FileEncryption.decryptFile(srcFile);
						} else {
							isSuccess = FileEncryption.decryptFileInCoverly(
									srcFile, dstFile);
						}
						cbHandler.send2Callback(isSuccess ? dstFile
								.getAbsolutePath() : "", 16);
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute();
	}

	public void widgetStartReport(String[] params) {
		LogUtils.i(TAG, "widgetStartReport");
		// Only the main widget starts reporting: it decodes the resource app key, initialises the
		// EMM agent with it, and then starts analytics; a sub widget only logs.
		if (mCurWData.m_wgtType == 0) {
			LogUtils.i(TAG,"main widget");
			String inAppKey = EUExUtil.getString("appkey");
			inAppKey = EMMUtility.decodeStr(inAppKey);
			EMMAgent.getInstance().initialWithAppKey(inAppKey, mCurWData,
					mContext);
			AnalyticsAgent.getInstance().startWithAppKey(inAppKey, mCurWData,
					mContext, false);
		}else {
			LogUtils.o("widgetStartReport error: sub widget or isReported!");
		}
	}

	private String parsePath(String srcPath){
		String path = null;
		if (srcPath.startsWith("wgt://")) {
			path = BUtility.makeRealPath(srcPath, mCurWData.m_widgetPath,
					mCurWData.m_wgtType);
		} else if (srcPath.startsWith("/")) {
			path = srcPath;
		}
		return path;
	}

	@Override
	protected boolean clean() {
		return false;
	}

}
