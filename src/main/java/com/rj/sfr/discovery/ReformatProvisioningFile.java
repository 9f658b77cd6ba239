/*
 * Converts a five-column comma-separated provisioning table into the fifteen-column layout. It
 * reads every source row and keeps only rows with exactly five fields whose first field is
 * non-empty and does not start with '#'. To each kept row it appends fixed defaults for the ten
 * extra columns. It writes a '#' header line and then all converted rows to the destination, and
 * any exception is printed rather than rethrown.
 */
package com.rj.sfr.discovery;

import com.rj.common.io.FileTools;

import java.util.ArrayList;

// reformat provisioning file
public class ReformatProvisioningFile
{
	public static void main(String[] args) 
	{
		if (args.length != 2)
		{
			System.out.println("Format:reformatprovisioningfile source_provisioning_file   destination_Provisioning_file ] ");
			return;
		}
	
		try
		{
			String srcFile = args[0];
			String dstFile = args[1];

			ArrayList<String[]> srcTable = FileTools.readTable(srcFile, ",", 0);
				
			// data rows
			// ip,discovery_method,monitoring_method,ForceDiscovery,community
			StringBuffer outRecords = new StringBuffer();

			for(String[] line:srcTable)
			{
				// Rows with any other field count are dropped without notice, including blank
				// lines that split into a single field.
				if (line.length == 5)
				{
					if ( line[0].length() > 0 && (line[0].substring(0,1).compareTo("#") != 0))
					{
						String strIpAddr = line[0];
						String strDiscovery = line[1];
						String strMon = line[2];
						String strFdisc = line[3];
						String strCommunity = line[4];

						// ip_addr,discovery_method,MonitoringMethod,ForceDiscovery,community,password,Snmpversion,MonitoringFrequencySec, 
						//	TimeoutMsec,Retry,ServiceLevel,GroupingLevel1,GroupingLevel2,GroupingLevel3,GroupingLevel4

						outRecords.append(strIpAddr
								+ "," + strDiscovery + "," + strMon + "," + strFdisc
								+ "," + strCommunity + ",none,1,,,,none,none,none,none,none\n");
					}
				}
			}
				
			String tableHeader = "# ip_addr,discovery_method,MonitoringMethod,ForceDiscovery,community,password,Snmpversion,MonitoringFrequencySec, TimeoutMsec,Retry,ServiceLevel,GroupingLevel1,GroupingLevel2,GroupingLevel3,GroupingLevel4\n";
			// The header is written first and the records are appended after it, so the
			// destination always begins with the header line.
			FileTools.writeString(dstFile, tableHeader);
			FileTools.appendString(dstFile, outRecords.toString());
			
			System.out.println("Conversion of:" + srcFile + " to:" + dstFile
				+ " completed.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
