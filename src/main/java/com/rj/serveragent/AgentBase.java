/*
 * Base for networked agents built on one NIO selector. initialize reads the ini config, sets up
 * logging, heartbeat files, an optional TCP listen channel, a UDP channel used to wake the
 * selector and a pid file, and then calls the subclass configure. runLoop repeats one pass until
 * the wrapper stops responding, the pid file changes or three passes in a row fail. Each pass
 * connects outgoing peers, flushes queues, rebuilds the selector keys, then accepts, reads and
 * writes before calling processPending. Subclasses get each received message through onMessage and
 * can pass it to handleMessage for the shared keep-alive and ConnectedMessage commands. The
 * expected call order is initialize, runLoop, shutdown.
 */
package com.rj.serveragent;

import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.prisator.StringUtils;
import com.rj.common.io.FileTools;
import com.rj.common.logger.LogConfigurator;
import com.rj.common.runner.Heartbeat;
import com.rj.common.runner.HeartbeatLock;
import com.rj.common.xmlparser.Document;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Logger;

public abstract class AgentBase {		
	/**
	 * Counts consecutive failed passes; any pass that finishes processPending without throwing
	 * resets runLoop's counter to zero.
	 */
	static final Integer maxFailures=3;
	
	public String rootDir=null;
    public String productName=null;
    public Integer childId=1;
    public String processName=null;
	public Logger logger;
    int mode=1;
	LogConfigurator loggerConfig;

	boolean running=true;
	public String configFilePath;	
	public Document config;	
	String pendingValue=null;

	String serverUrl=null;              //Unused
	String servletPath=null;            //Unused
	HeartbeatLock childKeepAlive=null;
	HeartbeatLock wrapperKeepAlive=null;
	String wrapperKeepAliveFile=null;
	String childKeepAliveFile=null;
	Integer keepAliveTimeout=null;
	File lockFile=null;
    Long lastKeepAliveTime = 0L;

	String peerListContent=null;
	/**
	 * Holds every peer object, including the copies made when a Connector entry accepts a
	 * connection; peersByKey points at the same objects.
	 */
	ArrayList<TargetPeer> peers;
    /**
     * Keyed "host:port", or "host:-1" for rows declared Connector; the accept code looks up by the
     * remote IP text.
     */
    HashMap<String,TargetPeer> peersByKey;
	/**
	 * "Listener" or "Both" opens listenChannel; "Connector" or "Both" lets connectPeers dial out.
	 */
	String commType=null; //Listener, Connector, Both
	Selector selector=null;
	
	public ServerSocketChannel listenChannel=null;
	public SocketChannel clientChannel=null;
	String hostName=null;
	Integer bindPort=null;
	Integer tcpBufferSize=null;
	Long selectTimeoutMs=null;
	byte pendingBytes[]=null;
	
	DatagramSocket datagramSocket=null;
	DatagramPacket datagramPacket=null;
	DatagramChannel datagramChannel=null;
	
	public String pidFilePath=null;
	public Heartbeat pidFile=null;
	public ArrayList<String> validEntries=new ArrayList<String>();
	public Integer failureCount=0;
	
	public AgentBase(){
        peers = new ArrayList<TargetPeer>();
        peersByKey = new HashMap<String,TargetPeer>();
	}
	
