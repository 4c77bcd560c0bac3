/*
 * Connects the app to the switch. start opens a UDP socket for SMS traffic and builds the
 * ConnectionProvider for the current signalling mode. It also runs a thread that repeats REGISTER
 * every two seconds until the switch answers. Outgoing messages are assembled by build and queued
 * on one sender thread. processIncoming parses each incoming message's attributes into a map and
 * hands them to DialerService, the ContactDatabase or SmsSender. Registration state, balance and
 * currency are static volatile fields, so any thread can read them; DialerService must fill Config
 * before start.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.text.TextUtils;

import com.elvalio.itelmobiledialer.connection.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.database.ContactDatabase;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.transport.ConnectionProvider;
import com.elvalio.itelmobiledialer.signalling.transport.SignallingSolution;
import com.elvalio.itelmobiledialer.signalling.transport.SocketManager;
import com.elvalio.itelmobiledialer.signalling.transport.TcpSocketManager;
import com.elvalio.itelmobiledialer.signalling.transport.TlsSocketManager;
import com.elvalio.itelmobiledialer.signalling.transport.UdpSocketManager;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's side of the switch. Every message has the layout SmsSender writes: 2-byte type,
 * 2-byte length of the rest, then attributes of 2-byte code, 2-byte length and the value (text).
 * SMS travel as UDP datagrams to smsAddress; everything else goes through the ConnectionProvider
 * of the current SignallingSolution mode.
 */
public class SIPProvider {

	// message types
	static final int REGISTER = 0x0201, REGISTERED = 0x0202, REFUSED = 0x0203;
	static final int SUBSCRIBE = 0x0301, SUBSCRIBE_ACK = 0x0302, PRESENCE = 0x0303;
	static final int CHAT = 0x0501, CHAT_REPORT = 0x0502, CHAT_IN = 0x0503, GROUP = 0x0601;
	static final int CALL = 0x0701, CALL_ANSWER = 0x0702, RATE = 0x0801, RATE_ANSWER = 0x0802;

	// attribute codes; 0x0102 to 0x0107 as SmsSender uses them
	static final int PARTY = 0x0102, TEXT = 0x0103, USER = 0x0105, SENDER = 0x0106, PASSWORD = 0x0107;
	static final int BALANCE = 0x0108, CURRENCY = 0x0109, TYPE = 0x010A, SEQUENCE = 0x010B, STATUS = 0x010C;
	static final int MESSAGE_ID = 0x010D, GROUP_ID = 0x010E, GROUP_NAME = 0x010F, MEMBERS = 0x0110;
	static final int SCHEME = 0x0111, RATE_VALUE = 0x0112, NOTE = 0x0113, WEBSITES = 0x0114;

	/**
	 * Cleared by start and shutdown and set only on REGISTERED; while it is true the registrar
	 * thread stops resending REGISTER.
	 */
	public static volatile boolean registered;
	/**
	 * The receive and register loops run while this is true; shutdown clears it so they end on
	 * their next turn.
	 */
	public static volatile boolean active;
	public static volatile String balance = "";
	public static volatile String currency = "";

	private static final StunInfo stunInfo = new StunInfo();
	private static final Config config = new Config();

	/** Where the switch is and how packets are framed; DialerService fills the address. */
	public static final class Config {
		public String SWITCH_IP = "127.0.0.1";
		public int SWITCH_PORT = 5060;
		public int TLS_PORT = 443;
		public int headerLength;
		public byte[] headerBytes = new byte[0];
		public boolean useXorEncoding;
		public int tcpBase64Port;
		public String tcpEncodeExtension = "";
		// TcpSocketManager sends each packet on a fresh connection and rebinds a receiver only when
		// its sequence moves on, which takes both of these; the other managers keep bypassLimit 0
		public int enableSocialBypass = 1;
		public int socialPacketSendingLimit = 1;
		public List<InetSocketAddress> signallingReplySendingAddress = new ArrayList<InetSocketAddress>();

		public int getHeaderLength() {
			return headerLength;
		}
	}

