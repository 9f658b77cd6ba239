package com.rj.common.snmp;

import java.nio.channels.Selector;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/*
 * Sends SNMP packets in parallel to multiple targets
 * To poll all targets for values call the pollAll method
 */
public class SnmpPoller {
	
	TransportMapping transport;
	CommunityTarget target;
	Snmp snmp=null;
	ResponseEvent lastEvent;
	ArrayList<ResponseEvent> responses = new ArrayList<ResponseEvent>();
	ResponseCollector collector = new ResponseCollector(responses);
	ArrayList<SnmpTarget> targets = new ArrayList<SnmpTarget>();
	
	@SneakyThrows
	public SnmpPoller(ArrayList<SnmpTarget> targets){
		
		this.targets = targets;
		
		//Configure SNMP and open a transport to start listening for replies
		//for this SNMP session
		transport = new DefaultUdpTransportMapping();
		snmp = new Snmp(transport);
		snmp.listen();
	}
	
	@SneakyThrows
	public void close(){
		if(snmp!=null){
			snmp.close();
		}
		
	}
	
	//Sends the request so many packets per second and then pauses for one second
	@SneakyThrows
	public void sendBatched(Integer pktsPerSec){
		
		Integer pktCount=0;
		Long startTime = System.currentTimeMillis();
		for(SnmpTarget target: targets)
		{
			if(pktCount >= pktsPerSec){
				//Pause
				Long currentTime = System.currentTimeMillis();
				if(currentTime - startTime < 1000){
					Selector selector = Selector.open();
					try{
						selector.select(1000 - (currentTime - startTime));
					}finally{
						selector.close();
					}
				}
				
				
				pktCount = 0;
				startTime = System.currentTimeMillis();
				
			}
			
			//Send the request to the target
			try{
				snmp.send(target.pdu,  target.target, target, collector);
			}catch(Exception ex){
                //Suppress target with this address as unresponsive
				target.done = true;
                System.out.println("SNMP send error:" + ex.toString());
			}
			pktCount++;
			
			//Record when we sent the request
			target.lastPollTime = (int)(System.currentTimeMillis()/1000);
		}
	}
	
	public void processResponses(){
		
		Boolean done = true;
		while(done){
			ResponseEvent event = null;
			// ResponseCollector adds to the list on the snmp4j dispatcher thread
			synchronized(responses){
				if(responses.size() >0){
					event = responses.remove(0);
				}
			}
			if(event != null){
				SnmpTarget target = (SnmpTarget)event.getUserObject();
				if((target != null)){
					PDU pdu = event.getResponse();
					target.done = true;
					if(pdu!=null){
						target.storeResponse(pdu);
					}
				}
				
			}else{
				done = false;
			}
		}
	}
	
	//Sends polls to all targets and waits for responses
	public ArrayList<SnmpTarget> pollAll(ArrayList<SnmpTarget> targets, Integer batchedAt) throws InterruptedException{
		
		//Sets if all the SNMP responses have been processed
		Boolean done = false;		
		
		sendBatched(batchedAt);
		while(!done){
			
			processResponses();
			done = checkTimeouts();
			if(!done){
				Thread.sleep(1000);	
			}
		}
		
		//Add to return target info for all targets which received responses
		ArrayList<SnmpTarget> retVal = new ArrayList<SnmpTarget>();
		for(SnmpTarget target: targets){
			if(target.results.size() > 0){
				retVal.add(target);
			}
		}
		
		return retVal;
		
	}
	
	//Returns true if all targets have been processed 
	//false - otherwise
	public Boolean checkTimeouts(){
		
		Boolean retval = true;
		Integer currentSec = (int)(System.currentTimeMillis()/1000);
        Integer i = 0;
        while((i < targets.size()) && (retval == true)){
			SnmpTarget target = targets.get(i);
			if((currentSec - target.lastPollTime)  > (((target.retries * target.timeout) /1000) + 2)){
				snmp.cancel(target.pdu, collector);
				target.done = true;
			}
			
			if(target.done == false){
				retval = false;
			}
			i++;
		}
		
		return retval;
	}
	
	
	

}
