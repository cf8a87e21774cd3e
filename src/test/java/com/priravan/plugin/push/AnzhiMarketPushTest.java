/*
 * Checks how AnzhiMarketPush turns a CDN config into a push-service start. TestSupport.startHost
 * prepares the host before each test, and each start is read from TestSupport.service.starts as
 * one line of key, level, pids and retry.
 */
package com.priravan.plugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnzhiMarketPushTest {
	private Application app;
	private AnzhiMarketPush marketPush;
	private String config;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.startHost(app);
		// The 3 given here appears as level=3 in each expected start line.
		marketPush = new AnzhiMarketPush(3);
		config = new String(Files.readAllBytes(new File("stubs/data/config_0_21.json").toPath()),
				StandardCharsets.UTF_8);
	}

	@Test
	public void newConfigStartsThePushServiceWithTheWakeUpPidsAndAnUnchangedOneNothing() {
		// The empty current version makes the response count as new. The array holds the body and
		// the two validators, which end up in the req-push table.
		marketPush.onCdnResponse(app, "", new String[] { config, "Mon", "\"etag\"" });

		assertEquals("key=ad_push level=3 pids=201 retry=false", TestSupport.service.starts.poll());
		CDNItem stored = PushCDNMarketReqPushTable.getInstance(app).queryFirst(null);
		assertEquals("1", stored.getVersion());
		assertEquals("Mon", stored.getLastModify());
		assertEquals("\"etag\"", stored.getNoneMatch());
		assertEquals("201", TestSupport.config.getCurrentAPIReqPushPids());
		// Index 1 of the stored delay holds the 1000 taken from the fixture config.
		assertEquals(1000L, TestSupport.config.getCurrentAPIReqPushDelay()[1]);

		// Passing version "1", equal to the config's own, leaves nothing to start.
		marketPush.onCdnResponse(app, "1", new String[] { config, "Mon", "\"etag\"" });
		assertNull(TestSupport.service.starts.poll());
	}

	@Test
	public void requestPushTakesTheCachedCdnConfig() throws Exception {
		JSONObject json = new JSONObject(config);
		CDNItem item = new CDNItem();
		item.setVersion(json.getString("version"));
		item.setData(json.getJSONArray("data").toString());
		item.setExpire(3600);
		item.setRandMin(1);
		item.setRandMax(2);
		PushCDNTable.getInstance(app).insert(item);

		// requestPush works asynchronously, so the start is awaited for up to ten seconds.
		marketPush.requestPush(app);

		assertEquals("key=ad_push level=3 pids=201 retry=false",
				TestSupport.service.starts.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void requestPushResumesAPendingDelayFirst() throws Exception {
		// A pending delay and pid list in the host config make requestPush resume that request
		// first, marked retry=true.
		TestSupport.config.setCurrentAPIReqPushDelay(System.currentTimeMillis(), 1000L);
		TestSupport.config.setCurrentAPIReqPushPids("201");

		marketPush.requestPush(app);

		assertEquals("key=ad_push level=3 pids=201 retry=true",
				TestSupport.service.starts.poll(10, TimeUnit.SECONDS));
	}
}
