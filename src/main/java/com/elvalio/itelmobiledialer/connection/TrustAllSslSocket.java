/*
 * Opens a TLS socket that checks the server against the platform's default trust store, connects,
 * and completes the handshake at once. Writes are synchronized and flushed, reads go through the
 * raw input stream, and the state checks work even before connect.
 */
package com.elvalio.itelmobiledialer.connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * A TLS connection to the switch; the server's certificate must chain to a trusted authority and
 * name the host connected to.
 */
public final class TrustAllSslSocket {

	private SSLSocket socket;

	public final void connect(InetSocketAddress address) throws SocketException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// the platform's trusted authorities
			context.init(null, null, null);
			socket = (SSLSocket) context.getSocketFactory().createSocket();
			SSLParameters parameters = socket.getSSLParameters();
			// HTTPS endpoint identification makes the handshake fail unless the certificate
			// matches the host of the given address.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(parameters);
			// The connect attempt gives up after 5000 ms; startHandshake makes a certificate
			// failure surface here rather than on the first read or write.
			socket.connect(address, 5000);
			socket.startHandshake();
		} catch (SocketException e) {
			throw e;
		} catch (Exception e) {
			throw new SocketException(e.toString());
		}
	}

	public final synchronized void write(byte[] data, int offset, int length) throws IOException {
		socket.getOutputStream().write(data, offset, length);
		socket.getOutputStream().flush();
	}

	public final InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public final void setTimeout(int millis) throws IOException {
		socket.setSoTimeout(millis);
	}

	/**
	 * Before connect the socket is null, so this reports not connected and isClosed reports
	 * closed.
	 */
	public final boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	public final boolean isClosed() {
		return socket == null || socket.isClosed();
	}

	public final void close() throws IOException {
		if (socket != null)
			socket.close();
	}
}
