/*
 * Schedules market push requests from cached CDN configuration on a single background worker.
 * requestPush accepts at most one call per second and hands work to an executor with one thread
 * and a one-slot queue, so surplus tasks are dropped. Each task may first let retryPush resume a
 * delay persisted in the host push config. Then, once the cached REQ_PUSH config has expired, it
 * replays the stored CDN item through onCdnResponse. onCdnResponse stores a changed config and
 * keeps the entries for this platform, and scheduleDelayedPush waits a random delay that cancel
 * can stop, then starts the host push service by reflection.
 */
package com.priravan.plugin.push;

import android.annotation.SuppressLint;
import android.content.Context;

import com.priravan.common.util.ReflectUtils;
import com.priravan.plugin.util.LogPluginUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnzhiMarketPush implements AnzhiPush.OnCdnResponseListener{
	
	public interface OnShowPushListener{
		void onPush(int pid, String data);
	}
	
	private ThreadPoolExecutor executor;
	private int pushLevel;
	/**
	 * Set by cancel from any thread and read by the worker between one-second sleeps, hence
	 * volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * True until a delayed push starts the service; while it is false, tasks skip retryPush and go
	 * straight to the cache check. A null CDN response or a failed start sets it back to true.
	 */
	private boolean pushEnabled = true;
	
	/**
	 * Time in ms of the last accepted requestPush call; calls within 1000 ms of it are ignored.
	 */
	long lastRequestTime = 0;
	
	public AnzhiMarketPush(int pushLevel) {
		this.pushLevel = pushLevel;
		// One worker thread and a queue of one: while a task runs and another waits, DiscardPolicy
		// drops any further task without notice, so a long wait inside a task swallows later
		// requests.
		executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, 
				new LinkedBlockingQueue<Runnable> (1), new ThreadPoolExecutor.DiscardPolicy() );
	}
	
	public ThreadPoolExecutor getExecutor() {
		return executor;
	}
	
	public void requestPush(final Context context){
		LogPluginUtils.logDebug("Vela_req_push: REQ_PUSH定时器运行中...");
		//防抖处理: 如果在1000毫秒内重复调用requestPush()多次, 那么只执行一次
		if(System.currentTimeMillis() - lastRequestTime >= 1000l){
			lastRequestTime = System.currentTimeMillis();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// When pushEnabled is true, retryPush first resumes any persisted delay
						// and restarts the push. It always returns true.
						if(!pushEnabled || retryPush(context)) {
							CDNItem itemCache = PushCDNMarketReqPushTable.getInstance(context).queryFirst(null);
							String oldVersion = "";
							long cacheTime = 0l;
							// The default expire of 60 seconds applies when nothing is cached, and
							// cacheTime 0 then makes the cache count as expired.
							int cacheExpire = 60;
							if(itemCache != null){
								oldVersion = itemCache.getVersion();
								cacheExpire = itemCache.getExpire();
								cacheTime = itemCache.getLastTimestamp();
								LogPluginUtils.logInfo("Vela_req_push: REQ_PUSH 本地CDN ver= " + itemCache.getVersion() + ", data= " + itemCache.getData());
							}
							// Expire is in seconds with a floor of 60, e.g. a stored 30 becomes
							// 60; with cacheTime 100000 and now 170000 the age of 70000 ms exceeds
							// 60000, so the config is refreshed.
							cacheExpire = cacheExpire < 60 ? 60:cacheExpire;
							// 如果超出了缓存时长或缓存时间超出当前时间戳(如修改了手机的时间), 则重新获取CDN的REQ_PUSH配置数据
							if((System.currentTimeMillis() - cacheTime > cacheExpire * 1000) || (System.currentTimeMillis() - cacheTime) < 0){
							
								// Stamps the current time on every cached row before replaying the
								// CDN item, so later runs inside the expire window skip this
								// block.
								int r = PushCDNMarketReqPushTable.getInstance(context).updateLongField("last_timestamp", System.currentTimeMillis(),null);
								if(r!=-1){
									// The first row of the general CDN table is rebuilt into the
									// JSON shape that onCdnResponse parses, with last-modify and
									// none-match as the second and third array entries.
									CDNItem item = PushCDNTable.getInstance(context).queryFirst(null);
									if(null != item){
										JSONObject cdnJson = new JSONObject();
										cdnJson.put("version", item.getVersion());
										cdnJson.put("data", item.getData());
										
										JSONObject configJson = new JSONObject();
										configJson.put("expire", item.getExpire());
										configJson.put("rand_min", item.getRandMin());
										configJson.put("rand_max", item.getRandMax());
										
										cdnJson.put("config", configJson);
										
										//处理CDN本地数据, 请求市场push
										onCdnResponse(context, oldVersion, new String[]{cdnJson.toString(), item.getLastModify(), item.getNoneMatch()});
									}
								}
								
							}
						} else {
							LogPluginUtils.logWarn("Vela_req_push: REQ_PUSH 继续上一次未完成的PUSH,请求失败!!");
						}
					} catch (Exception e) {
						LogPluginUtils.logErrorException(e);
					}
				}
			});
		}
	}
	
	@SuppressLint("UseSparseArrays")
	@Override
	public void onCdnResponse(Context context, String oldVersion, String[] data) {
		if(data != null){
			try{
				JSONObject result = new JSONObject(data[0]);
				String newVersion = result.optString("version");
				LogPluginUtils.logError("Vela_req_push: req_push oldVersion " + oldVersion);
				// The same version means the cached config is current and nothing is scheduled;
				// oldVersion is "" when the cache was empty, so any non-empty version counts as
				// new.
				if(newVersion.equals(oldVersion)){
					LogPluginUtils.logInfo("Vela_req_push： req_push CDN config version no changed");
				}else{
					String pdata = result.optString("data");
					JSONObject config = result.optJSONObject("config");
					int expire = config.optInt("expire");
					int rand_min = config.optInt("rand_min");
					int rand_max = config.optInt("rand_max");
					
					// The data field is itself a JSON array string whose entries carry pid,
					// platform, cn and update_time.
					JSONArray array = new JSONArray(pdata);
					StringBuilder pids = new StringBuilder();
					// 只在存在当前平台的投放设备时记录其cn
					int cn = 0;
					if(array != null){
						Map<Integer, Long> timeMap = new HashMap<Integer, Long>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = array.optJSONObject(i);
							int pid = jsonObject.optInt("pid");
							int pushPlatform = jsonObject.optInt("platform", 0);
							int pushCn = jsonObject.optInt("cn");
							// Only entries with platform 0 (or no platform) and cn 21 are kept,
							// e.g. entries {pid 5, cn 21} and {pid 8, cn 3} give pids "5" and cn
							// 21.
							if(pushPlatform == 0 && pushCn == 21){//判断是否是当前平台的投放设备
								cn = pushCn;
								if(pids.length() > 0){
									pids.append(",");
								}
								pids.append(pid);
								long updateTime = jsonObject.optLong("update_time");
								timeMap.put(pid, updateTime);
							}else{
								LogPluginUtils.logWarn("Vela_req_push: REQ_PUSH pid: " + pid + " is not current platform!!");
							}
						}
						
						// 同步数据到数据库
						PushCDNMarketReqPushTable table = PushCDNMarketReqPushTable.getInstance(context);
						if(!newVersion.equals(oldVersion)){
							// Replaces the whole cache with one row holding the new version, so
							// queryFirst afterwards reads that row; the fresh timestamp restarts
							// the expire window.
							table.deleteAll();
							CDNItem item = new CDNItem();
							item.setVersion(newVersion);
							item.setExpire(expire);
							item.setRandMax(rand_max);
							item.setRandMin(rand_min);
							item.setData(pdata);
							item.setLastModify(data[1]);
							item.setNoneMatch(data[2]);
							item.setLastTimestamp(System.currentTimeMillis());
							table.insert(item);
							LogPluginUtils.logVerbose("Vela_req_push: REQ_PUSH update CDN table!");								
						}
						
						CDNItem item = table.queryFirst(null);
						if (item != null) {
							// Scheduling happens only when at least one entry matched this
							// platform; otherwise the new config is stored but no push follows.
							if(cn == 21) {
								scheduleDelayedPush(context, item, pids.toString(), timeMap, pushLevel);
							}
						}
					}
				}
			}catch (Exception e) {
				LogPluginUtils.logErrorException(e);
			}
		} else {
			pushEnabled = true;
		}
	}
	
	/**
	 * Has no effect on the wait inside retryPush, which never reads the flag.
	 */
	public void cancel(){
		cancelled = true;
	}
	
	private void scheduleDelayedPush(final Context context, final CDNItem item, final String pids, final Map<Integer, Long> timeMap, final int level) throws Exception{
		if(item != null){
			Random random = new Random();
			// A delay is drawn only when both bounds are positive and max exceeds min; it lies in
			// [min, max), e.g. min 10 and max 40 give 10 to 39 seconds.
			if(item.getRandMax() > 0 && item.getRandMin() > 0 && (item.getRandMax() - item.getRandMin()) > 0){
				int push_delay = random.nextInt(item.getRandMax() - item.getRandMin()) + item.getRandMin();
				
				//持久化CDN延迟设置
				Object pushConfig = InvokeHolder.getInstance().getPushConfig();
				// Persists the start time and the delay in ms, then the pids, so a later retryPush
				// can resume the remaining wait.
				ReflectUtils.invokeMethod(Void.class, pushConfig.getClass(), "setCurrentAPIReqPushDelay", new Class[]{long.class, long.class}, pushConfig, new Object[]{System.currentTimeMillis(), push_delay * 1000});
				ReflectUtils.invokeMethod(Void.class, pushConfig.getClass(), "setCurrentAPIReqPushPids", new Class[]{String.class}, pushConfig, new Object[]{pids});
				
				LogPluginUtils.logInfo("Vela_req_push: "+push_delay + "秒后请求更新REQ_PUSH数据");
				int waitMillis = push_delay*1000;
				// Sleeps in 1 s steps and checks cancelled after each step. The flag is cleared
				// before the wait and when it stops one, so one cancel stops only the wait under way.
				cancelled = false;
				while(waitMillis>0){
					LogPluginUtils.logDebug("Vela_req_push: "+waitMillis + "毫秒后请求reqPush数据");
					Thread.sleep(1000);
					waitMillis-=1000;
					
					if(cancelled) {
						LogPluginUtils.logDebug("Vela_req_push: 中断返回");
						cancelled = false;
						return;
					}
				}
				try{
					Object pushService = InvokeHolder.getInstance().getPushService();
					Class<?> pushServiceClass = pushService.getClass();
					String adPushKey = ReflectUtils.getFieldValue(String.class, pushServiceClass, "KEY_AD_PUSH", pushService, true);
					Integer pushLevel = ReflectUtils.getFieldValue(int.class, pushServiceClass, "PUSH_LEVEL_CDN_WAKEUP", pushService, true);
					// Starts the host push service at its CDN wakeup level with the matched pids;
					// the final argument is false here, while retryPush passes true.
					ReflectUtils.invokeMethod(Void.class, pushServiceClass, "start", new Class[]{String.class, int.class, String.class, JSONObject.class, boolean.class}, pushService, new Object[]{adPushKey, pushLevel, pids.toString(), null, false});
					
					// Marks a push as under way, so later tasks skip retryPush until a null CDN
					// response or a failed start resets the flag.
					pushEnabled = false;
				}catch (Exception e) {
					pushEnabled = true;
					LogPluginUtils.logErrorException(e);
				}
				
			}
		}
	}
	
	private boolean retryPush(final Context context){
		Object pushConfig = null;
		Class<?> pushConfigClass = null;
		try {
			pushConfig = InvokeHolder.getInstance().getPushConfig();
			pushConfigClass = pushConfig.getClass();
		} catch (Exception e) {
			LogPluginUtils.logErrorException(e);
		}
		// delayInfo holds the persisted start time and delay in ms, as written by
		// scheduleDelayedPush.
		long[] delayInfo = ReflectUtils.invokeMethod(long[].class, pushConfigClass, "getCurrentAPIReqPushDelay", null, pushConfig, null);
		String pids = ReflectUtils.invokeMethod(String.class, pushConfig.getClass(), "getCurrentAPIReqPushPids", null, pushConfig, null);
		
		// Elapsed time is taken as absolute, so a clock set backwards still counts as time passed;
		// e.g. start 1000000, delay 300000 and now 1100000 leave 200000 ms.
		long elapsed = Math.abs(System.currentTimeMillis() - delayInfo[0]);
		// When either persisted value is zero or negative, the wait and the start are both skipped
		// and the task goes straight to the cache check.
		if(delayInfo[0] > 0 && delayInfo[1] > 0){
			LogPluginUtils.logInfo("Vela_req_push: 继续剩余毫秒："+(delayInfo[1] - elapsed));
			long remain = delayInfo[1] - elapsed;
			// An overdue delay is replaced by a fresh random one of 5000 to 604999 ms, which is
			// persisted together with the current time.
			if(remain < 1){
				remain = new Random().nextInt(600000) + 5000;
				ReflectUtils.invokeMethod(Void.class, pushConfigClass, "setCurrentAPIReqPushDelay", new Class[]{long.class, long.class}, pushConfig, new Object[]{System.currentTimeMillis(), remain});
			}
			LogPluginUtils.logInfo("Vela_req_push: "+remain + " 毫秒后请求req_push");
			int waitMillis = (int)remain;
			// Sleeps in 1 s steps until the remainder is used up; unlike scheduleDelayedPush it
			// never reads cancelled and keeps going after an interrupt, so the single worker stays
			// busy for the whole wait.
			while(waitMillis > 0){
				LogPluginUtils.logDebug("Vela_req_push: "+waitMillis + "毫秒后请求REQ_PUSH数据");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				waitMillis-=1000;	
			}
			
			LogPluginUtils.logWarn("Vela_push retry call market req push!!");
			
			try{
				Object pushService = InvokeHolder.getInstance().getPushService();
				Class<?> pushServiceClass = pushService.getClass();
				String adPushKey = ReflectUtils.getFieldValue(String.class, pushServiceClass, "KEY_AD_PUSH", pushService, true);
				Integer pushLevel = ReflectUtils.getFieldValue(int.class, pushServiceClass, "PUSH_LEVEL_CDN_WAKEUP", pushService, true);
				ReflectUtils.invokeMethod(Void.class, pushServiceClass, "start", new Class[]{String.class, int.class, String.class, JSONObject.class, boolean.class}, pushService, new Object[]{adPushKey, pushLevel, pids, null, true});

			}catch (Exception e) {
				LogPluginUtils.logErrorException(e);
			}
		}
		return true;
	}

}
