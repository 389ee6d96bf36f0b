/*
 * Holds one TCP or TLS socket to an application server and exchanges GMessage frames over it. The
 * no-argument connect() takes addresses from a ServerAddressBook until one socket opens, and moves
 * on only when the failure is flagged as fixable by reconnecting. connect(IP, port, isSSL) opens a
 * single socket after closing any earlier one. write() sends a serialized message, and read()
 * collects bytes in a growing buffer until one full message parses, keeping any later bytes for
 * the next read. write, read, writeAndRead and close are synchronized on the instance, and write
 * and read throw IOException until a connect succeeds.
 */
package com.zalrilio.conn.client;

import com.zalrilio.apicore.ControlManager;
import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.QuickByteBuffer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class FXClientConnection {
	// Add 1 KB every time when reaching the buffer capacity;
	private static final int INCREMNTAL_SIZE = 1024;
	
	/**
	 * Set only after both streams are obtained in connect and cleared first in close; write and
	 * read check it before touching the streams.
	 */
	private boolean connected = false;
	private Socket socket = null;
	/**
	 * Read timeout in milliseconds, applied to each new socket; both constructors overwrite this
	 * default through init.
	 */
	private int soTimeout = 20 * 1000;
	/**
	 * Connect timeout in milliseconds; no setter changes it.
	 */
	private int connectTimeout = 10 * 1000;
	private ServerAddressBook serverAddrBook = null;
	
	private InputStream inStream = null;
	private OutputStream outStream = null;
	/**
	 * Holds bytes received but not yet consumed; its size marks the end of valid data, which may
	 * span more than one message.
	 */
	private QuickByteBuffer readBuff = new QuickByteBuffer(INCREMNTAL_SIZE);
	/**
	 * Null when the second constructor is used, and then log() drops every message.
	 */
	private ControlManager controlMgr;
	
	public FXClientConnection (ControlManager controlMgr, String[] hosts, int[] fromPorts, 
	                           int[] toPorts, boolean[] isSSL, int soTimeout) {
		this.controlMgr = controlMgr;
		init(hosts, fromPorts, toPorts, isSSL, soTimeout);
	}
	
	public FXClientConnection (String[] hosts, int[] fromPorts, 
	                           int[] toPorts, boolean[] isSSL, int soTimeout) {
		init(hosts, fromPorts, toPorts, isSSL, soTimeout);		
	}
	
	/**
	 * Replaces the address book, so the running list starts again from a fresh shuffle; the four
	 * arrays are read in parallel by index.
	 */
	public void init(String[] hosts, int[] fromPorts, 
			           int[] toPorts, boolean[] isSSL, int soTimeout) {
		this.soTimeout = soTimeout;	
		serverAddrBook = new ServerAddressBook(hosts, fromPorts, toPorts, isSSL);
	}
	
    /**
     * Every failure comes back as FXConnectionException: security setup errors and a missing trust
     * store are marked as not fixable by reconnecting, while other I/O errors are marked as
     * fixable.
     */
    public void connect(String IP, int port, boolean isSSL) throws FXConnectionException {
        log(1, "Connecting to " + IP + ":" + port + ". SSL:" + isSSL, null);
    	// Drops any earlier socket and buffered bytes, so data from an old stream can't be parsed
    	// as part of the new one.
    	close();
    	
    	try {
    	    if (isSSL) {
    	    	InputStream sslTrustStoreStream = null;
	    	    KeyStore ks = null;
	    	    
	    	    // Get the SSL certificate
	    	    sslTrustStoreStream = getClass().getResourceAsStream("/ssltruststore");
	    	    // Falls back to a file on disk when the trust store is not packaged on the
	    	    // classpath.
	    	    if (sslTrustStoreStream == null) {
	    	        try {
	    	            sslTrustStoreStream = new FileInputStream("C:/Development/iFX/Java/iFXFE/deploy/certificate/ssltruststore");
	    	        } catch (FileNotFoundException fnfEx) {
	    	        	throw new FXConnectionException("SSL truststore not found!", false, fnfEx);
	    	        }
	    	    }
	    	                	    
		        if (sslTrustStoreStream != null) {	            
		            // The finally block closes the trust store stream whether loading and
		            // connecting succeed or fail.
		            try {
		            // The trust store must be in BKS format; if the runtime has no such provider,
		            // the KeyStoreException is caught below as a security failure.
		            ks = KeyStore.getInstance("BKS");

		            // Load the keystore
		            char[] KeyStorePW = "123456".toCharArray(); 
		            ks.load(sslTrustStoreStream, KeyStorePW);

		            // Set up the trust manager factory
		            TrustManagerFactory tmf = 
		            	TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		            tmf.init(ks);

		            SSLContext sslc = SSLContext.getInstance("TLS");
		            // No key managers are given, so the client presents no certificate of its own
		            // and only checks the server against the loaded trust store.
		            sslc.init(null, tmf.getTrustManagers(), new SecureRandom());
		            
		            SSLSocket sslSocket = (SSLSocket)sslc.getSocketFactory().createSocket();
		            SSLParameters sslParams = sslSocket.getSSLParameters();
		            // HTTPS endpoint identification makes the handshake check that the server
		            // certificate matches the host name passed in IP.
		            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		            sslSocket.setSSLParameters(sslParams);
		            socket = sslSocket;
		            socket.setSoTimeout(soTimeout);
		            InetSocketAddress socketAddr = new InetSocketAddress(IP, port);
		            socket.connect(socketAddr, connectTimeout);

		            } finally {
		            // Close the certificate input stream
		        	sslTrustStoreStream.close();
		            }
		        }
		        else {
	    	        log(1, "Cannot download the sslTrustStore", null);
		        }
    	    }
    	    else {
    	    	// Create non-secured socket
    	    	socket = new Socket();
    	    	socket.connect(new InetSocketAddress(IP, port), connectTimeout);
    	    	socket.setSoTimeout(soTimeout);
    	    	// A linger of zero makes close() reset the connection at once, discarding unsent
    	    	// data instead of waiting.
    	    	socket.setSoLinger(true, 0);
    	    }
    	    
    	    readBuff.reset();
    		outStream = socket.getOutputStream();
    		inStream = socket.getInputStream();
    		
    		connected = true;
            log(1, "Connected to " + IP + ":" + port + ". SSL:" + isSSL, null);
    	} catch (GeneralSecurityException securEx) {
    		String errMsg = "Security Exception, failed to connect to " + IP + ":" + port + ". SSL:" + isSSL 
    		                + " " + securEx.getMessage();
    		log(1, errMsg, securEx);
    		throw new FXConnectionException(errMsg, false, securEx);
    	} catch (IOException ex) {
    		String errMsg = "Failed to connect to " + IP + ":" + port + ". SSL:" + isSSL
    		                + " " + ex.getMessage();
    		log(1, errMsg, ex);
    		throw new FXConnectionException(errMsg, true, ex);
    	}			    	
	}
	
	/**
	 * Tries each running address in turn and returns on the first success. A failure not fixable
	 * by reconnecting is rethrown at once, and once the list is used up the last failure is
	 * rethrown. With an empty running list it returns without connecting or throwing.
	 */
	public synchronized void connect() throws FXConnectionException {
		ServerAddress addr = null;
		FXConnectionException lastEx = null;
		
		// Reshuffles, so each call can try the servers in a different order.
		serverAddrBook.resetRunningAddress();
		
		try {
			addr = serverAddrBook.nextRunningAddress();
			
			while (addr != null) {
				try {
					connect(addr.getIP(), addr.getPort(), addr.isSSL());
				    return;	
				} catch (FXConnectionException ex) {
					lastEx = ex; 
					if (ex.canResolveByReconnection()) {
						// Continue to next server address
						addr = serverAddrBook.nextRunningAddress();
					} 
					else {
						throw ex;
					}
				}
			}
			
			// Unable to connect to a single address
	        log(1, "All server addresses cannot be connected!", null);
			if (lastEx != null) {
				throw lastEx; 
			}
		} finally	{
			serverAddrBook.nextRunningAddress();
		}
	}

	/**
	 * Sends getMessageSize() bytes of the serialized form and flushes, so the server has the whole
	 * message before any following read.
	 */
	public synchronized void write(GMessage oMessage) throws IOException {
		if (!connected) {
			throw new IOException("No connection!");
		}
		
		byte[] bytes = oMessage.toByteArray(true);
		outStream.write(bytes, 0, oMessage.getMessageSize());
		outStream.flush();
	}

	/**
	 * Blocks until one full message arrives; a socket timeout and a stream closed by the peer both
	 * surface as IOException.
	 */
	public synchronized GMessage read() throws IOException, MessageException {
		if (!connected) {
			throw new IOException("No connection!");
		}

		GMessage genMsg = new GMessage(true, false, true, true, INCREMNTAL_SIZE, INCREMNTAL_SIZE, INCREMNTAL_SIZE);
		
		// Try to parse a message from the already buffered bytes first
		if (readBuff.size() < 3 || !genMsg.parse(readBuff.toByteArray(), readBuff.size())) {
			while (true) {
				// Keeps at least INCREMNTAL_SIZE bytes free before each read. For example, with
				// capacity 1024 and 100 bytes buffered, free space is 924, so capacity grows to
				// 2048 and up to 1948 bytes can be read.
				if (readBuff.capacity() - readBuff.size() < INCREMNTAL_SIZE) {
					readBuff.ensureCapacity(readBuff.capacity() + INCREMNTAL_SIZE);
				}
							
				// Read more bytes into the free space of the buffer
				int len = inStream.read(readBuff.toByteArrayShare(), readBuff.size(), readBuff.capacity() - readBuff.size());
				
				// A negative length means the peer closed the stream, so no message can ever
				// complete.
				if (len < 0) {
					throw new IOException("End of communication channel, read len: " + len);
				}
				else if (len == 0) {
					continue;
				}
				readBuff.setSize(readBuff.size() + len);
				if (genMsg.parse(readBuff.toByteArray(), readBuff.size())) {
					// Removes only the parsed message, so extra bytes from the same read stay
					// buffered for the next call.
					readBuff.shiftLeft(genMsg.getMessageSize());
					return genMsg;
				}
			}
		}
		
		// Drop the parsed message from the buffer
		readBuff.shiftLeft(genMsg.getMessageSize());
		return genMsg;
	}

	/**
	 * Holding the lock across both calls stops another thread from slipping a request in between
	 * this write and its response.
	 */
	public synchronized GMessage writeAndRead(GMessage oMessage) throws IOException, MessageException {
		write(oMessage);
		return read();
	}

	/**
	 * Each resource is closed in its own try, so one failure does not stop the rest; afterwards
	 * every field is null and the buffer is empty, so repeated calls do nothing more.
	 */
	public synchronized void close() {
		connected = false;
		
		try	{
		    if (outStream != null) {
		        outStream.close();
		    }
		} catch (Throwable ex) {
	        log(3, "Error closing output stream!", ex);
		} finally {
			outStream = null;
		}
		
		try	{
		    if (inStream != null) {
		        inStream.close();
		    }
		} catch (Throwable ex) {
	        log(3, "Error closing input stream!", ex);
		} finally {
			inStream = null;
		}
		
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable ex) {
            log(3, "Error closing socket!", ex);
        } finally {
            socket = null;
        }
		
		readBuff.reset();
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Affects only sockets opened by later connect calls; the current socket keeps its timeout.
	 */
	public void setSoTimeout(int t) {
		soTimeout = t;
	}
	
	private void log(int nLevel, String sMsg, Throwable t) {
    	if (controlMgr != null) {
	    	if (t != null) {
	    		controlMgr.onEventLog(nLevel, sMsg, t);
	    	}
	    	else {
	    		controlMgr.onEventLog(nLevel, sMsg);
	    	}
    	}
	}
	
	// =================================================
	// Accessor
	// =================================================
	public ServerAddressBook getServerAddressBook() {
		return serverAddrBook;
	}
}
