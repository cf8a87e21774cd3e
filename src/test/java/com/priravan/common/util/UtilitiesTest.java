/*
 * Runs small helpers from common.util, along with Connectivity and NetConnectUtils, under
 * Robolectric against the test application. Several tests first reset static state by reflection
 * so results do not depend on test order.
 */
package com.priravan.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.priravan.common.net.Connectivity;
import com.priravan.plugin.push.NetConnectUtils;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Reflection;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void md5IsThirtyTwoLowerCaseHexDigits() {
		// These are the standard MD5 digests of "abc" and of empty input, checking that both the
		// String and byte[] overloads give lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.encodeToString("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e",
				MD5.encodeToString("".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void staticMethodsAreCalledWithTheirArguments() {
		// Integer.toHexString(255) is "ff", so the call has to find the static method on Integer
		// with an int parameter and pass the boxed 255 to it.
		assertEquals("ff", Reflection.invokeStaticMethod(String.class, Integer.class, "toHexString",
				new Class[] { int.class }, new Object[] { 255 }));
	}

	@Test
	public void aSecondClickWithinTheWindowIsADoubleClick() {
		// Resetting previousClickTime to -1 makes the first call a plain click. The second call,
		// made at once, falls within the window, and the call with -1 right after reports no
		// double click.
		ReflectionHelpers.setStaticField(CommonUtils.class, "previousClickTime", -1L);
		assertFalse(CommonUtils.isDoubleClick());
		assertTrue(CommonUtils.isDoubleClick());
		assertFalse(CommonUtils.isDoubleClick(-1));
	}

	@Test
	public void cursorDrawableIsSetOnTheTextView() {
		EditText editText = new EditText(app);
		EditTextCursorUtils.setCursorDrawable(editText, 0x7f020000);
		// mCursorDrawableRes is a private TextView field, read back reflectively to see that the
		// id passed in was stored there.
		int cursor = ReflectionHelpers.getField(editText, "mCursorDrawableRes");
		assertEquals(0x7f020000, cursor);
	}

	@Test
	public void drawablesBecomeBitmapsAndPngBytes() {
		Bitmap source = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
		BitmapDrawable drawable = new BitmapDrawable(app.getResources(), source);
		Bitmap bitmap = GraphicUtils.drawableToBitmap(drawable);
		assertEquals(10, bitmap.getWidth());
		assertEquals(20, bitmap.getHeight());
		byte[] png = GraphicUtils.bmpToByteArray(bitmap);
		// 0x89 followed by 'P' opens the PNG file signature, so bmpToByteArray writes PNG.
		assertEquals((byte) 0x89, png[0]);
		assertEquals('P', png[1]);
		// A ColorDrawable has no intrinsic size, yet the conversion yields a bitmap one pixel wide
		// filled with the color.
		Bitmap color = GraphicUtils.drawableToBitmap(new ColorDrawable(Color.RED));
		assertEquals(1, color.getWidth());
		assertEquals(Color.RED, color.getPixel(0, 0));

		// The same drawable comes back. With no X tile mode, Y stays null; once X is REPEAT,
		// another call sets Y to REPEAT as well.
		assertSame(drawable, GraphicUtils.getRepeatDrawble(drawable));
		assertEquals(null, drawable.getTileModeY());
		drawable.setTileModeX(Shader.TileMode.REPEAT);
		GraphicUtils.getRepeatDrawble(drawable);
		assertEquals(Shader.TileMode.REPEAT, drawable.getTileModeY());
	}

	@Test
	public void networkStateDecidesTheNetTypeAndWhetherThereIsANetwork() {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the singleton makes getInstance below bind to this test's application instead
		// of one kept from an earlier test.
		ReflectionHelpers.setStaticField(Connectivity.class, "sInstance", null);
		// A null context counts as having no network.
		assertTrue(NetConnectUtils.isNetworkDisabled(null));

		NetworkInfo wap = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// Upper-case extra info checks that the APN name is lowercased before matching.
		shadowOf(wap).setExtraInfo("CMWAP");
		shadowOf(manager).setActiveNetworkInfo(wap);
		assertFalse(NetConnectUtils.isNetworkDisabled(app));
		assertEquals(Connectivity.NetType.CMWAP, Connectivity.getInstance(app).getCurrentApn().getNetType());

		// The same NetworkInfo is changed in place and getCurrentApn reads it again. 3gnet matches
		// no WAP name, so it gives NET.
		shadowOf(wap).setExtraInfo("3gnet");
		assertEquals(Connectivity.NetType.NET, Connectivity.getInstance(app).getCurrentApn().getNetType());

		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		assertEquals(Connectivity.NetType.WIFI, Connectivity.getInstance(app).getCurrentApn().getNetType());

		// With no active network, both checks report that there is no network.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertTrue(NetConnectUtils.isNetworkDisabled(app));
		assertEquals(Connectivity.NetType.NONE, Connectivity.getInstance(app).getCurrentApn().getNetType());
	}
}
