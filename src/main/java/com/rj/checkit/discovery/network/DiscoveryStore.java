/*
 * Static helpers that check whether a host answers pings and write object changes to tblObject,
 * building SQL text and running it through SqlHelper. touchObject stamps the current epoch seconds
 * on an object and its direct children, while updateSnmpSettings writes community, address and
 * port. String values pass through escapeSql first.
 */
package com.rj.checkit.discovery.network;

import com.repository.common.database.SqlHelper;
import com.repository.common.database.SqlHelper.QueryKind;
import com.rj.rawsocket.Ping;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;

public class DiscoveryStore {

	/**
	 * Resolves the address and returns true only when Ping.ping reports a count above zero; a
	 * resolution failure surfaces as an IOException.
	 */
	public  static Boolean pingHost(String ipAddress) throws IOException
	{
		Boolean up = false;
		Ping ping = new Ping(65535, 20);

		if ( ping.ping(InetAddress.getByName(ipAddress), 3000, 3) > 0)
		{
			up = true;
		}
		
		return up;
		
	}
	
	public  static void touchObject(Connection conn, Integer objectId)
	{
		// Reset the update time
		Integer now = (int) (System.currentTimeMillis() / 1000);
		// Matches the object and rows whose parent it is, so a node and its direct children share
		// one timestamp; deeper descendants keep theirs.
		String query = "UPDATE tblObject SET nUpdateTime = " + now.toString() + " WHERE nObjectId = " + objectId.toString() + " OR nParentObjectId = " + objectId.toString();
		SqlHelper.executeQuery(conn,query,QueryKind.NonQuery);					 	
		return;
	}

	public  static void updateSnmpSettings(Connection conn, String community, String ipAddress, Integer port,Integer objectId)
	{
		String sPort = null;
		if (port != null)
		{
			// Port 161 becomes '161'; a null port leaves sPort null, which concatenates as the
			// text null and so stores SQL NULL.
			sPort = "'" + port + "'";
		}

		String 	query = "UPDATE tblObject SET strCommunity = '" + escapeSql(community) + "', strIpAddr='" + escapeSql(ipAddress) + "' , nSnmpGetPortId = " + sPort + "  WHERE nObjectId = " + objectId.toString();
		SqlHelper.executeQuery(conn,query,QueryKind.NonQuery);					 	
		return;
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal.
	static String escapeSql(String value)
	{
		if (value == null)
		{
			return null;
		}
		return value.replace("'", "''");
	}
	
}
