package com.elvalio.itelmobiledialer.util;

/**
 * Whether one of the app's screens is in front of the user.
 */
public class AppForeground {
	public static boolean inForeground;

	public static void onActivityResumed() {
		inForeground = true;
	}

	public static void userLeaving() {
		inForeground = false;
	}
}
