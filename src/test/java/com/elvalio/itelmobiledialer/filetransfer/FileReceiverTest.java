/*
 * Tests FileReceiver over loopback UDP against a sender run as a separate java process by Stub,
 * plus unit checks of ReceiveWindow and FileProcessor.computeSegmentSizes. Receiving happens off
 * the test thread, so the listener's end events are put on a queue and the tests poll it with a
 * timeout. Every test expects exactly one end event.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileReceiverTest {
	/**
	 * add throws if a third event arrives while two are still queued.
	 */
	private final ArrayBlockingQueue<String> ends = new ArrayBlockingQueue<>(2);

	private FileReceiver start(String name, int size, InetSocketAddress sender) {
		FileReceiver receiver = new FileReceiver(new FileInfo(name, String.valueOf(size)), 0, sender,
				new FileReceiver.ReceiveListener() {
					public void onReceiveComplete() { ends.add("complete"); }
					public void onReceiveStopped() { ends.add("stopped"); }
				});
		receiver.startReceiving();
		return receiver;
	}

	@Test
	public void fileOfSeveralChunksIsReceivedWholeAndReplacesALongerOne() throws Exception {
		// The second file, 2500 bytes, is shorter than the 5420-byte first one and has the same
		// name, so the byte comparison shows the old file was replaced rather than overwritten in
		// place.
		for (int size : new int[] { 5 * 1024 + 300, 2500 }) { // the second under the same name
			byte[] content = new byte[size];
			// Seeding with the size makes each file's content repeat from run to run.
			new Random(size).nextBytes(content);
			File source = File.createTempFile("send", ".bin");
			Files.write(source.toPath(), content);
			// try-with-resources destroys the sender process after each file.
			try (Stub sender = new Stub("FileSenderStub", source.getPath())) {
				FileReceiver receiver = start("dir/got.bin", content.length, new InetSocketAddress(InetAddress.getLoopbackAddress(), sender.port));
				assertEquals("complete", ends.poll(20, TimeUnit.SECONDS));
				assertArrayEquals(content, Files.readAllBytes(new File(receiver.getFilePath()).toPath()));
			}
		}
	}

	@Test
	public void silentSenderGetsDummyPacketsThenReceiveStops() throws Exception {
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			FileReceiver receiver = start("never.bin", 3000, (InetSocketAddress) silent.getLocalSocketAddress());
			DatagramPacket dummy = new DatagramPacket(new byte[100], 100);
			silent.setSoTimeout(5000);
			// The silent socket never answers, but it still receives the receiver's first
			// datagram, which the test expects to be 2 bytes long.
			silent.receive(dummy);
			assertEquals(2, dummy.getLength());
			// With 20 ms timeouts, the 30 silent timeouts take about 0.6 s, well within the 20 s
			// poll.
			receiver.socket.setSoTimeout(20); // 30 silent timeouts end it
			assertEquals("stopped", ends.poll(20, TimeUnit.SECONDS));
			assertFalse(receiver.completed);
		}
	}

	@Test
	public void receiveWindowRules() {
		ReceiveWindow window = new ReceiveWindow(0, 4);
		window.markReceived(1);
		assertTrue(window.isReceived(1));
		assertFalse(window.isReceived(0));
		assertEquals(3, window.getRemaining());
		window.markReceived(0);
		// Marking 0 after 1 makes 0 and 1 contiguous, so the head moves to 2.
		assertEquals(2, window.getHead());
		window.resize(1, 2);
		assertEquals(2, window.getRemaining());
		// After resize(1, 2), 32769 is still missing, 5 counts as received from segment 0, which
		// is treated as finished, and 32770 lies beyond the two-packet window.
		assertFalse(window.isReceived(32768 + 1));
		assertTrue(window.isReceived(5)); // from the finished segment
		assertTrue(window.isReceived(32768 + 2)); // beyond the window
		window.markReceived(5);
		// Marking a packet of the finished segment does not change the remaining count.
		assertEquals(2, window.getRemaining());
		try {
			window.resize(2, 5);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void segmentSizes() {
		// Zero bytes still gives one segment of 1; 2049 bytes gives 3, the result of 2049/1024
		// rounded up. 32768*1024 bytes fills exactly one segment of 32768, and one more byte
		// starts a second segment of 1.
		assertArrayEquals(new int[] {1}, FileProcessor.computeSegmentSizes(0));
		assertArrayEquals(new int[] {3}, FileProcessor.computeSegmentSizes(2049));
		assertArrayEquals(new int[] {32768}, FileProcessor.computeSegmentSizes(32768 * 1024L));
		assertArrayEquals(new int[] {32768, 1}, FileProcessor.computeSegmentSizes(32768 * 1024L + 1));
	}
}
