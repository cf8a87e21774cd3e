/*
 * Polls for push content on a single-thread executor. Each accepted trigger queues a task that
 * first resumes any request left pending in the push config, then, once the cached CDN config has
 * expired, fetches a new one, stores it and requests the pushes whose pids changed. Stored pushes
 * whose date window and daily time window contain the current moment are then passed to the show
 * listener. The shared state is the push and CDN tables, the push config object reached by
 * reflection (holding the pending query string and its delay), and the canRequest and cancelled
 * flags.
 */
package com.priravan.plugin.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.priravan.common.util.StringUtils;

import unnamed.PluginLog;
import unnamed.Reflection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the device parameters that go into every request query string; model and rom are kept
 * already URL-encoded.
 */
public final class AnzhiPush {

	/** Receives the CDN config that a poll fetched, with the version that was cached before it. */
	public interface OnCdnResponseListener {
		/**
		 * Called on the target's own executor through CdnResultTask with the raw fetch result:
		 * element 0 is the JSON body, elements 1 and 2 are the validators saved with the cache
		 * row.
		 */
		void onCdnResponse(Context context, String oldVersion, String[] data);
	}

	/**
	 * Null session and user ids become empty strings so query strings never carry the text null;
	 * model and rom are encoded once here because they are appended raw to URLs, and
	 * URLEncoder.encode throws on null, so both must be non-null.
	 */
	public AnzhiPush(String sessionId, String uid, String imei,
			String imsi, String mac, int sdkInt, String model, int abi,
			String rom, String resolution, String simsn, String packageName,
			int platform) {

		this.sessionId = (sessionId == null ? "" : sessionId);
		this.userId = (uid == null ? "" : uid);

		this.imei = imei;
		this.imsi = imsi;
		this.mac = mac;
		this.sdkInt = sdkInt;
		this.model = URLEncoder.encode(model);
		this.abi = abi;
		this.rom = URLEncoder.encode(rom);
		this.resolution = resolution;
		this.simSn = simsn;
		this.packageName = packageName;
		// the platform argument is ignored, this scheduler always works for platform 1
		this.platform = 1;

		// One worker plus a queue of one with DiscardPolicy: while one poll runs and another
		// waits, further tasks are silently dropped, so at most two polls are running or queued.
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue(1), new ThreadPoolExecutor.DiscardPolicy());
	}

	private ThreadPoolExecutor executor;

	/**
	 * Written by cancel from any thread and read by the fetchPushes countdown after each sleep;
	 * volatile makes the write visible to the worker.
	 */
	private volatile boolean cancelled = false;

	private String sessionId;

	private String userId;

	private String imei;

	private String imsi;

	private String mac;

	private int sdkInt;
	private String model;

	private int abi;

	private String rom;

	private String resolution;

	private String simSn;

	private String packageName;

	int platform;
	/**
	 * While true, the next poll first calls retryPendingRequest; cleared when no delay is pending
	 * or a fetch succeeds, and set again when fetchPushes gets no response.
	 */
	boolean canRequest = true;

	/**
	 * Time of the last accepted trigger, used to drop triggers that come less than a second apart.
	 */
	long lastTriggerTime = 0L;

	AnzhiMarketPush.OnShowPushListener listener;

	OnCdnResponseListener target;
	/**
	 * Static, so serial lookups and serial requests from all instances run one at a time.
	 */
	private static Object lock = new Object();

	public final void setListener(AnzhiMarketPush.OnShowPushListener listener) {
		this.listener = listener;
	}

	public final void setTarget(OnCdnResponseListener target) {
		this.target = target;
	}

	/**
	 * Only stops a fetchPushes countdown within a second; fetchPushes resets the flag before it
	 * starts counting, so a cancel made before then has no effect, and the retryPendingRequest
	 * wait never checks it.
	 */
	public final void cancel() {
		cancelled = true;
	}

	/**
	 * For example, triggers at 0 ms and 900 ms queue one task and a trigger at 1000 ms queues
	 * another, which the executor may still discard.
	 */
	public final void trigger(Context context) {
		PluginLog.verbose("Anzhi_push: PUSH定时器运行中...");
		if ((System.currentTimeMillis() - lastTriggerTime) >= 1000L) {
			lastTriggerTime = System.currentTimeMillis();
			this.executor.execute(new PushRequestTask(this, context));
		}
	}

	/**
	 * Requests the config with the cached validators; a null response leaves every table
	 * untouched. Runs on the worker thread and may block there for the whole fetchPushes delay.
	 */
	static void updateCdnConfig(AnzhiPush scheduler, Context context,
			String oldVersion, String lastModify, String noneMatch) {
		PushCDNTable cdnDao = PushCDNTable.getInstance(context);
		String[] response = new PushHttpEngine(context).fetchWithCache(
				PushHttpEngine.configUrl, lastModify, noneMatch);
		try {
			if (response != null) {
				JSONObject cdnConfig = new JSONObject(response[0]);
				try {
					// The target only gets the response when it is an AnzhiMarketPush, since its
					// executor runs the task; it is handed off before the tables change.
					if (scheduler.target instanceof AnzhiMarketPush) {
						((AnzhiMarketPush) scheduler.target).getExecutor()
								.execute(new CdnResultTask(scheduler, context,
										oldVersion, response));
					}
				} catch (Exception e) {
					PluginLog.exception(e);
				}
				// switch_level goes into the data preference branch through reflection; a failure
				// there is logged and the rest of the config is still processed.
				if (cdnConfig.has("switch_level")) {
					int switchLevel = cdnConfig.optInt("switch_level");
					try {
						Object settingsModel = InvokeHolder.getInstance()
								.getDataPrefBranch();
						Reflection.invokeMethod(Void.class,
								settingsModel.getClass(),
								"setAppUpdatePushSwitch",
								new Class[] { Integer.class }, settingsModel,
								new Object[] { Integer.valueOf(switchLevel) });
					} catch (Exception e) {
						PluginLog.exception(e);
					}
				}
				String version = cdnConfig.optString("version");
				PluginLog.error("Anzhi_push: oldVersion " + oldVersion);
				// An unchanged version only logs, because per-push update_time values can still
				// have changed.
				if (version.equals(oldVersion)) {
					PluginLog.debug("Anzhi_push: CDN config version no changed");
				}
				String data = cdnConfig.optString("data");
				JSONObject settings = cdnConfig.optJSONObject("config");
				// If the config object is absent, optJSONObject yields null and this call throws;
				// the outer catch logs it and nothing is stored.
				int expire = settings.optInt("expire");
				int randMin = settings.optInt("rand_min");
				int randMax = settings.optInt("rand_max");
				JSONArray pushes = new JSONArray(data);
				StringBuilder validPids = new StringBuilder();
				Map<Integer, Long> updateTimes = new HashMap<>();
				StringBuilder changedPids = new StringBuilder();
				// Entries for other platforms are skipped. A platform-1 entry is kept unless its
				// data names an app that is not installed or is already at or above version_code;
				// entries without data are always kept.
				for (int i = 0; i < pushes.length(); i++) {
					JSONObject push = pushes.optJSONObject(i);
					int pid = push.optInt("pid");
					int platform = push.optInt("platform", 1);
					if (platform != 1) {
						PluginLog.warn("AAnzhi_push: pid= " + pid
								+ " is not current platform!!");
					} else {
						JSONObject targetApp = push.optJSONObject("data");
						if (targetApp != null) {
							String targetPackage = targetApp
									.optString("package_name");
							int targetVersionCode = targetApp
									.optInt("version_code");
							PackageInfo info = null;
							try {
								info = context.getPackageManager()
										.getPackageInfo(targetPackage, 0);
							} catch (Exception ignored) {
								// not installed
							}
							if (info == null) {
								PluginLog.warn("Anzhi_push: pkg= "
										+ targetPackage + " is not installed!!");
								continue;
							}
							if (info.versionCode >= targetVersionCode) {
								PluginLog.warn("Anzhi_push: installed version > push version!!");
								continue;
							}
						}
						validPids.append(pid);
						// The separator is skipped only after the last array index, so when later
						// entries are dropped a trailing comma remains; for pids 5, 7, 9 with 9
						// dropped the list is "5,7,", which the not-in clause below trims to
						// "5,7".
						if (i < pushes.length() - 1) {
							validPids.append(",");
						}
						long updateTime = push.optLong("update_time");
						// A pid counts as changed when it has no stored row or its stored update
						// time is older than the config's; changedPids checks its length first, so
						// it never gets a stray comma.
						APIItem stored = PushAPITable.getInstance(context).queryFirst(
								"pid=" + pid + " and platform=" + platform);
						if (stored == null || stored.getUpdatetime() < updateTime) {
							if (changedPids.length() > 0) {
								changedPids.append(",");
							}
							changedPids.append(pid);
							updateTimes.put(pid, updateTime);
						}
					}
				}
				// The table is emptied before inserting, so it holds a single row, which every
				// queryFirst(null) reads; the saved validators feed the next conditional fetch and
				// the timestamp restarts the expiry clock.
				if (changedPids.length() > 0 || !version.equals(oldVersion)) {
					cdnDao.delete(null);
					CDNItem cdnRecord = new CDNItem();
					cdnRecord.setVersion(version);
					cdnRecord.setExpire(expire);
					cdnRecord.setRandMax(randMax);
					cdnRecord.setRandMin(randMin);
					cdnRecord.setData(data);
					cdnRecord.setLastModify(response[1]);
					cdnRecord.setNoneMatch(response[2]);
					cdnRecord.setLastTimestamp(System.currentTimeMillis());
					cdnDao.insert(cdnRecord);
					PluginLog.info("Anzhi_push: update CDN table!");
				}
				// fetchPushes also returns early without a cache row; it receives the update times
				// so stored rows get the config's values.
				if (changedPids.length() > 0
						&& cdnDao.queryFirst(null) != null) {
					scheduler.fetchPushes(context, changedPids, updateTimes);
				}
				String pidList = validPids.toString();
				String notInPids = "pid not in ("
						+ (pidList.endsWith(",") ? pidList.substring(0,
								pidList.length() - 1) : pidList) + ")";
				// With no valid pids the clause is null rather than the malformed "pid not in ()".
				String deleteWhere = validPids.length() == 0 ? null : notInPids;
				int rows = PushAPITable.getInstance(context).delete(deleteWhere);
				PluginLog.info("Anzhi_push: del invalid push not in pids: "
						+ validPids + ", rows= " + rows);
				return;
			}
		} catch (Exception e) {
			PluginLog.exception(e);
		}
	}

	/**
	 * Selects rows whose start and end dates (epoch seconds) contain now, whose daily show window
	 * contains the seconds since local midnight, not marked deleted and for the given platform,
	 * then shows each.
	 */
	static void showLocalPushes(AnzhiPush scheduler, Context context,
			long now, int platform) {
		Calendar today = Calendar.getInstance();
		// Re-setting year, month and day keeps today's date; only the zeroed time fields matter,
		// giving local midnight.
		today.set(Calendar.YEAR, today.get(Calendar.YEAR));
		today.set(Calendar.MONTH, today.get(Calendar.MONTH));
		today.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// At 09:30:00 this gives 34200; abs turns the negative midnight-minus-now difference
		// positive.
		long secondsOfDay = Math.abs((today.getTimeInMillis() - now) / 1000L);
		String where = "push_start_time <=" + now / 1000L
				+ " and push_end_time >=" + now / 1000L
				+ " and show_start_for_day<=" + secondsOfDay
				+ " and show_end_for_day>=" + secondsOfDay
				+ " and del_state<>1 and platform=" + platform;
		List<APIItem> matched = PushAPITable.getInstance(context).query(where, null, null, null);
		PluginLog.debug("Anzhi_push: 检查本地push");
		// The full table is read only to log each stored pid and its deletion state.
		List<APIItem> all = PushAPITable.getInstance(context).query(null, null, null, null);
		if (all != null) {
			for (int i = 0; i < all.size(); i++) {
				APIItem record = all.get(i);
				PluginLog.debug("Anzhi_push: DB已存在的push, pid= " + record.getPid()
						+ ", del= " + record.getDelState());
			}
		}
		if (matched != null) {
			for (int i = 0; i < matched.size(); i++) {
				try {
					APIItem record = matched.get(i);
					PluginLog.info("Anzhi_push: 找到符合条件push, pid= " + record.getPid());
					int pushType = 0;
					if (!StringUtils.isBlank(record.getData())) {
						try {
							JSONObject data = new JSONObject(record.getData());
							pushType = data.optInt("push_type");
							PluginLog.debug("Anzhi_push: push type= " + pushType);
							// Type 1 repeats: it is skipped while fewer than hook_interval seconds
							// have passed since the row's last modify time, e.g. interval 3600 and
							// last shown 20 minutes ago; otherwise last_timestamp is set to now
							// before it is shown.
							if (pushType == 1) {
								int hookInterval = data.optInt("hook_interval");
								PluginLog.debug("Anzhi_push: hook interval= "
										+ hookInterval);
								if (System.currentTimeMillis() - record.getLastModifyTime() < hookInterval * 1000) {
									PluginLog.warn("Anzhi_push: Lass than interval!!");
									continue;
								}
								PushAPITable.getInstance(context).updateLongField(
										"last_timestamp",
										System.currentTimeMillis(),
										"pid=" + record.getPid());
							}
						} catch (Exception ignored) {
							// a malformed push body is shown as a one-shot push
						}
					}
					// Type 0, which also covers a blank or unparsable body, is one-shot: del_state
					// 1 removes it from the where clause on later polls. Other types are neither
					// throttled nor marked.
					if (pushType == 0) {
						PushAPITable.getInstance(context).updateIntField("del_state", 1,
								"pid=" + record.getPid());
					}
					if (scheduler.listener != null) {
						PluginLog.info("Anzhi_push: pid= " + record.getPid()
								+ ", data= " + record.getData());
						// A blank body is never delivered, though a type 0 row has already been
						// marked above.
						if (!StringUtils.isBlank(record.getData())) {
							scheduler.listener.onPush(record.getPid(), record.getData());
						}
					}
				} catch (Exception e) {
					PluginLog.exception(e);
				}
			}
			return;
		}
	}

	/**
	 * Returns true to let the poll go on to the CDN step and false only when a saved request got
	 * no response. The delay pair from the push config is start time and length in milliseconds:
	 * started 10 s ago with 60000 ms gives 50000 ms left.
	 */
	final boolean retryPendingRequest(Context context) {
		Class pushModelImplClass = null;
		Object pushModel = null;
		try {
			pushModel = InvokeHolder.getInstance().getPushConfig();
			pushModelImplClass = pushModel.getClass();
		} catch (Exception e1) {
			PluginLog.exception(e1);
		}
		long[] delayInfo = (long[]) Reflection.invokeMethod(long[].class,
				pushModelImplClass, "getCurrentAPIPushDelay", null, pushModel,
				null);
		long elapsedDelay = Math.abs(System.currentTimeMillis()
				- delayInfo[0]);
		// No recorded delay means nothing is pending: canRequest is cleared and the poll proceeds.
		if ((delayInfo[0] <= 0L) || (delayInfo[1] <= 0L)) {
			canRequest = false;
			return true;
		}
		try {
			PluginLog.debug("Anzhi_push: 继续剩余毫秒：" + (delayInfo[1] - elapsedDelay));
			long remainingDelay = delayInfo[1] - elapsedDelay;
			// An overdue delay is replaced by a random one from 5000 to 604999 ms and saved with
			// the current time, so a later poll resumes the same wait.
			if (remainingDelay < 1L) {
				remainingDelay = (new Random().nextInt(10 * 60 * 1000) + 5000);
				Reflection.invokeMethod(Void.class, pushModelImplClass,
						"setCurrentAPIPushDelay", new Class[] { Long.TYPE,
								Long.TYPE }, pushModel, new Object[] {
								Long.valueOf(System.currentTimeMillis()),
								Long.valueOf(remainingDelay) });
			}
			PluginLog.debug("Anzhi_push: " + remainingDelay + " 毫秒后请求push");

			// Counts down in one-second sleeps without checking cancelled; 2500 ms sleeps three
			// times (2500, 1500, 500).
			for (int i = (int) remainingDelay; i > 0; i -= 1000) {
				PluginLog.verbose("Anzhi_push: " + i + "秒后请求更新PUSH数据");
				Thread.sleep(1000L);
			}
			String lastApiParams = (String) Reflection.invokeMethod(
					String.class, pushModelImplClass, "getCurrentFailedAPIPush",
					null, pushModel, null);
			PluginLog.debug("Anzhi_push: last api params: " + lastApiParams);
			// A blank saved request sends nothing and returns true with the delay still stored.
			if (!(StringUtils.isBlank(lastApiParams))) {
				// The serial is added only when missing, since fetchPushes saves its parameters
				// without it; read_only=1 is removed before sending.
				if (!lastApiParams.contains("&sn=")) {
					String deviceSn = getDeviceSn(context, true);
					lastApiParams = lastApiParams + "&sn=" + deviceSn;
				}
				String response[] = new PushHttpEngine(context).fetchUrl(PushHttpEngine.pushUrl
						+ lastApiParams.replace("&read_only=1", ""));
				// Returning false makes PushRequestTask skip the CDN and show steps, while the
				// saved request and delay stay for the next poll.
				if (response == null) {
					return false;
				}
				// Clearing the saved request and zeroing the delay makes the next retry see no
				// pending work.
				canRequest = false;
				Reflection.invokeMethod(Void.class, pushModelImplClass,"setCurrentAPIPush",
						new Class[] {String.class},
						pushModel, new Object[] { "" });
				Reflection.invokeMethod(Void.class,pushModelImplClass,"setCurrentAPIPushDelay",
						new Class[] { Long.TYPE,Long.TYPE }, pushModel,
						new Object[] { Integer.valueOf(0), Integer.valueOf(0) });
				JSONArray jsonArray = new JSONArray(response[0]);
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					// Entries flagged is_data false are skipped; a missing flag counts as data.
					if (!jsonObject.optBoolean("is_data", true)) {
						continue;
					}
					int pid = jsonObject.optInt("pid");
					long beginDate = jsonObject.optLong("start_time");
					long endDate = jsonObject.optLong("end_time");
					JSONObject times = jsonObject.optJSONObject("show_time");
					int startTime = times.optInt("start");
					int endTime = times.optInt("end");
					JSONObject data = jsonObject.optJSONObject("item");
					int pushType = data.optInt("push_type", 0);
					// Any existing row with this pid, on any platform, is left alone; only new
					// pids are inserted, with update time 0 so the next CDN check counts them as
					// changed.
					APIItem record = PushAPITable.getInstance(context).queryFirst("pid=" + pid);
					if (record != null)
						continue;
					long currentTime = System.currentTimeMillis() / 1000L;
					Calendar now = Calendar.getInstance();
					int year = now.get(Calendar.YEAR);
					int month = now.get(Calendar.MONTH);
					int day = now.get(Calendar.DAY_OF_MONTH);
					now.set(Calendar.YEAR, year);
					now.set(Calendar.MONTH, month);
					now.set(Calendar.DAY_OF_MONTH, day);
					now.set(Calendar.HOUR_OF_DAY, 0);
					now.set(Calendar.MINUTE, 0);
					now.set(Calendar.SECOND, 0);
					now.set(Calendar.MILLISECOND, 0);
					// Seconds since local midnight, computed as in showLocalPushes.
					long time = Math.abs(now.getTimeInMillis() / 1000L
							- currentTime);
					// Inside both windows the push is stored and shown at once, a type 0 row
					// already marked deleted so it is not shown again; outside them it is stored
					// active for showLocalPushes to find later.
					if ((currentTime >= beginDate)
							&& (currentTime <= endDate)
							&& (time >= startTime)
							&& (time <= endTime)) {
						record = new APIItem();
						record.setPid(pid);
						record.setData(data.toString());
						record.setUpdatetime(0L);
						record.setPushStartTime(beginDate);
						record.setPushEndTime(endDate);
						record.setShowStartTime(startTime);
						record.setShowEndTime(endTime);
						record.setPlatform(platform);
						record.setDelState((pushType == 0 ? 1 : 0));
						PushAPITable.getInstance(context).insert(record);
						notifyPush(pid, data.toString());
					} else {
						record = new APIItem();
						record.setPid(pid);
						record.setData(data.toString());
						record.setUpdatetime(0L);
						record.setPushStartTime(beginDate);
						record.setPushEndTime(endDate);
						record.setShowStartTime(startTime);
						record.setShowEndTime(endTime);
						record.setPlatform(platform);
						record.setDelState(0);
						PushAPITable.getInstance(context).insert(record);
						PluginLog.info("Anzhi_push: insert last push pid: " + pid);
					}
				}
			}
		} catch (Exception e) {
			PluginLog.exception(e);

		}
		return true;
	}

	/**
	 * Waits a random number of seconds from the cached CDN row, requests the given pids, then
	 * inserts new rows or refreshes ones with an older update time. The query string and delay are
	 * saved to the push config before the wait so retryPendingRequest can resume them.
	 */
	final void fetchPushes(Context context, StringBuilder requestedPids,
			Map<Integer, Long> updateTimes) throws Exception {
		Random retryRand = null;

		PushCDNTable cdnDao = PushCDNTable.getInstance(context);
		CDNItem cdnRecord = cdnDao.queryFirst(null);

		if (cdnRecord == null)
			return;

		retryRand = new Random();
		int delayRetryTime = 0;

		// Both bounds must be positive and max above min, which also keeps nextInt's bound
		// positive; min 30 and max 90 gives 30 to 89 seconds.
		if ((cdnRecord.getRandMax() <= 0) || (cdnRecord.getRandMin() <= 0)
				|| (cdnRecord.getRandMax() - cdnRecord.getRandMin() <= 0)) {
			return;
		}

		delayRetryTime = retryRand.nextInt(cdnRecord.getRandMax()
				- cdnRecord.getRandMin())
				+ cdnRecord.getRandMin();

		PluginLog.debug("Anzhi_push: " + delayRetryTime + "秒后请求更新PUSH数据");
		try {
			Object pushModel = InvokeHolder.getInstance().getPushConfig();
			Class pushModelImplClass = pushModel.getClass();

			Class contextImplClass = InvokeHolder.getInstance().getApplicationCotext().getClass();

			// The pid list goes in as one comma-separated value.
			String apiParams = new StringBuilder("?sid=").append(sessionId)
					.append("&uid=").append(userId).append("&pid=")
					.append(requestedPids.toString()).append("&imei=").append(imei)
					.append("&imsi=").append(imsi).append("&mac=").append(mac)
					.append("&sdk_int=").append(sdkInt).append("&model=")
					.append(model).append("&pkg=").append(this.packageName)
					.append("&resolution=").append(this.resolution)
					.append("&platform=").append(this.platform).append("&vr=2")
					.append("&market_vr=")
					.append(Reflection.invokeStaticMethod(
							Integer.TYPE, contextImplClass, "getVersionCode",
							null, null))
					.append("&only_market=1").append("&chcode=")
					.append((String) Reflection.invokeStaticMethod(String.class,
							contextImplClass, "getChannelCode", null, null))
					.toString();

			Reflection.invokeMethod(Void.class, pushModelImplClass,
					"setCurrentAPIPush", new Class[] { String.class }, pushModel,
					new Object[] { apiParams });
			Reflection.invokeMethod(Void.class, pushModelImplClass,
					"setCurrentAPIPushDelay", new Class[] { Long.TYPE, Long.TYPE },
					pushModel, new Object[] { Long.valueOf(System
							.currentTimeMillis()),
							Integer.valueOf(delayRetryTime * 1000) });

			// Reset so a cancel made before this countdown does not abort it.
			cancelled = false;
			// The delay runs in one-second sleeps with cancel checked after each; a cancel returns
			// with the saved request and delay still in the push config.
			for (int i = delayRetryTime * 1000; i > 0; i -= 1000) {
				PluginLog.verbose("Anzhi_push: " + i + "毫秒后请求更新PUSH数据");

				Thread.sleep(1000L);
				if (cancelled) {
					PluginLog.verbose("Anzhi_push: 中断返回");
					cancelled = false;
					return;
				}

			}

			// Appended after the parameters were saved, so the stored request lacks the serial and
			// retryPendingRequest adds it again.
			if (!apiParams.contains("&sn=")) {
				String deviceSn = getDeviceSn(context, true);
				apiParams = apiParams + "&sn=" + deviceSn;
			}
			String response[] = new PushHttpEngine(context)
					.fetchUrl(PushHttpEngine.pushUrl + apiParams);

			// On a null response canRequest is set so the next poll resumes the saved request
			// through retryPendingRequest.
			if (response != null) {

				canRequest = false;
				Reflection.invokeMethod(Void.class, pushModelImplClass,
						"setCurrentAPIPush", new Class[] { String.class },
						pushModel, new Object[] { "" });
				Reflection.invokeMethod(Void.class, pushModelImplClass,
						"setCurrentAPIPushDelay", new Class[] { Long.TYPE,
								Long.TYPE }, pushModel, new Object[] {
								Integer.valueOf(0), Integer.valueOf(0) });
				JSONArray jsonArray = new JSONArray(response[0]);
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					if (!jsonObject.optBoolean("is_data", true)) {
						continue;
					}

					int pid = jsonObject.optInt("pid");
					long beginDate = jsonObject.optLong("start_time");
					long endDate = jsonObject.optLong("end_time");
					JSONObject times = jsonObject.optJSONObject("show_time");
					int startTime = times.optInt("start");
					int endTime = times.optInt("end");
					JSONObject data = jsonObject.optJSONObject("item");
					int pushType = data.optInt("push_type", 0);
					// Unlike retryPendingRequest, the lookup here matches pid and platform.
					APIItem record = PushAPITable.getInstance(context).queryFirst(
							"pid=" + pid + " and platform=" + platform);

					if (record == null) {
						long currentTime = System.currentTimeMillis() / 1000L;
						Calendar now = Calendar.getInstance();
						int year = now.get(Calendar.YEAR);
						int month = now.get(Calendar.MONTH);
						int day = now.get(Calendar.DAY_OF_MONTH);
						now.set(Calendar.YEAR, year);
						now.set(Calendar.MONTH, month);
						now.set(Calendar.DAY_OF_MONTH, day);
						now.set(Calendar.HOUR_OF_DAY, 0);
						now.set(Calendar.MINUTE, 0);
						now.set(Calendar.SECOND, 0);
						now.set(Calendar.MILLISECOND, 0);
						long time = Math.abs(now.getTimeInMillis() / 1000L
								- currentTime);
						if ((currentTime >= beginDate)
								&& (currentTime <= endDate)
								&& (time >= startTime)
								&& (time <= endTime)) {
							record = new APIItem();
							record.setPid(pid);
							record.setData(data
									.toString());
							// The config's update time is stored so the same pid is not counted as
							// changed on the next CDN check.
							record.setUpdatetime(updateTimes.get(pid) == null ? 0L
									: updateTimes.get(pid));

							record.setPushStartTime(beginDate);
							record.setPushEndTime(endDate);
							record.setShowStartTime(startTime);
							record.setShowEndTime(endTime);
							record.setPlatform(platform);
							record.setDelState((pushType == 0 ? 1 : 0));
							PushAPITable.getInstance(context).insert(record);
							notifyPush(pid, data
									.toString());
						} else {
							record = new APIItem();
							record.setPid(pid);
							record.setData(data
									.toString());
							record.setUpdatetime(updateTimes.get(pid) == null ? 0L
									: updateTimes.get(pid));

							record.setPushStartTime(beginDate);
							record.setPushEndTime(endDate);
							record.setShowStartTime(startTime);
							record.setShowEndTime(endTime);
							record.setPlatform(platform);
							record.setDelState(0);
							PushAPITable.getInstance(context).insert(record);
							PluginLog.info("Anzhi_push: insert push pid: " + pid);
						}
					} else if (updateTimes.get(pid) != null
							&& record.getUpdatetime() < updateTimes.get(pid)) {
						record.setPid(pid);
						record.setData(data
								.toString());
						record.setUpdatetime(updateTimes.get(pid));

						record.setPushStartTime(beginDate);
						record.setPushEndTime(endDate);
						record.setShowStartTime(startTime);
						record.setShowEndTime(endTime);
						record.setPlatform(this.platform);
						PushAPITable.getInstance(context).update(record,
								"pid=" + pid + " and platform=" + platform);

						PluginLog.info("Anzhi_push: update push pid: " + pid);
					}

				}
				return;
			}
			canRequest = true;
			return;
		} catch (Exception e) {
			PluginLog.exception(e);
		}
	}

	/**
	 * Returns the decrypted serial, searching the push database, then the push config, then a file
	 * on external storage, then, if allowed, the server; each copy found is written into the other
	 * stores in encrypted form.
	 */
	public final String getDeviceSn(Context context, boolean isNeedRequest) {
		Class contextImplClass = null;
		String sn = null;
		synchronized (lock) {
			Object pushModel = null;
			Class pushModelImplClass = null;

			try {
				pushModel = InvokeHolder.getInstance().getPushConfig();
				pushModelImplClass = pushModel.getClass();

				String sn1 = (String) Reflection.invokeMethod(String.class,
						pushModelImplClass, "getDeviceSN", null,
						pushModel, null);

				String dbSn = PushDB.getInstance(context).getSn();
				// The database copy wins when it decrypts to non-blank text and is copied into the
				// push config if the two differ; one that decrypts blank is erased.
				if ((dbSn != null) && (dbSn.length() > 0)) {
					sn = Des3Util.decrypt(dbSn,
							"012345678901234567890123");

					PluginLog.info("Anzhi_push: db exists sn: " + sn);
					if (!(StringUtils.isBlank(sn))) {
						if (!(dbSn.equals(sn1))) {
							PluginLog.info("Anzhi_push: copy sdcard sn to inner!!");

							Reflection.invokeMethod(Void.class,
									pushModelImplClass, "setDeviceSN",
									new Class[] { String.class }, pushModel,
									new Object[] { dbSn });
						}
						return sn;
					}
					PushDB.getInstance(context).saveSn("");
				}
				// A push config copy that decrypts is copied into the database.
				if (!(StringUtils.isBlank(sn1))) {
					sn = Des3Util.decrypt(sn1,
							"012345678901234567890123");
					if (!(StringUtils.isBlank(sn))) {
						PluginLog.info("Anzhi_push: copy inner sn to sdcard!!");
						PushDB.getInstance(context).saveSn(sn1);
						return sn;
					}
				}
			} catch (Exception e) {
				PluginLog.exception(e);
			}
			// Only the first line of the file is read; a valid value is copied into both the
			// database and the push config.
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/usercenter/.sn");
			if (file.exists()) {
				try {
					FileInputStream fdis = new FileInputStream(file);
					DataInputStream dis = new DataInputStream(fdis);
					String sn3 = dis.readLine();
					dis.close();
					if (sn3 != null && sn3.length() > 0) {
						sn = Des3Util.decrypt(sn3,
								"012345678901234567890123");
						if (!StringUtils.isBlank(sn)) {
							boolean success = PushDB.getInstance(context).saveSn(sn3);
							Reflection.invokeMethod(Void.class, pushModelImplClass,
									"setDeviceSN", new Class[] { String.class },
									pushModel, new Object[] { sn3 });

							PluginLog.info("Anzhi_push: found /sdcard/usercenter/.sn file copy sn to DB: "
									+ success);
							return sn;
						}
					}
				} catch (Exception e) {
					PluginLog.exception(e);
				}

			}

			// Without isNeedRequest a failed local lookup returns null.
			if (!(isNeedRequest)) {
				sn = null;
			} else {
				PushHttpEngine httpRequester = new PushHttpEngine(context);

				try {
					contextImplClass = InvokeHolder.getInstance().getApplicationCotext().getClass();
				} catch (Exception e1) {
					PluginLog.exception(e1);
				}
				String postParams = new StringBuilder("?act=add&imei=").append(imei)
						.append("&imsi=").append(imsi).append("&mac=").append(mac)
						.append("&sdk_int=").append(sdkInt).append("&model=")
						.append(model).append("&abi=").append(abi).append("&rom=")
						.append(rom).append("&resolution=").append(resolution)
						.append("&simsn=").append(simSn).append("&pkg=")
						.append(packageName).append("&platform=").append(platform)
						.append("&vr=2").append("&market_vr=")
						.append(Reflection.invokeStaticMethod(
								Integer.TYPE, contextImplClass, "getVersionCode",
								null, null))
						.append("&chcode=")
						.append((String) Reflection.invokeStaticMethod(String.class,
								contextImplClass, "getChannelCode", null, null))
						.toString();
				long beginMillis = System.currentTimeMillis();
				String response[] = httpRequester
						.fetchUrl(PushHttpEngine.skeyUrl + postParams);

				// The request duration is kept for the temporary serial built below.
				long elapseTime = System.currentTimeMillis() - beginMillis;
				if (response != null) {
					try {
						JSONObject responseAsJSONObject = new JSONObject(response[0]);
						sn = responseAsJSONObject.optString("sn");
						// The server returns the plain serial; it is encrypted before storing, and
						// a blank result falls through to the temporary serial.
						String encryptedSn = Des3Util.encrypt(sn,
								"012345678901234567890123");
						if (!(StringUtils.isBlank(encryptedSn))) {
							PushDB.getInstance(context).saveSn(encryptedSn);
							Reflection.invokeMethod(Void.class, pushModelImplClass,
									"setDeviceSN", new Class[] { String.class },
									pushModel, new Object[] { encryptedSn });
							PluginLog.warn("Anzhi_push: save sn to db and save to file");
							return sn;
						}
					} catch (Exception e) {
						PluginLog.exception(e);
					}
				}
				// A stored temporary serial is reused; otherwise one is built such as "temp2_"
				// plus the current millis plus "_350" for a 350 ms request. It is not written to
				// the database, so a later call asks the server again.
				sn = (String) Reflection.invokeMethod(String.class,
						pushModelImplClass, "getTempDeviceSN", null, pushModel, null);
				if (StringUtils.isBlank(sn)) {
					sn = "temp2_" + System.currentTimeMillis() + "_" + elapseTime;
					Reflection.invokeMethod(Void.class, pushModelImplClass,
							"setTempDeviceSN", new Class[] { String.class }, pushModel,
							new Object[] { sn });
				}
			}
		}

		return sn;
	}

	/**
	 * Shows a push straight after a fetch inserts it; blank messages are not delivered.
	 */
	private void notifyPush(int pid, String message) {

		if (listener != null) {
			PluginLog.info("Anzhi_push: startNotify pid= " + pid + ", data= " + message);
			if (!(StringUtils.isBlank(message)))
				listener.onPush(pid, message);
		}
	}

	/** Hands a fetched CDN config to the scheduler's target. */
	static final class CdnResultTask implements Runnable {
		private final AnzhiPush scheduler;
		private final Context context;
		private final String oldVersion;
		private final String[] response;

		CdnResultTask(AnzhiPush scheduler, Context context, String oldVersion,
				String[] response) {
			this.scheduler = scheduler;
			this.context = context;
			this.oldVersion = oldVersion;
			this.response = response;
		}

		@Override
		public void run() {
			// The target is non-null here because the task is only created when it is an
			// AnzhiMarketPush.
			scheduler.target.onCdnResponse(context, oldVersion, response);
		}
	}

	/**
	 * One poll: resumes a pending request, refreshes the CDN config when the cached one is stale,
	 * then shows the stored pushes that are due.
	 */
	static final class PushRequestTask implements Runnable {
		private final AnzhiPush scheduler;
		private final Context context;

		PushRequestTask(AnzhiPush scheduler, Context context) {
			this.scheduler = scheduler;
			this.context = context;
		}

		@Override
		public void run() {
			try {
				// With canRequest false the retry is skipped; otherwise the poll continues only if
				// the retry returns true.
				if (!scheduler.canRequest || scheduler.retryPendingRequest(context)) {
					CDNItem cache = PushCDNTable.getInstance(context).queryFirst(null);
					String oldVersion = "";
					String lastModify = null;
					String noneMatch = null;
					long cacheTime = 0L;
					// Without a cache row the version is empty, validators are null and the age is
					// the whole epoch time, so a fetch happens at once.
					int cacheExpire = 60;
					if (cache != null) {
						oldVersion = cache.getVersion();
						lastModify = cache.getLastModify();
						noneMatch = cache.getNoneMatch();
						cacheTime = cache.getLastTimestamp();
						cacheExpire = cache.getExpire();
					}
					// Expiry is floored at 60 seconds; a cached expire of 30 is treated as 60.
					cacheExpire = cacheExpire < 60 ? 60 : cacheExpire;
					long age = System.currentTimeMillis() - cacheTime;
					// A negative age, from a clock set back, also forces a refresh.
					if (age > cacheExpire * 1000L || age < 0) {
						// The timestamp is bumped before fetching so a failed fetch is not retried
						// until the expiry passes again.
						PushCDNTable.getInstance(context).updateLongField("last_timestamp",
								System.currentTimeMillis(), null);
						updateCdnConfig(scheduler, context, oldVersion, lastModify, noneMatch);
					}
					showLocalPushes(scheduler, context, System.currentTimeMillis(),
							scheduler.platform);
				}
			} catch (Exception e) {
				PluginLog.exception(e);
			}
		}
	}
}
