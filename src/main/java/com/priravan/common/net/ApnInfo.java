package com.priravan.common.net;

/**
 * The network kind of the current connection and the proxy its APN names.
 */
public class ApnInfo {
	/**
	 * Values are fixed at construction, so an ApnInfo describes the connection only as it was when
	 * read.
	 */
	private final Connectivity.NetType netType;
	private final String proxyHost;
	private final int proxyPort;

	public ApnInfo(Connectivity.NetType netType, String proxyHost, int proxyPort) {
		this.netType = netType;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public Connectivity.NetType getNetType() {
		return netType;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}
}
