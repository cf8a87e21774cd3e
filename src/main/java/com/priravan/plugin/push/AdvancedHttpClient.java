/*
 * Builds and runs an Apache HttpClient set up for the device's current Wi-Fi or mobile connection.
 * Each static factory builds params with connect and read timeouts, takes the given APN or asks
 * Connectivity for the current one, and sets or clears a default proxy from it. The SSL variant
 * also registers http and https schemes on a thread-safe connection manager with a TLS socket
 * factory. executeWithRetry repeats a request until it gets a response, runs out of attempts or
 * shutdownRetry has been called.
 */
package com.priravan.plugin.push;

import android.content.Context;

import com.priravan.common.net.ApnInfo;
import com.priravan.common.net.Connectivity;
import com.priravan.common.util.StringUtils;
import com.priravan.plugin.util.LogPluginUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class AdvancedHttpClient extends DefaultHttpClient {

	private static final int DEFAULT_EXECUTE_RETRY_TIMES = 10;
	/**
	 * Timeout in seconds that the factories read on every call and multiply by 1000 for the
	 * millisecond params. At the default of 10, the plain client waits 10000 ms for both connect
	 * and read, and the SSL client, which doubles it, waits 20000 ms.
	 */
	public static volatile int HTTP_TIMEOUT = 10;

	/**
	 * Volatile so that a shutdownRetry call from another thread stops the loop in
	 * executeWithRetry; it is never cleared, so afterwards this client makes no further attempts
	 * and returns null.
	 */
	private volatile boolean mShutdownRetry = false;
	/**
	 * Set only by the factories; it stays null for a client built directly through a constructor.
	 */
	private ApnInfo mApnInfo;

	public AdvancedHttpClient() {
	}

	public AdvancedHttpClient(ClientConnectionManager ccm, HttpParams params) {
		super(ccm, params);
	}

	public AdvancedHttpClient(HttpParams params) {
		super(params);
	}

	/**
	 * Null when the factory cleared the proxy, that is on Wi-Fi, with no network, or when the APN
	 * has no proxy host.
	 */
	public String getProxyParam() {
		Object proxy = getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
		return proxy == null ? null : proxy.toString();
	}

	public ApnInfo getAPNInfo() {
		return this.mApnInfo;
	}

	public void shutdownRetry() {
		this.mShutdownRetry = true;
	}

	public static class NetworkInfoUnavailableException extends Exception {
		private static final long serialVersionUID = -6713739929305849410L;

		public NetworkInfoUnavailableException(String msg) {
			super(msg);
		}
	}

	public static AdvancedHttpClient createDefaultClient(Context context)
	throws NetworkInfoUnavailableException {
		return createDefaultClient(context, null, true, HTTP_TIMEOUT);
	}

	public static AdvancedHttpClient createDefaultClient(Context context,
	                                                     ApnInfo apn) throws NetworkInfoUnavailableException {
		return createDefaultClient(context, apn, true, HTTP_TIMEOUT);
	}

	public static AdvancedHttpClient createDefaultClient(Context context,
	                                                     ApnInfo apn, boolean redirectEnable, int timeout)
	throws NetworkInfoUnavailableException {
		HttpParams params = createDefaultHttpParams(redirectEnable, timeout);
		if (apn == null) {
			Connectivity conn = Connectivity.getInstance(context);
			apn = conn.getCurrentApn();
		}
		LogPluginUtils.logVerbose("netType = " + apn.getNetType());
		// Wi-Fi and no-network connections go direct, so any proxy left in the params is removed.
		if (apn.getNetType() == Connectivity.NetType.WIFI
		|| apn.getNetType() == Connectivity.NetType.NONE) {
			params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		} else {
			String proxyStr = apn.getProxyHost();
			int port = apn.getProxyPort();
			if (!StringUtils.isEmpty(proxyStr)) {
				// A port of -1 means the APN gave none, so port 80 is used; for example, a set
				// host with port -1 gives a proxy at that host on port 80.
				if (port == -1) {
					port = 80;
				}
				LogPluginUtils.logInfo("proxyStr = " + proxyStr + ", port " + port);
				HttpHost host = new HttpHost(proxyStr, port);
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
			} else {
				params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			}
		}
		AdvancedHttpClient client = new AdvancedHttpClient(params);
		client.mApnInfo = apn;
		return client;
	}

	/**
	 * Unlike the factories, this overload turns redirects off.
	 */
	public static final HttpParams createDefaultHttpParams() {
		return createDefaultHttpParams(false, HTTP_TIMEOUT);
	}

	public static final HttpParams createDefaultHttpParams(boolean redirectEnable, int timeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, true);
		HttpConnectionParams.setConnectionTimeout(params, timeout * 1000);
		HttpConnectionParams.setSoTimeout(params, timeout * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 16 * 1024);
		HttpClientParams.setRedirecting(params, redirectEnable);
		return params;
	}

	public static AdvancedHttpClient createSSLHttpClient(Context context) {
		// Shifting left by one doubles the shared timeout, so 10 seconds becomes 20.
		return createSSLHttpClient(context, null, true, HTTP_TIMEOUT << 1);
	}

	public static AdvancedHttpClient createSSLHttpClient(Context context, ApnInfo apn) {
		return createSSLHttpClient(context, apn, true, HTTP_TIMEOUT << 1);
	}

	/**
	 * Applies the same APN and proxy rules as createDefaultClient, then uses its own scheme
	 * registry; any failure while building the keystore or socket factory is logged and null is
	 * returned, so callers must check the result.
	 */
	public static AdvancedHttpClient createSSLHttpClient(Context context, ApnInfo apn,
	                                                     boolean redirectEnable, int timeout) {
		HttpParams params = createDefaultHttpParams(redirectEnable, timeout);
		if (apn == null) {
			Connectivity conn = Connectivity.getInstance(context);
			apn = conn.getCurrentApn();
		}
		LogPluginUtils.logVerbose("netType = " + apn.getNetType());
		if (apn.getNetType() == Connectivity.NetType.WIFI
		|| apn.getNetType() == Connectivity.NetType.NONE) {
			params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		} else {
			String proxyStr = apn.getProxyHost();
			int port = apn.getProxyPort();
			if (!StringUtils.isEmpty(proxyStr)) {
				if (port == -1) {
					port = 80;
				}
				LogPluginUtils.logInfo("proxyStr = " + proxyStr + ", port " + port);
				HttpHost host = new HttpHost(proxyStr, port);
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
			} else {
				params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			}
		}
		AdvancedHttpClient client = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream and a null password initializes an empty keystore, which
			// KeyStore requires before the parent factory constructor can use it.
			trustStore.load(null, null);

			SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// The thread-safe manager pools connections, so one client can serve requests from
			// several threads.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			client = new AdvancedHttpClient(ccm, params);
			client.mApnInfo = apn;
		} catch (Exception ex) {
			LogPluginUtils.logErrorException(ex);
		}
		return client;
	}

	public HttpResponse executeWithRetry(HttpUriRequest request)
	throws ClientProtocolException, IOException {
		return executeWithRetry(request, DEFAULT_EXECUTE_RETRY_TIMES, null);
	}

	public HttpResponse executeWithRetry(HttpUriRequest request, HttpContext httpContext)
	throws ClientProtocolException, IOException {
		return executeWithRetry(request, DEFAULT_EXECUTE_RETRY_TIMES, httpContext);
	}

	/**
	 * Replaces any User-Agent header before the first attempt. Only a NullPointerException or an
	 * IllegalStateException from execute is logged and retried; an IOException leaves on its first
	 * occurrence. With retryTimes at 0, or after shutdownRetry, no attempt runs and null is
	 * returned.
	 */
	public HttpResponse executeWithRetry(HttpUriRequest request, int retryTimes, HttpContext httpContext)
	throws ClientProtocolException, IOException {
		HttpResponse httpResponse = null;
		request.setHeader("User-Agent", "AnZhi");
		for (int i = 0; i < retryTimes && !mShutdownRetry; i++) {
			try {
				if (httpContext == null) {
					httpResponse = execute(request);
				} else {
					httpResponse = execute(request, httpContext);
				}
			} catch (NullPointerException e) {
				LogPluginUtils.logErrorException(e);
			} catch (IllegalStateException e) {
				LogPluginUtils.logWarnException(e);
			}
			if (httpResponse != null) {
				break;
			}
		}
		return httpResponse;
	}

	/**
	 * Sockets from both overrides come from sslContext, which init with nulls sets up with the
	 * platform's default key and trust managers, not with the keystore given to the parent.
	 */
	private static class SSLSocketFactoryEx extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException,
				KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// platform default trust managers
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
		throws IOException, UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			// The host name is checked against the peer's certificate with the verifier set by the
			// factory; a mismatch throws, so the socket is returned only after the check passes.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket from the same context; the caller connects it later.
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
