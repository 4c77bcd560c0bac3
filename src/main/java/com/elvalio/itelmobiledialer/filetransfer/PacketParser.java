package com.elvalio.itelmobiledialer.filetransfer;

import java.nio.ByteBuffer;

/**
 * Reads the file transfer packets: 2-byte message type, 4-byte sequence id, 2-byte body length,
 * body. Type 1 is a chunk of the file (sequence id = chunk number), type 6 a segment ack
 * (sequence id = last chunk number of the segment).
 */
final class PacketParser {

	static int getMessageType(byte[] packet) {
		return ByteBuffer.wrap(packet).getShort(0) & 0xffff;
	}

	static int getSequenceId(byte[] packet) {
		return ByteBuffer.wrap(packet).getInt(2);
	}

	static FileReceiver.ChunkData parseChunk(int sequenceId, byte[] packet) {
		FileReceiver.ChunkData chunk = new FileReceiver.ChunkData();
		chunk.position = sequenceId;
		int length = ByteBuffer.wrap(packet).getShort(6) & 0xffff;
		chunk.data = new byte[length];
		System.arraycopy(packet, 8, chunk.data, 0, length);
		return chunk;
	}

	static int getAckedSequenceId(int sequenceId, byte[] packet) {
		return sequenceId;
	}
}
