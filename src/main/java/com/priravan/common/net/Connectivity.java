/*
 * Turns the system's active network into an ApnInfo. getInstance keeps one shared Connectivity
 * bound to the application context. Each getCurrentApn call reads the active NetworkInfo afresh
 * and pairs the type chosen by getNetType with the default proxy host and port, so a changed
 * network shows on the next call.
 */
package com.priravan.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

/**
 * Reads the active network and its APN proxy from the system.
 */
public class Connectivity {

	public enum NetType {
		NONE,
		OTHER,
		CMWAP,
		CTWAP,
		UNIWAP,
		NET,
		WIFI;
	}

	private static Connectivity sInstance;
	private final Context context;

	private Connectivity(Context context) {
		this.context = context;
	}

	public static synchronized Connectivity getInstance(Context context) {
		if (sInstance == null) {
			// Holding the application context rather than the caller's lets the one instance
			// outlive any activity that first asked for it.
			sInstance = new Connectivity(context.getApplicationContext());
		}
		return sInstance;
	}

	@SuppressWarnings("deprecation")
	public ApnInfo getCurrentApn() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return new ApnInfo(getNetType(info), Proxy.getDefaultHost(), Proxy.getDefaultPort());
	}

	/**
	 * Picks the kind in this order: no info or not connected gives NONE, Wi-Fi gives WIFI, and any
	 * other non-mobile type gives OTHER. For mobile the APN name is lowercased, so "CMWAP" matches
	 * cmwap, 3gwap joins uniwap as UNIWAP, and any other or missing name gives NET.
	 */
	private static NetType getNetType(NetworkInfo info) {
		if (info == null || !info.isConnected()) {
			return NetType.NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetType.WIFI;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return NetType.OTHER;
		}
		String apn = info.getExtraInfo() == null ? "" : info.getExtraInfo().toLowerCase();
		if (apn.equals("cmwap")) {
			return NetType.CMWAP;
		} else if (apn.equals("ctwap")) {
			return NetType.CTWAP;
		} else if (apn.equals("uniwap") || apn.equals("3gwap")) {
			return NetType.UNIWAP;
		}
		return NetType.NET;
	}
}
