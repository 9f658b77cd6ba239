/*
 * Reads a comma-separated provisioning table and builds one DiscoveryDevice per valid line. For
 * each device it opens an SNMP session with the configured maximum PDU size. Devices are kept in a
 * map keyed by IP address. The constructor only stores its settings; loadDevices does all the
 * work.
 */
package com.rj.networkdiscovery;

import com.rj.common.io.FileTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class ProvisioningLoader {
	
	public ProvisioningLoader() {
		
	}
	
	public ProvisioningLoader(String provisioningFileOrDir, 
									Integer maxPduSize,
									Logger logger) {
		
		
		this.provisioningData = provisioningFileOrDir;
		this.logger = logger;
		this.maxPduSize = maxPduSize;
		
	}
	
	
	public void loadDevices() {

		String provisioningFileOrDir = this.provisioningData;

		ArrayList<String[]> table = FileTools.readTable(provisioningFileOrDir, ",", Integer.valueOf(0) );
		

		for (int index = 0; index < table.size(); index++) {

			String[] fields = table.get(index);

			// Skips lines that have no first field, an empty first field, or a first field
			// starting with "#".
			if ( fields.length < 1 ||  fields[0] == null || fields[0].length() < 1 ||
					fields[0].substring(0, 1).compareTo("#") == 0
					) 
				continue;	// Acommodate comment lines
			
			
			// Columns 0 to 9 are required: IP, discovery method, monitoring method, force flag,
			// community, password, SNMP version, frequency, timeout and retries. Shorter lines are
			// logged and skipped.
			if ( fields.length < 10 ) {
				logger.severe("Provisioning.Data::Invalid Provisioning line encountered. Line is starting with:"+fields[0]);
				continue;
			}
			
			String ipAddress = fields[0];
			String discoveryMethod = fields[1];
			String monitoringMethod = fields[2];
			String forceDiscovery = fields[3];
			String community = fields[4];
			String password = fields[5];
			String snmpVersion = fields[6];
			String monitoringFrequency = fields[7];
			String timeoutMsec = fields[8];
			String retries = fields[9];		
			
			// Columns 10 to 14 are optional and stay null when the line is shorter.
			String serviceLevel = null;
			if ( fields.length > 10 )
				serviceLevel = fields[10];
			
			String groupingLevel1 = null;
			if ( fields.length > 11 )
				groupingLevel1 = fields[11];
			
			String groupingLevel2 = null;
			if ( fields.length > 12 )
				groupingLevel2 = fields[12];
			
			String groupingLevel3 = null;
			if ( fields.length > 13 )
				groupingLevel3 = fields[13];
			
			String groupingLevel4 = null;
			if ( fields.length > 14 )
				groupingLevel4 = fields[14];
					

			// A malformed numeric field throws from the constructor and ends the loop, so later
			// lines are not loaded.
			DiscoveryDevice d = new DiscoveryDevice(
									ipAddress, 
									discoveryMethod,
									monitoringMethod,
									forceDiscovery, 
									community, 
									password, 
									snmpVersion, 
									monitoringFrequency, 
									timeoutMsec, 
									retries,
									serviceLevel,
									groupingLevel1,
									groupingLevel2,
									groupingLevel3,
									groupingLevel4,
									null);

			
			// An SNMP session is opened for every device while loading, each with maxPduSize.
			d.initSnmp(logger, maxPduSize);
			// Keyed by IP address, so a later line with the same address replaces the earlier
			// device in the map.
			devices.put(ipAddress, d);			
		}

	}
	
	String provisioningData = null;
	Integer maxPduSize = null;
	Logger logger = null;
	HashMap<String, DiscoveryDevice> devices = new  HashMap<String, DiscoveryDevice> ();

}
