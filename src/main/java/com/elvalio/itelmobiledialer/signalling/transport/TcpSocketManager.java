/*
 * Keeps a small pool of pre-connected TCP sockets to the signalling switch and writes each
 * outgoing signalling packet on one of them as a compressed, length-framed message. A background
 * connector thread fills the bounded socket queue. Send takes the head socket, or opens one itself
 * when the queue is empty, binds it to the receive thread picked by the current sequence, and
 * wakes the connector to replace what it used. The sequence advances after a configured number of
 * counted sends, rotating over the three receive threads. The connector starts suspended, so
 * resume must run before it produces sockets, and shutdown stops it before closing the queued
 * sockets.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CompressionUtils;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public final class TcpSocketManager implements ConnectionProvider {

    private SIPProvider sipProvider = null;

    private TcpConnectorThread connector;

    private int threadCount;
    /**
     * Holds sockets the connector has already connected. Its capacity equals threadCount (3), so
     * the connector's put blocks once three are waiting.
     */
    private ArrayBlockingQueue<Socket> socketQueue = null;

    private TcpRecvThread[] recvThreads = null;
    private TcpEfRecvThread[] efRecvThreads = null;

    private int efThreadCount;

    /**
     * Number of counted sends after which the sequence advances. It starts at 1 and is replaced by
     * the configured socialPacketSendingLimit on resume.
     */
    private int bypassLimit;
    /**
     * Sends counted toward bypassLimit. It grows only when social bypass is enabled and
     * bypassLimit is positive, and it is reset to 0 whenever the sequence advances.
     */
    private volatile int sentCount;
    /**
     * Rotation counter: sequence modulo threadCount picks the receive thread that a sent socket is
     * bound to. Resume resets it to 0.
     */
    private volatile int sequence;
    byte[] buffer = new byte[2000];

    private volatile boolean active;

    /**
     * Starts the three receive threads, and the EF threads in TLS mode, at once. The connector
     * thread it creates stays suspended until resume is called.
     */
    public TcpSocketManager(SIPProvider provider) {
        this.sipProvider = provider;

        this.threadCount = 3;
        this.efThreadCount = 2;
        this.bypassLimit = 1;

        this.socketQueue = new ArrayBlockingQueue<>(this.threadCount);
        this.recvThreads = new TcpRecvThread[this.threadCount];
        for (int i = 0; i < this.threadCount; i++) {
            this.recvThreads[i] = new TcpRecvThread(this.sipProvider, "SIPRecvThreadTCP_" + i, this);
            this.recvThreads[i].start();
        }

        initEfThreads();

        this.sequence = 0;
        this.sentCount = 0;
        this.connector = new TcpConnectorThread();
        this.active = true;
    }

    private void initEfThreads() {
        // EF threads exist only when TLS mode is on at this moment; send creates them later if the
        // mode is on but the array is still null.
        if (SignallingSolution.isTcpTls()) {
            efRecvThreads = new TcpEfRecvThread[efThreadCount];
            for (int i = 0; i < efThreadCount; i++) {
                efRecvThreads[i] = new TcpEfRecvThread(this.sipProvider, "SIPRecvThreadTCPEF_" + i, this);
                efRecvThreads[i].start();
            }
        }
    }

    /**
     * Chooses the switch port. It uses the base64 port when one is configured and log sharing is
     * off, otherwise SWITCH_PORT + 22 under XOR encoding, else SWITCH_PORT + 1. With SWITCH_PORT
     * 5060 the last two give 5082 or 5061. Each connect waits at most 2000 ms and throws
     * IOException on failure.
     */
    public final Socket openSocket(boolean fromReplyList) throws IOException {
        InetSocketAddress address;
        if (SIPProvider.getConfig().tcpBase64Port > 0 && !NetworkLogSharingManager.isSharingActive()) {
            address = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), SIPProvider.getConfig().tcpBase64Port);
        } else if (SIPProvider.getConfig().useXorEncoding) {
            address = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), SIPProvider.getConfig().SWITCH_PORT + 22);
        } else {
            address = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), SIPProvider.getConfig().SWITCH_PORT + 1);
        }

        Socket socket = new Socket();

        // Only a normal connection records its address as the provider's server address. A
        // reply-list connection goes to the first reply address, falling back to the switch
        // address when the list is empty.
        if (!fromReplyList) {
            socket.connect(address, 2000);
            this.sipProvider.serverAddress = address;
        } else {
            if (SIPProvider.getConfig().signallingReplySendingAddress.size() > 0) {
                socket.connect(SIPProvider.getConfig().signallingReplySendingAddress.get(0), 2000);
            } else {
                socket.connect(address, 2000);
            }
        }

        if (!socket.getTcpNoDelay()) {
            socket.setTcpNoDelay(true);
        }
        return socket;
    }

    /**
     * Setting every receive thread's sequence to -1 makes it differ from any sequence send can use
     * (0 or more), so the first send for each index rebinds that thread to the socket it is
     * sending on.
     */
    public final void resume() {
        this.active = true;
        this.sequence = 0;
        this.bypassLimit = SIPProvider.getConfig().socialPacketSendingLimit;
        this.socketQueue.clear();
        this.connector.resumeConnecting();
        for (int i = 0; i < this.threadCount; i++) {
            if (recvThreads[i] != null) {
                recvThreads[i].sequence = -1;
            }
        }
    }

    /**
     * Does nothing while log sharing is active or the solution is not TCP based. Each call writes
     * one frame: the header bytes, random padding up to the header length, two big-endian bytes
     * holding the compressed payload length, then the payload. The caller's packet is compressed
     * and prefixed in place.
     */
    public final void send(ByteArray packet) throws IOException {

        if (NetworkLogSharingManager.isSharingActive()) {
            return;
        }
        if (!SignallingSolution.isTcpBased()) {
            return;
        }
        if (SignallingSolution.isTcpTls()) {
            // Each EF receive thread is notified under its own monitor, as notify requires, so one
            // waiting there resumes.
            if (efRecvThreads != null) {
                for (int i = 0; i < efThreadCount; i++) {
                    TcpEfRecvThread thread = efRecvThreads[i];
                    try {
                        synchronized (thread) {
                            thread.notify();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                initEfThreads();
            }
        }

        Socket socket = this.socketQueue.peek();

        // With an empty queue the socket is opened synchronously here, and the connect can take up
        // to 2000 ms. Such a socket is not in the queue, so the later remove calls leave the queue
        // unchanged.
        if (socket == null) {
            socket = openSocket(false);
        }

        // The sequence is read once, so the thread index and the sequence bound to the thread
        // agree within this call.
        int socketSequence = this.sequence;

        if (!NetworkLogSharingManager.isSharingActive()) {
            // With threadCount 3, sequences 0, 1, 2, 3 map to receive threads 0, 1, 2, 0.
            int index = socketSequence % this.threadCount;
            // rebind the receiving thread when it lost its socket or belongs to an older sequence
            if (this.recvThreads[index] != null && socket != null) {
                if (this.recvThreads[index].disconnected || socket != null
                        && !socket.isClosed() && this.recvThreads[index].sequence != socketSequence) {
                    try {
                        this.recvThreads[index].closeSocket();
                        this.recvThreads[index].setSocket(socket, socketSequence);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        if (socket != null) {

            // A closed socket is dropped and the connector woken; this packet is not sent.
            if (socket.isClosed()) {
                this.socketQueue.remove(socket);
                this.connector.wake();
                return;
            }
            try {
                // The buffer holds getHeaderLength() bytes plus two for the length. For example,
                // with header length 4 and a 2-byte source header, bytes 0-1 are copied, bytes 2-3
                // are random and bytes 4-5 hold the length.
                ByteArray header = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);
                byte[] tmpHeader;
                if (!SIPProvider.getConfig().tcpEncodeExtension.isEmpty() && SIPProvider.getConfig().tcpEncodeExtension.toString().equals("102")) {
                    tmpHeader = SIPProvider.getExtensionHeaderBytes();
                } else {
                    tmpHeader = SIPProvider.getTcpHeaderBytes();
                }

                // copying random header of specified header length
                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                    System.arraycopy(tmpHeader, 0, header.arr, 0, (tmpHeader.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : tmpHeader.length));
                    for (int i = tmpHeader.length; i < SIPProvider.getConfig().getHeaderLength(); i++) {
                        header.arr[i] = (byte) (RandomUtil.nextInt() & 0xFF);
                    }
                }
                // Compression runs before the length field is written, so the field counts
                // compressed bytes.
                packet.length = CompressionUtils.compress(packet.arr, packet.offset, packet.length);

                // Only the low 16 bits of the length fit in the two bytes; a length of 300 is
                // written as 0x01 0x2C.
                int index2 = SIPProvider.getConfig().getHeaderLength();
                header.arr[index2] = (byte) ((packet.length >> 8) & 0xFF);
                header.arr[index2 + 1] = (byte) (packet.length & 0xFF);
                header.length = SIPProvider.getConfig().getHeaderLength() + 2;

                packet.prepend(header);


                if (socket != null && !socket.isClosed()) {
                    socket.getOutputStream().write(packet.arr, packet.offset, packet.length);
                    socket.getOutputStream().flush();


                    // The check at the end of the method reads this count.
                    if (SIPProvider.getConfig().enableSocialBypass == 1) {
                        if (this.bypassLimit > 0) {
                            this.sentCount++;
                        }
                    }

                    try {
                        // Every written socket leaves the queue, so a queued socket carries one
                        // send and the connector is woken below to replace it.
                        this.socketQueue.remove(socket);
                    } catch (Exception e) {
                    }
                    // a socket no receiving thread reads is done with once written
                    if (this.recvThreads[socketSequence % this.threadCount].socket != socket) {
                        socket.close();
                    }

                } else {

                    try {
                        this.socketQueue.remove(socket);
                    } catch (Exception e) {
                    }

                }

                this.connector.wake();

            } catch (Exception e) {
                // On any failure the socket is removed, closed and the connector woken before the
                // exception reaches the caller.
                try {
                    this.socketQueue.remove(socket);
                    socket.close();
                } catch (Exception ex) {
                }

                this.connector.wake();
                throw e;
            }
        } else {
            this.connector.wake();
        }

        // The sentCount > 0 test comes first, so the modulo is not evaluated for a zero count.
        // With bypass enabled and bypassLimit 1, every successful send advances the sequence, so
        // the next send binds the next receive thread.
        if (this.sentCount > 0 && this.sentCount % this.bypassLimit == 0) {
            this.sentCount = 0;

            this.connector.wake();

            this.sequence++;
            if (socket != null) {
                this.socketQueue.remove(socket);
            }

        }

        return;
    }

    public final void shutdown() {
        this.active = false;
        // stopped first, so it puts no new socket into the queue cleared below
        this.connector.terminate();
        for (int i = 0; i < this.threadCount; i++) {
            if (this.recvThreads[i] != null) {
                this.recvThreads[i].stopReceiving();
                this.recvThreads[i].sequence = -1;
            }
        }

        for (Socket socket : this.socketQueue) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.socketQueue.clear();

        // EF threads are marked to stop and lose their socket, then are both notified and
        // interrupted, so one waiting on its monitor wakes and sees running false.
        if (efRecvThreads != null) {
            for (TcpEfRecvThread thread : efRecvThreads) {
                if (thread != null) {
                    thread.running = false;
                    if (thread.socket != null && !thread.socket.isClosed()) {
                        try {
                            thread.socket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        thread.socket = null;
                    }
                    synchronized (thread) {
                        thread.notify();
                    }
                    thread.interrupt();
                    thread.sequence = -1;
                }
            }
        }

    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Produces connected sockets for the queue. It starts suspended and idle. resumeConnecting
     * clears both flags and wake clears only idle, and nothing in this class sets them back, so
     * once resumed it connects in a loop whose pace is set by put blocking on the full queue.
     */
    private final class TcpConnectorThread extends Thread {
        int connectCount;
        private volatile boolean running;
        private volatile boolean suspended;
        private volatile boolean idle;
        private int attempts;

        public TcpConnectorThread() {
            super("TCPSigSocketProvider");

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

        /**
         * The interrupt breaks a wait or a put blocked on the full queue; the loop then sees
         * running false and stops.
         */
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
                    if (this.suspended || this.idle || !SignallingSolution.isTcpBased() || NetworkLogSharingManager.isSharingActive()) {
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
                    // Produced sockets always go to the switch address, never to the reply list,
                    // and put blocks while three sockets are queued.
                    socket = openSocket(false);
                    if (socket.isConnected()) {
                        socketQueue.put(socket);
                        ++connectCount;
                        ++attempts;
                    }

                } catch (Exception e) {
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
