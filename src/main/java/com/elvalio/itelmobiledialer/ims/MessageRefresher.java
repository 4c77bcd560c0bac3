/*
 * Runnable that calls the activity's createGroup with the groupMembers and groupName the activity
 * holds when it runs.
 */
package com.elvalio.itelmobiledialer.ims;

final class MessageRefresher implements Runnable {
	final SendMessageActivity activity;

	MessageRefresher(SendMessageActivity sendMessageActivity) {
		activity = sendMessageActivity;
	}

	@Override
	public final void run() {
		activity.createGroup(activity.groupMembers,
				activity.groupName);
	}
}
