package com.elvalio.itelmobiledialer.filetransfer;

import java.nio.ByteBuffer;

/** Builds the packets the receiver sends, in the layout PacketParser reads. */
final class PacketBuilder {

	/** Type 2: acks the chunks numbered in the first count entries of sequenceIds. */
	static byte[] buildAck(int[] sequenceIds, int count) {
		ByteBuffer buffer = ByteBuffer.allocate(8 + 4 * count);
		buffer.putShort((short) 2).putInt(count).putShort((short) (4 * count));
		for (int i = 0; i < count; i++) {
			buffer.putInt(sequenceIds[i]);
		}
		return buffer.array();
	}

	/** Type 6: the segment whose last chunk number is sequenceId is received whole. */
	static byte[] buildSegmentAck(int sequenceId) {
		return ByteBuffer.allocate(8).putShort((short) 6).putInt(sequenceId).putShort((short) 0).array();
	}
}
