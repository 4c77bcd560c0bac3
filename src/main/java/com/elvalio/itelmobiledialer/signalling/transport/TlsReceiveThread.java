package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.connection.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * performs a blocking i/o while it is active till shutdown is called
 * 
 */

public final class TlsReceiveThread extends Thread {

	volatile PseudoTlsSocket connection = null;
	private SIPProvider provider;
	boolean running;
	// the generation SocketManager bound this thread to, and whether it is rebinding now
	volatile int activeIndex = -1;
	volatile boolean restarting;

	public TlsReceiveThread(SIPProvider provider, String label) {
		super(label);
		this.provider = provider;
		running = true;
	}
/**
 * <P>calls the SIPProvider to receive data.</P>
 * @param provider <p>The MAIN SIPProvider.</p>
 * @param label <p>The name of the corresponding thread.</p>
 * @param connection <p>The PseudoTLSSocket the SIPProvider used to receive data.</p>
 */
	public TlsReceiveThread(SIPProvider provider, String label,
			PseudoTlsSocket connection) {
		this.provider = provider;
		this.connection = connection;
		try {
			// A 3 s timeout lets the loop recheck running and active; timeouts are ignored.
			this.connection.setTimeout(3000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		running = true;

	}
/**
 * <p>Shuts down the thread if not used any longer. Is the opposite of the constructor.</p>
 */
	public final void shutdown() {
		running = false;
		try {
			connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		interrupt();
		try {
			sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
/**
 * <p>Replaces the old PseudoTLSSocket with the new one.</p>
 * @param connection <p>The new PseudoTLSSocket to use.</p>
 */
	public final void replaceConnection(PseudoTlsSocket connection) {
		PseudoTlsSocket oldConnection = this.connection;
		this.connection = connection;
		try {
			this.connection.setTimeout(3000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (oldConnection != null) {
			try {
				oldConnection.close();
			} catch (Exception e) {
			}
		}

		interrupt();

	}

	@Override
	public final void run() {
		ByteArray msg = new ByteArray(2000);

		while (SIPProvider.active && running) {
			msg.reset();

			try {
				if (connection != null) {
					// Each pass reads one TLS record; the returned size becomes the message
					// length.
					msg.length = connection.readTlsRecord(msg.arr);
					provider.processIncoming(msg.arr, msg.length);
				} else {
					// SocketManager notifies once it hands over a connection
					synchronized (this) {
						wait(1000);
					}
				}

			} catch (SocketTimeoutException ste) {

			} catch (InterruptedException ie) {

			} catch (Exception e) {

				e.printStackTrace();

				if (e instanceof IOException) {

					// After an IOException on a disconnected connection, a running thread opens a
					// new one to tlsAddress.
					if (connection.isDisconnected()) {
						if (running) {
							try {
								// Stored on the provider too, so both sending and this thread use
								// the new connection.
								provider.tlsSocket = new PseudoTlsSocket();
								provider.tlsSocket.connect(provider.tlsAddress);

								// replaceConnection closes the old connection and interrupts this
								// thread.
								replaceConnection(provider.tlsSocket);

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
		}

	}
}
