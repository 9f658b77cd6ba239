package com.rj.serveragent;

import com.prisator.ApplicationException;
import com.prisator.Base64Codec;
import com.prisator.CryptoZip;
import com.prisator.ExceptionFormatter;
import com.prisator.StringUtils;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

public class TargetPeer {
	
	Logger logger;
	
	// Buffer size set to 1 meg
	//
	static final int   BUFFER_SIZE = 1000000;
	
	// known target
	//
	String  host = null;
	Integer port = null;
	
	// owner of this peer
	//
	AgentBase owner = null;
	
	// name of other end
	//
	public String peerName = null;
	
	// other peer id
	//
	public String peerId   = null;
	
	Boolean   isClient = false;
	Boolean   ready    = false;
	public Boolean connected = false;

	private String        keyFilePath = null;
	private String        keyMaterial = "";
	private SecretKeySpec baseKey     = null;
	
	
	Boolean writePending = false;
	ByteBuffer writeBuffer = null;
	
	// key for private communication for this session
	//
	String sessionKey = null;
	private SecretKeySpec sessionKeySpec = null;
	private SecretKeySpec activeKey = null;
	Boolean keyExchanged = false;
	
	
	
	/**
	 * The communications channel
	 */
	public SocketChannel channel = null;
	
	/**
	 * The buffer for data arriving from the other side
	 */
	String readBuffer = "";
	
	/**
	 * Expected length of the next sent buffer, as read from the input stream
	 */
	Integer expectedLength = 0;
	
	/**
	 * If the expected message length has already been read
	 */
	Boolean lengthRead = false;
	
	
	// queue of messages to be passed to the application
	//
	ArrayList<String>   receivedMessages = new ArrayList<String>();
	public ArrayList<String> outgoing = new ArrayList<String>();
	
	
	
	/**
	 * Construct a target peer.
	 * 
	 * @param host			The host this peer lives on, or should live on
	 * @param port			The port of the peer, or the port to use to send to
	 * @param isClient		true if we need to open the port, false if peer will do it
	 * @param peerId		If known, the id of the peer, of the id to assign to the peer (assigned on receipt)
	 * @param keyFilePath	Fullpath and filename of the key file
	 * @param owner			AgentBase subclass controlling this
	 * @param logger		logger to be used
	 * @throws IOException	if something goes wrong
	 */
	public TargetPeer(
			String  host,
			Integer port,
			Boolean isClient,
			String  peerId,
			String  keyFilePath,
			AgentBase owner,
			Logger  logger
			) throws IOException {
		
		this.host = host;
		this.port = port;
		this.isClient = isClient;
		this.peerId = peerId;
		this.keyFilePath = keyFilePath;
		this.owner = owner;
		this.logger = logger;
		
		initialize();
	}
	
	/**
	 * Make a copy of a target peer.  
	 * @param otherPeer		TargetPeer to copy
	 * @throws IOException  if something goes wrong
	 */
	public TargetPeer(TargetPeer otherPeer) throws IOException
	{
		host = otherPeer.host;
		port = otherPeer.port;
		isClient       = otherPeer.isClient;
		keyFilePath		= otherPeer.keyFilePath;
		owner = otherPeer.owner;
		logger = otherPeer.logger;
		this.initialize();
	}
	
	/**
	 * Common initialization function
	 * @throws IOException			if anything goes wrong
	 */
	private void initialize() throws IOException {
		
		if( isClient )
		{
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			setBufferSizes( owner.tcpBufferSize );
		}

        if( keyFilePath != null )
        {
        	keyMaterial = FileTools.readString(keyFilePath);
        }
        
        // make random material for base key
        //
		keyMaterial = keyMaterial + StringUtils.toHexString(CryptoZip.buildKey().getEncoded());
		baseKey = new SecretKeySpec(keyMaterial.substring(0, 16).getBytes(), "AES");
		activeKey = baseKey;

	}