	public final ContactDatabase database;
	public final DialerService dialerService;
	public DatagramSocket smsChannel;
	public InetSocketAddress smsAddress;
	public ByteArray smsVersion = new ByteArray("1");
	public ByteArray userName;
	public ByteArray password;
	public ByteArray callerId = new ByteArray();
	public InetSocketAddress switchAddress;
	public InetSocketAddress serverAddress;
	public InetSocketAddress tlsAddress;
	public PseudoTlsSocket tlsSocket;
	public final SmsSender smsSender;
	ConnectionProvider connection;
	SubscriptionThread subscriptionThread;
	/**
	 * A single thread, so packets go out in the order send was called and never concurrently on
	 * the connection.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private Thread registrar;

	public SIPProvider(DialerService service, String user, String pass) {
		dialerService = service;
		database = ContactDatabase.getInstance(service);
		userName = new ByteArray(user);
		password = new ByteArray(pass);
		smsSender = new SmsSender(this);
	}

	public static Config getConfig() {
		return config;
	}

	public static StunInfo getStunInfo() {
		return stunInfo;
	}

	public static byte[] getHeaderBytes() {
		return config.headerBytes;
	}

	public static byte[] getTcpHeaderBytes() {
		return config.headerBytes;
	}

	public static byte[] getExtensionHeaderBytes() {
		return config.tcpEncodeExtension.getBytes();
	}

	/** Opens the UDP channel and the connection of the current mode, then registers until answered. */
	public final void start() throws IOException {
		// active must be true before the threads start, or their loops would exit at once.
		active = true;
		registered = false;
		smsAddress = new InetSocketAddress(config.SWITCH_IP, config.SWITCH_PORT);
		// The TLS address is the switch port plus 1, or plus 22 with XOR encoding: port 5060 gives
		// 5061 or 5082.
		tlsAddress = new InetSocketAddress(config.SWITCH_IP, config.SWITCH_PORT + (config.useXorEncoding ? 22 : 1));
		smsChannel = new DatagramSocket();
		new Thread("SIPRecvThreadUDP") {
			@Override
			public void run() {
				// One 2000-byte buffer is reused for every datagram, so processIncoming must be
				// done with the data before the next receive; longer datagrams are cut to 2000
				// bytes.
				DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
				while (active) {
					try {
						smsChannel.receive(packet);
						processIncoming(packet.getData(), packet.getLength());
					} catch (IOException e) {
						// A closed socket, as after shutdown, ends the thread; other read errors
						// are skipped and the loop waits for the next datagram.
						if (smsChannel.isClosed())
							return;
					}
				}
			}
		}.start();
		connection = createConnectionProvider();
		// The connection is resumed before the registrar queues its first REGISTER.
		connection.resume();
		registrar = new Thread("SIPRegistration") {
			@Override
			public void run() {
				while (active) {
					// REGISTER is resent only while unanswered; a REFUSED clears registered, so
					// sending starts again on the next 2-second turn.
					if (!registered)
						send(build(REGISTER, USER, userName, PASSWORD, password));
					try {
						sleep(2000);
					} catch (InterruptedException e) {
						// shutdown interrupts this sleep, which ends the thread without waiting
						// out the 2 seconds.
						return;
					}
				}
			}
		};
		registrar.start();
	}

	final ConnectionProvider createConnectionProvider() {
		// Modes 2 and 4 share the TCP manager; mode 1 and any unlisted mode fall through to UDP.
		switch (SignallingSolution.getMode()) {
		case 0:
			return new SocketManager(this);
		case 2:
		case 4:
			return new TcpSocketManager(this);
		case 3:
			return new TlsSocketManager(this);
		default:
			return new UdpSocketManager(this);
		}
	}

	public final void shutdown() {
		active = false;
		registered = false;
		if (subscriptionThread != null)
			subscriptionThread.stopThread();
		// Only start sets registrar, so a provider that never started has no connection or socket
		// to close here.
		if (registrar != null) {
			registrar.interrupt();
			connection.shutdown();
			smsChannel.close();
		}
		// Packets already queued still go out, but the executor rejects any send made after this
		// point.
		sender.shutdown();
	}

