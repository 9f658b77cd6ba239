/*
 * Watch state for one service plus its persistence. setStatus always refreshes the status time,
 * but only an actual change, ignoring case, saves the row, optionally sends a CSV event over UDP
 * and queues a scheduler job. saveStatus upserts one row per service name in tblServiceStatus.
 */
package com.rj.watchdog;

import com.prisator.EventLogEntry;
import com.prisator.JobScheduler;
import com.repository.common.database.SqlHelper;

import java.io.IOException;
import java.util.HashMap;

public class WatchDogService
{
	WatchDogDaemon daemon = null;
	
	public String serviceName = null;
	Integer checkIntervalSec = null;
	/**
	 * Both times are epoch seconds, and 0 means never.
	 */
	Integer lastRequestTime = 0;
	Integer lastStatusTime = 0;
	String status = "UnKnown";
	
	public WatchDogService(WatchDogDaemon daemon, String serviceName, Integer checkIntervalSec)
	{
		this.daemon = daemon;
		this.serviceName = serviceName;
		this.checkIntervalSec = checkIntervalSec;
	}
	
	public void setStatus(String newStatus) throws IOException
	{
		// Refreshing the time even without a change is what keeps the daemon's timeout from firing
		// while replies keep arriving.
		lastStatusTime = (int)(System.currentTimeMillis()/1000); 
		if ( newStatus.compareToIgnoreCase(status) != 0 )
		{
			status = newStatus;
			saveStatus();
			
			// The UDP event is sent only when a logger address and port were configured.
			if ( daemon.socket != null )
			{
				String message = "WatchDog Change Status for:" + serviceName + 
						" to:" + status;
				String severity = "Normal";
				if (status.compareToIgnoreCase("Down") == 0 )
					severity = "Severe";
					
				EventLogEntry export = 
					new EventLogEntry("StatusChange", status, "WatchDog", "", "Service",
					serviceName, serviceName, "",
					severity, "", message);
				
				// getBytes uses the platform default charset.
				byte [] data = export.toCsvLine().getBytes();
		
				// The packet is shared with the daemon, and setData keeps its destination while
				// replacing the payload.
				daemon.packet.setData(data,0,data.length);
				daemon.socket.send(daemon.packet);						
			}
			logStatusChange();
		}
	}
	
	public void saveStatus()
	{
	Integer now = (int)(System.currentTimeMillis()/1000); 
	Boolean exists = false;
	
	// is there a row?
		HashMap<String, String> columnsAndValues = new HashMap<String, String>();
		columnsAndValues.put("strServiceName", "'" + escapeSql(serviceName) + "'");
		// An existing row for this name selects an update and no row selects an insert, so each
		// service has at most one row.
		exists = SqlHelper.rowExists(daemon.connection, "tblServiceStatus",columnsAndValues);

		String whereClause = "strServiceName = '" + escapeSql(serviceName) + "'";
	
		// Values carry their own quotes, while the time stays unquoted as a number. The map still
		// holds the name, so updates rewrite it too.
		columnsAndValues.put("strStatus", "'"+escapeSql(status)+"'");
		columnsAndValues.put("nStatusChangeTime", now.toString());	
	
		String sql = "";
		if ( exists  )
			sql = SqlHelper.buildUpdateSql("tblServiceStatus", columnsAndValues, whereClause);
		else
			sql = SqlHelper.buildInsertSql("tblServiceStatus",columnsAndValues);
		
		SqlHelper.executeQuery(daemon.connection, sql, SqlHelper.QueryKind.NonQuery);
	}
	
	// doubles single quotes so a value cannot end the SQL literal
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	private void logStatusChange()
	{
		Integer now = (int)(System.currentTimeMillis()/1000); 
		
		// For example, with command "notify", a change of service "db" to Down queues the job
		// "notify db Down".
		String command = daemon.serviceChangeCommand + " " + serviceName + " " + status;
		JobScheduler.addJob(daemon.connection, daemon.logger, 
			now,"WatchDogJob",
			command,"WatchDog Change Status for:" + serviceName + 
					" to:" + status,
					0,"WatchDog",daemon.schedulerId,true,null, null);
	}
}
