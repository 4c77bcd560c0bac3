/*
 * Keeps one pre-connected TLS connection to the signalling switch and writes each outgoing
 * signalling packet on it as a length-framed message. A connector thread creates connections,
 * hands each to one of two receive threads chosen by its attempt count, and queues it. Send reuses
 * the queued connection until it is closed, disconnected or fails, then drops it and wakes the
 * connector for the next one. The connector starts suspended, so resume must run before
 * connections are produced, and shutdown stops it before closing the receive threads' connections
 * and the queued one.
 */
package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.connection.TrustAllSslSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;

public final class TlsSocketManager implements ConnectionProvider
{
    
    private SIPProvider sipProvider = null;
    
    private TlsConnectorThread connector;
    
    private int queueSize;
    /**
     * Capacity 1: at most one ready connection is held, and the connector waits while the slot is
     * full.
     */
    private ArrayBlockingQueue<TrustAllSslSocket> connectionQueue = null;
    
    private int threadCount;
    private TlsRecvThread[] recvThreads = null;

    private int bypassLimit;
    private volatile int sentCount;
    private volatile int sequence;    
    byte[] buffer = new byte[2000];    

    private volatile boolean active;
    
    /**
     * Starts both receive threads immediately. They get connections only from the connector, which
     * stays suspended until resume.
     */
    public TlsSocketManager(SIPProvider sipProvider) 
	{
    	this.sipProvider = sipProvider;

    	this.queueSize = 1;
    	this.threadCount = 2;
    	
    	this.bypassLimit = 0;
    	
    	this.connectionQueue = new ArrayBlockingQueue<>(this.queueSize);
    	this.recvThreads = new TlsRecvThread[threadCount]; 
    	for(int i=0; i<this.threadCount; i++)
    	{
    		this.recvThreads[i] = new TlsRecvThread(this.sipProvider, "SIPRecvThreadTLS_" + i);
    		this.recvThreads[i].start();
    	}
    	
    	this.sequence = 0;
    	this.sentCount = 0;

    	this.connector = new TlsConnectorThread();

        this.active = true;
	}
    
    /**
     * Setting the receive threads' sequence to -1 makes it differ from every attempt count, so the
     * connector's check rebinds each thread to the next connection it creates.
     */
    public final void resume()
    {
    	this.active = true;
    	this.sequence = 0;
    	
        this.connector.resumeConnecting();
        this.connectionQueue.clear();
        
		for(int i=0; i<this.threadCount; i++)
		{
			if(recvThreads[i] != null)
			{
			recvThreads[i].sequence = -1;
			}
		}
    }
    
    /**
     * Writes one frame on the queued connection without removing it, so the same connection serves
     * later sends. The frame is the header bytes, random padding up to getHeaderLength(), two
     * big-endian length bytes, then the uncompressed payload, and the caller's packet is prefixed
     * in place. With no queued connection the packet is dropped and the connector woken.
     */
    public final void send(ByteArray packet) throws IOException
	{
        TrustAllSslSocket connection = this.connectionQueue.peek();

        
		if(connection != null)
		{
            // A closed connection is dropped and the connector woken; this packet is not sent.
            if (connection.isClosed()) {
                connectionQueue.remove(connection);
                this.connector.wake();
                return;
            }

			try
			{
				ByteArray header = new ByteArray(SIPProvider.getConfig().getHeaderLength()+2);

				byte[] tmpHeader;
				if(!SIPProvider.getConfig().tcpEncodeExtension.isEmpty() && SIPProvider.getConfig().tcpEncodeExtension.toString().equals("102")){
					tmpHeader = SIPProvider.getExtensionHeaderBytes();
				}else {
					tmpHeader = SIPProvider.getHeaderBytes();
				}

				// copying random header of specified header length 
				if(SIPProvider.getConfig().getHeaderLength() > 0)
				{
					System.arraycopy(tmpHeader, 0, header.arr, 0, (tmpHeader.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : tmpHeader.length));
					for(int i=tmpHeader.length; i < SIPProvider.getConfig().getHeaderLength(); i++)
					{
						header.arr[i] = (byte)(RandomUtil.nextInt() & 0xFF);
					}
				}
				
				// Only the low 16 bits of the length fit; a 1500-byte packet is written as 0x05
				// 0xDC.
				int index = SIPProvider.getConfig().getHeaderLength();
				header.arr[index] = (byte) ((packet.length >> 8) & 0xFF);
				header.arr[index+1] = (byte) (packet.length & 0xFF);					
				header.length = SIPProvider.getConfig().getHeaderLength() + 2;					

				packet.prepend(header);
				
				if(connection != null && !connection.isClosed())
				{
					connection.write(packet.arr, packet.offset, packet.length);
					
                	// Sends are counted only with social bypass enabled and a positive
                	// bypassLimit.
                	if (SIPProvider.getConfig().enableSocialBypass == 1)
                	{
                		if(bypassLimit > 0)
                		sentCount++;
                	}					
				}
				else
				{
					// A connection that closed after the earlier check is removed, and the
					// connector is woken to replace it; the packet is not written.
					try
					{
						connectionQueue.remove(connection);
					}
					catch(Exception ex){}
					
					this.connector.wake();
				}
			}
			catch(Exception ex)
			{
				try
				{
					// The no-argument remove takes the head of the queue and throws on an empty
					// one. That exception is swallowed so the original one is rethrown.
					connectionQueue.remove();
				}catch(Exception e){}

				this.connector.wake();

				throw ex; 
			}
		}
		else 
		{
			this.connector.wake();
		}

    	// rotate to a new connection after the bypass limit or when the current one is gone
    	if (sentCount > 0 && sentCount % bypassLimit == 0
				|| (connection != null && (!connection.isConnected() || connection.isClosed())))
    	{
			// Incrementing the sequence does not choose a receive thread here; the connector binds
			// threads by its own attempt count.
			this.sentCount = 0;
			this.connector.wake();
            
			this.sequence++;
			if(connection != null)
			{
				connectionQueue.remove(connection);
			}
    	}
		

		return;
	}

