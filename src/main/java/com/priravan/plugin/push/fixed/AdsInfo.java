/*
 * Holds one push or ad item as a mutable record: an id, a kind code drawn from the TYPE_
 * constants, an info payload, launch options, and app metadata for app items. The JSON
 * constructors take only the launch options from a config object, using the OPT_FLG and
 * LAUNCH_PATH key constants. Every other field is filled through a constructor or a setter. The
 * fields share no state beyond the instance, so setters can be called in any order.
 */
package com.priravan.plugin.push.fixed;

import org.json.JSONObject;

public class AdsInfo {

	/**
	 * Identifier that getAnalysisInfo joins with info; PushInfo exposes the same value as its push
	 * id.
	 */
	private long id;
	/**
	 * Kind of item, meant to hold one of the TYPE_ constants, though nothing here checks the
	 * range; it is protected so PushInfo reads it directly.
	 */
	protected int type;
	private String info;


	/**
	 * These two are set only from the OPT_FLG and LAUNCH_PATH keys of a JSON config or from the
	 * five-argument constructor; otherwise they stay 0 and null.
	 */
	protected int optFlg;
	protected String launchPath;
	
	
	/**
	 * No constructor here reads this from JSON; only setLaunchInfo fills it.
	 */
	protected String launchInfo;

	/**
	 * App metadata set only through setters, for example by PushInfo's download constructor;
	 * otherwise the numbers stay 0 and the strings null.
	 */
	private long appId;
	private String packageName;
	private int versionCode;

	private int srcPosition;

	private long appSize;
	private String appName;
	
	private String mmStr;
	
	public static final int TYPE_BULLETIN=1;
	public static final int TYPE_SUBJECT=2;
	public static final int TYPE_APP=3;
	public static final int TYPE_CMD=4;
	public static final int TYPE_BULLETIN_HTML = 5;

	public static final int TYPE_ACTIVITY=6;

	/** 我的云应用 */
	public static final int TYPE_CLOUD_APP=7;
	/** 网页 */
	public static final int TYPE_WEB_PAGE=8;


	public static final int TYPE_SILENT_DOWNLOAD=9;
	public static final int TYPE_MARKET_PAGE=10;
	public static final int TYPE_MARKET_RECEIPT=11;
	
	public static final int OPEN_METHOD_INNER=1;
	public static final int OPEN_METHOD_OUTER=2;

	/**
	 * JSON and extra keys; the JSON constructors read only OPT_FLG and LAUNCH_PATH.
	 */
	public static final String LAUNCH_PATH = "LAUNCH_PATH";
	public static final String LAUNCH_PARAMS = "LAUNCH_PARAMS";

	public static final String EXTRA_PUSHINFO = "EXTRA_PUSHINFO";

	public static final String OPT_FLG = "OPT_FLG";
	
	

	public AdsInfo(){

	}

	public AdsInfo(long id, int type, String info){
		this.id = id;
		this.type = type;
		this.info = info;			
	}
	/**
	 * Fills only the launch options, leaving id, type and info at 0, 0 and null; with a null json
	 * every field keeps its default.
	 */
	public AdsInfo(JSONObject json) {
		if (json != null) {
			this.optFlg = json.optInt(OPT_FLG);
			this.launchPath = json.optString(LAUNCH_PATH);
		}
	}

	public AdsInfo(long id, int type, String info , int optFlg, String launchPath){
		this.id = id;
		this.type = type;
		this.info = info;		
		this.optFlg = optFlg;
		this.launchPath = launchPath;
	}

	/**
	 * Same JSON handling as the one-argument constructor: a missing OPT_FLG key gives 0, and a
	 * missing LAUNCH_PATH gives an empty string rather than null.
	 */
	public AdsInfo(long id, int type, String info , JSONObject json) {
		this.id = id;
		this.type = type;
		this.info = info;		
		if(json != null) {
			this.optFlg = json.optInt(OPT_FLG);
			this.launchPath = json.optString(LAUNCH_PATH);
		}
	}	

	public long getId() {
		return this.id;
	}

	public void setId(long newValue) {
		this.id = newValue;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int newValue) {
		this.type = newValue;
	}

	public String getInfo() {
		return this.info;
	}

	/**
	 * Builds "id,info"; for example, id 42 and info "abc" give "42,abc", and a null info prints as
	 * "null".
	 */
	public String getAnalysisInfo() {
		return getId() + "," + getInfo();
	}

	public void setInfo(String newValue) {
		this.info = newValue;
	}

	public int getOptFlg() {
		return optFlg;
	}

	public void setOptFlg(int optFlg) {
		this.optFlg = optFlg;
	}

	public String getLaunchPath() {
		return launchPath;
	}

	public void setLaunchPath(String launchPath) {
		this.launchPath = launchPath;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	
	
	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public int getSrcPosition() {
		return srcPosition;
	}

	public void setSrcPosition(int srcPosition) {
		this.srcPosition = srcPosition;
	}
	
	
	public long getAppSize() {
		return appSize;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppSize(long appSize) {
		this.appSize = appSize;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getLaunchInfo() {
		return launchInfo;
	}

	public void setLaunchInfo(String launchInfo) {
		this.launchInfo = launchInfo;
	}
	
	

	public String getMmStr() {
		return mmStr;
	}

	public void setMmStr(String mmStr) {
		this.mmStr = mmStr;
	}
}
