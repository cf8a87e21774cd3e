/*
 * Drives PluginActivityProxy with a real Robolectric activity. Each page's lifecycle calls are
 * recorded in events, and the view in the activity's content frame shows which page is on top.
 */
package com.priravan.plugin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityProxyTest {
	private final List<String> events = new ArrayList<String>();
	private Activity activity;
	private PluginActivityProxy proxy;

	/**
	 * Logs each lifecycle call under the page's name, and onResume also logs isStarted and
	 * isRegistered. onCreate supplies a TextView showing the name so shown() can tell the pages
	 * apart.
	 */
	private class Page extends PluginPage {
		private final String name;

		Page(String name) {
			this.name = name;
		}

		@Override
		public void onCreate() {
			events.add(name + ".create");
			TextView view = new TextView(getActivity());
			view.setText(name);
			setPageContentView(view);
		}

		@Override
		public void onResume() {
			events.add(name + ".resume " + isStarted() + " " + isRegistered());
		}

		@Override
		public void onPause() {
			events.add(name + ".pause");
		}

		@Override
		public void onStop() {
			events.add(name + ".stop");
		}

		@Override
		public void onDestroy() {
			events.add(name + ".destroy");
		}
	}

	@Before
	public void setUp() {
		// setup() runs the activity through create, start and resume, so setContentView and
		// isFinishing behave as they would on a device.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		proxy = new PluginActivityProxy(activity);
	}

	/**
	 * setContentView replaces the content frame's child, so its first child is the view of the
	 * page shown last.
	 */
	private CharSequence shown() {
		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) view).getText();
	}

	@Test
	public void pagesStartOnTopAndFinishBackToThePageBeneath() {
		Intent intent = new Intent("show");
		Page first = new Page("first");
		Page second = new Page("second");

		proxy.startPage(first, intent);
		assertEquals("first", shown());
		assertSame(intent, first.getLaunchIntent());
		assertSame(activity, first.getActivity());
		proxy.startPage(second, new Intent());
		assertEquals("second", shown());

		// The page's finishPage goes through the proxy, which ends the page and shows the one
		// beneath; the activity keeps running while a page remains.
		second.finishPage();
		assertEquals("first", shown());
		assertFalse(activity.isFinishing());
		first.finishPage();
		assertTrue(activity.isFinishing());
		// Each start logs create then resume, with isStarted already true because startPage sets
		// it before onResume. Each finish logs pause, stop and destroy, newest page first.
		assertEquals("[first.create, first.resume true true, second.create, second.resume true true, "
				+ "second.pause, second.stop, second.destroy, first.pause, first.stop, first.destroy]",
				events.toString());
	}

	@Test
	public void aPageWithoutContentShowsAPlaceholder() {
		// A page that never calls setPageContentView is shown with PluginPage's built-in hint
		// text.
		proxy.startPage(new PluginPage() {
		}, new Intent());
		assertEquals("未添加布局，请通过setPageContentView添加", shown());
	}
}