	/**
	 * Connect to the target peer.
	 * @throws IOException			if anything goes wrong
	 */
	public void connect()  throws IOException, InterruptedException{
		
		if( channel != null )
		{
			
			try {

				resetKey();
				channel.configureBlocking(true);
				channel.socket().connect(new InetSocketAddress(host, port));
				channel.configureBlocking(false);
				channel.socket().setKeepAlive(true);
				ready = true;
				connected = true;	
				
				// send a connection message
				//
				byte[]  tmpSessionKey = CryptoZip.generateIv();
				sessionKey = Base64Codec.encode( tmpSessionKey );
				
				String connectMessage = "<root>" +
									"\t<SessionKey>" + sessionKey + "</SessionKey>" +
									"\t<ProcessName>" + owner.processName + "</ProcessName>" +
										"</root>";
				outgoing.add(0, connectMessage);
				
				sessionKeySpec = new SecretKeySpec(tmpSessionKey, "AES");
				
			} catch (Exception e) {
				channel.close();
				channel = SocketChannel.open();
				
				Thread.sleep(1000);
				
				if(   (e.toString().indexOf( "Connection reset by peer"
										) > -1 ) 
				   || (e.toString().indexOf( "refused"
						) > -1 ) 
			    || (e.toString().indexOf( "ClosedChannelException"
						) > -1 ) ) 
				{
					logger.finer( "Connection with target==>" + host + 
					":" + port.toString() 
				    	 + " failed: reason:" +e.toString());
				}				
				else	
	        	  ExceptionFormatter.logTrace(e, logger);
			}
			
		} else
			throw new ApplicationException( "TargetPeer",
					100005,
					"Connect was requested on a target which is not a listener.");
	}
	
	/**
	 * Reset the key back to the basekey for a new connection
	 */
	public void resetKey() {
		activeKey = baseKey;
		keyExchanged = false;
	}
	
	/**
	 * Sets the buffer sizes
	 * @param bufferSize   Size of the buffer (same for read and write)
	 * @throws IOException  if something goes wrong
	 */
	public void setBufferSizes(Integer bufferSize) throws IOException
	{
		channel.socket().setReceiveBufferSize( bufferSize );
		channel.socket().setSendBufferSize( bufferSize );
		Integer bufRead = channel.socket().getReceiveBufferSize();
		Integer bufWrite = channel.socket().getSendBufferSize();
		logger.finer("TragetPeer: Recieve Buffer length=" + bufRead.toString() + " Send Buffer length="  + bufWrite.toString());
		channel.configureBlocking(false);
	}
	
	/**
	 * Read from the peer
	 * @throws IOException  if something goes wrong
	 */
	public void readData()  throws IOException {
		
		if( ready )
		{
			ByteBuffer  in = ByteBuffer.allocate(BUFFER_SIZE);
			Integer numRead = 0;
			try {
				numRead = channel.socket().getChannel().read(in);
			} catch (Exception e) {
	        	if ( e.toString().indexOf( "Connection reset by peer"
									) > -1 ) 
					{
					logger.finer("read from target==>" + host + 
								":" + port.toString() 
					    	 + " failed: reason:" +e.toString());
					}				
				else
					ExceptionFormatter.logTrace(e, logger );
				
				// reset the connection
				//
				resetConnection();
			}

			// we have received a line (or more!)
			//
			if ( numRead > 0 )
			{
				String encryptedBuffer = new String( in.array() ).substring( 0, numRead );
				logger.finer("Received Data Length:" + encryptedBuffer.length() );
				readBuffer = readBuffer + encryptedBuffer;
				Boolean moreWork = true;
				
				while( moreWork )
				{
					// see if we already got the expected message length
					//
					if( lengthRead == false )
					{
						Integer lineEnd = readBuffer.indexOf('\n');
						if( lineEnd > -1 )
						{
							expectedLength = Integer.parseInt( readBuffer.substring( 0 , lineEnd ) );
							readBuffer = readBuffer.substring( lineEnd + 1 );
							lengthRead = true;
						} else
							// force thenext loop round (to return)
							//
							moreWork = false;
					}
					
					if( lengthRead ) 
					{
						// see if we have enough data to process this message
						//
						if( expectedLength <= readBuffer.length() )
						{
							encryptedBuffer= readBuffer.substring( 0 , expectedLength );
							logger.finer("Received Eecrypted Buffer Length:" + expectedLength.toString() + " Length:" + encryptedBuffer.length() );
							byte[] decryptInput = Base64Codec.decode(encryptedBuffer);
							logger.finer("Length of encrypted data prior to decryption:" + decryptInput.length );
							byte[] decryptOutput =  CryptoZip.decryptAndDecompress(decryptInput, activeKey);
							
							String message =  new String( decryptOutput );
							readBuffer = readBuffer.substring( expectedLength  );
							
							logger.finer("Received Decrypted Buffer:" + message );
							
							// make sure to do the first received message as the key exchnage
							//
							if( keyExchanged == false )
							{
								Document doc = new Document(message);
								sessionKey = doc.getValue("SessionKey");
								peerName = doc.getValue("ProcessName");
								
								byte[]  tmpSessionKey = Base64Codec.decode(sessionKey); 
								
								sessionKeySpec = new SecretKeySpec( tmpSessionKey, "AES");
								activeKey = sessionKeySpec;
								keyExchanged = true;
								
								// put a connected message on the queue
								//
								queueMessage("<Root>"
				                                 +"\t<strCommand>ConnectedMessage</strCommand>"
				                                 +"\t<ProcessName>" + owner.processName + "</ProcessName>"
				                                + "</Root>");
							} else
								this.receivedMessages.add( message );
							lengthRead = false;
							expectedLength = 0;
						} else
							// force the next loop around (to return)
							//
							moreWork = false;
					}
				}
			} else {
				resetConnection();
			}
		}
	}
	