	//Reads the configuration, opens the channels and calls configure()
	public void initialize(String configFilePath){
		try {
			this.configFilePath=configFilePath;
			config=IniDocumentLoader.loadIniDocument(configFilePath);
			String loggerName=config.getValue("LoggerName");
			// LoggerName must name an element in the config; get(0) fails if there is none, and
			// the failure surfaces through rethrow.
			Document loggerDoc=config.findElements(loggerName).get(0).toDocument(config);
			String verbose=config.getValue("Verbose","FINEST");
			this.loggerConfig=new LogConfigurator(loggerDoc);
			logger=Logger.getLogger(loggerName);
			LogConfigurator.setLevelRecursive(logger,verbose);
			rootDir=config.getValue("RootDir");
			productName=config.getValue("strMainProductName",(String)null);
			childId=config.getInt("ChildId");
			processName=config.getValue("ProcessName");
			selectTimeoutMs=config.getLong("SelectTimeoutMs",2000L);
			// Selector.select(0) waits without a timeout, so zero or a negative value becomes 1 ms
			// to keep the loop turning.
			if(selectTimeoutMs<=0L){
				selectTimeoutMs=1L;
				}
			childKeepAliveFile=config.getValue("ChildKeepAliveFile",(String)null);
			keepAliveTimeout=config.getInt("KeepAliveTimeout",180);
			wrapperKeepAliveFile=config.getValue("WrapperKeepAliveFile",(String)null);
			childKeepAlive=new HeartbeatLock(childKeepAliveFile,keepAliveTimeout);
			childKeepAlive.start();
			// The wrapper heartbeat is watched only if its file already exists; otherwise runLoop
			// never ends because of the wrapper.
			if(wrapperKeepAliveFile != null && new File(wrapperKeepAliveFile).exists()){
				wrapperKeepAlive=new HeartbeatLock(wrapperKeepAliveFile,keepAliveTimeout);
				}
			serverUrl=config.getValue("ServerURL",(String)null);
			servletPath=config.getValue("ServletPath",(String)null);
			commType=config.getValue("CommType",(String)null);
			selector=Selector.open();
			tcpBufferSize=config.getInt("TCPBufferSize",100000);
			bindPort=config.getInt("BindPort",(Integer)null);
			InetSocketAddress address=null;
			// With no BindPort the address stays null, and bind then takes an ephemeral port on
			// all interfaces.
			if(bindPort != null){
				InetAddress anyAddress=InetAddress.getByName("0.0.0.0");
				address=new InetSocketAddress(anyAddress,bindPort.intValue());
				}
			if(commType != null && (commType.compareToIgnoreCase("Listener")==0 || commType.compareToIgnoreCase("Both")==0)){
				listenChannel=ServerSocketChannel.open();
				listenChannel.socket().setReuseAddress(true);
				listenChannel.socket().bind(address);
				listenChannel.configureBlocking(false);
				listenChannel.register(selector,SelectionKey.OP_ACCEPT);
				}
			datagramChannel=DatagramChannel.open();
			datagramChannel.socket().setReceiveBufferSize(100000);
			datagramChannel.socket().bind(address);
			datagramChannel.socket().setReuseAddress(true);
			datagramChannel.configureBlocking(false);
			// Separate unbound socket used only by sendDatagram to write into datagramChannel.
			datagramSocket=new DatagramSocket();
			//one byte packet sent to our own datagram channel
			datagramPacket=new DatagramPacket("0".getBytes(),0,1,datagramChannel.socket().getLocalSocketAddress());
			pidFilePath=config.getValue("PidFileName",(String)null);
			pidFile=new Heartbeat(pidFilePath);
			// configure runs last, so the subclass can use config, logger and selector.
			configure();
			logger.info("ChildProcess::Initialization complete.");
			}
		catch(Throwable e){
			// The original Throwable leaves unchanged, checked ones included, although initialize
			// declares no exceptions.
			throw rethrow(e);
			}
		}
	
	public abstract void configure() throws IOException, InterruptedException;
	public abstract void stop() throws IOException, InterruptedException, SQLException;
	public abstract void processPending() throws  IOException, InterruptedException, SQLException;
	public abstract void onMessage(TargetPeer peer, String msg) throws IOException, SQLException;
    /**
     * Errors from stop are logged, not propagated, so callers such as main still reach their
     * completion log line.
     */
    public void shutdown(){
		try{
			stop();
			}
		catch(Exception e){
			ExceptionFormatter.logTrace(e,logger);
			}
		};
	public void loadPeerList() throws IOException{		
		loadPeers("PeerListFile");		
		}
	
