/*
 * Runs PushHttpEngine against the local push server. fetchWithCache and fetchUrl return the body
 * first in a String array, or null when the server has nothing new or the file is missing.
 * MyTrustManager's check of server certificates is tested with a different system trust manager
 * swapped in.
 */
package com.priravan.plugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushHttpEngineTest {
	private PushHttpEngine engine;

	@AfterClass
	public static void stopServer() {
		TestSupport.stopServer();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		Application app = RuntimeEnvironment.getApplication();
		TestSupport.startHost(app);
		engine = new PushHttpEngine(app);
	}

	@Test
	public void configComesWithItsValidatorsAndAnUnchangedOneGivesNull() throws Exception {
		// Items 1 and 2 of the result are the validators to pass back later: the last-modified
		// value and the entity tag.
		String[] response = engine.fetchWithCache(PushHttpEngine.configUrl, null, null);

		assertEquals("1", new JSONObject(response[0]).getString("version"));
		assertNotNull(response[1]);
		assertNotNull(response[2]);
		// Either validator alone gives null when it matches, while an entity tag that does not
		// match brings the full body back.
		assertNull(engine.fetchWithCache(PushHttpEngine.configUrl, response[1], null));
		assertNull(engine.fetchWithCache(PushHttpEngine.configUrl, null, response[2]));
		assertNotNull(engine.fetchWithCache(PushHttpEngine.configUrl, null, "\"other\""));
	}

	@Test
	public void pushEntriesComeOverHttpsAndAMissingFileGivesNull() throws Exception {
		// Of the two pids asked for, only 101 has an entry, so one entry comes back.
		String[] response = engine.fetchUrl(PushHttpEngine.pushUrl + "?pid=101,300");

		JSONArray entries = new JSONArray(response[0]);
		assertEquals(1, entries.length());
		assertEquals(101, entries.getJSONObject(0).getInt("pid"));
		// A file the server lacks yields null rather than an empty result.
		assertNull(engine.fetchUrl("http://push.test.market.example:81/config_none.json"));
	}

	@Test
	public void anExpiredServerCertificateIsRefused() {
		// An inner-class instance needs the engine, hence engine.new. The system trust manager it
		// wraps is replaced by one that reports every chain as expired.
		PushHttpEngine.MyTrustManager trustManager = engine.new MyTrustManager();
		trustManager.systemTrustManager = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				throw new CertificateException(new CertificateExpiredException("NotAfter: yesterday"));
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			// MyTrustManager has to let that CertificateException out; returning normally reaches
			// fail.
			trustManager.checkServerTrusted(new X509Certificate[0], "RSA");
			fail("an expired certificate was trusted");
		} catch (CertificateException expected) {
		}
	}
}
