/*
 * Test agent that loads its peer list, queues an echo of every received message back to the sender
 * and then passes the message to handleMessage. main runs the base lifecycle of initialize,
 * runLoop and shutdown.
 */
package com.rj.serveragent;

import com.prisator.ExceptionFormatter;
import com.rj.common.xmlparser.Document;

import java.io.IOException;
import java.util.logging.Logger;

public class AgentSample extends  AgentBase {
	public AgentSample(){
	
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
		System.out.println("Agent Received:"+msg);
		// The echo is queued for every message, including keep-alive requests that handleMessage
		// also answers.
		peer.outgoing.add("The Agent Received:"+msg);
		Document doc= new Document(msg);
		handleMessage(peer,doc);		
	}
	
	public static void main(String args[]){
		if(args.length<1){
			System.out.println("Format:AgentSample AgentConfig.xml ");
			}
		else {
			// Used only if initialize throws; otherwise replaced by the configured agent logger.
			Logger logger=Logger.getLogger("AgentSample.log");
			AgentSample p;
			p=new AgentSample();		
			try {      
				p.initialize(args[0]);
				logger=p.logger;
				p.runLoop();
				p.shutdown();
			logger.info("AgentSample:: completed successfully");
		        }
			catch(Throwable e){
				ExceptionFormatter.logTrace(e,logger);
				}
			}
		}
}
