/*
 * Keeps one pre-connected plain TCP socket to the signalling switch and writes each outgoing
 * signalling packet on it as a length-framed message, with a single receive thread bound to the
 * socket in use. A connector thread opens sockets into a one-slot queue. Send reuses the head
 * socket until it is found closed or a write fails, then removes it and wakes the connector. The
 * connector starts suspended, so resume must run before sockets are produced; shutdown stops it
 * before stopping the receive thread and closing the queued socket.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public final class UdpSocketManager implements ConnectionProvider {

    private SIPProvider sipProvider = null;

    private UdpConnectorThread connector;

    private int queueSize;
    /**
     * Capacity 1: put in the connector blocks while a socket is waiting.
     */
    private ArrayBlockingQueue<Socket> socketQueue = null;

    private int threadCount;
    /**
     * A single receive thread, created with a null owner argument.
     */
    private TcpRecvThread[] recvThreads = null;

    private int bypassLimit;
    private volatile int sentCount;
    private volatile int sequence;
    byte[] buffer = new byte[2000];

    private volatile boolean active;

    public UdpSocketManager(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;

        queueSize = 1;
        threadCount = 1;

        bypassLimit = 0;

        socketQueue = new ArrayBlockingQueue<>(queueSize);
        recvThreads = new TcpRecvThread[threadCount];
        for (int i = 0; i < threadCount; i++) {
            recvThreads[i] = new TcpRecvThread(this.sipProvider, "SIPRecvThreadTCP_" + i, null);
            recvThreads[i].start();
        }

        sequence = 0;
        sentCount = 0;
        connector = new UdpConnectorThread();
        active = true;
    }

    /**
     * A sequence of -1 differs from any sequence send uses, so the next send with a socket rebinds
     * the receive thread to it.
     */
    public final void resume() {
        active = true;
        sequence = 0;

        connector.resumeConnecting();
        socketQueue.clear();

        for (int i = 0; i < threadCount; i++) {
            if (recvThreads[i] != null) {
                recvThreads[i].sequence = -1;
            }
        }
    }

    /**
     * Before writing, the receive thread at sequence % threadCount is rebound to the head socket
     * when needed; with threadCount 1 that is always thread 0. The frame is the header bytes,
     * random padding to getHeaderLength(), two big-endian length bytes, then the uncompressed
     * payload, and the caller's packet is prefixed in place.
     */
    public final void send(ByteArray packet) throws IOException {

        Socket socket = this.socketQueue.peek();
        int socketSequence = this.sequence;
        int index = socketSequence % threadCount;

        // rebind the receiving thread when its socket is unusable or belongs to an older sequence
        if (recvThreads[index] != null && socket != null) {
            if (recvThreads[index].disconnected ||
                    recvThreads[index].socket == null ||
                    recvThreads[index].socket.isClosed() ||
                    (recvThreads[index].sequence != socketSequence &&
                            (socket != null && !socket.isClosed()))) {
                try {
                    recvThreads[index].closeSocket();
                    recvThreads[index].setSocket(socket, socketSequence);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (socket != null) {


            // A closed socket is dropped and the connector woken; this packet is not sent.
            if (socket.isClosed()) {
                socketQueue.remove(socket);
                this.connector.wake();
                return;

            }

            try {
                ByteArray header = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);
                byte[] tmpHeader;
                if (!SIPProvider.getConfig().tcpEncodeExtension.isEmpty() && SIPProvider.getConfig().tcpEncodeExtension.toString().equals("102")) {
                    tmpHeader = SIPProvider.getExtensionHeaderBytes();
                } else {
                    tmpHeader = SIPProvider.getHeaderBytes();
                }

                // copying random header of specified header length
                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                    System.arraycopy(tmpHeader, 0, header.arr, 0, (tmpHeader.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : tmpHeader.length));
                    for (int i = tmpHeader.length; i < SIPProvider.getConfig().getHeaderLength(); i++) {
                        header.arr[i] = (byte) (RandomUtil.nextInt() & 0xFF);
                    }
                }

                // Only the low 16 bits of the length fit; a 200-byte packet is written as 0x00
                // 0xC8.
                int index2 = SIPProvider.getConfig().getHeaderLength();
                header.arr[index2] = (byte) ((packet.length >> 8) & 0xFF);
                header.arr[index2 + 1] = (byte) (packet.length & 0xFF);
                header.length = SIPProvider.getConfig().getHeaderLength() + 2;

                packet.prepend(header);

                // The socket stays in the queue after a successful write, so the next send reuses
                // it.
                if (socket != null && !socket.isClosed()) {
                    socket.getOutputStream().write(packet.arr, packet.offset, packet.length);
                    socket.getOutputStream().flush();

                    if (SIPProvider.getConfig().enableSocialBypass == 1) {
                        if (bypassLimit > 0)
                            this.sentCount++;
                    }

                } else {

                    // A socket that closed after the earlier check is removed, and the connector
                    // is woken to replace it; the packet is not written.
                    try {
                        socketQueue.remove(socket);
                    } catch (Exception e) {
                    }

                    connector.wake();

                }
            } catch (Exception e) {
                // On failure the socket is removed but not closed here, the connector woken, and
                // the exception rethrown.
                try {
                    socketQueue.remove(socket);
                } catch (Exception ex) {
                }

                this.connector.wake();
                throw e;
            }
        } else {
            this.connector.wake();
        }

        // When this runs, sequence++ still maps to thread 0 because threadCount is 1, but the
        // thread's held sequence no longer matches, so the next send rebinds it.
        if (sentCount > 0 && sentCount % bypassLimit == 0) {
            this.sentCount = 0;
            this.connector.wake();

            this.sequence++;
            if (socket != null) {
                socketQueue.remove(socket);
            }

        }

        return;
    }

    public final void shutdown() {
        this.active = false;
        // stopped first, so it puts no new socket into the queue cleared below
        this.connector.terminate();
        for (int i = 0; i < threadCount; i++) {
            if (recvThreads[i] != null) {
                recvThreads[i].stopReceiving();
                recvThreads[i].sequence = -1;
            }
        }

        // At most one socket can be queued; it is closed before the queue is cleared.
        for (Socket socket : socketQueue) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        socketQueue.clear();

    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Connects to SWITCH_PORT + 22 under XOR encoding, else to SWITCH_PORT + 1 (5082 or 5061 for
     * port 5060), waiting at most 2000 ms. The address is recorded as the provider's server
     * address before connecting, and Nagle's algorithm is turned off on the new socket.
     */
    public final Socket createSocket() throws IOException {
        if (SIPProvider.getConfig().useXorEncoding) {
            this.sipProvider.serverAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), SIPProvider.getConfig().SWITCH_PORT + 22);
        } else {
            this.sipProvider.serverAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), SIPProvider.getConfig().SWITCH_PORT + 1);
        }

        final Socket socket = new Socket();
        socket.connect(this.sipProvider.serverAddress, 2000);
        if (!socket.getTcpNoDelay()) {
            socket.setTcpNoDelay(true);
        }

        return socket;
    }

    /**
     * Opens sockets while resumed. Put blocks while the one-slot queue is full, and the interrupt
     * from terminate ends that block.
     */
    private final class UdpConnectorThread extends Thread {
        private volatile boolean running;
        private volatile boolean suspended;
        private volatile boolean idle;

        int connectCount;
        private int attempts;

        public UdpConnectorThread() {
            super("UDPSocketProvider");
            this.running = false;
            this.suspended = true;
            this.idle = true;
            this.connectCount = 0;

            this.attempts = 0;
            this.running = true;
            this.suspended = true;

            start();
        }

        public final void resumeConnecting() {
            // Takes effect only while both flags are still true; since nothing sets them back,
            // that can happen at most once.
            if (this.suspended && this.idle) {
                this.suspended = false;
                this.idle = false;

                this.attempts = 0;
                this.connectCount = 0;

                synchronized (this) {
                    notify();
                }
            }
        }

        public final void wake() {
            this.idle = false;
            synchronized (this) {
                notify();
            }
        }

        public final void terminate() {
            this.running = false;

            interrupt();
        }

        public final void run() {
            this.running = true;
            this.connectCount = 0;

            while (this.running) {
                // flags checked under the lock that wake and resumeConnecting notify with
                synchronized (this) {
                    if (this.suspended || this.idle) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!this.running) {
                    break;
                }

                Socket socket = null;
                try {
                    // A failed connect is printed and counted in attempts, and the loop tries
                    // again on its next pass.
                    socket = createSocket();
                    if (socket.isConnected()) {
                        socketQueue.put(socket);
                        ++connectCount;
                        ++attempts;
                    }

                } catch (Exception        e) {
                    e.printStackTrace();

                    ++attempts;
                }
                // shut down meanwhile: the socket made for the cleared queue is closed
                if (!this.running && socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

}
