/*
 * Receiving thread for a socket owned elsewhere: setSocket installs it and wakes the thread,
 * closeSocket drops it and stopReceiving ends the loop. Meanwhile run reads frames whenever a
 * socket is open and otherwise waits up to a second. The other receiving threads use the same
 * framing through readFrame.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads the frames a manager's send writes (header, 2-byte length, body) from the socket it is
 * given and hands each body to processIncoming; waits while it has no socket.
 */
public final class TcpRecvThread extends Thread {

	volatile Socket socket;
	volatile int sequence = -1;
	volatile boolean disconnected;
	private volatile boolean running = true;
	private final SIPProvider provider;

	public TcpRecvThread(SIPProvider provider, String name, TcpSocketManager manager) {
		super(name);
		this.provider = provider;
	}

	/**
	 * Reads one frame into message; false when its body was larger than the buffer and was
	 * skipped.
	 */
	static boolean readFrame(InputStream stream, ByteArray message) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		message.reset();
		// The header fills arr from index 0 and is then overwritten by the body, so only the body
		// survives; the header must fit in the buffer.
		in.readFully(message.arr, 0, SIPProvider.getConfig().getHeaderLength());
		int bodyLength = in.readUnsignedShort();
		if (bodyLength > message.arr.length) {
			// An oversized body is drained in buffer-sized chunks so the stream stays aligned on
			// the next frame; with a 2000-byte buffer a 4500-byte body is read as 2000, 2000 and
			// 500, and length stays 0 from reset.
			for (int n; bodyLength > 0; bodyLength -= n) {
				n = Math.min(bodyLength, message.arr.length);
				in.readFully(message.arr, 0, n);
			}
			return false;
		}
		in.readFully(message.arr, 0, bodyLength);
		message.length = bodyLength;
		return true;
	}

	final synchronized void setSocket(Socket socket, int sequence) {
		this.socket = socket;
		this.sequence = sequence;
		disconnected = false;
		notify();
	}

	final void closeSocket() {
		Socket old = socket;
		socket = null;
		if (old != null) {
			try {
				old.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	final void stopReceiving() {
		running = false;
		closeSocket();
		interrupt();
	}

	@Override
	public final void run() {
		ByteArray message = new ByteArray(2000);
		while (running) {
			Socket current = socket;
			try {
				if (current == null || current.isClosed()) {
					synchronized (this) {
						wait(1000);
					}
				} else if (readFrame(current.getInputStream(), message)) {
					provider.processIncoming(message.arr, message.length);
				}
			} catch (SocketTimeoutException e) {
			} catch (InterruptedException e) {
			} catch (IOException e) {
				// Only a failure on the socket that is still installed marks the link
				// disconnected; a socket replaced meanwhile fails quietly.
				if (current == socket)
					disconnected = true;
				try {
					current.close();
				} catch (IOException ex) {
				}
			}
		}
	}
}
