/*
 * Receiving thread that sleeps until woken, opens its own socket through the manager if it has
 * none open, then reads frames with TcpRecvThread.readFrame and passes each accepted body to
 * processIncoming. A read error closes and drops the socket and sends the thread back to sleep, so
 * receiving starts again only after the next wake.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.Socket;

/**
 * In TCP_TCP mode, receives on its own connection to the signalling reply address, opened when a
 * send wakes it, and hands each frame to processIncoming.
 */
public final class TcpEfRecvThread extends Thread {

	volatile Socket socket;
	volatile boolean running = true;
	volatile int sequence = -1;
	private final SIPProvider provider;
	private final TcpSocketManager manager;

	public TcpEfRecvThread(SIPProvider provider, String name, TcpSocketManager manager) {
		super(name);
		this.provider = provider;
		this.manager = manager;
	}

	@Override
	public final void run() {
		ByteArray message = new ByteArray(2000);
		while (running) {
			try {
				synchronized (this) {
					wait();
				}
				// A socket still open from an earlier wake is reused; openSocket(true) runs on
				// this thread.
				if (socket == null || socket.isClosed())
					socket = manager.openSocket(true);
				while (running) {
					if (TcpRecvThread.readFrame(socket.getInputStream(), message))
						provider.processIncoming(message.arr, message.length);
				}
			} catch (InterruptedException e) {
			} catch (IOException e) {
				e.printStackTrace();
				Socket old = socket;
				socket = null;
				try {
					if (old != null)
						old.close();
				} catch (IOException ex) {
				}
			}
		}
	}
}
