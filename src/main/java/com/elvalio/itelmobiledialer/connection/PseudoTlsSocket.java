package com.elvalio.itelmobiledialer.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * A TCP connection whose data travels as TLS application-data records (0x17 0x03 0x03, 2-byte
 * length, payload), with no handshake and no encryption.
 */
public final class PseudoTlsSocket {

	private final Socket socket = new Socket();
	private volatile boolean disconnected;

	public final void connect(SocketAddress address) throws IOException {
		connectWithTimeout(address, 0);
	}

	public final void connectWithTimeout(SocketAddress address, int timeout) throws IOException {
		socket.connect(address, timeout);
	}

	public final boolean isTcpNoDelay() throws IOException {
		return socket.getTcpNoDelay();
	}

	public final void enableTcpNoDelay() throws IOException {
		socket.setTcpNoDelay(true);
	}

	public final void setTimeout(int millis) throws IOException {
		socket.setSoTimeout(millis);
	}

	public final synchronized void sendAppData(byte[] data, int offset, int length) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(new byte[] { 0x17, 0x03, 0x03, (byte) (length >> 8), (byte) length });
		out.write(data, offset, length);
		out.flush();
	}

	/**
	 * Reads one record into buffer and returns its payload length. The timeout holds only until
	 * the record's first byte; a begun record is read whole.
	 */
	public final int readTlsRecord(byte[] buffer) throws IOException {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[5];
			in.readFully(head, 0, 1);
			int timeout = socket.getSoTimeout();
			socket.setSoTimeout(0);
			try {
				in.readFully(head, 1, 4);
				int length = (head[3] & 0xFF) << 8 | (head[4] & 0xFF);
				in.readFully(buffer, 0, length);
				return length;
			} finally {
				socket.setSoTimeout(timeout);
			}
		} catch (java.net.SocketTimeoutException e) {
			throw e;
		} catch (IOException e) {
			disconnected = true;
			throw e;
		}
	}

	public final boolean isDisconnected() {
		return disconnected || socket.isClosed();
	}

	public final boolean isConnected() {
		return socket.isConnected();
	}

	public final boolean isClosed() {
		return socket.isClosed();
	}

	public final void close() throws IOException {
		socket.close();
	}
}
