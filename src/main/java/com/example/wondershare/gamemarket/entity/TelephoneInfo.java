/*
 * Holds the device and app facts in static fields, so one value of each is shared by the whole
 * process. Each field is null until set, each setter overwrites the last value, and nothing here
 * resets them.
 */
package com.example.wondershare.gamemarket.entity;

/**
 * The device and app facts that MyApplication collects once per process.
 */
public class TelephoneInfo {
	private static String system, model, deviceId, imei, providersName, versionName, appName;

	public static void setSystem(String system) {
		TelephoneInfo.system = system;
	}

	public static void setModel(String model) {
		TelephoneInfo.model = model;
	}

	public static void setDeviceId(String deviceId) {
		TelephoneInfo.deviceId = deviceId;
	}

	public static void setImei(String imei) {
		TelephoneInfo.imei = imei;
	}

	public static void setProvidersName(String providersName) {
		TelephoneInfo.providersName = providersName;
	}

	public static void setVersionName(String versionName) {
		TelephoneInfo.versionName = versionName;
	}

	public static void setAppName(String appName) {
		TelephoneInfo.appName = appName;
	}
}
