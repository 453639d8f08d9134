/*
 * Plain stand-in of the BroadLink device SDK, not the SDK: no device is reached. Each request is
 * answered with its api_id and command back and code 0, or an error when it is not JSON.
 */
package cn.com.broadlink.blnetwork;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class BLNetwork {
	private static BLNetwork sInstance;

	public static synchronized BLNetwork getInstanceBLNetwork(Context context) {
		if (sInstance == null) {
			sInstance = new BLNetwork();
		}
		return sInstance;
	}

	public String requestDispatch(String json) {
		try {
			JSONObject request = new JSONObject(json);
			return new JSONObject().put("code", 0).put("msg", "success")
					.put("api_id", request.optInt("api_id"))
					.put("command", request.optString("command")).toString();
		} catch (JSONException e) {
			return "{\"code\":-1,\"msg\":\"request is not JSON\"}";
		}
	}
}
