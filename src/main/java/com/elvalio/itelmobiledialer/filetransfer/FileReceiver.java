/*
 * Receives a file over UDP into external storage. The constructor derives segment sizes and the
 * first window, startReceiving binds a socket on another thread, and PacketReceiver then loops,
 * writing each chunk at its offset and acking chunk positions in batches. When a segment's window
 * is full a segment ack is sent, and a type 6 packet acknowledging that segment moves the receiver
 * on to the next. The running, completed and timeoutCount fields are shared between the loop and
 * stop(); once the loop ends the listener is told of completion or stop and the file and socket
 * are closed.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;

public final class FileReceiver extends FileProcessor {
	/**
	 * position is the chunk's file-wide sequence number; it also gives the write offset, position
	 * times 1024.
	 */
	public static final class ChunkData {
		public int position = 0;
		public byte[] data;
		public String message = null;
	}
	
	/**
	 * Package-visible so SocketStarter and TimeoutTask can set it.
	 */
	boolean receiving;
	Thread receiverThread = null;
	Timer timeoutTimer;
	final Thread startThread;
	private byte[] receiveBuffer;
	private double receivedChunks;
	private long fileSize;
	private int lastProgress;
	/**
	 * Length of the receive buffer; longer datagrams are truncated to it.
	 */
	private static int maxPacketSize = 1280;
	private ReceiveListener listener;
	private byte[] dummyData = new byte[] { 0x00, 0x00 };// new dummy packet always

	private int timeoutCount;
	public boolean completed = false;
	
	/**
	 * Besides clearing running, the receiver thread is interrupted; the loop itself rechecks
	 * running only between receives, which time out after one second.
	 */
	@Override
	public final void stop() {
		super.stop();
		running = false;
		if (receiverThread != null) {
			receiverThread.interrupt();
		}
	}
	
	final class PacketReceiver implements Runnable {
		/**
		 * Slot in pendingSeqs where the next stored chunk position goes; wraps after ten.
		 */
		private int ringIndex = 0; // for ack
		private int[] pendingSeqs = new int[10];
		private RandomAccessFile randFile;
		private File destFile;

		public PacketReceiver(File file) {
			this.destFile = file;
			try {
				randFile = new RandomAccessFile(file, "rw");
				// Pre-sizes the file to its full length so chunks can be written at any offset in
				// any order; if this fails randFile stays null and run stops on its first pass.
				randFile.setLength(fileSize);
			} catch (Exception e) {

				Log.w("FileReceiver","Could not create destination file : " + e.getMessage());

				e.printStackTrace();
			}
		}

		@Override
		public final void run() {
			int lastSlot = 0;
			byte[] buffer = new byte[FileReceiver.maxPacketSize];
			DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
			try {
				while (FileReceiver.this.running && !completed) {
					// Thirty receive timeouts in a row, about thirty seconds, end the loop as
					// stopped.
					if (timeoutCount < 30) {
						if (randFile == null) {
							if (completed) {
								listener.onReceiveComplete();
							}
							receiving = false;
							if (timeoutTimer != null) {
								timeoutTimer.cancel();
								timeoutTimer = null;
							}
							Log.d("FileReceiver","mRandDestFile is null. Stopping file receiving.");
							break;
						}
						// When the segment advances the window is reset to the new base and chunk
						// count; lastSlot starts at 0, so segment 0 keeps the window built in the
						// constructor.
						if ((lastSlot < currentSegment)
								&& (currentSegment < segmentSizes.length)) {
							chunkWindow.resize(currentSegment,
									segmentSizes[currentSegment]);
							lastSlot = currentSegment;
						}

						try {
							Log.d("FileReceiver","Waiting for receiving data");
							socket.receive(receivePacket);
							receiving = false;
							if (timeoutTimer != null) {
								timeoutTimer.cancel();
								timeoutTimer = null;
							}
							// Any received datagram resets the count, so only consecutive timeouts
							// add up.
							timeoutCount = 0;
						} catch (SocketTimeoutException e) {
							// On each timeout a two-byte dummy datagram goes to the sender before
							// receiving again.
							try {
								timeoutCount++;
								sendPacket(dummyPacket);
							} catch (Exception e2) {

								e2.printStackTrace();
							}
							Log.e("FileReceiver","FileReceiver sending dummy data - " + e.getMessage());

							continue;
						} catch (IOException e) {
							e.printStackTrace();
							Log.e("FileReceiver","FileReceiver PacketReceiver Socket receive function - " + e.getMessage());
							continue;
						}

						int msgType = PacketParser.getMessageType(receivePacket.getData());
						int sequenceId = PacketParser.getSequenceId(receivePacket.getData());
						// Type 1 carries a data chunk and type 6 acknowledges a sequence id; other
						// types are ignored.
						switch (msgType) {
						case 1:
							if (currentSegment < segmentSizes.length) {
								ChunkData chunkData = PacketParser.parseChunk(sequenceId,
										receivePacket.getData());

								int slotNumber = chunkData.position;

								// Chunks from other segments are neither stored nor acked, though
								// a finished window still triggers the segment ack below.
								if (currentSegment == slotNumber / 32768) {
									pendingSeqs[ringIndex] = chunkData.position;
									try {
										// All ten stored positions are acked when the ring is
										// full, or the first ringIndex + 1 when that many or fewer
										// chunks remain; with 3 left and ringIndex 2, positions 0
										// to 2 are sent.
										if (ringIndex == pendingSeqs.length - 1) {
											byte[] ackData = PacketBuilder.buildAck(
													pendingSeqs,
													pendingSeqs.length);
											ackPacket.setData(ackData);
											ackPacket.setLength(ackData.length);
											ackPacket.setSocketAddress(remoteAddress);
											sendPacket(ackPacket);
										} else if (chunkWindow.getRemaining() <= ringIndex + 1) {
											byte[] ackData = PacketBuilder.buildAck(
													pendingSeqs,
													ringIndex + 1);
											ackPacket.setData(ackData);
											ackPacket.setLength(ackData.length);
											ackPacket
													.setSocketAddress(remoteAddress);
											sendPacket(ackPacket);
										}
									} catch (Exception e2) {

										e2.printStackTrace();
									}
									ringIndex = (ringIndex + 1)
											% pendingSeqs.length;

									// Duplicates are written again but counted once, so progress
									// and the window's remaining count move only on the first
									// copy.
									if (!chunkWindow.isReceived(slotNumber)) {
										chunkWindow.markReceived(slotNumber);
										receivedChunks++;
										updateProgress();
									}
									try {
										if (randFile != null) {
											randFile.seek(slotNumber
													* 1024);
											randFile.write(chunkData.data);
										}
									} catch (Exception e2) {
										e2.printStackTrace();
										Log.e("FileReceiver","Unable to write file "
												+ e2.getMessage());
									}

								}

								if (chunkWindow.getRemaining() == 0) {
									try {
										// seqBase is the segment's last sequence id: for segment 1
										// of a 40000-chunk file it is 32768 + 7232 - 1 = 39999.
										int seqBase = (currentSegment * 32768)
												+ segmentSizes[currentSegment]
												- 1;
										byte[] ackData = PacketBuilder.buildSegmentAck(seqBase);
										ackPacket.setData(ackData);
										ackPacket.setLength(ackData.length);
										ackPacket.setSocketAddress(remoteAddress);
										sendPacket(ackPacket);
									} catch (Exception e2) {
										e2.printStackTrace();
									}
									// Setting completed ends the loop after this packet, so the
									// last segment needs no type 6 reply to finish.
									if (currentSegment == segmentSizes.length - 1) {
										try {
											completed = true;
											// Resend the final ack after short, growing delays
											Thread.sleep(20L);
											sendPacket(ackPacket);
											Thread.sleep(40L);
											sendPacket(ackPacket);
											Thread.sleep(80L);
											sendPacket(ackPacket);
										} catch (Exception e2) {
											e2.printStackTrace();
										}
									}
								}
							}
							break;
						case 6:
							// Dividing the acknowledged id by 32768 gives its segment; only an ack
							// for the current segment advances it, and moving past the last
							// segment ends the receive.
							int value = (PacketParser.getAckedSequenceId(sequenceId, receivePacket.getData())) / 32768;
							if (value == currentSegment) {
								currentSegment++;
								if (currentSegment > segmentSizes.length - 1) {
									Log.d("FileReceiver","File receive complete");
									completed = true;
									running = false;
								}
							}
							break;

						default:
							break;
						}
					} else {
						break;
					}
				}
			} catch (Exception e) {

				Log.e("FileReceiver","Exception inside while loop of receive : " + e.getMessage());

				e.printStackTrace();
			} finally {
				// Runs on every exit, including the timeout limit and stop; the listener is called
				// before the file and socket are closed.
				try {
					if (completed) {
						listener.onReceiveComplete();
					} else {
						listener.onReceiveStopped();
					}
					if (randFile != null) {
						randFile.close();
					}
					if (socket != null) {
						socket.close();
						socket = null;
					}
					Log.i("FileReceiver","File receiver thread stopped");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * The size string must parse as a long, and only the last name component of the given file
	 * name is kept, placed in a folder on external storage or at the storage root if that folder
	 * is not a directory.
	 */
	public FileReceiver(FileInfo descriptor, int port,
			InetSocketAddress remoteAddress, ReceiveListener listener) {
		receiveBuffer = new byte[1400];
		this.receivedChunks = 0;
		this.lastProgress = 0;
		this.timeoutTimer = null;
		this.timeoutCount = 0;
		this.receiving = true;
		this.startThread = new Thread(new ReceiveStartTask(this));
		this.listener = listener;
		this.fileSize = Long.parseLong(descriptor.getFileSize());
		this.fileName = descriptor.getFileName();
		StringBuilder path = new StringBuilder("ItelDialerPlus");
		path.append(File.separator).append("files");
		File dir = new File(Environment.getExternalStorageDirectory(),
				path.toString());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String localName = new File(descriptor.getFileName()).getName();
		if (dir.isDirectory()) {
			this.file = new File(dir, localName);
		} else {
			this.file = new File(Environment.getExternalStorageDirectory(),
					localName);
		}

		Log.d("FileReceiver","Receiving file path: " + file.getAbsolutePath());

		this.port = port;
		this.remoteAddress = remoteAddress;
		dummyPacket = new DatagramPacket(dummyData, dummyData.length);
		dummyPacket.setSocketAddress(this.remoteAddress);
		// The 1400-byte buffer is replaced by each ack's own data and length before sending.
		ackPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
		this.segmentSizes = computeSegmentSizes(fileSize);
		// Segment 0 is the largest segment, so later resize calls never exceed the slots allocated
		// here.
		chunkWindow = new ReceiveWindow(currentSegment,
				segmentSizes[currentSegment]);
		Log.d("FileReceiver","filereceiver bound port " + port + " dest address "
				+ remoteAddress);
	}

	/** Binds the socket and starts the dummy packets, the timeout and the packet receiver. */
	public final void startReceiving() {
		new Thread(new SocketStarter(this)).start();
	}

	public final String getFilePath() {
		if(file != null) {
			return file.getAbsolutePath();
		}else {
			return null;
		}
    }

	public interface ReceiveListener {
        void onReceiveComplete();

        void onReceiveStopped();
    }

	public final void updateProgress() {
		// percent is rounded up: 3 of 40 chunks gives 7.5, then 8; lastProgress moves only after a
		// gain of more than 5 points or at 100.
		double percent = (receivedChunks / toChunkCount(fileSize)) * 100.0;
		percent = Math.ceil(percent);
		Log.d("FileReceiver","progress percentage "	+ percent);
		if((percent - lastProgress) > 5 || percent == 100) { // minimum 5% progress update
			lastProgress = (int) percent;
		}
	}
}
