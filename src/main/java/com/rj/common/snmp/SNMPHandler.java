package com.rj.common.snmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/*
 * A synchronous SNMP session with one agent: get, walk, community probing and traps
 * Rows returned by get and walk hold the OID, the value and the OID part below the requested OID
 */
public class SNMPHandler {
	
	//Probed by findWorkingCommunity: sysObjectID
	static final String PROBE_OID = "1.3.6.1.2.1.1.2.0";
	
	public String address = null;
	public String community = null;
	public Integer snmpVersion = null;
	Integer port = null;
	Integer timeout = null;
	Integer retries = null;
	Integer maxPduSize = null;
	Logger logger = null;
	
	//Transport and target are set up by the poller and target classes of this package
	SnmpPoller session = null;
	SnmpTarget target = null;
	
	public SNMPHandler(String address,
						Integer port,
						String community,
						Integer snmpVersion,
						Integer timeout,
						Integer retries,
						Integer maxPduSize,
						Logger logger){
		
		this.address = address;
		this.port = port;
		this.community = community;
		this.snmpVersion = snmpVersion;
		this.timeout = timeout;
		this.retries = retries;
		this.maxPduSize = maxPduSize;
		this.logger = logger;
	}
	
	//Opens the UDP transport and configures the target
	public void open(){
		
		//The address may already hold "host/port"; without a port SnmpTarget uses 161
		String strEndpoint = address;
		if(port != null){
			strEndpoint = address + "/" + port.toString();
		}
		
		session = new SnmpPoller(new ArrayList<SnmpTarget>());
		target = new SnmpTarget(strEndpoint, community, snmpVersion, maxPduSize, retries, timeout);
	}
	
	//Closes the transport opened by open
	public void close(){
		
		if(session != null){
			session.close();
			session = null;
		}
	}
	
	//Tries the current community and then each candidate, keeps the first one the agent answers
	//Returns false, with the community unchanged, when none answers
	public boolean findWorkingCommunity(ArrayList<String> candidates){
		
		String original = community;
		ArrayList<String> tries = new ArrayList<String>();
		if(community != null){
			tries.add(community);
		}
		tries.addAll(candidates);
		
		for(String candidate: tries){
			community = candidate;
			if(get(PROBE_OID, false).size() > 0){
				log("SNMP:" + address + " answers community:" + community);
				return true;
			}
		}
		
		community = original;
		return false;
	}
	
	//Reads one OID: returns one row, or none when the agent gives no value
	@SneakyThrows
	public ArrayList<ArrayList<String>> get(String oid, Boolean hexAsString){
		
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		OID requestOid = new OID(oid);
		
		PDU pdu = DefaultPDUFactory.createPDU(useCommunity(), PDU.GET);
		pdu.add(new VariableBinding(requestOid));
		ResponseEvent event = session.snmp.send(pdu, target.target);
		
		PDU response = event.getResponse();
		if(response == null || response.getErrorStatus() != PDU.noError){
			log("SNMP:get " + oid + " from " + address + " failed:" + (response == null ? "timeout" : response.getErrorStatusText()));
		}else{
			for(VariableBinding vb: response.getVariableBindings()){
				if(!vb.isException()){
					rows.add(buildRow(requestOid, vb, hexAsString));
				}
			}
		}
		return rows;
	}
	
	//Reads the subtree below the OID: one row per value, in OID order
	public ArrayList<ArrayList<String>> walk(String oid, Boolean hexAsString){
		
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		OID rootOid = new OID(oid);
		
		TreeUtils treeUtils = new TreeUtils(session.snmp, new DefaultPDUFactory());
		List<TreeEvent> events = treeUtils.getSubtree(useCommunity(), rootOid);
		for(TreeEvent event: events){
			if(event.isError()){
				log("SNMP:walk " + oid + " of " + address + " failed:" + event.getErrorMessage());
			}else if(event.getVariableBindings() != null){
				for(VariableBinding vb: event.getVariableBindings()){
					rows.add(buildRow(rootOid, vb, hexAsString));
				}
			}
		}
		return rows;
	}
	
	//Adds each OID and string value to the trap and sends it to the target
	@SneakyThrows
	public void sendTrap(PDUv1 pdu, HashMap<String, String> oidToValue){
		
		for(String key: oidToValue.keySet()){
			pdu.add(new VariableBinding(new OID(key), new OctetString(oidToValue.get(key))));
		}
		session.snmp.send(pdu, useCommunity());
	}
	
	//Version 1 is SNMPv1, anything else SNMPv2c
	public static void setSnmpVersion(Integer version, CommunityTarget target){
		
		if(version == 1){
			target.setVersion(SnmpConstants.version1);
		}else{
			target.setVersion(SnmpConstants.version2c);
		}
	}
	
	//With hexAsString an octet string that is not printable text is given as 0x and hex digits, e.g. a MAC 0x00163e2a01ff
	public static String valueToString(VariableBinding vb, Boolean hexAsString){
		
		Variable value = vb.getVariable();
		if(hexAsString && value instanceof OctetString && !((OctetString)value).isPrintable()){
			return "0x" + ((OctetString)value).toHexString().replace(":", "");
		}
		return value.toString();
	}
	
	//The community field may be changed by callers between requests
	CommunityTarget useCommunity(){
		
		target.target.setCommunity(new OctetString(community));
		return target.target;
	}
	
	ArrayList<String> buildRow(OID requestOid, VariableBinding vb, Boolean hexAsString){
		
		OID oid = vb.getOid();
		String index = "";
		if(oid.size() > requestOid.size() && oid.startsWith(requestOid)){
			index = new OID(oid.getValue(), requestOid.size(), oid.size() - requestOid.size()).toDottedString();
		}
		
		ArrayList<String> row = new ArrayList<String>();
		row.add(oid.toDottedString());
		row.add(valueToString(vb, hexAsString));
		row.add(index);
		return row;
	}
	
	void log(String message){
		if(logger != null){
			logger.info(message);
		}
	}

}
