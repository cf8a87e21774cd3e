package com.priravan.plugin.framework;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows plugin pages in a host activity, one above the other, and runs their lifecycle.
 */
public class PluginActivityProxy {
	final Activity activity;
	final List<PluginPage> pageList = new ArrayList<PluginPage>();

	public PluginActivityProxy(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The page gets its proxy and intent before onCreate, so onCreate can use both. It is shown
	 * before onResume.
	 */
	public void startPage(PluginPage page, Intent intent) {
		page.attachProxy(this);
		page.setIntent(intent);
		pageList.add(page);
		page.onCreate();
		// The newest page replaces the whole content view; earlier pages stay in the list, off
		// screen.
		activity.setContentView(page.getPageView());
		page.setStarted(true);
		page.onResume();
	}

	/**
	 * Ends the page and shows the one beneath it; the activity finishes with its last page.
	 */
	public void finishPage(PluginPage page) {
		page.onPause();
		page.onStop();
		page.onDestroy();
		// Removal follows the lifecycle calls. The last list entry is always the visible page.
		pageList.remove(page);
		if (pageList.isEmpty()) {
			activity.finish();
		} else {
			activity.setContentView(pageList.get(pageList.size() - 1).getPageView());
		}
	}
}
