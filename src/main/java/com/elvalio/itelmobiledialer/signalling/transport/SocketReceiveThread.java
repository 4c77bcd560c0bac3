package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * performs a blocking i/o while it is active till shutdown is called
 *
 */

public final class SocketReceiveThread extends Thread {

	volatile Socket socket = null;
	volatile boolean running = false;
	private SIPProvider provider;
/**
 * <P>calls the SIPProvider to receive data.</P>
 * @param provider <p>The MAIN SIPProvider.</p>
 * @param label <p>The name of the corresponding thread.</p>
 * @param socket <p>The Socket the SIPProvider used to receive data.</p>
 */
	public SocketReceiveThread(SIPProvider provider, String label, Socket socket) {
		this.provider = provider;
		this.socket = socket;
		try {
			// A 1 s timeout lets the loop recheck running and active at least once a second
			// between frames; such timeouts are ignored.
			this.socket.setSoTimeout(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		running = true;

	}
/**
 * <p>Shuts down the thread if not used any longer. Is the opposite of the constructor.</p>
 */
	public final void shutdown() {
		// Cleared first so the loop exits; closing the socket ends a blocked read.
		running = false;
		try {
			socket.close();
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
 * <p>Replaces the old socket with the new one.</p>
 * @param socket <p>The new socket to use.</p>
 */
	public final synchronized void replaceSocket(Socket socket) {
		Socket oldSocket = this.socket;
		// The new socket is installed before the old one is closed; the read loop picks up the
		// field on its next pass.
		this.socket = socket;
		try {
			this.socket.setSoTimeout(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (oldSocket != null) {
			try {
				oldSocket.close();
			} catch (Exception e) {
			}
		}

		interrupt();
	}

	/**
	 * Reads length bytes, however the stream splits them. A timeout is passed on only at the
	 * start of a frame (frameStart, nothing read yet); inside a frame the read goes on, so a
	 * partly received frame is never dropped.
	 */
	private void readFully(byte[] buffer, int offset, int length, boolean frameStart)
			throws IOException {
		int r = 0;
		while (r < length) {
			try {
				int n = socket.getInputStream().read(buffer, offset + r, length - r);
				if (n < 0)
					throw new EOFException();
				r += n;
			} catch (SocketTimeoutException ste) {
				if (frameStart && r == 0)
					throw ste;
			}
		}
	}

	@Override
	public final void run() {
		ByteArray message = new ByteArray(2000);
		running = true;

		while (SIPProvider.active && running) {
			message.reset();

			try {
				if (socket != null && !socket.isClosed()) {
					int r = 0;
					int headerLength = SIPProvider.getConfig().getHeaderLength();
					// Reads and discards a header of the configured length.
					readFully(message.arr, 0, headerLength, true);

					// The next 2 bytes are the body length, big-endian; 0x01 0x2C gives 300.
					readFully(message.arr, 0, 2, headerLength == 0);
					int bodyLength = (message.arr[0] & 0xFF) << 8
							| (message.arr[1] & 0xFF);

					message.reset();

					// A body larger than the 2000-byte buffer is read in chunks and discarded,
					// keeping the stream aligned on the next frame.
					if (bodyLength > message.arr.length) {
						// frame does not fit the receive buffer, discard it
						r = 0;
						while (r < bodyLength) {
							int n = Math.min(message.arr.length, bodyLength - r);
							readFully(message.arr, 0, n, false);
							r += n;
						}
						continue;
					}

					readFully(message.arr, 0, bodyLength, false);

					message.length = bodyLength;

					// The body is passed from offset 0 with exactly bodyLength bytes.
					provider.processIncoming(message.arr, message.length);
				} else {
					return;
				}

			} catch (SocketTimeoutException ste) {

			} catch (Exception e) {

				e.printStackTrace();
				// Any error other than a timeout closes the socket and ends the thread.
				shutdown();
			}
		}
	}
}
