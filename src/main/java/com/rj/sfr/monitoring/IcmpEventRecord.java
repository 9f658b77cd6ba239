/*
 * One host's ICMP status report, filled either from a job command line or from an event-table row.
 * It is then either stored as a timestamped event row or turned into an SNMP trap toward the
 * manager. The host address goes into the trap's variable list under the up or down OID.
 */
package com.rj.sfr.monitoring;

import com.prisator.StringUtils;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.snmp.TrapSender;

import java.sql.Connection;
import java.util.HashMap;

public class IcmpEventRecord
{
	// job command is comma separated: field 3 is the ip address, field 6 the status
	String ipAddr = null;
	String status = null;
	
	public void parseLine(String jobCommandLine)
	{
		String [] line = StringUtils.split(jobCommandLine, ",");
		// Requires at least eight fields although only indexes 3 and 6 are read; shorter lines
		// leave both fields null.
		if ( line.length > 7 )
		{
			ipAddr = line[3];
			status = line[6];
		}
	}
	
	public void readFromRecord(QueryResult table)
	{
		ipAddr = table.getString("strIpAddr");
		status = table.getString("strEventStatus");		
	}
	
	public void insertEvent(Connection conn)
	{
		Integer nTime = (int)(System.currentTimeMillis()/1000); 
		String sql =  "INSERT INTO tbLICMPEvents ( nInsertTime,strIpAddr, strEventStatus ) VALUES (" 
				+ nTime.toString() + ",'" + escapeSql(ipAddr) + "','" + escapeSql(status) + "')";
		
		// Upper-casing the statement also upper-cases the stored values, e.g. "up" is stored as
		// "UP"; callers compare status ignoring case.
		SqlHelper.executeQuery(conn, sql.toUpperCase(), SqlHelper.QueryKind.NonQuery);
	}
	
	// doubles single quotes so a value cannot end the SQL literal
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	public void sendTrap(String managerIp,Integer managerPort, 
		String community,
		String upEnterpriseId,String downEnterpriseId,
		Integer nGeneric,Integer nSpecific,
		String upTrapOid,String downTrapOid)
		
	{
		String enterpriseId = "";
		HashMap<String,String> varList = new HashMap<String,String>();
		
		// Any status other than UP, case ignored, takes the down branch, so the down enterprise id
		// and down OID are used.
		if ( status.compareToIgnoreCase("UP") == 0 )
		{
			enterpriseId = upEnterpriseId;
			varList.put(upTrapOid, ipAddr);
		}
		else
		{
			enterpriseId = downEnterpriseId;
			varList.put(downTrapOid, ipAddr);
		}
		
		TrapSender sender = new TrapSender(managerIp, managerPort, community, enterpriseId, 
			nGeneric, nSpecific,varList);
		sender.send();
	}
}
