package com.elvalio.itelmobiledialer.ims;

final class MessageRefresher implements Runnable {
	final SendMessageActivity activity;

	MessageRefresher(SendMessageActivity sendMessageActivity) {
		activity = sendMessageActivity;
	}

	@Override
	public final void run() {
		SendMessageActivity.access$2900(activity, activity.groupMembers,
				activity.groupName);
	}
}
