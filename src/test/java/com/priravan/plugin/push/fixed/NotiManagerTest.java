/*
 * Posts app-update push notifications through NotiManager under Robolectric and inspects what the
 * shadow NotificationManager received. It checks the RemoteViews layout, the title, text and
 * action texts, the content intent's market link, and the nested intents behind the update action.
 * notifyUpdate always offers the same app, com.example.notes version 5 (name 2.0), and varies only
 * the push id. That lets the tests compare a repeated id against two different ids. startHost
 * installs that app at version 4 and resets NotiManager's singleton before each test.
 */
package com.priravan.plugin.push.fixed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.priravan.plugin.push.TestSupport;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class NotiManagerTest {
	private Application app;
	private NotificationManager manager;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.startHost(app);
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void notifyUpdate(int pushId) {
		NotiManager.getInstance(app).notifyAppUpdatePush(pushId, 7L, "com.example.notes", "Notes", 5,
				"2.0", 0L, "http://push.test.market.example:81/icon.png",
				"Notes <b>2.0</b> is out", "Faster sync");
	}

	/**
	 * Resolves plug-in resources by name. getIdentifier returns 0 for an unknown name, so a
	 * missing view would surface as a failed lookup.
	 */
	private int id(String name, String type) {
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}

	@Test
	public void appUpdatePushIsPostedWithTitleTextAndUpdateAction() {
		notifyUpdate(101);

		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals(id("notification_standard", "layout"), notification.contentView.getLayoutId());
		View view = notification.contentView.apply(app, null);
		// The bold tags are gone from the displayed text, so the markup was rendered rather than
		// shown literally.
		assertEquals("Notes 2.0 is out", ((TextView) view.findViewById(id("title", "id"))).getText().toString());
		assertEquals("Faster sync", ((TextView) view.findViewById(id("text", "id"))).getText().toString());
		TextView action = (TextView) view.findViewById(id("action", "id"));
		// The update button's label is expected verbatim, and the time view is hidden for this
		// kind of push.
		assertEquals("立即更新", action.getText().toString());
		assertEquals(View.VISIBLE, action.getVisibility());
		assertEquals(View.GONE, view.findViewById(id("time", "id")).getVisibility());

		// Tapping the notification opens the market's details link for the pushed package.
		Intent details = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("anzhimarket://details?id=com.example.notes", details.getDataString());
	}

	@Test
	public void theUpdateActionStartsTheMarketServiceForThatPush() {
		notifyUpdate(101);

		// Keeps the id the manager assigned so that it can be matched against the extra below.
		int notificationId = manager.getActiveNotifications()[0].getId();
		// The PushInfo holds only a push id and a package, yet the test requires the resulting
		// intent to carry the posted notification's id.
		Intent update = shadowOf(NotiManager.getInstance(app).getAppUpdatePushUpdateOnePendIntent(
				pushInfo(101))).getSavedIntent();
		assertEquals("com.priravan.market.app.MarketService", update.getComponent().getClassName());
		assertEquals("UPDATE:101", update.getStringExtra("EXTRA_PUSH_INFO"));
		// -2 as the default distinguishes a missing extra from any real id.
		assertEquals(notificationId, update.getIntExtra("notification_id", -2));
		// The package to update sits two levels down: inside the main intent's child intent.
		Intent main = update.getParcelableExtra("EXTRA_MAIN_INTENT");
		Intent child = main.getParcelableExtra("EXTRA_CHILD_INTENT");
		assertEquals("com.example.notes", child.getStringExtra("UPDATE_PKG"));
	}

	@Test
	public void aPushKeepsItsNotificationAndAnotherPushGetsItsOwn() {
		notifyUpdate(101);
		// Posting the same push id again replaces the earlier notification instead of adding one.
		notifyUpdate(101);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		notifyUpdate(102);
		assertEquals(2, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void miuiRomsGetTheirOwnLayout() {
		// A non-empty MIUI version property is enough to switch the posted view to the MIUI
		// layout.
		ShadowSystemProperties.override("ro.miui.ui.version.code", "8");
		notifyUpdate(101);
		assertEquals(id("notification_standard_to_miui", "layout"),
				shadowOf(manager).getAllNotifications().get(0).contentView.getLayoutId());
	}

	/**
	 * Carries only what the update pending intent is built from here: push id and package.
	 */
	private static PushInfo pushInfo(int pushId) {
		PushInfo info = new PushInfo();
		info.setPushId(pushId);
		info.setPackageName("com.example.notes");
		return info;
	}
}
