/*
 * Checks AutoInstaller's command text and its result parsing for a good and a broken package, and
 * checks ExecProcess's handling of long output. Each test runs real shell commands, with 5000
 * passed to exec as the limit.
 */
package com.priravan.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs against the su and pm stand-ins in stubs/bin, which the build puts first on PATH. */
public class AutoInstallerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds the smallest file that is still a zip: one AndroidManifest.xml entry holding a single
	 * byte.
	 */
	private File apk(String name) throws Exception {
		File apk = folder.newFile(name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		zip.write(1);
		zip.close();
		return apk;
	}

	@Test
	public void anApkIsInstalledThroughSuAndPm() throws Exception {
		// The apostrophe in the name exercises shell quoting. The path is wrapped in single
		// quotes, and each ' inside becomes '\'' (close the quote, add an escaped quote, reopen).
		AutoInstaller installer = new AutoInstaller(apk("it's.apk").getPath());
		// The SD-card location adds -s to the command, while LOCATION_INTERNAL in the
		// broken-package test gives -f.
		installer.setDefaultInstallLocation(AutoInstaller.LOCATION_SD_CARD);
		assertEquals("pm install -r -s '" + folder.getRoot() + "/it'\\''s.apk'", installer.onCommand());

		installer.exec(5000);

		assertTrue(installer.isApkInstalled());
		assertEquals("", installer.getInstallFailedInfo());
	}

	@Test
	public void outputBeyondThePipeBufferReachesTheResult() {
		final int[] read = new int[1];
		ExecProcess process = new ExecProcess() {
			@Override
			public String onCommand() {
				return "head -c 200000 /dev/zero";
			}

			@Override
			public void onResult(DataInputStream dis) {
				try {
					while (dis.read() != -1) {
						read[0]++;
					}
				} catch (IOException e) {
				}
			}
		};

		process.exec(5000);

		assertEquals(200000, read[0]);
	}

	@Test
	public void aBrokenApkGivesPmsFailureLine() throws Exception {
		File broken = folder.newFile("broken.apk");
		Files.write(broken.toPath(), "not a zip".getBytes());
		AutoInstaller installer = new AutoInstaller(broken.getPath());
		installer.setDefaultInstallLocation(AutoInstaller.LOCATION_INTERNAL);
		assertTrue(installer.onCommand().startsWith("pm install -r -f '"));

		installer.exec(5000);

		assertFalse(installer.isApkInstalled());
		// The failure line from pm becomes the failed info verbatim, while the good package in the
		// first test gives an empty string.
		assertEquals("Failure [INSTALL_FAILED_INVALID_APK]", installer.getInstallFailedInfo());
	}
}
