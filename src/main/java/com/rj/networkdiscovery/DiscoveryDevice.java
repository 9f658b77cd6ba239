/*
 * Holds one provisioned device: typed settings used to open an SNMP session, plus string copies of
 * every setting in a properties map. The full constructor fills both, and parses the numeric
 * settings with defaults for blank input. initSnmp must be called after that constructor, because
 * it builds the SNMP handler from the typed fields and stores it in the objects map. Both maps are
 * returned by reference, so callers share the device's own state.
 */
package com.rj.networkdiscovery;

import com.prisator.BooleanConverter;
import com.rj.common.snmp.SNMPHandler;

import java.util.HashMap;
import java.util.logging.Logger;

public class DiscoveryDevice {

	public DiscoveryDevice() {
		
	}
	
	/**
	 * Numeric arguments that are non-empty but not integers throw NumberFormatException from the
	 * parse calls.
	 */
	public DiscoveryDevice(String ipResource, 
						String strDiscoveryMethod,
						String strMonitoringMethod,
						String fForceDiscovery,
						String strCommunity,
						String strPassword,
						String nSNMPVersion,
						String nMonitoringFrequencySec,
						String nTimeoutMsec,
						String nRetries,
						String strServiceLevel,
						String strGroupingLevel1,
						String strGroupingLevel2,
						String strGroupingLevel3,
						String strGroupingLevel4,
						Integer objectId) {

		this.provisionId = objectId;
		this.ipAddress = ipResource;
		properties.put("strIpAddr", ipResource);
		
		this.discoveryMethod = strDiscoveryMethod;
		properties.put("strDiscoveryMethod", strDiscoveryMethod);
		
		this.monitoringMethod = strMonitoringMethod;
		properties.put("strMonitoringMethod", strMonitoringMethod);
		
		// Integer.valueOf throws NumberFormatException on null or non-numeric text, so
		// fForceDiscovery is required; the property stores the Boolean as "true" or "false".
		this.forceDiscovery = BooleanConverter.isNonZero(Integer.valueOf(fForceDiscovery));
		properties.put("fForceDiscovery", forceDiscovery.toString());
		
		this.community = strCommunity;
		properties.put("strCommunity", strCommunity);

		this.password = strPassword;
		properties.put("strPassword", strPassword);
		
		// Blank or null values fall back to SNMP version 1, 300 s frequency, 3000 ms timeout and 3
		// retries, but the property records the text "null", not the default: nRetries "" gives
		// retries 3 and property "null".
		this.snmpVersion = 1;
		if (nSNMPVersion!= null && nSNMPVersion.length() > 0) {
			this.snmpVersion = Integer.parseInt(nSNMPVersion);
		}
		else {
			nSNMPVersion = "null";
		}
		properties.put("nSNMPVersion", nSNMPVersion);
		
		this.monitoringFrequency = 300;
		if (nMonitoringFrequencySec!= null && nMonitoringFrequencySec.length() > 0) {
			this.monitoringFrequency = Integer.parseInt(nMonitoringFrequencySec);
		}
		else {
			nMonitoringFrequencySec = "null";
		}
		properties.put("nMonitoringFrequencySec", nMonitoringFrequencySec);


		this.timeoutMsec = 3000;
		if (nTimeoutMsec!= null && nTimeoutMsec.length() > 0) {
			this.timeoutMsec = Integer.parseInt(nTimeoutMsec);
		}
		else {
			nTimeoutMsec = "null";
		}
		properties.put("nTimeoutMsec", nTimeoutMsec);
		
		
		this.retries = 3;
		if (nRetries!= null && nRetries.length() > 0) {
			this.retries = Integer.parseInt(nRetries);
		}
		else {
			nRetries = "null";
		}
		properties.put("nRetries", nRetries);
		
		// Service and grouping levels go only into properties, possibly as null values.
		properties.put("strServiceLevel", strServiceLevel);
		properties.put("strGroupingLevel1", strGroupingLevel1);
		properties.put("strGroupingLevel2", strGroupingLevel2);
		properties.put("strGroupingLevel3", strGroupingLevel3);
		properties.put("strGroupingLevel4", strGroupingLevel4);
		
	}
	
	/**
	 * Opens an SNMP session to ipAddress with the parsed community, version, timeout and retries,
	 * and registers it in objects under "SNMPHandler".
	 */
	public void initSnmp(Logger logger, Integer maxPduSize) {
		
		snmpHandler = new SNMPHandler(ipAddress, null, community,
    			snmpVersion, 
    			timeoutMsec, retries, maxPduSize,
    			logger);
		snmpHandler.open();
		objects.put("SNMPHandler", snmpHandler );

	}
    
    public HashMap<String, String> getProperties() {

    	return properties;
    }
    
    public HashMap<String, Object> getObjects() {

    	return objects;
    }
	
	String ipAddress = null;
	String community = null;
	String password = null;
	Integer snmpVersion = null;
	String discoveryMethod = null;
	String monitoringMethod = null;
	Boolean forceDiscovery = null;
	Integer monitoringFrequency = null;
	Integer timeoutMsec = null;
	Integer retries = null;
	/**
	 * Set from the constructor's last argument; the provisioning loader passes null.
	 */
	Integer provisionId = null;
	
	SNMPHandler snmpHandler = null;
	
	HashMap<String, String> properties = new  HashMap<String, String>();
	HashMap<String, Object> objects = new  HashMap<String, Object>();
}
