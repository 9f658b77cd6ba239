package com.rj.common.snmp;

import java.util.HashMap;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/*
 * Stores the parameters for an SNMP session
 */
public class SnmpTarget {

	public String address = null;
	public String community = null;
	public Integer version = null;
	public Integer maxPduSize = null;
	public Integer retries = null;
	public Integer timeout = null;
	public Integer lastPollTime = null;
	public CommunityTarget target = new CommunityTarget();
	public HashMap<String, String> results = new HashMap<String, String>();
	
	PDU pdu = new PDU();
	
	Boolean done = false;
	
	public SnmpTarget(String address, 
					   String community, 
					   Integer version,
					   Integer maxPduSize,
					   Integer retries,
					   Integer timeout){
			
			this.address = address;
			this.community = community;
			this.version = version;
			this.maxPduSize = maxPduSize;
			this.retries = retries;
			this.timeout = timeout;
			
			configure();
	
	}
	
	//Sets the OID to query
	public void setRequestOid(String oid)
	{
		//PDUs are reused between calls
		pdu.clear();
		
		//Set up a Variable with the specified OID
		pdu.add(new VariableBinding(new OID(oid)));
		pdu.setType(PDU.GET);
		
	}
	
	//Configures the target with parameters from the snmpTarget class
	public void configure(){
		
		//Set the community
		target.setCommunity(new OctetString(community));
		
		//Set the SNMP version
		SNMPHandler.setSnmpVersion(version, target);
		
		//SNMP port is optional but we add a numeric port value if none is provided
		String strEndpoint = address;
		if(strEndpoint.indexOf("/") == -1){
			strEndpoint = strEndpoint + "/161";
		}
	
		//If address is not valid GenericAddress.parse returns null
		Address targetAddress = GenericAddress.parse("udp:" + strEndpoint);
		target.setAddress(targetAddress);
		target.setMaxSizeRequestPDU(maxPduSize);
		target.setRetries(retries);
		target.setTimeout(timeout);
		
	}
	
	
	public void storeResponse(PDU pdu)
	{
		Boolean snapToLeaf = true;
		for(VariableBinding var:pdu.getVariableBindings())
        {
			results.put(var.getOid().toString(),SNMPHandler.valueToString(var,snapToLeaf));
        }
		
		done = true;
		
	}
	
}
