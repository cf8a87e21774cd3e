/*
 * Fetches push configuration and push data with HTTP GET and returns the response body together
 * with its Last-Modified and ETag headers. doRequest chooses the client by URL scheme. Plain http
 * URLs get a DefaultHttpClient from createProxiedHttpClient, and https URLs get one from
 * createTrustingHttpClient with twice the shared timeout. Both builders route through the current
 * APN's proxy on networks other than WIFI and NONE. The https builder registers its own https
 * socket factory, chosen by Android version and test mode. Every endpoint URL switches between
 * test and production hosts on InvokeHolder.testMode.
 */
package com.priravan.plugin.push;

import android.content.Context;
import android.os.Build;

import com.priravan.common.net.ApnInfo;
import com.priravan.common.net.Connectivity;
import com.priravan.common.util.StringUtils;
import com.priravan.plugin.util.LogPluginUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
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

/**
 * 业务数据获取
 *
 */
public class PushHttpEngine {

	/**
	 * Left non-final because the static block below overwrites it; the value assigned here is
	 * replaced before any other code can read it.
	 */
	public static String configUrl = InvokeHolder.testMode ? "http://push.test.market.example:81/config_0.json" : "http://p.cdn.market.example/pcdn/config_0.json";
	public final static String configUrl20 = InvokeHolder.testMode ? "http://push.test.market.example:81/config_0_20.json" : "http://p.cdn.market.example/pcdn/config_0_20.json";
	public final static String configUrl21 = InvokeHolder.testMode ? "http://push.test.market.example:81/config_0_21.json" : "http://p.cdn.market.example/pcdn/config_0_21.json";
	/**
	 * These three are declared above the static block, and static initializers run in textual
	 * order, so they already hold their URLs when the switch copies one of them into configUrl.
	 */
	public final static String configUrl3 = InvokeHolder.testMode ? "http://push.test.market.example:81/config_0_3.json" : "http://p.cdn.market.example/pcdn/config_0_3.json";
	static {
		// 按协议版本选择配置文件地址
		switch (21) {
		case 11:
			configUrl = configUrl3;
			break;
		case 20:
			configUrl = configUrl20;
			break;
		// The switch is on the literal 21, so only this case runs and configUrl always ends up
		// equal to configUrl21.
		case 21:
			configUrl = configUrl21;
			break;
		default:
			break;
		}
	}
    public final static String skeyUrl = InvokeHolder.testMode ? "https://push.test.market.example/skey" : "https://p.market.example/skey";
    public final static String pushUrl = InvokeHolder.testMode ? "https://push.test.market.example/push" : "https://p.market.example/push";
    public final static String haveReadUrl = InvokeHolder.testMode ? "https://push.test.market.example/push?act=have_read&a=b" : "https://p.market.example/push?act=have_read&a=b";
    /**
     * Shared by every instance and read each time a client is built, so a change affects later
     * requests only. The value is in seconds: plain http clients use 20 s and https clients use 40
     * s.
     */
    public static volatile int timeoutSeconds = 20;
    private Context context;
    /**
     * Status code of the most recent response this instance received. It is written before the 200
     * check, so it also records non-200 codes such as 304.
     */
    private int lastStatusCode;
    public PushHttpEngine(final Context context) {
        this.context = context;
    }
    
    /**
     * Unconditional fetch: with both cache validators null, no conditional headers are sent.
     */
    public String[] fetchUrl(String realUrl) {
        return fetchWithCache(realUrl, null, null);
    }
  
	/**
	 * Returns {body, Last-Modified, ETag}, and either header element is null if the server omitted
	 * it. Passing a stored Last-Modified or ETag lets the server answer 304, which, like every
	 * non-200 status, makes this return null.
	 */
	public String[] fetchWithCache(final String realUrl, final String ifModifiedSince, final String ifNoneMatch) {
		return doRequest(realUrl, ifModifiedSince, ifNoneMatch, true);
    }
 
