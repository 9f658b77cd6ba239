/*
 * Test server that loads its peer list, queues an echo of every received message back to the
 * sender and then passes the message to handleMessage. main runs initialize, runLoop and shutdown
 * in that order.
 */
package com.rj.serveragent;

import com.prisator.ExceptionFormatter;
import com.rj.common.xmlparser.Document;

import java.io.IOException;
import java.util.logging.Logger;

public class ServerSample extends AgentBase {
	public ServerSample(){
	
	}

	@Override
	public void configure() throws IOException {	
		loadPeerList();		
	}
	
	@Override
	public void stop(){
		
	}

	@Override
	public void processPending(){
		
	}
	
	
	@Override
	public void onMessage(TargetPeer peer, String msg){  
		System.out.println("Server Received:"+msg);
		// The echo is queued before handleMessage, so every message, keep-alive requests included,
		// gets one.
		peer.outgoing.add("The Server Received:"+msg);
		Document doc= new Document(msg);
		handleMessage(peer,doc);		
	}
	
	public static void main(String args[]){
		if(args.length<1){
			System.out.println("Format:ServerSample ServerConfig.xml ");
			}
		else {
			// Used only if initialize throws; otherwise replaced by the configured agent logger.
			Logger logger=Logger.getLogger("ServerSample.log");
			ServerSample p;
			p=new ServerSample();		
			try {      
				p.initialize(args[0]);
				logger=p.logger;
				p.runLoop();
				p.shutdown();
			logger.info("ServerSample:: completed successfully");
		        }
			catch(Throwable e){
				ExceptionFormatter.logTrace(e,logger);
				}
			}
		}
	

	

}
