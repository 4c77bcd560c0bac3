package com.elvalio.itelmobiledialer.data;

/**
 * The outcome of one SMS sent through the switch: status 0 sent, 1 failed.
 */
public final class DeliveryRecord {
	public String number;
	public long time;
	public String text;
	public int status;
}
