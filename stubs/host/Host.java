/*
 * Stand-in for the host market app's objects that the plug-in reaches by reflection: its push
 * config and settings, its push service, its application class and its build options. Each keeps
 * in memory what the plug-in hands it, where the tests and the example can read it.
 */
package host;

import android.app.Application;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public final class Host {

	/** The host's push config (InvokeHolder.getPushConfig). */
	public static class PushConfig {
		private long[] apiPushDelay = { 0L, 0L };
		private String apiPush = "";
		private String deviceSn = "";
		private String tempDeviceSn = "";
		private long[] reqPushDelay = { 0L, 0L };
		private String reqPushPids = "";

		public long[] getCurrentAPIPushDelay() {
			return apiPushDelay;
		}

		public void setCurrentAPIPushDelay(long start, long delay) {
			apiPushDelay = new long[] { start, delay };
		}

		public String getCurrentFailedAPIPush() {
			return apiPush;
		}

		public void setCurrentAPIPush(String params) {
			apiPush = params;
		}

		public String getDeviceSN() {
			return deviceSn;
		}

		public void setDeviceSN(String sn) {
			deviceSn = sn;
		}

		public String getTempDeviceSN() {
			return tempDeviceSn;
		}

		public void setTempDeviceSN(String sn) {
			tempDeviceSn = sn;
		}

		public long[] getCurrentAPIReqPushDelay() {
			return reqPushDelay;
		}

		public void setCurrentAPIReqPushDelay(long start, long delay) {
			reqPushDelay = new long[] { start, delay };
		}

		public String getCurrentAPIReqPushPids() {
			return reqPushPids;
		}

		public void setCurrentAPIReqPushPids(String pids) {
			reqPushPids = pids;
		}
	}

	/** The host's settings (InvokeHolder.getDataPrefBranch). */
	public static class Settings {
		public volatile Integer appUpdatePushSwitch;

		public void setAppUpdatePushSwitch(Integer level) {
			appUpdatePushSwitch = level;
		}
	}

	/** The host's push service (InvokeHolder.getPushService): records each start call. */
	public static class PushService {
		public static final String KEY_AD_PUSH = "ad_push";
		public static final int PUSH_LEVEL_CDN_WAKEUP = 3;

		public final BlockingQueue<String> starts = new LinkedBlockingQueue<String>();

		public void start(String key, int level, String pids, JSONObject extra, boolean retry) {
			starts.add("key=" + key + " level=" + level + " pids=" + pids + " retry=" + retry);
		}
	}

	/** The host's application class, whose static version and channel go into each request. */
	public static class App extends Application {
		public static int getVersionCode() {
			return 100;
		}

		public static String getChannelCode() {
			return "stub";
		}
	}

	/** The host's build options: the plug-in talks to the test servers. */
	public static class BuildOption {
		public static final boolean DEBUG_SERVER = true;
	}
}
