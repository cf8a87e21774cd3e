/*
 * Carries one CDN push config between the push tables and the code that fetches it. It holds the
 * version and data of the body, plus lastModify and noneMatch, the two response validators passed
 * back on the next fetch so that an unchanged config comes back empty. Plain getters and setters,
 * with no checks.
 */
package com.priravan.plugin.push;

/**
 * One row of t_cdn or t_cdn_req: a CDN push config with the validators of its response.
 */
public class CDNItem {
	private String version;
	private String data;
	private int expire;
	/**
	 * Together with noneMatch, filled from the second and third items of a fetch result and sent
	 * back when the cached copy is revalidated.
	 */
	private String lastModify;
	private String noneMatch;
	/**
	 * Zero until the config has been checked against the server; a revalidation that leaves the
	 * data as it was still sets it above zero.
	 */
	private long lastTimestamp;
	private int randMin;
	private int randMax;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getExpire() {
		return expire;
	}

	public void setExpire(int expire) {
		this.expire = expire;
	}

	public String getLastModify() {
		return lastModify;
	}

	public void setLastModify(String lastModify) {
		this.lastModify = lastModify;
	}

	public String getNoneMatch() {
		return noneMatch;
	}

	public void setNoneMatch(String noneMatch) {
		this.noneMatch = noneMatch;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	public int getRandMin() {
		return randMin;
	}

	public void setRandMin(int randMin) {
		this.randMin = randMin;
	}

	public int getRandMax() {
		return randMax;
	}

	public void setRandMax(int randMax) {
		this.randMax = randMax;
	}
}
