/*
 * Checks where StorageUtils stores push icons and the market folders under Robolectric. A bare
 * stream goes to the app's cache directory. An Object[] of stream and expected length goes under
 * the external storage directory when it is mounted. A length longer than the stream gives null
 * and leaves no file, and an unmounted card sends icons back to the cache. Before each test,
 * TestSupport.startHost clears the plug-in's static singletons and marks external storage mounted,
 * so no path cached by an earlier test carries over.
 */
package com.priravan.plugin.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.priravan.plugin.push.fixed.NotiManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {
	/**
	 * Five bytes. The tests pass ICON.length (5) as the expected size, and the truncated case
	 * passes 6 against this 5-byte stream.
	 */
	private static final byte[] ICON = { 1, 2, 3, 4, 5 };
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Among the singletons it clears is StorageUtils.sExternalStoragePath, so each test
		// recomputes the external path under its own storage state.
		TestSupport.startHost(app);
	}

	@Test
	public void iconOfUnknownLengthIsSavedInTheCacheAndFoundThere() throws Exception {
		// The key is a URL containing a space. The test requires the saved path to equal
		// getIconCachePath for the same key and to sit directly in getCacheDir.
		String path = StorageUtils.saveIcon(app, "http://host/a b.png", new ByteArrayInputStream(ICON));

		assertEquals(StorageUtils.getIconCachePath(app, "http://host/a b.png"), path);
		assertEquals(app.getCacheDir(), new File(path).getParentFile());
		assertArrayEquals(ICON, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, StorageUtils.getIconCacheOrSDCardPath(app, "http://host/a b.png"));
		// With false, the notification code looks up the same cache file that saveIcon wrote.
		assertEquals(path, NotiManager.getImageLocalPath(app, "http://host/a b.png", false));
	}

	@Test
	public void iconOfKnownLengthGoesToTheSdCardAndIsReadBackFromThere() throws Exception {
		// Makes StatFs on the external directory report 100 blocks, all free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		String path = StorageUtils.saveIcon(app, "icon-1",
				new Object[] { new ByteArrayInputStream(ICON), ICON.length });

		assertTrue(path, path.startsWith(Environment.getExternalStorageDirectory().getPath()));
		// The card layout expected is azplay/.manage/ followed by the key unchanged.
		assertTrue(path, path.endsWith("/azplay/.manage/icon-1"));
		assertEquals(path, StorageUtils.getIconPath(app, "icon-1"));
		assertEquals(path, NotiManager.getImageLocalPath(app, "icon-1", false));
		assertArrayEquals(ICON, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void aTruncatedDownloadIsNotKept() {
		// Claims 6 bytes but the stream holds 5. The result must be null and the cache directory
		// must stay empty, so no partial file may remain.
		String path = StorageUtils.saveIcon(app, "icon-2",
				new Object[] { new ByteArrayInputStream(ICON), ICON.length + 1 });

		assertNull(path);
		assertEquals(0, app.getCacheDir().list().length);
		// An array whose stream slot is null also gives null.
		assertNull(StorageUtils.saveIcon(app, "icon-2", new Object[] { null }));
	}

	@Test
	public void withoutAWritableInternalVolumeTheCardHoldsTheInternalFolders() {
		// With no storage volume registered, neither folder is available.
		assertNull(StorageUtils.getInternalDownloadDirectory(app));
		assertNull(StorageUtils.getInternalMarketDirectory(app));

		File card = new File(app.getFilesDir(), "card");
		card.mkdirs();
		// Registers a removable, mounted volume rooted at files/card, after which both folders
		// resolve under it.
		shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
				"card", card, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
				.setIsRemovable(true).build());

		assertEquals(new File(card, "azplay/download").getPath(), StorageUtils.getInternalDownloadDirectory(app));
		assertEquals(new File(card, "azplay").getPath(), StorageUtils.getInternalMarketDirectory(app));
	}

	@Test
	public void withoutSdCardIconsStayInTheCache() {
		// Overrides the mounted state that startHost set. Even with a known length, the icon then
		// lands in the cache, and getIconPath returns that cache path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		String path = StorageUtils.saveIcon(app, "icon-3",
				new Object[] { new ByteArrayInputStream(ICON), ICON.length });

		assertEquals(StorageUtils.getIconCachePath(app, "icon-3"), path);
		assertEquals(path, StorageUtils.getIconPath(app, "icon-3"));
	}
}
