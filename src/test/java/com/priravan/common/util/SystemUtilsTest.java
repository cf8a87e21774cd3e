/*
 * Runs SystemUtils' ABI and ROM-version readers under Robolectric. Build.SUPPORTED_ABIS is set by
 * reflection and system properties through ShadowSystemProperties, which decides the source each
 * result comes from.
 */
package com.priravan.common.util;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {

	@Test
	public void abiFlagsComeFromTheSupportedAbisOrElseTheCpuProperties() {
		ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS",
				new String[] { "arm64-v8a", "armeabi-v7a", "riscv64" });
		assertEquals(0x12, SystemUtils.getSupportedAbiFlags());

		// With riscv64 as the only listed ABI, the flags then come from the two ro.product.cpu.abi
		// properties, as the test name states.
		ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] { "riscv64" });
		ShadowSystemProperties.override("ro.product.cpu.abi", "x86");
		ShadowSystemProperties.override("ro.product.cpu.abi2", "mips");
		assertEquals(0x0C, SystemUtils.getSupportedAbiFlags());
	}

	@Test
	public void romVersionIsTheDisplayIdOverTheModVersion() {
		// Both properties empty gives an empty string. ro.modversion fills in while the display id
		// is empty, and a non-empty ro.build.display.id takes over.
		ShadowSystemProperties.override("ro.modversion", "");
		ShadowSystemProperties.override("ro.build.display.id", "");
		assertEquals("", SystemUtils.getRomVersion());
		ShadowSystemProperties.override("ro.modversion", "CM-11");
		assertEquals("CM-11", SystemUtils.getRomVersion());
		ShadowSystemProperties.override("ro.build.display.id", "KTU84P");
		assertEquals("KTU84P", SystemUtils.getRomVersion());
	}
}