	/**
	 * The retry flag limits recursion to two attempts. The first call passes true and the
	 * recursive call passes false, so a second exception ends with null.
	 */
	private String[] doRequest(final String realUrl, final String ifModifiedSince, final String ifNoneMatch, final boolean retry) {
		try {
			LogPluginUtils.logInfo("Store_push request url>> " + realUrl);
			final HttpGet get = new HttpGet(realUrl);
			if (ifModifiedSince != null) {
				LogPluginUtils.logDebug("Store_push If-Modified-Since:" + ifModifiedSince);
				get.addHeader("If-Modified-Since", ifModifiedSince);
			}
			if (ifNoneMatch != null) {
				LogPluginUtils.logDebug("Store_push If-None-Match:" + ifNoneMatch);
				get.addHeader("If-None-Match", ifNoneMatch);
			}
			HttpClient client;
			if (realUrl.startsWith("https://")) {
				client = this.createLongTimeoutHttpClient(this.context);
			} else {
				client = this.createHttpClient(this.context);
			}
			// createTrustingHttpClient returns null when its setup fails. The call then throws a
			// NullPointerException, which the catch below turns into one retry.
			final HttpResponse httpResponse = client.execute(get);
			lastStatusCode = httpResponse.getStatusLine().getStatusCode();
			LogPluginUtils.logDebug("Store_push http code " + lastStatusCode);
			if (lastStatusCode == HttpURLConnection.HTTP_OK) {
				final InputStream inputStream = httpResponse.getEntity().getContent();
				final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// Copies the whole entity into memory in 1 KB reads, because the body is returned
				// as one String.
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}
				inputStream.close();
				Header[] headers = httpResponse.getAllHeaders();
				String lastModified = null;
				String etag = null;
				// Header names are compared case-sensitively. If a header appears twice, the later
				// value overwrites the earlier one.
				for (int j = 0; j < headers.length; j++) {
					lastModified = ("Last-Modified".equals(headers[j].getName())) ? headers[j].getValue() : lastModified;
					etag = ("ETag".equals(headers[j].getName())) ? headers[j].getValue() : etag;
				}
				// Bytes are decoded with the platform default charset, not one taken from the
				// response.
				final String responseJson = new String(outputStream.toByteArray());
				LogPluginUtils.logDebug("Store_push response>> " + responseJson);
				return new String[] { responseJson, lastModified, etag };
			}
		} catch (Throwable e) {
			LogPluginUtils.logErrorException(e);
			// Only thrown exceptions are retried. A completed request with a non-200 status falls
			// through to return null without a second attempt.
			if(retry) {
				return this.doRequest(realUrl, ifModifiedSince, ifNoneMatch, false);
			}
		}
		return null;
	}

	/**
	 * The timeout is given in seconds and applied to both connect and socket read. For example, 40
	 * becomes 40000 ms for each. Redirect following is set only by the redirecting flag.
	 */
	public final HttpParams createHttpParams(final boolean redirecting, final int timeout) {
		final HttpParams basicHttpParams = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(basicHttpParams, true);
		HttpConnectionParams.setConnectionTimeout(basicHttpParams, 1000 * timeout);
		HttpConnectionParams.setSoTimeout(basicHttpParams, 1000 * timeout);
		HttpConnectionParams.setSocketBufferSize(basicHttpParams, 16384);
		HttpClientParams.setRedirecting(basicHttpParams, redirecting);
		return basicHttpParams;
	}
	
    public HttpClient createHttpClient(final Context context)
            throws AdvancedHttpClient.NetworkInfoUnavailableException {
        // No redirects, and a null ApnInfo makes the builder look up the current APN.
        return createProxiedHttpClient(context, null, false, timeoutSeconds);
    }

    public HttpClient createProxiedHttpClient(final Context context,
			final ApnInfo netInfo, final boolean isRedirect, final int timeout)
			throws AdvancedHttpClient.NetworkInfoUnavailableException {
		final HttpParams httpParams = createHttpParams(isRedirect, timeout);
		// A caller-supplied ApnInfo overrides the live connectivity state. Passing null queries
		// Connectivity for the current APN.
		final ApnInfo apn = netInfo == null ? Connectivity.getInstance(context).getCurrentApn() : netInfo;
		LogPluginUtils.logDebug("netType = " + apn.getNetType());
		// A proxy is set only on networks other than WIFI and NONE that also report a non-empty
		// proxy host. In every other case the default proxy parameter is removed, so the
		// connection is made directly.
		if (!(apn.getNetType() == Connectivity.NetType.WIFI || apn.getNetType() == Connectivity.NetType.NONE)) {
			final String proxyHost = apn.getProxyHost();
			final int proxyPort = apn.getProxyPort();
			if (!StringUtils.isEmpty(proxyHost)) {
				// A proxy port of -1 means none was given. For example, a proxy host with port -1
				// produces HttpHost(host, 80).
				final int port = (proxyPort == -1) ? 80 : proxyPort;
				LogPluginUtils.logInfo("proxyStr = " + proxyHost + ", port " + port);
				httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY,
						new HttpHost(proxyHost, port));
			} else {
				httpParams.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			}
		} else {
			httpParams.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}

		return new DefaultHttpClient(httpParams);
	}
	
    /**
     * 用于 HTTPS 请求的客户端，超时时间加倍
     */
    public HttpClient createLongTimeoutHttpClient(final Context context) {
        // The left shift doubles the shared timeout, so 20 becomes 40 seconds. Unlike
        // createHttpClient, this client follows redirects.
        return createTrustingHttpClient(context, null, true, timeoutSeconds << 1);
    }

    /**
     * Delegates certificate checks to a system X509TrustManager. It only logs, wraps or rethrows
     * what that delegate reports.
     */
    public class MyTrustManager implements X509TrustManager {
        SSLContext sslContext = null;
        X509TrustManager systemTrustManager = null;
        
        public MyTrustManager() {
            try {
                // First choice: the device CA store loaded into a platform trust manager class.
                // The class is created by reflection, and any failure there is only logged.
                KeyStore systemKeyStore = KeyStore.getInstance("AndroidCAStore");//系统证书
                systemKeyStore.load(null,null);
                systemTrustManager = (X509TrustManager) Class.forName("org.apache.harmony.xnet.provider.jsse.TrustManagerImpl").getConstructors()[0].newInstance(systemKeyStore);
            } catch (Throwable e) {
                LogPluginUtils.logErrorException(e);
            }
            // Falls back to the default TrustManagerFactory when the reflective path failed. If
            // this also fails, the delegate stays null.
            if (systemTrustManager == null) {
                try {
                    systemTrustManager = defaultTrustManager();
                } catch (Throwable e) {
                    LogPluginUtils.logErrorException(e);
                }
            }
        }

        /**
         * Initialising with a null KeyStore makes the factory use its default trust store. The
         * first X509TrustManager found is returned, and none at all raises KeyStoreException.
         */
        private X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
            throw new KeyStoreException("No X509TrustManager available");
        }
        
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // With no delegate, every chain is rejected rather than accepted.
            if (systemTrustManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
            try {
                systemTrustManager.checkClientTrusted(chain,authType);
            } catch (CertificateException e) {
                LogPluginUtils.logErrorException(e);
                throw e;
            } catch (RuntimeException e) {
                LogPluginUtils.logErrorException(e);
                throw new CertificateException(e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (systemTrustManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
            try {
                systemTrustManager.checkServerTrusted(chain,authType);
            } catch (CertificateException e) {
                LogPluginUtils.logErrorException(e);
                throw e;
            } catch (RuntimeException e) {
                LogPluginUtils.logErrorException(e);
                throw new CertificateException(e);
            }
        }

        /**
         * Returns null both when no delegate exists and when the delegate throws.
         */
        public X509Certificate[] getAcceptedIssuers() {
            if(systemTrustManager != null) {
                try {
                    return systemTrustManager.getAcceptedIssuers();
                } catch (Throwable e) {
                    LogPluginUtils.logErrorException(e);
                }
            }
            return null;
        }
    }

    //证书监测
    class SSLSocketFactoryAuth extends SSLSocketFactory {
        /**
         * Field initialisers run before the constructor body. If getInstance throws
         * NoSuchAlgorithmException here, it propagates out of the constructor, which declares it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public SSLSocketFactoryAuth(final KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            // The superclass receives an empty keystore. Sockets are created by the overrides
            // below from sslContext, whose trust comes from MyTrustManager.
            super(truststore);
            try {
                sslContext.init(null, new TrustManager[] { new MyTrustManager() }, null);
            } catch (Exception e) {
                LogPluginUtils.logErrorException(e);
            }
        }

        @Override
        public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
                throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket, such as one opened to a proxy, using
            // sslContext instead of the superclass context.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

	/**
	 * Built only on the test-mode branch of createTrustingHttpClient.
	 */
	static class SSLSocketFactoryEx extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(final KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			final TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
				}
				
				public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};

			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

    /**
     * Returns null if any step of the scheme or socket-factory setup throws. The exception is only
     * logged, so callers must expect a null client.
     */
    public HttpClient createTrustingHttpClient(final Context context, final ApnInfo netInfo, final boolean isRedirect, final int timeout) {
        HttpClient client = null;
        HttpParams httpParams = createHttpParams(isRedirect, timeout);
        // 处理网络代理问题
        ApnInfo apn = netInfo == null ? Connectivity.getInstance(context).getCurrentApn() : netInfo;
        LogPluginUtils.logDebug("netType = " + apn.getNetType());
        if (!(apn.getNetType() == Connectivity.NetType.WIFI || apn.getNetType() == Connectivity.NetType.NONE)) {
            String proxyHost = apn.getProxyHost();
            int proxyPort = apn.getProxyPort();
            if (!StringUtils.isEmpty(proxyHost)) {
                int port = (proxyPort == -1) ? 80 : proxyPort;
                LogPluginUtils.logInfo("proxyStr = " + proxyHost + ", port " + port);
                httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, port));
            } else {
                httpParams.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            }
        } else {
            httpParams.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
        // Production branch: HTTP/1.1, UTF-8 content charset, plain http on 80 and https on 443
        // with a factory chosen by Android version.
        if(!InvokeHolder.testMode) {
        	try {
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				// Below Android M (API 23), https goes through SSLSocketFactoryAuth. From M
				// onward, the library's default SSLSocketFactory is used.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
					trustStore.load(null, null);
					SSLSocketFactory factory = new SSLSocketFactoryAuth(trustStore);
					schemeRegistry.register(new Scheme("https", factory, 443));
				} else {
					schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				}
				// A thread-safe connection manager is needed here because the custom scheme
				// registry can only be supplied through a connection manager.
				ThreadSafeClientConnManager threadSafeClientConnectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
				client = new DefaultHttpClient(threadSafeClientConnectionManager, httpParams);
			} catch (Exception e) {
				LogPluginUtils.logErrorException(e);
			}
        } else {
        	// 测试环境：信任所有证书和主机名
			try {
					KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
					trustStore.load(null, null);
					SSLSocketFactoryEx factory = new SSLSocketFactoryEx(trustStore);
				    factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
					HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					schemeRegistry.register(new Scheme("https", factory, 443));
					ThreadSafeClientConnManager threadSafeClientConnectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
					// The test branch returns an AdvancedHttpClient instead of a
					// DefaultHttpClient, built on the same kind of connection manager.
					client = new AdvancedHttpClient(threadSafeClientConnectionManager, httpParams);
			} catch (Exception e) {
				LogPluginUtils.logErrorException(e);
			}
        }
        
        // Null when either branch threw during setup. doRequest then fails at execute and retries
        // once.
        return client;
    }
}