    /**
     * Each receive thread is stopped, its connection closed and the thread interrupted. Sleep is
     * static and pauses the calling thread, so shutdown waits 100 ms per receive thread, 200 ms
     * for two. A null connection makes close throw, which is caught and printed.
     */
    public final void shutdown()
    {
    	this.active = false;
    	// stopped first, so it puts no new connection into the queue cleared below
    	this.connector.terminate();
		for(int i=0; i<this.threadCount; i++)
		{
			if(recvThreads[i] != null)
			{
				recvThreads[i].running = false;
				try 
				{
					recvThreads[i].connection.close();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				recvThreads[i].interrupt();
				try {
					TlsRecvThread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				recvThreads[i].sequence = -1;
			}
		}
        
        for(TrustAllSslSocket socket : this.connectionQueue)
        {
            if(socket != null)
            {
                try 
                {
                    socket.close();
                } catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        }
        
        connectionQueue.clear();
        
    }
    
    public final boolean isActive()
    {
        return this.active;
    }

    /**
     * Targets TLS_PORT on the host of the first reply address, or on the switch IP when the reply
     * list is empty, and records that address as the provider's server address before connecting.
     */
    public final TrustAllSslSocket createConnection() throws SocketException
    {
        TrustAllSslSocket socket;
    	if(SIPProvider.getConfig().signallingReplySendingAddress.size() > 0)
    	{
    		this.sipProvider.serverAddress = new InetSocketAddress(SIPProvider.getConfig().signallingReplySendingAddress.get(0).getAddress(), SIPProvider.getConfig().TLS_PORT);
    	}
    	else
    	{
    		this.sipProvider.serverAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), SIPProvider.getConfig().TLS_PORT);
    	}
    	socket = new TrustAllSslSocket();
    	socket.connect(this.sipProvider.serverAddress);
		
		return socket;

    }

	/**
	 * Creates connections while resumed and the one-slot queue has room. The suspended and idle
	 * flags behave as in the other socket managers: cleared once by resumeConnecting or wake and
	 * never set back here.
	 */
	private final class TlsConnectorThread extends Thread
	{
		private volatile boolean running;
    	private volatile boolean suspended;
    	private volatile boolean idle;
    	
    	int connectCount;
    	private int attempts;

		public TlsConnectorThread()
		{
			super("TLSSocketProvider");
			
			this.running = false;
    		this.suspended = true;
    		this.idle = true;
    		this.connectCount = 0;
    		
    		this.attempts = 0;
    		this.running = true;
    		this.suspended = true;

			start();
		}

        public final void resumeConnecting()
        {
    		if(this.suspended && this.idle)
    		{
    			this.suspended = false;
    			this.idle = false;
    			
    			this.attempts = 0;
    			this.connectCount = 0;
    			
    			synchronized(this)
    			{
    				notify();
    			}
    		}
        }

        public final void wake() 
        {
        	this.idle = false;
			synchronized(this)
			{
				notify();
			}
		}
        
        public final void terminate() 
        {
        	this.running = false;
        	
        	interrupt();
		}

        public final void run()
        {
    		this.running = true;
    		this.connectCount = 0;	
    		
    		while(this.running)
    		{
    			// flags checked under the lock that wake and resumeConnecting notify with
    			synchronized(this)
    			{
    				// Send's removal of a dead connection followed by wake is what lets this wait
    				// end and the next connection be made.
    				if(this.suspended || this.idle || connectionQueue.remainingCapacity() == 0)
    				{
    					try 
    					{
    						wait();
    					} 
    					catch (InterruptedException e)
    					{
    						e.printStackTrace();
    					}
    				}
    			}
    			if(!this.running)
    			{
    				break;
    			}
    			
    			TrustAllSslSocket socket = null;
    			try
    			{
                    int index;

                    socket = createConnection();

					if(socket.isConnected())
    				{
                        // hand the new connection to a receiving thread, restarting it if it died
                        index = attempts % threadCount;
                        if(recvThreads[index] != null && socket != null && socket.isConnected())
                        {
                            if( (recvThreads[index].sequence != attempts && !socket.isClosed()) ||
                                    recvThreads[index].switching ||
                                    !recvThreads[index].receiving ||
                                    recvThreads[index].connection == null ||
                                    recvThreads[index].connection.isClosed()
                                    )
                            {
                                try{
                                    // A thread that is no longer alive is replaced by a new one
                                    // started under the same name before it is given the
                                    // connection.
                                    if(recvThreads[index].isAlive())
                                    {
                                        recvThreads[index].switching=true;

                                        recvThreads[index].setConnection(socket, attempts);

                                    }
                                    else {
                                        recvThreads[index] = new TlsRecvThread(sipProvider, "SIPRecvThreadTLS_" + index);
                                        recvThreads[index].start();

                                        recvThreads[index].setConnection(socket, attempts);
                                    }

                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }
    					// The connection is queued only after binding, so the receive thread
    					// already holds it when send first finds it; put is the last step before
    					// the counters advance.
    					connectionQueue.put(socket);
    					++connectCount;
    								
    					++attempts;
    				}
					
    				
    			}
    			catch(Exception ex)
    			{
    				ex.printStackTrace();
    				
    				++attempts;
    			}
    			// shut down meanwhile: the connection made for the cleared queue is closed
    			if(!this.running && socket != null)
    			{
    				try
    				{
    					socket.close();
    				}
    				catch(IOException e){}
    			}
    		}
		}
	}

}
