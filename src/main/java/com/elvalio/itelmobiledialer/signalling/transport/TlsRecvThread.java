/*
 * Receiving thread for a TLS connection installed by setConnection, which also closes the
 * connection it replaces and wakes the thread. run reads frames through TcpRecvThread.readFrame
 * while a connection is open and waits up to a second otherwise. receiving reports whether a
 * connection is being read, and turns false when there is none or a read fails.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.connection.TrustAllSslSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Reads frames (header, 2-byte length, body) from the TLS connection TlsSocketManager hands it
 * and passes each body to processIncoming; waits while it has none.
 */
public final class TlsRecvThread extends Thread {

	volatile TrustAllSslSocket connection;
	volatile int sequence = -1;
	volatile boolean switching;
	volatile boolean receiving;
	volatile boolean running = true;
	private final SIPProvider provider;

	public TlsRecvThread(SIPProvider provider, String name) {
		super(name);
		this.provider = provider;
	}

	final synchronized void setConnection(TrustAllSslSocket connection, int sequence) {
		TrustAllSslSocket old = this.connection;
		this.connection = connection;
		this.sequence = sequence;
		switching = false;
		receiving = true;
		if (old != null && old != connection) {
			try {
				old.close();
			} catch (IOException e) {
			}
		}
		notify();
	}

	@Override
	public final void run() {
		ByteArray message = new ByteArray(2000);
		while (running) {
			// Reading from a snapshot means a failure closes the connection that failed, not one
			// installed meanwhile by setConnection.
			TrustAllSslSocket current = connection;
			try {
				if (current == null || current.isClosed()) {
					receiving = false;
					synchronized (this) {
						wait(1000);
					}
				} else if (TcpRecvThread.readFrame(current.getInputStream(), message)) {
					provider.processIncoming(message.arr, message.length);
				}
			} catch (SocketTimeoutException e) {
			} catch (InterruptedException e) {
			} catch (IOException e) {
				receiving = false;
				try {
					current.close();
				} catch (IOException ex) {
				}
			}
		}
	}
}
