// Stand-in for the peer that sends a file to the app's FileReceiver (filetransfer/), for tests and
// local runs. It listens on a loopback UDP port, waits for the receiver's dummy packet (which tells
// it the receiver's address), then sends the file's 1024-byte chunks segment by segment, resends the
// chunks that are not acked, and answers each segment ack (type 6) with a type 6 so the receiver
// moves to the next segment.
// Packets: 2-byte type, 4-byte sequence id, 2-byte body length, body.
// Types: 0 dummy, 1 chunk (id = chunk number), 2 ack (body: 4-byte chunk numbers), 6 segment ack
// (id = last chunk number of the segment).
// Usage: java stubs/FileSenderStub.java PORT FILE
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

public class FileSenderStub {
	static final int CHUNK = 1024, SEGMENT = 32768;

	public static void main(String[] args) throws Exception {
		byte[] file = Files.readAllBytes(Path.of(args[1]));
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
		System.out.println("listening on " + socket.getLocalSocketAddress());
		byte[] buffer = new byte[1400];
		DatagramPacket in = new DatagramPacket(buffer, buffer.length);
		socket.receive(in); // the receiver's dummy packet
		SocketAddress peer = in.getSocketAddress();
		int chunks = Math.max(1, (file.length + CHUNK - 1) / CHUNK);
		for (int base = 0; base < chunks; base += SEGMENT) {
			int last = Math.min(base + SEGMENT, chunks) - 1;
			TreeSet<Integer> unacked = new TreeSet<>();
			for (int i = base; i <= last; i++) {
				unacked.add(i);
			}
			boolean segmentAcked = false;
			socket.setSoTimeout(20);
			while (!segmentAcked) {
				int sent = 0;
				// all acked but no segment ack yet: resend the last chunk, which the receiver answers with it
				for (int seq : unacked.isEmpty() ? Set.of(last) : unacked) {
					if (sent++ == 64) {
						break;
					}
					int offset = seq * CHUNK;
					int length = Math.max(0, Math.min(CHUNK, file.length - offset));
					ByteBuffer packet = ByteBuffer.allocate(8 + length);
					packet.putShort((short) 1).putInt(seq).putShort((short) length).put(file, offset, length);
					socket.send(new DatagramPacket(packet.array(), packet.capacity(), peer));
				}
				try {
					while (true) {
						in.setLength(buffer.length);
						socket.receive(in);
						ByteBuffer packet = ByteBuffer.wrap(in.getData(), 0, in.getLength());
						int type = packet.getShort(0);
						int id = packet.getInt(2);
						if (type == 2) {
							int count = (packet.getShort(6) & 0xffff) / 4;
							for (int i = 0; i < count; i++) {
								unacked.remove(packet.getInt(8 + 4 * i));
							}
						} else if (type == 6 && id == last) {
							socket.send(new DatagramPacket(in.getData(), in.getLength(), peer));
							segmentAcked = true;
							break;
						}
					}
				} catch (SocketTimeoutException e) {
					// nothing more for now: resend what is not acked
				}
			}
			System.out.println("segment ending at chunk " + last + " acked");
		}
		socket.close();
	}
}