	/**
	 * Writes data from the outgoing queue to the remote side
	 * @throws IOException  if something goes wrong
	 */
	public void writeData()  throws IOException
	{
		Boolean writeDone = true;
		Integer numWrite = 0;
		
		 if( ready )
		 {
			 while (( outgoing.size() > 0 ) || (writePending )){
				 
				 if ( writeDone == false )
				 {
					 break;
				 }
				 
					// process the outgoing queue into the socket
					//
					
					if( writePending == false )
					{
				 
						String outgoingData = outgoing.remove(0);
						byte[] output = outgoingData.getBytes();
						logger.finer("Sending Buffer:" + outgoingData +
								" Length:"+ outgoingData.length() +" Length ba:"+ output.length);
						
						byte[] cryptoBuf = CryptoZip.compressAndEncrypt( output, activeKey);
						String stringBuffer = Base64Codec.encode(cryptoBuf);
						logger.finer("Length of encrypted data prior to encoding:" + cryptoBuf.length );
						String tmpByteBuffer = Integer.valueOf(stringBuffer.length()).toString() + '\n';  
						logger.finer("Length of Full Msg after encryption:" + tmpByteBuffer );
						writeBuffer = ByteBuffer.allocate(tmpByteBuffer.length() + stringBuffer.length() );
						writeBuffer.put( tmpByteBuffer.getBytes() );
						writeBuffer.put( stringBuffer.getBytes());
						writeBuffer.rewind();
						
						// make sure to send the first message encrypted with the session
						//
						if( keyExchanged == false )
						{
							activeKey = sessionKeySpec;
							keyExchanged = true;
						}
						
					}
					
				    Integer byteLen = writeBuffer.remaining(); 
				    logger.finer("Sending Encrypted Buffer. Length:" + byteLen.toString() );
				    numWrite = 0;
				   
					try {
						numWrite = channel.socket().getChannel().write(writeBuffer);
					} catch (Exception e) {
		            	ExceptionFormatter.logTrace(e, logger);
		            	resetConnection();
		            	return;
					}
					
					logger.finer("Sent data length:"+ numWrite.toString());
					
					if (numWrite < byteLen) {
						writeDone =false; // no point in trying to write the next 
						if (numWrite >= 0 ) {
							// not done writing but some bytes could have been sent....
							writePending = true;
						}else {
							resetConnection();
						}
					} else {
						writePending = false;
						writeBuffer = null;
					}
			 }
		}
	}

	/**
	 * Resets shuts down the socket and sets ready to false
	 * @throws IOException			if anything goes wrong
	 */
	public void resetConnection() throws IOException
	{
		channel.socket().close();
		ready   = false;
		receivedMessages.clear();
		outgoing.clear();
		writePending = false;
		writeBuffer = null;
		readBuffer = "";
		lengthRead = false;
		expectedLength = 0;
		logger.finer("Connection between:" + owner.processName + 
				" and:" + peerName + " IP:" + host + " port:" + port
				+ " was reset becauase of an Error.");
	}
	
	/**
	 * Queue a message to the outgoing queue
	 * @param message   Message to be sent (will be encrypted)
	 */
	public void queueMessage(String message)
	{
		outgoing.add(message);
	}
}
