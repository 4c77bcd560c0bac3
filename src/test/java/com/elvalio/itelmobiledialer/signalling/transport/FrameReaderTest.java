package com.elvalio.itelmobiledialer.signalling.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.connection.PseudoTlsSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FrameReaderTest {

	/** Header skipped, big-endian length, an oversized body skipped whole, end of stream an error. */
	@Test
	public void framesAreReadOneByOneAndOversizedOnesSkipped() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 9, 9, 0, 2, 'a', 'b', 9, 9, 0x0B, (byte) 0xB8 });
		out.write(new byte[3000]);
		out.write(new byte[] { 9, 9, 0, 1, 'c' });
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		ByteArray message = new ByteArray(2000);
		SIPProvider.getConfig().headerLength = 2;
		try {
			assertTrue(TcpRecvThread.readFrame(in, message));
			assertEquals("ab", message.toString());
			assertFalse(TcpRecvThread.readFrame(in, message));
			assertTrue(TcpRecvThread.readFrame(in, message));
			assertEquals("c", message.toString());
			TcpRecvThread.readFrame(in, message);
			throw new AssertionError("no EOF");
		} catch (EOFException expected) {
		} finally {
			SIPProvider.getConfig().headerLength = 0;
		}
	}

	@Test
	public void pseudoTlsRecordsCarryTheDataAndAClosedPeerDisconnects() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			PseudoTlsSocket client = new PseudoTlsSocket();
			client.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
			Socket peer = server.accept();
			client.sendAppData("xhelloy".getBytes(), 1, 5);
			byte[] record = peer.getInputStream().readNBytes(10);
			assertEquals("[23, 3, 3, 0, 5]", java.util.Arrays.toString(java.util.Arrays.copyOf(record, 5)));
			peer.getOutputStream().write(record);
			byte[] buffer = new byte[100];
			assertEquals(5, client.readTlsRecord(buffer));
			assertEquals("hello", new String(buffer, 0, 5));
			assertFalse(client.isDisconnected());
			peer.close();
			try {
				client.readTlsRecord(buffer);
			} catch (IOException expected) {
			}
			assertTrue(client.isDisconnected());
			client.close();
		}
	}
}
