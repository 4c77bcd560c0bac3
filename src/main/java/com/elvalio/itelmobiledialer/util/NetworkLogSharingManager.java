package com.elvalio.itelmobiledialer.util;

/**
 * Whether the network log is being shared; while it is, the TCP signalling sends nothing.
 */
public final class NetworkLogSharingManager {

	public static volatile boolean sharing;

	public static boolean isSharingActive() {
		return sharing;
	}
}