	public void loadPeers(String inPeerListFileKey) throws IOException{
		// The value under the given key is handed to readTable as comma-separated text; when the
		// key is missing, no peers are added.
		peerListContent=config.getValue(inPeerListFileKey,(String)null);
		if(peerListContent != null){
			ArrayList<String[]> list=FileTools.readTable(peerListContent,",",0);
			for(String[] row : list){
				// A row needs exactly 5 fields: host, port, Listener or Connector, peer id (TargetPeer.peerId,
				// which findPeerByName matches), key file path. Rows starting with # are skipped.
				if(row.length==5 && row[0].substring(0,1).compareTo("#")!=0 ){	
					String peerName,keyFilePath,keyMaterial,comType;
					Boolean isListener;
					TargetPeer t;
					peerName=row[0];
					// A non-numeric port throws NumberFormatException, which leaves loadPeers and
					// skips the remaining rows.
					Integer port=Integer.parseInt(row[1]);
					isListener=false;
					comType=row[2];
					if(comType.compareToIgnoreCase("Listener")==0){
						isListener=true;
						}
					
					keyFilePath=row[3];
					keyMaterial=row[4];
		
					t=new TargetPeer(peerName,port,isListener, keyFilePath, keyMaterial,this,logger);
					peers.add(t);
					// For example, "hostA,7001,Listener,..." is stored as "hostA:7001", while a
					// Connector row for hostA is stored as "hostA:-1", so an accept from any port
					// on that host can match it.
					String pname=row[0]+":"+port.toString();
					if(comType.compareToIgnoreCase("Connector")==0){
						pname=row[0]+":-1";
					}
					logger.info("Adding:"+pname+" to Peer List." );
					// A duplicate key replaces the map entry, but both objects stay in peers and
					// are still connected and flushed.
					peersByKey.put(pname,t);	
				}
			}							
		}
	}

    /**
     * Matches peerName, which handleMessage sets from ConnectedMessage; if several match, the
     * first in HashMap iteration order wins.
     */
    public TargetPeer findPeerByProcessName(String pName){
        Boolean found=false;
        TargetPeer retP=null;
        for(TargetPeer pr : peersByKey.values()){
             if(!found && pr.peerName != null && pr.peerName.compareTo(pName)==0){
                 found=true;
                 retP=pr;
             }
        }
        return retP;
    }
	
