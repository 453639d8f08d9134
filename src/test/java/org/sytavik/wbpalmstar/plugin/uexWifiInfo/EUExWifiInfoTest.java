/*
 * EUExWifiInfoTest checks uexWifiInfo.getWifiInfo through PluginHost.run, waiting for one callback
 * with no quiet time. connect fakes a connected Wi-Fi network with Robolectric shadows: an SSID, a
 * router MAC as the BSSID, and a DHCP server address that the callback reports as its IP.
 */
package org.sytavik.wbpalmstar.plugin.uexWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import host.PluginHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class EUExWifiInfoTest {
	private final PluginHost host = new PluginHost();

	private void connect(String ssid) {
		shadowOf(host.context.getSystemService(ConnectivityManager.class)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		// With no SSID set, the shadow's default stays, and the second check expects it as
		// <unknown ssid>.
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
		}
		shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01");
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.serverAddress = 1 | 2 << 8 | 3 << 16 | 4 << 24;
		WifiManager wifi = host.context.getSystemService(WifiManager.class);
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	@Test
	public void connectedGivesNameWithoutQuotesRouterMacAndIp() throws Exception {
		connect("Home");
		assertEquals("uexWifiInfo.cbGetWifiInfo(0,0,'{\"WifiName\":\"Home\","
				+ "\"MacAddress\":\"aa:bb:cc:dd:ee:01\",\"IP\":\"1.2.3.4\"}')",
				host.run("uexWifiInfo.getWifiInfo()", 1, 0).get(0));
		connect(null);
		assertEquals("<unknown ssid>", new org.json.JSONObject(PluginHost.data(
				host.run("uexWifiInfo.getWifiInfo()", 1, 0).get(0))).getString("WifiName"));
	}

	@Test
	public void disconnectedGivesNull() throws Exception {
		// No network info is set in this test, so the plug-in answers with the data null.
		assertEquals("uexWifiInfo.cbGetWifiInfo(0,0,'null')",
				host.run("uexWifiInfo.getWifiInfo()", 1, 0).get(0));
	}
}
