/*
 * Builds one SNMPv1 trap from a host, port, community, enterprise OID, generic and specific trap
 * codes and OID/value pairs, then sends it through an SNMPHandler. All three constructors end in
 * init, which reads a flat string array: six fixed fields, then alternating OID and value entries.
 * The map constructor joins its arguments with commas and splits them again, so it matches the
 * command-line layout. init opens the handler and fills the PDU, so send can be called straight
 * after construction.
 */
package com.rj.common.snmp;

import com.prisator.ExceptionFormatter;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.snmp4j.PDUv1;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;

/*
 * Sends an SNMPv1 trap to the given host and port
 */
public class TrapSender {
	
	String host = null;
	Integer port = null;
	String community = null;
	String enterpriseOid = null;
	Integer genericTrap = null;
	Integer specificTrap = null;
	HashMap<String, String> variables = null;
	SNMPHandler handler = null;
	PDUv1 pdu = null;
	
	public TrapSender(String host, 
						Integer port, 
						String community, 
						String enterpriseOid, 
						Integer genericTrap, 
						Integer specificTrap,
						HashMap<String, String> variables){
									
		String concatStr = host + ","
				+ port.toString() + ","
				+ community + ","
				+ enterpriseOid + ","
				+ genericTrap.toString() + ","
				+ specificTrap.toString();
		
		for(String key:variables.keySet()){
			String value = variables.get(key);
			// The joined string is split on commas, so a comma left in a value would break it into
			// two fields. For example, "a,b" becomes "a;b" and stays one value.
			String newvalue = value.replaceAll(",", ";");
			concatStr += "," + key + "," + newvalue;
		}
		
		String array[] = concatStr.split(",");
		init(array);
		
	}
	
	public TrapSender(String[] args)
	{
		init(args);
		
	}
	
	public TrapSender(String concatStr)
	{
		String array[] = concatStr.split(",");
		init(array);
	}
	
	
	@SneakyThrows
	private void init(String args[]){
		
		
		host = args[0];
		port = Integer.parseInt(args[1]);
		community = args[2];
		enterpriseOid = args[3];
		genericTrap = Integer.parseInt(args[4]);
		specificTrap = Integer.parseInt(args[5]);
		variables = new HashMap<String, String>();
		
		Integer varIndex = 6;
		// Pairs start at index 6, and an unpaired last entry is ignored. For example, with nine
		// entries only indexes 6 and 7 are read, and index 8 is dropped.
		while(varIndex+1 < args.length){
			variables.put(args[varIndex], args[varIndex+1]);
			varIndex +=2;
		}
		
		//Connect to the endpoint
		String strEndpoint = host + "/" + port.toString();
		
		handler = new SNMPHandler(strEndpoint, null, community, 1, 3, 3, 100000, null);
		handler.open();
		
		//Construct a PDU with the local host as agent address
		pdu = new PDUv1();
		IpAddress sourceAddress = new IpAddress(); 
		// The trap reports the address that InetAddress.getLocalHost resolves as its agent
		// address.
		sourceAddress.setInetAddress(InetAddress.getLocalHost());
		
		//Set pdu data
		pdu.setAgentAddress(sourceAddress);
		OID oidEnterprise = new OID(enterpriseOid);
		pdu.setEnterprise(oidEnterprise);
		pdu.setGenericTrap(genericTrap);
		pdu.setSpecificTrap(specificTrap);
		
	}
	
	public void send()
	{
		handler.sendTrap(pdu, variables);
		
	}
	
	/**
	 * Uses the handler opened in init, so any constructor must have finished successfully first.
	 */
	public void send(PDUv1 pdu, HashMap<String, String> variables) 
	{
		
		handler.sendTrap(pdu, variables);
		
	}

		public static void main(String[] args){
			
			//Format:SendTrap strIpAddr nPort strCommunity strEnterprise nGeneric nSpecific strOID stringValue [strOID stringValue],..
			if(args.length < 8){
				System.out.println("SendTrap Format:SendTrap strIpAddr\tnPort strCommunity strEnterprise nGeneric nSpecific strOID stringValue [strOID stringValue],..");
			}else{
				Logger logger = Logger.getLogger("snmptrap.log");
				try{
					TrapSender sendTrap = new TrapSender(args);
					sendTrap.send();
					logger.info("SendTrap:: completed successfully");
				}catch(Throwable ex){
					ExceptionFormatter.logTrace(ex, logger);
				} 
			}
		}

}
