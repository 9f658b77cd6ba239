package com.rj.common.snmp;

import java.util.ArrayList;

import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;

/*
 * Gathers asynchronous SNMP responses into the list that SnmpPoller.processResponses drains
 */
public class ResponseCollector implements ResponseListener {
	
	ArrayList<ResponseEvent> responses = null;
	
	public ResponseCollector(ArrayList<ResponseEvent> responses){
		this.responses = responses;
	}
	
	@Override
	public void onResponse(ResponseEvent event){
		
		//Cancel the request so the session stops waiting for it
		Snmp snmp = (Snmp)event.getSource();
		snmp.cancel(event.getRequest(), this);
		
		//Called on the snmp4j dispatcher thread while the poller reads the list
		synchronized(responses){
			responses.add(event);
		}
	}

}