	/** Sends a datagram on channel. */
	public final void sendPacket(DatagramSocket channel, ByteArray packet, SocketAddress address) {
		try {
			// Only the packet's own slice goes out: length bytes starting at offset.
			channel.send(new DatagramPacket(packet.arr, packet.offset, packet.length, address));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Sends through the connection provider, off the caller's thread. */
	final void send(final ByteArray packet) {
		sender.execute(new Runnable() {
			public void run() {
				try {
					connection.send(packet);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void sendSubscription(String text, int type, int sequence) {
		send(build(SUBSCRIBE, USER, userName, TEXT, text, TYPE, type, SEQUENCE, sequence));
	}

	/** A chat message to a number (groupId null) or to a group (number null). */
	public final void sendChat(String number, String groupId, String text, long messageId) {
		// A null number makes this a group message, with GROUP_ID carrying the group instead of
		// PARTY carrying the number.
		send(build(CHAT, USER, userName, number == null ? GROUP_ID : PARTY, number == null ? groupId : number,
				TEXT, text, MESSAGE_ID, messageId));
	}

	public final void sendGroup(String groupId, String name, String[] members) {
		// Members go as one value joined with ";", the form that onGroupUpdate's caller splits
		// again.
		send(build(GROUP, USER, userName, GROUP_ID, groupId, GROUP_NAME, name, MEMBERS, TextUtils.join(";", members)));
	}

	public final void sendCall(String number, int scheme) {
		send(build(CALL, USER, userName, PARTY, number, SCHEME, scheme));
	}

	public final void requestRate(String number) {
		send(build(RATE, USER, userName, PARTY, number));
	}

	/** attributes: code, value, code, value, ...; a value is a ByteArray or anything printable. */
	static ByteArray build(int type, Object... attributes) {
		// The 4-byte header holds the type and a zero length, which is filled in once all
		// attributes are appended.
		ByteArray message = new ByteArray(2000);
		message.appendByte(type >> 8);
		message.appendByte(type);
		message.appendByte(0);
		message.appendByte(0);
		// Arguments must come in code/value pairs, and each code must be an Integer.
		for (int i = 0; i < attributes.length; i += 2) {
			int code = (Integer) attributes[i];
			ByteArray value = attributes[i + 1] instanceof ByteArray ? (ByteArray) attributes[i + 1]
					: new ByteArray(String.valueOf(attributes[i + 1]));
			message.appendByte(code >> 8);
			message.appendByte(code);
			message.appendByte(value.length >> 8);
			message.appendByte(value.length);
			message.append(value);
		}
		// The length field counts everything after the header: one attribute with a 3-byte value
		// makes an 11-byte message and writes 7 here.
		message.arr[2] = (byte) ((message.length - 4) >> 8);
		message.arr[3] = (byte) (message.length - 4);
		return message;
	}

	static Map<Integer, String> parse(byte[] data, int length) {
		Map<Integer, String> attributes = new HashMap<Integer, String>();
		int i = 4;
		// Reads code/length pairs from byte 4 on until fewer than 4 bytes remain; a value longer
		// than what is left stops parsing and keeps what was read so far.
		while (i + 4 <= length) {
			int code = (data[i] & 0xFF) << 8 | (data[i + 1] & 0xFF);
			int len = (data[i + 2] & 0xFF) << 8 | (data[i + 3] & 0xFF);
			i += 4;
			if (len > length - i)
				break;
			// A code seen twice keeps its last value; values are decoded with the platform's
			// default charset, and absent codes give null from the map.
			attributes.put(code, new String(data, i, len));
			i += len;
		}
		return attributes;
	}

	/** Handles one message from the switch, data[0 .. length). */
	public final void processIncoming(byte[] data, int length) {
		// Anything shorter than the 4-byte header is dropped.
		if (length < 4)
			return;
		int type = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
		Map<Integer, String> a = parse(data, length);
		switch (type) {
		// These two types go to SmsSender whole, header included, as a copy, so the receive buffer
		// can be reused.
		case 0x0401:
		case 0x0402:
			ByteArray response = new ByteArray(length);
			System.arraycopy(data, 0, response.arr, 0, length);
			response.length = length;
			smsSender.handleResponse(response);
			break;
		case REGISTERED:
			// Both values are replaced on each REGISTERED, with null if the attribute is missing.
			balance = a.get(BALANCE);
			currency = a.get(CURRENCY);
			if (a.containsKey(WEBSITES))
				stunInfo.operatorWebsite = new ArrayList<String>(Arrays.asList(a.get(WEBSITES).split(";")));
			registered = true;
			// The subscription thread is started on the first REGISTERED only; later registrations
			// reuse it.
			if (subscriptionThread == null) {
				subscriptionThread = new SubscriptionThread(this);
				subscriptionThread.start();
			}
			// Posting moves the screen update to the main thread, since this runs on a network
			// thread.
			dialerService.controller.post();
			break;
		case REFUSED:
			registered = false;
			dialerService.controller.post();
			break;
		case SUBSCRIBE_ACK:
			// The acknowledged sequence number lets the subscription thread drop that entry.
			subscriptionThread.removeEntry(Integer.parseInt(a.get(SEQUENCE)));
			break;
		case PRESENCE:
			dialerService.onPresence(a.get(PARTY), Integer.parseInt(a.get(STATUS)), a.get(NOTE));
			break;
		case CHAT_REPORT:
			database.updateDeliveryStatus(Long.parseLong(a.get(MESSAGE_ID)), Integer.parseInt(a.get(STATUS)));
			break;
		case CHAT_IN:
			// Incoming chats are only stored here; this method broadcasts nothing for them.
			database.insertMessage(a.get(SENDER), a.get(GROUP_ID), a.get(TEXT), 1, 0);
			break;
		case GROUP:
			dialerService.onGroupUpdate(a.get(GROUP_ID), a.get(GROUP_NAME), a.get(MEMBERS).split(";"));
			break;
		case CALL_ANSWER:
			dialerService.onCallAnswer(a.get(PARTY), Integer.parseInt(a.get(STATUS)));
			break;
		case RATE_ANSWER:
			dialerService.showRate(a.get(RATE_VALUE));
			break;
		}
	}
}