	public void runLoop(){		
		Boolean done=false;
		Integer failures=0;
		TargetPeer pr;
		// All times in this loop are whole seconds.
		Long startTime=System.currentTimeMillis()/1000;
		while(!done && failures < maxFailures){
			try{							
		
				Long ts,selectStart,te;
				ts=System.currentTimeMillis()/1000;			

                //Connect to client peers that are not connected yet
				connectPeers();
				flushOutgoing();
				// Runs after flushOutgoing, so OP_WRITE is requested only for peers that still
				// have queued or partly written data.
				refreshSelector();		//add or re add all ready peers or server
				selectStart=System.currentTimeMillis()/1000;
		
				Integer keysReady;
				// Returns 0 when the timeout passes with no key ready; sendDatagram can end the
				// wait early.
				keysReady=selector.select(selectTimeoutMs);
				te=System.currentTimeMillis()/1000;
				Long selectTime=te-selectStart;
		        
				Set<SelectionKey> keys=null;		
				SelectionKey key;
	
				if (keysReady > 0) {
					keys=selector.selectedKeys();
					for (Object ky:keys) {
						key =(SelectionKey)ky;					
	
						if (key.isAcceptable()) {
					    	// Accept the new connection
					        SocketChannel sChannel = listenChannel.accept();
							if(sChannel != null){
									sChannel.socket().setKeepAlive(true);
									InetSocketAddress ia=(InetSocketAddress)sChannel.socket().getRemoteSocketAddress();
									String remoteIp=ia.getAddress().getHostAddress();
									Integer remotePort=ia.getPort();

									logger.info("Accept was recieved from:"+remoteIp+":"+remotePort.toString());
									// An exact host:port entry means a known peer reconnecting;
									// its old key is reset and any open channel closed before the
									// new one replaces it.
									TargetPeer r=this.peersByKey.get(remoteIp+":"+remotePort.toString());
							        if(r==null){                                                                
							        	// For example, a Connector row stored as "hostA:-1"
							        	// accepting from port 51234 is copied, the copy gets port
							        	// 51234 and is stored as "hostA:51234", so a later
							        	// reconnect from that port takes the exact-match branch.
							        	r=this.peersByKey.get(remoteIp+":-1");
										if(r != null ){
											TargetPeer t=new TargetPeer(r);
											t.port=remotePort;
											peers.add(t);
											peersByKey.put(remoteIp+":"+remotePort.toString(),t );
											r=t;
											}
										}
							        else {
								            r.resetKey();
								    	if(r.ready){
								                r.channel.socket().close();
								                r.ready=false;
								    		}
								    	}
							        if(r==null){
							        	logger.info("Connection was rejected as Client not in PeerList file as a Connector.");
							        	sChannel.close();
							        	} 
							        else {                                                                 
										r.ready=true;
										r.channel=sChannel;
										r.setBufferSizes(tcpBufferSize);
							        	}							        	
								}
							}
	
						if (key.isReadable()) {
						    // Read the data
							pr=(TargetPeer)key.attachment();	
							
							// Only peer channels carry an attachment, so a null attachment means
							// the datagram channel.
							if(pr != null ){    //tcp
								try{
								pr.readData();
								}catch(Exception e){
									// A read error does not count as a loop failure; messages
									// already in receivedMessages are still delivered below.
									pr.lengthRead=false;
									}
								for(String s: pr.receivedMessages){
									onMessage(pr,s);
									}
								// Cleared after delivery so that each message reaches onMessage
								// once.
								pr.receivedMessages.clear();
								}//we have a channel	
							else{		//udp
								// Datagrams are read and discarded until the non-blocking receive
								// returns null; their only role is to make select return.
								ByteBuffer buffer=ByteBuffer.allocate(100);
								Boolean more=true;
								try{
									while(more){
										buffer.clear();
										more=datagramChannel.receive(buffer)!=null;
										}
									}
								catch(Exception e){
                                    more=false;
                                }
							}
							
							}
						if (key.isWritable()) {
							// Write the data
							pr=(TargetPeer)key.attachment();
							if(pr != null ){
								pr.writeData();
								}//we have a channel
							}						
					}//for select keys							
				}//fi selectkeys > 0		

				// The wrapper is checked only after keepAliveTimeout seconds since start; with the
				// default 180, the first check happens after 3 minutes.
				if( ts - startTime > keepAliveTimeout ){
					if(this.wrapperKeepAlive != null){
						if(!this.wrapperKeepAlive.isAlive()){
		                    logger.info("ChildProcess::Wrapper Process does not respond. Child process ends.");
		                    done=true;
							}
						}
					}
				//Keep alive for wrapper process			
				if(ts - lastKeepAliveTime >= (keepAliveTimeout/2) ){
					childKeepAlive.beat();	
					}
				// Runs on every pass, even when no key was ready, so the subclass works at least
				// once per selectTimeoutMs.
				processPending();
	    		failures=0;
				// A changed pid file ends the loop after this pass; main then calls shutdown.
				done=done || pidFile.hasChanged();	
				}
			catch(Throwable e){
				// A cancelled key is expected while keys are rebuilt, so it skips the failure
				// count; the next pass registers everything again.
				if(e.toString().indexOf("java.nio.channels.CancelledKeyException")!=-1){
					continue;
					}
				else {
					e.printStackTrace();
					ExceptionFormatter.logTrace(e,logger);
					failures++;
					}
				}
			}
		}
		
