/*
 * Holds the state shared by the UDP file transfer side: the socket, remote address, per-segment
 * chunk counts, receive window and running flag. A file is split into 1024-byte chunks grouped
 * into segments of at most 32768 chunks; computeSegmentSizes gives each segment's chunk count, and
 * subclasses send acks and other datagrams through sendPacket.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public abstract class FileProcessor {

    /** The socket for socket communication. */
    protected DatagramSocket socket;
    protected File file;
    protected int[] segmentSizes; // Sizes of each segment i.e. segmentSize[i] = size of segment i
    protected DatagramPacket ackPacket; // for sending back ack
    protected ReceiveWindow chunkWindow;
    /**
     * Volatile so that stop() called on another thread is seen by a receive loop that reads it.
     */
    public volatile boolean running = true;

    protected InetSocketAddress remoteAddress;
    protected String fileName;
    protected DatagramPacket dummyPacket;
    protected int currentSegment = 0;
    protected int port;

    /**
     * Rounds up to whole 1024-byte chunks and returns 1 for an empty file, so there is always at
     * least one chunk; 2500 bytes gives ceil(2.44) = 3.
     */
    protected static double toChunkCount(long fileSize) {
        double s = Math.ceil(fileSize / 1024.0);
        return (s == 0) ? 1 : s;
    }

    protected static int[] computeSegmentSizes(long fileSize) {
        Log.d("FileProcessor","Length " + fileSize);
        double totalChunks = toChunkCount(fileSize);
        Log.d("FileProcessor","Number of total chunks " + totalChunks);
        // Example: 100000 chunks gives ceil(3.05) = 4 segments, sized 32768, 32768, 32768 and
        // 100000 - 3 * 32768 = 1696.
        double totalSegments = Math.ceil(totalChunks / 32768.0);
        totalSegments = (totalSegments == 0 ? 1 : totalSegments);
        int[] segmentSizes = new int[(int) totalSegments];
        for (int i = 0; i < segmentSizes.length; i++) {
            if (i == segmentSizes.length - 1) {
                // If last segment
                segmentSizes[i] = (int) (totalChunks - 32768.0 * i);
            } else {
                segmentSizes[i] = 32768;
            }
            Log.d("FileProcessor","segment number : " + i + "  segment size : " + segmentSizes[i]);
        }
        return segmentSizes;
    }

    public void stop() {
        running = false;
    }

    protected final void sendPacket(DatagramPacket packet) {
        // A null packet, or a socket not yet bound or already closed, makes this a logged no-op;
        // IOExceptions from send are logged and swallowed, so callers never learn of a failed
        // send.
        if (packet == null || socket == null) {
            Log.w("FileProcessor", "sendData: packet is null || mSocket is null");
            return;
        }
        try {
            Log.i("FileProcessor","Local Socket:" + socket.getLocalSocketAddress() + " & Remote Address: "
                + packet.getSocketAddress().toString() + " PacketLength: " + packet.getLength());
            if (socket == null) {
                Log.e("FileProcessor","Socket  null");
            } else {
                socket.send(packet);
            }
        } catch (IOException e) {

            Log.e("FileProcessor","Exeption in sendData " + e);
            e.printStackTrace();
        }
    }
}
