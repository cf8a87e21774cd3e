/*
 * Mutable holder for one pushed item: an int id, a data string, show and push time windows, an
 * update time, a deletion state, a platform code and a last-modified time. Each field is read and
 * written through plain accessors with no validation.
 */
package com.priravan.plugin.push;

public class APIItem {
	private int pid;
	private String data;
	/**
	 * Each start and end pair is stored independently; nothing here checks that start precedes end
	 * or what unit the longs use.
	 */
	private long showStartTime;
	private long showEndTime;
	private long pushStartTime;
	private long pushEndTime;
	private long updatetime;
	/**
	 * Plain int codes that this class never interprets; they stay 0 until set.
	 */
	private int delState;
	private int platform;
	private long lastModifyTime;

	public int getPid() {
		return pid;
	}

	public String getData() {
		return data;
	}

	public long getShowStartTime() {
		return showStartTime;
	}

	public long getShowEndTime() {
		return showEndTime;
	}

	public long getPushStartTime() {
		return pushStartTime;
	}

	public long getPushEndTime() {
		return pushEndTime;
	}

	public long getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}

	public int getDelState() {
		return delState;
	}

	public int getPlatform() {
		return platform;
	}

	/**
	 * Separate from updatetime, which has its own accessors.
	 */
	public long getLastModifyTime() {
		return lastModifyTime;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setShowStartTime(long showStartTime) {
		this.showStartTime = showStartTime;
	}

	public void setShowEndTime(long showEndTime) {
		this.showEndTime = showEndTime;
	}

	public void setPushStartTime(long pushStartTime) {
		this.pushStartTime = pushStartTime;
	}

	public void setPushEndTime(long pushEndTime) {
		this.pushEndTime = pushEndTime;
	}

	public void setDelState(int delState) {
		this.delState = delState;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public void setLastModifyTime(long lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}
}
