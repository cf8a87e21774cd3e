package com.priravan.plugin.push.fixed;

import android.app.PendingIntent;

/**
 * One button of a notification: its icon, its label and what it starts.
 */
public class NotificationAction {
	/**
	 * All fields are final with no setters; an action cannot change once built.
	 */
	private final int icon;
	private final CharSequence title;
	private final PendingIntent actionIntent;

	public NotificationAction(int icon, CharSequence title, PendingIntent actionIntent) {
		this.icon = icon;
		this.title = title;
		this.actionIntent = actionIntent;
	}

	public int getIcon() {
		return icon;
	}

	public CharSequence getTitle() {
		return title;
	}

	public PendingIntent getActionIntent() {
		return actionIntent;
	}
}
