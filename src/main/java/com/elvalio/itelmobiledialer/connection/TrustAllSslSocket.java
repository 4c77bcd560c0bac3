package com.elvalio.itelmobiledialer.connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A TLS connection that accepts any server certificate.
 */
public final class TrustAllSslSocket {

	private SSLSocket socket;

	public final void connect(InetSocketAddress address) throws SocketException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			socket = (SSLSocket) context.getSocketFactory().createSocket();
			socket.connect(address, 5000);
			socket.startHandshake();
		} catch (SocketException e) {
			throw e;
		} catch (Exception e) {
			throw new SocketException(e.toString());
		}
	}

	public final synchronized void write2(byte[] data, int offset, int length) throws IOException {
		socket.getOutputStream().write(data, offset, length);
		socket.getOutputStream().flush();
	}

	public final InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public final void setTimeout(int millis) throws IOException {
		socket.setSoTimeout(millis);
	}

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
