/*
 * Sends signalling packets to the switch over a pooled PseudoTlsSocket. A ConnectorThread fills a
 * one-slot pool, and send takes the pooled socket, binds it to the TlsReceiveThread that reads
 * replies, and writes the packet. A missing, closed or failing socket makes send ask the connector
 * for another. switchCounter is a generation number that tells send when the receiver holds an
 * outdated socket, and nothing connects until resume runs after construction.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.connection.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * SocketManager is a bare bones implementation of ConnectionProvider.
 * Its design is kept minimal and simple in a hope to make porting to more
 * "native" platforms, like native Android and iOS easier.
 * 
 */

public final class SocketManager implements ConnectionProvider {

	private SIPProvider provider = null;
	private ArrayBlockingQueue<PseudoTlsSocket> pendingConnections = null;
	private TlsReceiveThread[] receivers = null;
	private int poolSize;
	private int receiverCount;
	private ConnectorThread connector;
	private volatile boolean running;
	byte[] buffer = new byte[2000];
	private int bypassLimit;
	/**
	 * Generation of the pooled socket; a receiver whose activeIndex differs is rebound on the next
	 * send.
	 */
	private volatile int switchCounter;
	private volatile int bypassCounter;

	public SocketManager(SIPProvider provider) {
		super();
		this.provider = provider;

		poolSize = 1;
		receiverCount = 1;
		bypassLimit = 0;

		pendingConnections = new ArrayBlockingQueue<PseudoTlsSocket>(poolSize);
		receivers = new TlsReceiveThread[receiverCount];

		for (int i = 0; i < receiverCount; i++) {
			receivers[i] = new TlsReceiveThread(provider,
					"SIPRecvThreadPTLS_" + i);
			receivers[i].start();
		}

		switchCounter = 0;
		bypassCounter = 0;

		connector = new ConnectorThread();

		running = true;

	}

	/**
	 * Emptying the pool and setting each activeIndex to -1 makes the next send bind a fresh socket
	 * to the receiver.
	 */
	public final void resume() {
		running = true;

		switchCounter = 0;
		connector.wakeUp();
		pendingConnections.clear();

		for (int i = 0; i < receiverCount; i++) {
			if (receivers[i] != null)
				receivers[i].activeIndex = -1;
		}
	}

