/*
 * Reads device identifiers and the SIM carrier through the context's system services, and fetches
 * the telephony service once, in the constructor.
 */
package com.example.wondershare.gamemarket.simInfo;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.example.wondershare.utils.Utils;

/**
 * The device's network card and SIM facts.
 */
public class SIMCardInfo {
	private final Context context;
	private final TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		this.context = context;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public String getMacAddress() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Read fresh on each call from the current Wi-Fi connection info.
		return wifi.getConnectionInfo().getMacAddress();
	}

	public String getImei() {
		return Utils.getInstance().getPhoneIMEI(context);
	}

	/** The carrier's name, or null without a SIM card. */
	public String getProvidersName() {
		String name = telephonyManager.getSimOperatorName();
		// An empty operator name is turned into null, so callers need to test only for null.
		return name == null || name.equals("") ? null : name;
	}
}
