/*
 * Reports the current Wi-Fi connection to the page script. When the Wi-Fi network is connected, it
 * reads the SSID, the DHCP server address and the BSSID, puts them into a JSON object and passes
 * that to the uexWifiInfo.cbGetWifiInfo callback. In every other state, the callback gets null.
 */
package org.sytavik.wbpalmstar.plugin.uexWifiInfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;

public class EUExWifiInfo extends EUExBase {
	static final String func_wifi_info_callback = "uexWifiInfo.cbGetWifiInfo";
	ConnectivityManager manager;
	private WifiManager wifiManager;

	public EUExWifiInfo(Context context, EBrowserView eBrowserView) {
		super(context, eBrowserView);
	}

	
	public void getWifiInfo (String[] parm) {  
		manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Only the CONNECTED state counts; states such as CONNECTING or DISCONNECTED fall through to
      // the null callback.
      NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();  
       if (wifi==NetworkInfo.State.CONNECTED) {  
    	   wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		      
	        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        String routerName = wifiInfo.getSSID();
	        // Newer platforms wrap the SSID in quotes
	        if (Build.VERSION.SDK_INT > 16 && routerName.length() > 1
	        		&& routerName.startsWith("\"") && routerName.endsWith("\"")) {
				// Strips only the surrounding quotes, so "\"Home\"" becomes Home and an unquoted
				// name such as <unknown ssid> stays whole.
				routerName = routerName.substring(1, routerName.length() - 1);
			}
	        Log.d("routerName",routerName);
	        
	        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
	        // serverAddress is an int with the first octet in its low byte, so it goes through
	        // translateIP before being reported.
	        String routerIP =  translateIP (dhcpInfo.serverAddress);
	        Log.d("routerIP",routerIP);
	        
	        String routerMAC = wifiInfo.getBSSID();
	        Log.d("routerMAC",routerMAC);
	        // If building the JSON throws, the callback still fires, but with this empty string
	        // instead of an object.
	        String jsonResult = "";
        	try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("WifiName", routerName);
				jsonObject.put("MacAddress", routerMAC);
				jsonObject.put("IP", routerIP);
				jsonResult = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.jsCallback(func_wifi_info_callback, 0, 0, jsonResult);
       }else {  
    	this.jsCallback(func_wifi_info_callback, 0, 0, null);
       }  
	}
     
     // Converts a little-endian int address into dotted notation
     private String translateIP (int address) {
    	 // Takes each byte from low to high. For example, 0x0101A8C0 gives 0xC0=192, 0xA8=168,
    	 // 0x01=1 and 0x01=1, which yields 192.168.1.1.
    	 return new StringBuilder().append(address & 0xFF).append(".").append(address >> 8 & 0xFF).append(".")
		          .append(address >> 16 & 0xFF).append(".").append(address >> 24 & 0xFF).toString();
     }


	@Override
	protected boolean clean() {
		return false;
	}

}
