/*
 * Binds the receiver's UDP socket and starts its work, running on its own thread from
 * startReceiving. Ports are tried one at a time upward from a base near 30000 until a bind
 * succeeds, with a one-second receive timeout. It then starts the receiver's startThread,
 * schedules a five-second TimeoutTask and starts the PacketReceiver thread.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.DatagramSocket;
import java.util.Timer;

final class SocketStarter implements Runnable {
	final FileReceiver receiver;

	SocketStarter(FileReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		try {
			Log.d("FileReceiver","Creating and connecting socket");
			this.receiver.socket = null;
			// Java's % keeps the sign, so the base is 30000 to 30999 for a non-negative randomInt.
			int randomPort = 30000 + (RandomUtil.randomInt() % 1000);
			int portIncrement = 0;
			while (this.receiver.socket == null) {
				try {
					this.receiver.socket = new DatagramSocket(portIncrement
							+ randomPort);
					// This timeout drives PacketReceiver's dummy datagrams and its consecutive
					// timeout count.
					this.receiver.socket.setSoTimeout(1000);
				} catch (Exception e) {
					// Just try other port
					e.printStackTrace();
				}
				portIncrement++;
			}

			String localSocketAddressString = (this.receiver.socket)
					.getLocalSocketAddress().toString();
			Log.i("FileReceiver","Socket Created at : "	+ localSocketAddressString);
			this.receiver.receiving = true;
			this.receiver.startThread.start();
			this.receiver.timeoutTimer = new Timer();
			this.receiver.timeoutTimer.schedule(new TimeoutTask(this.receiver),
					5000L);

			// Started last, so the socket is already bound when run first receives.
			this.receiver.receiverThread = new Thread(
					this.receiver.new PacketReceiver(this.receiver.file));
			this.receiver.receiverThread.start();
		} catch( Exception e) {
            Log.e("FileReceiver","Socket exeption inside Start receiving function");
            e.printStackTrace();
		}
	}
}
