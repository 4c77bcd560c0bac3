package com.elvalio.itelmobiledialer.filetransfer;

/** Sends the dummy packet to the sender every short while until the first packet arrives. */
final class ReceiveStartTask implements Runnable {
	final FileReceiver receiver;

	ReceiveStartTask(FileReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		while (receiver.receiving) {
			receiver.sendPacket(receiver.dummyPacket);
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
