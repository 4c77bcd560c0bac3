package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;

import com.elvalio.itelmobiledialer.data.DeliveryRecord;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Delivers SMS messages to the sip switch
 * 
 */

public final class SmsSender {

	// can be modified by a different thread
	private ByteArray lastMessage = new ByteArray();

	// the records of the sends still waiting for a reply, oldest first; can be modified by a
	// different thread
	private final List<DeliveryRecord> pending = Collections
			.synchronizedList(new ArrayList<DeliveryRecord>());
	private SIPProvider provider;

/**
 * <P>Contains all methods to handel an outgoing SMS.</P>
 * @param provider <p>The MAIN SIPProvider.</p>
 */
	public SmsSender(SIPProvider provider) {
		this.provider = provider;
	}

	public final void handleResponse(ByteArray message) {
		// A byte-identical repeat of the last handled response is ignored, so a resent reply
		// cannot answer two sends.
		if (!message.equals(lastMessage)) {
			// With nothing pending the response is dropped and not remembered.
			if (pending.isEmpty()) {

				return;
			}

			// Remembered before parsing, so a repeat is skipped even when this copy is too short
			// to parse.
			lastMessage.copy(message);

			// parsing message
			if (message.length < 2)
				return;

			// The message type is the first two bytes, big-endian; bytes 0x04 0x01 give 0x0401.
			int messageType = ((message.charAt(0) & 0xFF) << 8)
					| (message.charAt(1) & 0xFF);

			String partyValue = "";

			// After the 2-byte length, each attribute is a 2-byte code, a 2-byte length and the
			// value; the loop needs all 4 header bytes before reading one.
			int i = 4; // i should be consistent where ever we use to
						// parse any input
			while (i + 4 <= message.length) {
				int code = (message.charAt(i++) & 0xFF) << 8
						| (message.charAt(i++) & 0xFF);

				int len = (message.charAt(i++) & 0xFF) << 8
						| (message.charAt(i++) & 0xFF);

				// A length running past the end stops parsing and keeps the attributes already
				// read.
				if (len > message.length - i)
					break;

				String value = new String(message.arr, i + message.offset, len);

				i += len;

				// Code 0x0102 carries the party number; if it occurs twice, the last one wins.
				if (code == 0x0102) {
					partyValue = value;
				}
			}

			DeliveryRecord dr = take(partyValue);

			// specific part
			String msg = "";
			switch (messageType) {
			case 0x0401:
				msg += "SMS Successfully sent";

				// status 0 marks success, 1 failure.
				dr.status = 0;
				dr.number = partyValue;

				provider.database.saveDeliveryRecord(dr);

				break;
			case 0x0402:
				msg += "SMS Could not be sent";

				dr.status = 1;

				dr.number = partyValue;

				provider.database.saveDeliveryRecord(dr);
				break;
			}

			// final parts

			if (partyValue.length() > 0)
				msg += " to " + partyValue;

			// For any other type msg stays empty or holds only the party part, and it is still
			// shown.
			provider.dialerService.showMessage(msg);

		}
	}

	/**
	 * Takes the oldest pending record sent to number, else the oldest one; a fresh record when the
	 * last send gave up meanwhile.
	 */
	private DeliveryRecord take(String number) {
		synchronized (pending) {
			for (DeliveryRecord record : pending)
				if (record.number.equals(number)) {
					pending.remove(record);
					return record;
				}
			return pending.isEmpty() ? new DeliveryRecord() : pending.remove(0);
		}
	}

	public final void sendSms(String number, String text) {
		// A null or empty number starts no thread and makes nothing pending.
		if (number == null || number.length() == 0)
			return;
		// Cleared so the first reply to this SMS is not mistaken for a repeat of the previous
		// reply.
		lastMessage.reset();
		new SmsSendThread(number, text).start();
	}

	private final class SmsSendThread extends Thread {

		private String number;
		private String text;
		private final DeliveryRecord dr = new DeliveryRecord();

