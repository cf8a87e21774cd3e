/*
 * Extends the ad record with fields for a displayed push: a background flag, a title and
 * description, four image addresses and an icon address. Constructor overloads differ in two ways.
 * Some forward a JSON config to AdsInfo so the launch options are read from it. One is for app
 * downloads: it fills the inherited app id, package name, size and version code. The push id is an
 * alias for the inherited id, and getPushInfo gives the same string as getAnalysisInfo.
 */
package com.priravan.plugin.push.fixed;

import org.json.JSONObject;

public class PushInfo extends AdsInfo{


	/**
	 * Defaults to true, so the no-argument and download constructors leave it on; only
	 * constructors with a pushInBackground argument change it.
	 */
	protected boolean pushInBackground=true;
	protected String title;
	protected String description;

	/**
	 * The four image addresses are stored as given; nothing here chooses between the Wi-Fi and 3G
	 * variants.
	 */
	private String bigImageWifiUrl;
	private String bigImage3gUrl;
	private String smallImageWifiUrl;
	private String smallImage3gUrl;
	private String iconUrl;

	public PushInfo() {
		super();
	}

	/**
	 * 创建一条下载推送中使用
	 * @param pushId 公告ID
	 * @param aId APPID
	 * @param pkgName 应用包名
	 * @param vc 版本号
	 * @param size 应用大小
	 * @param info 附件内容
	 * @param json 配置信息
	 */
	public PushInfo(long pushId, int type, long aId, String pkgName,
			int vc, long size, String info, JSONObject json) {
		// Passing json lets AdsInfo read OPT_FLG and LAUNCH_PATH; title, description and the image
		// fields stay null.
		super(pushId, type, info, json);
		this.setAppId(aId);
		this.setPackageName(pkgName);
		this.setAppSize(size);
		this.setVersionCode(vc);
	}

	/**
	 * Takes no JSON, so optFlg stays 0 and launchPath null.
	 */
	public PushInfo(long pushId,int type, boolean pushInBackground, String info){
		super(pushId, type, info);
		this.pushInBackground = pushInBackground;
	}	
	/**
	 * Takes no JSON, so the launch options stay unset; iconUrl stays null unless the overload with
	 * an icon argument is used.
	 */
	public PushInfo(long id, int type, boolean pushInBackground, String info,
			String title, String description, String bigImageWifiUrl, String bigImage3gUrl, String smallImageWifiUrl, String smallImage3gUrl) {
		super(id, type, info);
		this.pushInBackground = pushInBackground;
		this.title = title;
		this.description = description;
		this.bigImageWifiUrl = bigImageWifiUrl;
		this.bigImage3gUrl = bigImage3gUrl;
		this.smallImageWifiUrl = smallImageWifiUrl;
		this.smallImage3gUrl = smallImage3gUrl;

	}
	public PushInfo(long id, int type, boolean pushInBackground, String info,
			String title, String description, String bigImageWifiUrl, String bigImage3gUrl, String smallImageWifiUrl, String smallImage3gUrl, String iconUrl) {
		super(id, type, info);
		this.pushInBackground = pushInBackground;
		this.title = title;
		this.description = description;
		this.bigImageWifiUrl = bigImageWifiUrl;
		this.bigImage3gUrl = bigImage3gUrl;
		this.smallImageWifiUrl = smallImageWifiUrl;
		this.smallImage3gUrl = smallImage3gUrl;
		this.iconUrl=iconUrl;

	}	


	/**
	 * Like the plain overload but forwards json to AdsInfo, which reads OPT_FLG and LAUNCH_PATH
	 * before the fields below are assigned.
	 */
	public PushInfo(long id, int type, boolean pushInBackground, String info,
			String title, String description,JSONObject json , String bigImageWifiUrl, String bigImage3gUrl, String smallImageWifiUrl, String smallImage3gUrl) {
		super(id, type, info, json);
		this.type = type;
		this.pushInBackground = pushInBackground;
		this.title = title;
		this.description = description;
		this.bigImageWifiUrl = bigImageWifiUrl;
		this.bigImage3gUrl = bigImage3gUrl;
		this.smallImageWifiUrl = smallImageWifiUrl;
		this.smallImage3gUrl = smallImage3gUrl;

	}
	public PushInfo(long id, int type, boolean pushInBackground, String info,
			String title, String description, JSONObject json,String bigImageWifiUrl, String bigImage3gUrl, String smallImageWifiUrl, String smallImage3gUrl , String iconUrl) {
		super(id, type, info, json);
		this.type = type;
		this.pushInBackground = pushInBackground;
		this.title = title;
		this.description = description;
		this.bigImageWifiUrl = bigImageWifiUrl;
		this.bigImage3gUrl = bigImage3gUrl;
		this.smallImageWifiUrl = smallImageWifiUrl;
		this.smallImage3gUrl = smallImage3gUrl;
		this.iconUrl=iconUrl;

	}
	/**
	 * The push id is the id field in AdsInfo, so setPushId and setId change one value.
	 */
	public long getPushId() {
		return getId();
	}

	public void setPushId(long pushId) {
		setId(pushId);
	}

	/**
	 * Reads the protected field shared with AdsInfo, so it returns what either class's setter
	 * stored.
	 */
	@Override
	public int getType() {
		return type;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}	

	public void setPushInBackground(boolean pushInBackground) {
		this.pushInBackground = pushInBackground;
	}

	public boolean isPushInBackground() {
		return pushInBackground;
	}

	/**
	 * Gives the same "id,info" string as getAnalysisInfo; for example, id 7 and info "x" give
	 * "7,x".
	 */
	public String getPushInfo() {
		return getId() + "," + getInfo();
	}	

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getBigImageWifiUrl() {
		return bigImageWifiUrl;
	}
	public void setBigImageWifiUrl(String bigImageWifiUrl) {
		this.bigImageWifiUrl = bigImageWifiUrl;
	}
	public String getBigImage3gUrl() {
		return bigImage3gUrl;
	}
	public void setBigImage3gUrl(String bigImage3gUrl) {
		this.bigImage3gUrl = bigImage3gUrl;
	}
	public String getSmallImageWifiUrl() {
		return smallImageWifiUrl;
	}
	public void setSmallImageWifiUrl(String smallImageWifiUrl) {
		this.smallImageWifiUrl = smallImageWifiUrl;
	}
	public String getSmallImage3gUrl() {
		return smallImage3gUrl;
	}
	public void setSmallImage3gUrl(String smallImage3gUrl) {
		this.smallImage3gUrl = smallImage3gUrl;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	
}