	public final void send(ByteArray packet) throws IOException {
		PseudoTlsSocket socket = pendingConnections.peek();
		int active = switchCounter;
		int receiverIndex = active % receiverCount;
		// Rebinds when the receiver holds another generation, is in the middle of a rebind, or has
		// no open connection. Closing its old connection first breaks its blocking read, and
		// interrupt and notify wake it if it is waiting for a connection.
		if (receivers[receiverIndex] != null && socket != null
				&& socket.isConnected()) {
			if ((receivers[receiverIndex].activeIndex != active && !socket.isClosed())
					|| receivers[receiverIndex].restarting
					|| receivers[receiverIndex].connection == null
					|| receivers[receiverIndex].connection.isClosed()) {

				try {
					TlsReceiveThread r = receivers[receiverIndex];
					r.restarting = true;

					if (r.connection != null)
						try {
							r.connection.close();
						} catch (Exception e) {
						}

					try {
						TlsReceiveThread.sleep(5);
					} catch (Exception e) {
						e.printStackTrace();
					}

					r.connection = socket;
					r.activeIndex = active;

					try {
						r.connection.setTimeout(30000);
					} catch (Exception e) {
						e.printStackTrace();
					}

					r.restarting = false;
					r.interrupt();
					synchronized (r) {
						r.notify();
					}

				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		// A closed socket is dropped and, like a missing one, leaves the packet unsent without an
		// exception; in both cases the connector is asked for a new connection.
		if (socket != null) {
			if (socket.isClosed()) {
				pendingConnections.remove(socket);
				connector.signalReady();
				return;
			} else {

				try {
					if (socket == null || socket.isClosed()) {
						try {
							pendingConnections.remove(socket);
						} catch (Exception e) {

						}

						connector.signalReady();

					} else {
						// sending message
						socket.sendAppData(packet.arr, packet.offset,
								packet.length);

						if (SIPProvider.getConfig().enableSocialBypass == 1
								&& bypassLimit > 0) {
							bypassCounter++;
						}
					}

				} catch (Exception e) {

					// On a failed write the pool head is removed and the connector is signalled
					// before the error reaches the caller.
					try {
						pendingConnections.remove();
					} catch (Exception ex) {

					}

					connector.signalReady();
					throw e;
				}
			}
		} else {
			connector.signalReady();
		}

		// cycling sockets
		if (bypassCounter > 0 && bypassCounter % bypassLimit == 0) {
			bypassCounter = 0;
			connector.signalReady();
			switchCounter++;
			if (socket != null)
				pendingConnections.remove(socket);
		}

	}

	public final void shutdown() {
		running = false;
		// stopped first, so it puts no new connection into the pool cleared below
		connector.shutdown();

		for (int i = 0; i < receiverCount; i++) {
			if (receivers[i] != null) {
				TlsReceiveThread r = receivers[i];
				r.running = false;
				try {
					r.connection.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				r.interrupt();
				try {
					TlsReceiveThread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				receivers[i].activeIndex = -1;
			}

		}

		for (PseudoTlsSocket s : pendingConnections) {
			if (s != null) {
				try {
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		pendingConnections.clear();

	}

	/**
	 * Makes connections for the pool. paused is set only at construction, so wakeUp unpauses it at
	 * most once. waiting is never set again after that, so from then on only a full pool makes run
	 * wait.
	 */
	private final class ConnectorThread extends Thread {

		private volatile boolean active = false;
		private volatile boolean paused = true;
		private volatile boolean waiting = true;
		int connectCount = 0;
		private int failureCount = 0;

		public ConnectorThread() {
			super("RTMPSocketProvider");
			active = true;
			paused = true;
			start();
		}

		public final void wakeUp() {
			if (paused && waiting) {
				paused = false;
				waiting = false;
				failureCount = 0;
				connectCount = 0;
				synchronized (this) {
					notify();
				}
			}
		}

		public final void signalReady() {
			waiting = false;
			synchronized (this) {
				notify();
			}
		}

		public final void shutdown() {
			active = false;
			interrupt();
		}

		@Override
		public final void run() {
			active = true;
			connectCount = 0;
			while (active) {
				// flags checked under the lock that wakeUp and signalReady notify with
				synchronized (this) {
					if (paused || waiting
							|| 0 == pendingConnections.remainingCapacity()) {
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (!active)
					break;
				PseudoTlsSocket s = null;
				try {
					s = createConnection();

					if (s.isConnected()) {
						pendingConnections.put(s);
						connectCount += 1;
						failureCount++;
					}
				} catch (Exception e) {
					e.printStackTrace();
					failureCount++;
				}
				// shut down meanwhile: the connection made for the cleared pool is closed
				if (!active && s != null) {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * The port is SWITCH_PORT plus 22 with XOR encoding, otherwise plus 1, and the address is left
	 * on the provider. The connect attempt gives up after 5 s, and TCP no-delay is turned on.
	 */
	public final PseudoTlsSocket createConnection() throws IOException {

		if (SIPProvider.getConfig().useXorEncoding) {
			provider.switchAddress = new InetSocketAddress(
					SIPProvider.getConfig().SWITCH_IP
							.toString(),
					SIPProvider.getConfig().SWITCH_PORT + 22);
		} else {
			provider.switchAddress = new InetSocketAddress(
					SIPProvider.getConfig().SWITCH_IP
							.toString(),
					SIPProvider.getConfig().SWITCH_PORT + 1);
		}
		PseudoTlsSocket s = new PseudoTlsSocket();
		s.connectWithTimeout(provider.switchAddress, 5000);
		if (!s.isTcpNoDelay()) {
			s.enableTcpNoDelay();
		}
		return s;
	}

	public final boolean isActive() {
		return running;
	}
}