		public SmsSendThread(String number, String text) {
			// Made pending on the calling thread before start, so a fast reply already finds it.
			dr.number = number;
			pending.add(dr);
			this.number = number;
			this.text = text;
		}

		@Override
		public final void run() {

			dr.time = System.currentTimeMillis();
			dr.text = text;

			// Request: code bytes 0x01 0x01, a 2-byte length, then attributes 0x0104 version,
			// 0x0105 user, optional 0x0107 password, 0x0106 sender, 0x0102 party, 0x0103 text.
			ByteArray message = new ByteArray(2000);

			// code
			message.appendByte(0x01);
			message.appendByte(0x01);

			// add length place holder
			message.appendByte(0);
			message.appendByte(0);

			message.appendByte(0x0001);
			message.appendByte(0x0004);
			// High byte then low byte, so each value must be under 65536 bytes.
			message.appendByte(provider.smsVersion.length >> 8 & 0xFF);
			message.appendByte(provider.smsVersion.length & 0xFF);
			message.append(provider.smsVersion);

			message.appendByte(0x0001);
			message.appendByte(0x0005);
			message.appendByte(provider.userName.length >> 8 & 0xFF);
			message.appendByte(provider.userName.length & 0xFF);
			message.append(provider.userName);

			// add server auth
			if (provider.dialerService.getString(R.string.sms_auth).equalsIgnoreCase(
					"true")) {
				message.appendByte(0x0001);
				message.appendByte(0x0007);
				message.appendByte(provider.password.length >> 8 & 0xFF);
				message.appendByte(provider.password.length & 0xFF);
				message.append(provider.password);
			}

			// add sender, falling back to the user name
			if (provider.callerId.length == 0) {
				message.appendByte(0x0001);
				message.appendByte(0x0006);
				message.appendByte(provider.userName.length >> 8 & 0xFF);
				message.appendByte(provider.userName.length & 0xFF);
				message.append(provider.userName);
			} else {
				message.appendByte(0x0001);
				message.appendByte(0x0006);
				message.appendByte(provider.callerId.length >> 8 & 0xFF);
				message.appendByte(provider.callerId.length & 0xFF);
				message.append(provider.callerId);
			}

			// add party
			message.appendByte(0x0001);
			message.appendByte(0x0002);

			ByteArray number = new ByteArray(this.number);
			message.appendByte(number.length >> 8 & 0xFF);
			message.appendByte(number.length & 0xFF);
			message.append(number);

			// add sms text
			message.appendByte(0x0001);
			message.appendByte(0x0003);

			ByteArray text = new ByteArray(this.text);
			message.appendByte(text.length >> 8 & 0xFF);
			message.appendByte(text.length & 0xFF);
			message.append(text);

			// update length
			message.arr[2] = (byte) ((message.length - 4) >> 8 & 0xFF);
			message.arr[3] = (byte) ((message.length - 4) & 0xFF);

			// sending

			// 3 tries
			for (int i = 0; i < 3; i++) {
				// repeating the message for any case.
				ByteArray copy = new ByteArray(2000);
				// Each attempt sends its own copy; message itself is never passed to sendPacket.
				copy.copy(message);
				provider.sendPacket(provider.smsChannel, copy, provider.smsAddress);
				try {
					// Up to 3 sends, 3 s apart, ending early once handleResponse takes this
					// send's record; worst case 9 s.
					Thread.sleep(3000);

					if (!pending.contains(dr))
						break;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// notifying user
			if (pending.remove(dr)) {
				String sms = "SMS could not be sent to " + this.number;
				String dNoResponse = "No response from Server!!";

				// Html.fromHtml turns the two paragraphs into plain text on separate lines.
				String msg = Html.fromHtml(
						"<p>" + sms + "</p>" + "<p>" + dNoResponse + "</p>")
						.toString();

				provider.dialerService.showMessage(msg);
				dr.status = 1;

				dr.number = this.number;

				provider.database.saveDeliveryRecord(dr);

			}

		}
	}
}