	private void connectPeers() throws IOException, InterruptedException {
		if(peers != null && commType != null &&  (commType.compareToIgnoreCase("Connector")==0 ||  commType.compareToIgnoreCase("Both")==0)){
			for(TargetPeer connectTo : peers){
				if(connectTo.isClient && !connectTo.ready){
						connectTo.connect();
						if(connectTo.ready ){
							// The attachment lets the read and write branches of runLoop find the
							// peer for this key.
							SelectionKey key=connectTo.channel.register(selector,SelectionKey.OP_READ|SelectionKey.OP_WRITE);
							key.attach(connectTo);
							}
					}								
				}
			}
		}

	
	/**
	 * Returns true only for CoreKeepAliveRequest or ConnectedMessage; any exception in the body is
	 * swallowed and the value set so far is returned.
	 */
	public Boolean handleMessage(TargetPeer peer,Document recDoc){
		Boolean handled=false;
		try {
	        String commandName =recDoc.getValue("strCommand",(String)null);

	        if(commandName.compareToIgnoreCase("CoreKeepAliveRequest")==0){
	            handled=true;
	            // The reply tells the caller this agent's ChildId and ProcessName from the config.
	            String c="<Root>"+
	                    "\t<strCommand>CoreKeepAliveReply</strCommand>"+
	                    "\t<AgentId>"+childId+"</AgentId>"+
	                    "\t<AgentName>"+processName+"</AgentName>"+
	                    "</Root>";
	            peer.queueMessage(c);
	            }
	        
	        //Now we know what peer is reaching us.
	        if(commandName.compareToIgnoreCase("ConnectedMessage")==0){
	            handled=true;
	            peer.peerName=recDoc.getValue("ProcessName",(String)null);
	            }
	        }
	    catch(Exception e){
	        }
		return handled;	
		}
	
	public void flushOutgoing() throws IOException{
		for(TargetPeer pr: peers){
			pr.writeData();
			}		
		}
	
	/**
	 * Rebuilt on every pass so that each peer's interest set follows its outgoing queue.
	 */
	public void refreshSelector() throws IOException{		
		SelectionKey skey;
		for (Object obky: selector.keys()) {
			skey=(SelectionKey)obky;
			skey.cancel();
			}	
		// selectNow deregisters the cancelled keys; registering a channel again while its
		// cancelled key is still pending throws CancelledKeyException.
		selector.selectNow();
		
		if( listenChannel != null ){
			listenChannel.register(selector,SelectionKey.OP_ACCEPT);		
			}

		if(datagramChannel != null ){						
			datagramChannel.register(selector,SelectionKey.OP_READ);		
			}

		for(TargetPeer pr : peers ){
			if(pr.ready){
				SelectionKey k=null;
				if(pr.outgoing.size()>0 || pr.writePending){
					k=pr.channel.register(selector,SelectionKey.OP_READ|SelectionKey.OP_WRITE);
				}
				else { k=pr.channel.register(selector,SelectionKey.OP_READ); }
	            
                k.attach(pr);								
			}
		}															

	}
	
	/**
	 * Returns the first ready peer in list order, or null when none is ready.
	 */
	public TargetPeer findConnectedPeer(){
		TargetPeer pr=null;
		for(TargetPeer p : peers ){
			if(pr==null && p.ready){
				pr=p;
				}			
			}
		return pr;
		}

	/**
	 * Case-insensitive match on peerId, limited to ready peers; returns null if none matches.
	 */
	public TargetPeer findPeerByName(String peerName){
		TargetPeer pr=null;
		for(TargetPeer p : peers ){
			if(pr==null && p.ready && p.peerId != null && p.peerId.compareToIgnoreCase(peerName)==0){
				pr=p;
				}			
			}
		return pr;
		}

	/**
	 * Null and blank values are ignored.
	 */
	public void addValidEntry(String v){
		if( v!= null &&  !StringUtils.isBlank(v) ){
			validEntries.add(v);
		}
	}

	
	/**
	 * Sends one byte to this agent's own datagram channel; the channel becomes readable, so a
	 * select in progress returns before its timeout.
	 */
	public void sendDatagram() throws IOException{
		datagramSocket.send(datagramPacket);
		}
	
	/**
	 * The cast to T is unchecked and erased, so any Throwable is thrown as is; the
	 * RuntimeException return type lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
		}
	
}
