/*
 * Exercises AnzhiPush against TestSupport's local push server and a host built by HostExample.
 * trigger shows due pushes through the listener, updateCdnConfig refreshes the stored config and
 * push rows, and getDeviceSn finds or registers the device serial. Shown pushes arrive on the
 * received queue as "pid data" lines, which the tests wait on with timeouts.
 */
package com.priravan.plugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.HostExample;

@RunWith(RobolectricTestRunner.class)
public class AnzhiPushTest {
	private Application app;
	private AnzhiPush push;
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/**
	 * The server is started before each test but stopped only once, after the last one.
	 */
	@AfterClass
	public static void stopServer() {
		TestSupport.stopServer();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		TestSupport.startHost(app);
		push = HostExample.createAnzhiPush(app);
		push.setListener(new AnzhiMarketPush.OnShowPushListener() {
			@Override
			public void onPush(int pid, String data) {
				received.add(pid + " " + data);
			}
		});
	}

	@Test
	public void triggerShowsTheDuePushOnceAndWakesThePushService() throws Exception {
		push.setTarget(new AnzhiMarketPush(3));
		push.trigger(app);

		// Delivery is asynchronous, so the first push is awaited for up to thirty seconds.
		String pushed = received.poll(30, TimeUnit.SECONDS);
		assertTrue(pushed, pushed.startsWith("101 {") && pushed.contains("Notes 2.0 is out"));
		assertEquals("key=ad_push level=3 pids=201 retry=false",
				TestSupport.service.starts.poll(30, TimeUnit.SECONDS));
		// The trigger also leaves the host settings' app-update push switch at 2.
		assertEquals(Integer.valueOf(2), TestSupport.settings.appUpdatePushSwitch);
		// the next poll's local pass finds the one-shot push spent
		AnzhiPush.showLocalPushes(push, app, System.currentTimeMillis(), 1);
		assertNull(received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void aStaleCacheIsRevalidatedWithItsStoredValidators() throws Exception {
		// One uncached fetch supplies real validators, so the row stored below matches the
		// server's current config.
		String[] first = new PushHttpEngine(app).fetchWithCache(PushHttpEngine.configUrl, null, null);
		CDNItem cached = new CDNItem();
		cached.setVersion("1");
		cached.setData("[]");
		cached.setLastModify(first[1]);
		cached.setNoneMatch(first[2]);
		PushCDNTable.getInstance(app).insert(cached);

		// With the validators matching, the server reports no change. The data stays "[]", nothing
		// is pushed, and the row's timestamp is still set.
		push.trigger(app);

		assertNull(received.poll(3, TimeUnit.SECONDS));
		CDNItem after = PushCDNTable.getInstance(app).queryFirst(null);
		assertEquals("[]", after.getData());
		assertTrue(after.getLastTimestamp() > 0);
	}

	@Test
	public void deviceSerialIsRegisteredOnceThenReadBackFromPushDB() {
		// Passing true lets a missing serial be registered. The result is a name-based UUID of the
		// seed below, stored encrypted with SN_KEY in both PushDB and the host config, and read
		// back by the call with false.
		String sn = push.getDeviceSn(app, true);

		String seed = "860000000000001/02:00:00:00:00:01";
		assertEquals(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString(), sn);
		String stored = PushDB.getInstance(app).getSn();
		assertEquals(sn, Des3Util.decrypt(stored, TestSupport.SN_KEY));
		assertEquals(stored, TestSupport.config.getDeviceSN());
		assertEquals(sn, push.getDeviceSn(app, false));
	}

	@Test
	public void deviceSerialIsTakenFromTheHostOrTheSdCardBeforeAnyRequest() throws Exception {
		// With no serial stored anywhere and registration not allowed, null comes back.
		assertNull(push.getDeviceSn(app, false));

		String inner = Des3Util.encrypt("inner-sn", TestSupport.SN_KEY);
		// A serial found only in the host config is decrypted and copied into PushDB.
		TestSupport.config.setDeviceSN(inner);
		assertEquals("inner-sn", push.getDeviceSn(app, false));
		assertEquals(inner, PushDB.getInstance(app).getSn());

		// PushDB's serial wins and is copied back to the host
		TestSupport.config.setDeviceSN("");
		assertEquals("inner-sn", push.getDeviceSn(app, false));
		assertEquals(inner, TestSupport.config.getDeviceSN());

		// Emptying both stores leaves the file usercenter/.sn on external storage as the last
		// source. Its one encrypted line, ended by a newline, is decrypted and copied into PushDB
		// and the host.
		PushDB.getInstance(app).saveSn("");
		TestSupport.config.setDeviceSN("");
		File file = new File(Environment.getExternalStorageDirectory(), "usercenter/.sn");
		file.getParentFile().mkdirs();
		String card = Des3Util.encrypt("card-sn", TestSupport.SN_KEY);
		FileWriter writer = new FileWriter(file);
		writer.write(card + "\n");
		writer.close();
		assertEquals("card-sn", push.getDeviceSn(app, false));
		assertEquals(card, PushDB.getInstance(app).getSn());
		assertEquals(card, TestSupport.config.getDeviceSN());
	}

	@Test
	public void failedRegistrationGivesOneTemporarySerial() throws Exception {
		// With the server down, registration fails and yields a serial starting with temp2_. That
		// serial is kept in the host's temp field and returned again on the next call; the finally
		// block restarts the server for the tests after.
		TestSupport.stopServer();
		try {
			String sn = push.getDeviceSn(app, true);
			assertTrue(sn, sn.startsWith("temp2_"));
			assertEquals(sn, TestSupport.config.getTempDeviceSN());
			assertEquals(sn, push.getDeviceSn(app, true));
		} finally {
			TestSupport.startServer();
		}
	}

	@Test
	public void aStoredPushWhoseUpdateTimeRoseIsFetchedAgain() throws Exception {
		// The stored row has old data. The config served lists pid 101 with update time 1, so the
		// row is fetched again and its data replaced.
		APIItem stored = new APIItem();
		stored.setPid(101);
		stored.setData("{\"title\":\"Notes 1.9\"}");
		stored.setPlatform(1);
		PushAPITable.getInstance(app).insert(stored);

		// An empty version and no validators make updateCdnConfig fetch and apply the full config.
		AnzhiPush.updateCdnConfig(push, app, "", null, null);

		APIItem updated = PushAPITable.getInstance(app).queryFirst("pid=101");
		assertEquals(1L, updated.getUpdatetime());
		assertTrue(updated.getData(), updated.getData().contains("Notes 2.0 is out"));
	}

	@Test
	public void pushesForAppsUpToDateOrMissingAreDroppedFromTheConfig() throws Exception {
		// Round one drops pid 101 because the installed version 5 counts as up to date. Round two,
		// after the package is removed, drops it because the app is missing.
		HostExample.installTargetApp(app, 5);
		for (int round = 0; round < 2; round++) {
			APIItem stale = new APIItem();
			stale.setPid(101);
			stale.setData("{}");
			stale.setPlatform(1);
			PushAPITable.getInstance(app).insert(stale);

			AnzhiPush.updateCdnConfig(push, app, "", null, null);

			assertNull(PushAPITable.getInstance(app).queryFirst("pid=101"));
			shadowOf(app.getPackageManager()).removePackage("com.example.notes");
		}
		// The config itself stays stored with its version, and no push was shown in either round.
		assertEquals("1", PushCDNTable.getInstance(app).queryFirst(null).getVersion());
		assertTrue(received.isEmpty());
	}
}
