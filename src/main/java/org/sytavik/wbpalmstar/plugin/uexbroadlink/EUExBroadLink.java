/*
 * Forwards JSON request strings from the page to a BLNetwork instance and hands each reply to the
 * uexBroadLink.cbRetval callback. A request whose api_id is 10000 runs on a background thread; its
 * reply returns as a message through mHandler to onHandleMessage, which delivers it and clears the
 * static flag. That flag blocks a second such request while one is running. Every other request
 * runs synchronously on the calling thread. mBlNetwork is static and is reassigned by each
 * constructor.
 */
package org.sytavik.wbpalmstar.plugin.uexbroadlink;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import cn.com.broadlink.blnetwork.BLNetwork;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;

public class EUExBroadLink extends EUExBase {
	private static final int MSG_EASY_CONFIG = 10000;
	private static final int MSG_CANCEL_EASY_CONFIG = 10001;

	public static final String API_ID = "api_id";
	public static final String ARGUMENTS = "Arguments";

	public static BLNetwork mBlNetwork;
	/**
	 * Static, so one running easy-config request blocks new ones from every instance of this
	 * class.
	 */
	public static boolean flag = false;
	private static final String func_on_retval = "uexBroadLink.cbRetval";
	private static final String BUNDLE_DATA = "data";

	public EUExBroadLink(Context context, EBrowserView eBrowserView) {
		super(context, eBrowserView);
		mBlNetwork = BLNetwork.getInstanceBLNetwork(context);

	}

	@Override
	public void onHandleMessage(Message message) {
		if (message == null) {
			return;
		}
		Bundle bundle = message.getData();
		String jsonresult = bundle.getString(BUNDLE_DATA);
		// what carries the api id set in easyConfig; both handled cases clear flag before
		// forwarding the reply.
		switch (message.what) {
		case MSG_EASY_CONFIG:
			flag = false;
			this.jsCallback(func_on_retval, 0, 0,
					jsonresult);
			break;
		case MSG_CANCEL_EASY_CONFIG:
			flag = false;
			this.jsCallback(func_on_retval, 0, 0,
					jsonresult);

			break;
		default:
			super.onHandleMessage(message);
		}
	}

	@Override
	protected boolean clean() {
		return false;
	}

	/**
	 * 设备管理接口分发
	 * 
	 * @param parm
	 *            :与设备对接的json格式字符串
	 */
	public void requestDispatch(String[] parm) {
		if (parm.length < 1) {
			return;
		}
		// For example, {"api_id":10000} takes the background path, while {"api_id":11} or
		// unparseable JSON returns 0 and is dispatched directly.
		if (easyConfigApiId(parm[0]) == MSG_EASY_CONFIG) {

			Log.i("requestDispatch", "easyConfig:" + flag);
			// While a request is in flight, a repeated easy-config request is dropped with no
			// callback.
			if (!flag) {
				flag = true;
				easyConfig(parm[0], easyConfigApiId(parm[0]));
			}

		} else {
			String data = mBlNetwork.requestDispatch(parm[0]);
			Log.i("requestDispatch", "data:" + data);
			this.jsCallback(func_on_retval, 0, 0, data);
		}

	}

	private void easyConfig(final String json, final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.obj = EUExBroadLink.this;
				msg.what = what;
				Bundle bd = new Bundle();
				String data = mBlNetwork.requestDispatch(json);
				bd.putString(BUNDLE_DATA, data);
				msg.setData(bd);
				// Posts to mHandler so that the callback and the flag reset happen in
				// onHandleMessage, not on this worker thread.
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	@SuppressLint("NewApi")
	private int easyConfigApiId(String jsonStr) {
		int apiid = 0;
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			// optInt yields 0 when api_id is absent or not numeric, so such input takes the direct
			// path.
			apiid = jsonObj.optInt(API_ID);
			if (apiid == MSG_EASY_CONFIG) {
				return apiid;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}

}
