/*
 * Base for a page hosted in a PluginActivityProxy, which shows it through getPageView and calls
 * its lifecycle and input hooks, all empty or false by default. attachProxy must run before
 * isRegistered, finishPage or getActivity, since each reads the proxy. Equality follows
 * compareMode: in mode 1, any two pages of the same class are equal; otherwise each instance is
 * distinct. The proxy's page list relies on this through contains.
 */
package com.priravan.plugin.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.priravan.plugin.util.LogPluginUtils;

public abstract class PluginPage {
	private Intent intent;
	private int flags = 0;
	private boolean started = false;
	private PluginActivityProxy activityProxy;
	private View contentView;

	private int index = 0;

	/**
	 * 1:class equal, otherwise:instance equal
	 */
	private int compareMode = getInitialType();

	/**
	 * A random suffix that gives each instance its own identity under instance comparison.
	 */
	private String instanceId = Math.random() + "";

	private Intent launchIntent;

	protected boolean isRegistered() {
		// Relies on equals, so in class mode any registered page of the same class makes this
		// return true.
		return activityProxy.pageList.contains(this);
	}

	protected boolean isStarted() {
		return started;
	}

	public int getFlags() {
		return flags;
	}

	public int getIndex() {
		return index;
	}

	public Intent getLaunchIntent() {
		return launchIntent;
	}

	public boolean isRecyclable() {
		return true;
	}

	public int getPageType() {
		return -1;
	}

	public boolean isNavigable() {
		return true;
	}

	protected void attachProxy(PluginActivityProxy activityProxy) {
		this.activityProxy = activityProxy;
	}

	protected void setIntent(Intent intent) {
		this.launchIntent = intent;
	}

	protected void setStarted(boolean b) {
		started = b;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void finishPage() {
		this.activityProxy.finishPage(this);
	}

	public void onCreate() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void onResume() {

	}

	public void onPause() {

	}

	public void onStop() {

	}

	public void onDestroy() {

	}

	public void onRestart() {

	}

	public void onNewIntent(Intent intent) {

	}

	public void onIntentUpdate(Intent intent) {

	}

	public void onConfigurationChanged(Configuration newConfig) {

	}

	/**
	 * Read once, while the compareMode field initializer runs; a subclass returns 1 here to
	 * compare pages by class.
	 */
	public int getInitialType() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		// Only this page's compareMode picks the rule; the other page's mode is not consulted.
		if (compareMode == 1 && o != null && o instanceof PluginPage) {
			result = this.getClass().getName().equals(o.getClass().getName());
		} else if ((o != null) && (o instanceof PluginPage)) {
			PluginPage other = (PluginPage) o;
			// Compares class name plus instanceId, so two instances of one class differ by their
			// random ids and are unequal.
			result = (this.getClass().getName() + "_" + this.instanceId)
					.equals(other.getClass().getName() + "_" + other.instanceId);
		}
		return result;
	}

	public void setPageContentView(View contentView) {
		this.contentView = contentView;
	}

	public Activity getActivity() {
		return activityProxy.activity;
	}
	
	public final View getPageView() {
		View rootView;
		if(contentView != null) {
			rootView = contentView;
		}else {
			// With no content view set, a new placeholder TextView is built on every call and a
			// warning is logged.
			rootView = new TextView(getActivity());
			((TextView) rootView).setText("未添加布局，请通过setPageContentView添加");
			LogPluginUtils.logWarn("未添加布局，请通过setPageContentView添加"); 
		}
		return rootView;
	}
}
