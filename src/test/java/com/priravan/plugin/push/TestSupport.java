package com.priravan.plugin.push;

import android.app.Application;
import android.os.Environment;

import com.priravan.plugin.push.fixed.NotiManager;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowEnvironment;

import host.Host;
import host.HostExample;
import pushserver.PushServer;

/**
 * Plays the host's part for the tests: fresh host objects for each test, the plug-in's singletons
 * cleared (the Robolectric sandbox keeps static state from one test to the next), and the
 * push-server stand-in for the tests that talk HTTP.
 */
public final class TestSupport {
	public static final String SN_KEY = "012345678901234567890123";

	public static Host.PushConfig config;
	public static Host.Settings settings;
	public static Host.PushService service;
	private static PushServer server;

	/** Started from a test, not @BeforeClass, so that it takes the sandbox's TLS providers. */
	public static void startServer() throws Exception {
		// Ports 81 and 443 are fixed, so a second server could not bind. One server is kept across
		// tests until stopServer.
		if (server == null) {
			server = PushServer.start(new File("stubs/data"));
		}
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			// Cleared so that the next startServer binds anew.
			server = null;
		}
	}

	/** What the market app does before it starts the plug-in, on a mounted SD card. */
	public static void startHost(Application app) throws Exception {
		// Pairs of class name and static field. A renamed class or field makes forName or
		// getDeclaredField throw, which fails every test in setUp.
		String[][] singletons = { { "com.priravan.plugin.push.PushCDNTable", "sInstance" },
				{ "com.priravan.plugin.push.PushAPITable", "sInstance" },
				{ "com.priravan.plugin.push.PushCDNMarketReqPushTable", "sInstance" },
				{ "com.priravan.plugin.push.PushDB", "instance" },
				{ "com.priravan.plugin.push.StorageUtils", "sExternalStoragePath" },
				{ "com.priravan.plugin.push.fixed.NotiManager", "sInstance" },
				{ "com.priravan.common.net.Connectivity", "sInstance" } };
		for (String[] singleton : singletons) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			// The receiver is null because every listed field is static.
			field.set(null, null);
		}
		// The singletons are cleared first, so getInstance below cannot return the previous test's
		// NotiManager sInstance.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Installed at version 4, below the version 5 that notifyUpdate offers.
		HostExample.installTargetApp(app, 4);
		config = new Host.PushConfig();
		settings = new Host.Settings();
		service = new Host.PushService();
		InvokeHolder.getInstance().setMainParams(config, settings, NotiManager.getInstance(app),
				service, app, Host.BuildOption.class);
	}
}
