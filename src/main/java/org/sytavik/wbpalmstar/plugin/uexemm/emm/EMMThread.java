/*
 * Runs one EMM server request on its own background thread and reports the response through the
 * handler. The static factories build the thread and attach the input its numeric type needs: raw
 * post data, name-value pairs, certificate info, or both. run() first derives a soft token from
 * the widget's type and app key, then builds the endpoint URL from the configured host. It calls
 * the HTTP helper and passes the result to send2Callback with a code equal to the type, except for
 * types 10, 11 and 12. Access tokens taken from several responses, and paths of downloaded
 * certificates, are stored in shared preferences.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMThread extends Thread implements EMMConsts{
	
	private Context mContext;
	private EUExEMM.EMMHandler mHandler;
	private String mAppId;
	private String mPostData;
	private AppCanCertInfo mCertInfo;
	private List<NameValuePair> mNameValuePairs;
	private WWidgetData mCurWData;
	private int mThreadType;
	private static String TAG = "EmmThread";
	/**
	 * Read from a string resource when each instance is created; every endpoint except the CA
	 * login is built on this host.
	 */
	private String url_base = EUExUtil.getString("widget_startup_report_host");
	
	/**
	 * wData must be non-null, because its app id is read here and run() later reads its type and
	 * app key.
	 */
	private EMMThread(Context inActivity, EUExEMM.EMMHandler handler, final WWidgetData wData, int threadType){
		LogUtils.i(TAG, url_base);
		mThreadType = threadType;
		mContext = inActivity;
		mHandler = handler;
		mAppId = wData.m_appId;
		mCurWData = wData;
	}

	public static EMMThread getGetDataThread(Context inActivity,EUExEMM.EMMHandler handler, WWidgetData wData,int threadType){
		LogUtils.i(TAG, "getGetDataThread");
		return new EMMThread(inActivity, handler, wData,threadType);
	}
	/**
	 * The post data is consumed only by type 0, the startup report.
	 */
	public static EMMThread getPostDataThread(Context inActivity,EUExEMM.EMMHandler handler, WWidgetData wData,int threadType,String data){
		LogUtils.i(TAG, "getPostDataThread");
		EMMThread thread = new EMMThread(inActivity, handler, wData,threadType);
		thread.mPostData = data;
		return thread;
	}

	/**
	 * The pairs are the request body for the name-value posts of types 2 to 9 and 11.
	 */
	public static EMMThread getPostNameValuePairsThread(Context inActivity,EUExEMM.EMMHandler handler, WWidgetData wData,int threadType,List<NameValuePair> nameValuePairs){
		LogUtils.i(TAG, "getPostNameValuePairsThread");
		EMMThread thread = new EMMThread(inActivity, handler, wData,threadType);
		thread.mNameValuePairs = nameValuePairs;
		return thread;
	}

	/**
	 * Meant for type 3, where certificate info with CA auth enabled switches the login host to the
	 * CA URL.
	 */
	public static EMMThread getPostNameValuePairsWithCertThread(Context inActivity,EUExEMM.EMMHandler handler, WWidgetData wData,int threadType,List<NameValuePair> nameValuePairs,AppCanCertInfo mCertInfo){
		LogUtils.i(TAG, "getPostNameValuePairsWithCertThread");
		EMMThread thread = new EMMThread(inActivity, handler, wData,threadType);
		thread.mNameValuePairs = nameValuePairs;
		thread.mCertInfo=mCertInfo;
		return thread;
	}

	/**
	 * Meant for type 12; without certificate info, type 12 sends nothing and calls back nothing.
	 */
	public static EMMThread getGetCertDataThread(Context inActivity,EUExEMM.EMMHandler handler, WWidgetData wData,int threadType,AppCanCertInfo mCertInfo){
		LogUtils.i(TAG, "getGetCertDataThread");
		EMMThread thread = new EMMThread(inActivity, handler, wData,threadType);
		thread.mCertInfo = mCertInfo;
		return thread;
	}
	
	public void run() {
		LogUtils.i(TAG, "Thread "+ mThreadType);
		String url = null;
		String result = null;
		String token =null;
		// Lowers this thread below normal priority, so the network work yields to foreground
		// threads.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		String softToken = "";
		//非wgt类型
		if(mCurWData.m_wgtType==0){
			// A widget type of 0 uses the app soft token; any other value uses the widget soft
			// token.
			softToken= EMMUtility.getSoftToken(mContext, mCurWData.m_appkey, "app");
		}else{//wgt类型
			softToken= EMMUtility.getWidgetSoftToken(mContext, mCurWData.m_appkey);
		}
		switch (mThreadType) {
		//0 数据统计 
		case 0:
			url = url_base+ "/widgetStartup/postData/"+softToken;
			// Type 0 ignores the response and sends no callback.
			EMMHttpClient.sendPostData(mPostData, url,mContext,mCurWData);
			break;

		// 1 getForm(get) 获取页面数据
		case 1:
			// The form URL uses the app id, not the soft token.
			url = url_base + "/" + mAppId + "/form";
			result = EMMHttpClient.getGetData(url, mContext, mCurWData);
			mHandler.send2Callback(result, 1);
			break;

		// 2 registe（post） 个推注册
		case 2:
			url = url_base + "/registe";
			result = EMMHttpClient.sendPostDataByNameValuePair(url,mNameValuePairs, mContext,mCurWData,false);
			// parseAccessToken gives null unless the response holds info.accessToken;
			// saveAccessToken then writes nothing, so any previously stored token stays.
			token = parseAccessToken(result);
			//保存accessToken
			saveAccessToken(mAppId, token);
			mHandler.send2Callback(result, 2);
			break;

		// 3 登录(post)
		case 3:{
			// CA auth applies only when certificate info exists and its flag is set. The CA URL
			// then replaces the host, and the same flag is passed to the HTTP helper.
			boolean isCaAuth=false;
			if(mCertInfo!=null){
				isCaAuth=mCertInfo.getIsCaAuth();
			}
			String dynamicUrl=url_base;
			if(isCaAuth){
				dynamicUrl=mCertInfo.getCaUrl(); 
			}
			url = dynamicUrl + "/login/"+softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(url,mNameValuePairs, mContext,mCurWData,isCaAuth);
			token= parseAccessToken(result);
			//保存accessToken
			saveAccessToken(mAppId, token);
			mHandler.send2Callback(result, 3);
			break;
		}
		// 4 ssoLogin（post） sso登录
		case 4:
			url = url_base + "/ssoLogin/"+softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(url,mNameValuePairs, mContext,mCurWData,false);
			token = parseAccessToken(result);
			//保存accessToken
			saveAccessToken(mAppId, token);
			mHandler.send2Callback(result, 4);
			break;
			
		// 5 bindUserRelation（post） 绑定设备和用户关系
		case 5:
			url = url_base + "/bindUserRelation/"+softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(url,mNameValuePairs, mContext,mCurWData,false);
			token = parseAccessToken(result);
			//保存accessToken
			saveAccessToken(mAppId, token);
			mHandler.send2Callback(result,5);
			break;

		// 6 validateCode(post)验证验证码
		case 6:
			url = url_base+"/validateCode/"+softToken;
			result =EMMHttpClient.sendPostDataByNameValuePair(url,mNameValuePairs, mContext,mCurWData,false);
			mHandler.send2Callback(result,6);
			break;
			
		// 7 bound （post）用户和设备绑定接口
		case 7:
			url = url_base + "/bound/"+softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(url,mNameValuePairs, mContext,mCurWData,false);
			mHandler.send2Callback(result, 7);
			break;
			
		// 8 validateBindCode （post）验证绑定验证码
		case 8:
			url = url_base + "/validateBindCode/"+softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(url,mNameValuePairs, mContext,mCurWData,false);
			mHandler.send2Callback(result, 8);
			break;

		//9 登出
		case 9:
			url = url_base + "/logout/"+softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(url,mNameValuePairs, mContext,mCurWData,false);
			mHandler.send2Callback(result, 9);
			break;

		//10 获取验证码图片的路径
		case 10:
			// Here the soft token travels as a query parameter rather than a path segment.
			url = url_base+"/validateCode/getValidateCode?softToken="+softToken;
		    File path = mContext.getExternalCacheDir();
		    EMMUtility.log(url);
		    // The millisecond timestamp gives each fetch a new file name in the external cache
		    // directory.
		    String imageFileName = "verify"+System.currentTimeMillis()+".jpg";
		    File imageFile = new File(path,imageFileName);
		    boolean isSuccess = EMMHttpClient.getGetFileData(url, mContext,mCurWData,imageFile);
		    JSONObject json = new JSONObject();
		    try {
				// info carries the image path only on success; on failure it is an empty string.
				json.put("status", isSuccess? "ok":"fail");
				JSONObject imageInfo = new JSONObject();
				imageInfo.put("imagePath", imageFile.getAbsolutePath());
				json.put("info", isSuccess? imageInfo:"");
			} catch (Exception e) {
				e.printStackTrace();
			}
		    result = json.toString();
		    System.out.println(result);
		    // Strips every backslash, so an escaped "\/storage\/x" in the serialized path becomes
		    // "/storage/x".
		    result = result.replaceAll("\\\\", "");
		    System.out.println(result);
		    // This type reports under callback code 14, not 10.
		    mHandler.send2Callback(result, 14);
			break;
			
		//11用于修改密码(master,user)接口
		case 11:
			url = url_base + "/changePassword/"+softToken;
			result = EMMHttpClient.sendPostDataByNameValuePair(url,mNameValuePairs, mContext,mCurWData,false);
			token = parseAccessToken(result);
			//保存accessToken
			saveAccessToken(mAppId, token);
			// This type reports under callback code 19.
			mHandler.send2Callback(result, 19);
			break;
			
		//12 查询证书文件下载路径
		case 12:
			if(mCertInfo!=null){
				url = url_base + "/queryUserCertFile/"+mCertInfo.getUserName()+"/"+mCertInfo.getDomainId();
				result = EMMHttpClient.getGetData(url,mContext,mCurWData);
				//下载证书
				String downloadUrl = "";
				if(!TextUtils.isEmpty(result)){
					// An empty result, or one without status "ok", leaves downloadUrl empty, which
					// leads to the fail branch below.
					downloadUrl = this.getDownloadUrl(result);
				}
				JSONObject jsonRes = new JSONObject();
				try {
					boolean flg = true;
					if(!TextUtils.isEmpty(downloadUrl)){
						//重新组装证书路径，文件名形式为"userName+当前时间"，进行md5加密
						String filePath = mContext.getFilesDir() + "/"
								+ EMMUtility.getMD5Code(mCertInfo.getUserName()+EMMUtility.getSpecialFormatTime("yyyyMMddhhmmss"));
						// The file name is the MD5 of the user name joined with the current time
						// in yyyyMMddhhmmss format. A file already at that path is deleted before
						// the download.
						File file = new File(filePath);
						if (file.exists()) {
							file.delete();
						}
						flg = EMMHttpClient.getGetFileData(downloadUrl, mContext, mCurWData, file);
						if(flg){
							//保存证书路径
							this.saveCaCert(mCertInfo.getUserName(), filePath);
						}
					}else{
						//下载地址为空
						flg = false;
					}
					
					// The status is "ok" only when a download URL was found and the file download
					// succeeded; otherwise a failure message is added as info.
					if(flg){
						jsonRes.put("status", "ok");
					}else{
						jsonRes.put("status", "fail");
						jsonRes.put("info", "CA证书下载失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This type reports under callback code 21.
				mHandler.send2Callback(jsonRes.toString(),21);
			}
			break;
		default:
			// An unknown type only logs; no request is made and no callback is sent.
			Log.i(TAG, "unknown threadType");
			break;
		}

	}
	
	/**
	 * 根据查询返回的结果，解析downloadUrl
	 */
	private String getDownloadUrl(String result) {
		// Returns "" when the result is not valid JSON, when status is not "ok", or when info is
		// absent, since optString yields "".
		String url = "";
		try {
			JSONObject json = new JSONObject(result);
			String status = json.optString("status");
			if("ok".equals(status)){
				url = json.optString("info");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Only sets the thread's interrupt flag; run() itself never checks it.
	 */
	public void finish() {
		interrupt();
	}
	
	/**
	 * Any failure returns null, including a null or non-JSON result, a missing info object or a
	 * missing accessToken.
	 */
	private String parseAccessToken(String result) {
		String token =null;
		JSONObject json;
		try {
			json = new JSONObject(result);
			json = json.getJSONObject("info");
			token = json.getString("accessToken");
		} catch (Exception e) {
			LogUtils.w(TAG, "parseAccessToken Exception: "+e.getMessage());
		}
		return token;
	}

	/**
	 * Tokens go into the "auth" preferences keyed by app id, so each save replaces that app's
	 * earlier token. commit() writes synchronously on this background thread.
	 */
	private void saveAccessToken(String appId, String accessToken){
		if(TextUtils.isEmpty(accessToken)){
			LogUtils.i(TAG, "accessToken为空");
		} else {
			SharedPreferences sp=mContext.getSharedPreferences("auth", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit=sp.edit();
			edit.putString(appId, accessToken );
			edit.commit();
		}
	}
	
	/**
	 * Paths go into the "cert_infor" preferences, keyed by the MD5 of the login name, so a newer
	 * download replaces the path stored for that user.
	 */
	private void saveCaCert(String loginName, String filePath){
		if(TextUtils.isEmpty(filePath)){
			LogUtils.i(TAG, "CA证书路径为空");
		} else {
			SharedPreferences sp=mContext.getSharedPreferences("cert_infor", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit=sp.edit();
			//把登录name转化为md5加密后key值
			edit.putString(EMMUtility.getMD5Code(loginName), filePath);
			edit.commit();
		}
	}
}
