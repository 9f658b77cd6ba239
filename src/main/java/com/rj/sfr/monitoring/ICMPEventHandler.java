/*
 * Agent that confirms ICMP up/down reports in two stages and raises SNMP traps for those that
 * persist. Each processPending pass calls processNewJobs and then processIcmpEvents, then sleeps
 * ten seconds. processNewJobs reads new job rows, pings the hosts, and stores each report the ping
 * agrees with in the event table. processIcmpEvents takes events older than the recheck window,
 * pings those hosts again, sends a trap for each report that still holds, and deletes them. Both
 * stages share the database connection, which is opened in configure and must exist before the
 * first pass, and the in-memory lastJobId mark.
 */
package com.rj.sfr.monitoring;

import com.prisator.ExceptionFormatter;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.xmlparser.Document;
import com.rj.rawsocket.IcmpPinger;
import com.rj.serveragent.AgentBase;
import com.rj.serveragent.TargetPeer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class ICMPEventHandler extends AgentBase
{

	Boolean enabled = false;
	public Connection connection = null;
	Integer schedulerId;

	/**
	 * These defaults hold only until configure runs; there the fallback for the retry count is 2,
	 * not 3.
	 */
	Integer retryCount = 3;
	Integer timeoutMs = 3000;
	Integer sendDelayMs = 100;
	Integer recheckTimeoutSec = 600;

	String managerIp = "127.0.0.1";
	Integer managerPort = 162;
	String community = "public";
	String upEnterpriseId = "strUpEnterpriseId";
	String downEnterpriseId = "strDownEnterpriseId";
	Integer genericTrapType = 6;
	Integer specificTrapType = 0;
	String upTrapOid = "";
	String downTrapOid= "";
	
	/**
	 * Highest job id read so far; only later jobs are selected. It starts at 0, so the first pass
	 * reads every job for this scheduler, and it is not persisted across restarts.
	 */
	Integer lastJobId = 0;
	
	@Override
	public void configure() throws IOException
	{
		try
		{
			loadPeerList();
		
			// Uses the first DataBase element only; get(0) throws when the config has none.
			Document dbXml = config.findElements("DataBase").get(0).toDocument(config);
			connection = SqlHelper.openConnectionFromDocument(dbXml);
			
			
			schedulerId = config.getInt("SchedulerId", 1);
			retryCount= config.getInt("nRetryCount", 2);			
			timeoutMs = config.getInt("nTimeoutMs", 3000);
			sendDelayMs = config.getInt("nSendDelay", 100 );
			recheckTimeoutSec = config.getInt("nRecheckTimeoutSec", 600);
			
			managerIp = config.getValue("strManagerIp", "127.0.0.1");
			managerPort = config.getInt("nManagerPort", 162);
			community = config.getValue("strCommunity", "public");
			
			upEnterpriseId = config.getValue("strUpEnterpriseId", "strUpEnterpriseId");
			downEnterpriseId = config.getValue("strDownEnterpriseId", "strDownEnterpriseId");
			genericTrapType = config.getInt("nGeneric", 6);
			specificTrapType = config.getInt("nSpecific", 0);
			upTrapOid = config.getValue("strUpTrapOID", "strUpTrapOID");
			downTrapOid = config.getValue("strDownTrapOID", "strDownTrapOID");
			
			logger.info("ICMPEventHandler::Initialization completed.");
		}
		catch (Exception ee)
		{
			throw ee;
		}	
	}
	
	@Override
	public void stop() throws SQLException
	{
		if ( connection != null )
			connection.close();
	}
	
	@Override
	public void onMessage(TargetPeer from, String message)
	{
		handleMessage(from,new Document(message));
	}
	
	
	@Override
	public void processPending() throws IOException, InterruptedException   
	{

		processNewJobs();
		processIcmpEvents();
		// The fixed sleep after both stages sets the polling pace at roughly one pass per ten
		// seconds plus ping time.
		Thread.sleep(10000);
	}

	
	public void processNewJobs() throws IOException   
	{
		// Keyed by IP, so when two jobs name the same host the later job's status wins, while
		// ipList still holds that IP twice.
		HashMap<String,IcmpEventRecord> dict = new HashMap<String,IcmpEventRecord>();
		ArrayList<String> ipList = new ArrayList<String>();
		
		String sql = "SELECT \tNJOBID,STRCOMMAND FROM TBLJOBS WHERE" +
			" \tNJOBID > " + lastJobId.toString() + " AND " +
			"\tNSCHEDULERID = " + schedulerId.toString() + " " +
			" ORDER BY NJOBID ASC";

		// The whole statement is upper-cased before it runs, so identifiers are matched in upper
		// case.
		QueryResult table = SqlHelper.executeQuery(connection, sql.toUpperCase(), SqlHelper.QueryKind.Query);
		while ( table.next() )
		{
			// With ORDER BY NJOBID ASC, this ends at the largest id returned. When no rows come
			// back, it keeps its previous value.
			lastJobId = table.getInt("nJobId".toUpperCase());
			String jobLine = table.getString("STRCOMMAND");

			IcmpEventRecord record = new IcmpEventRecord();
			record.parseLine(jobLine);
			// parseLine leaves ipAddr null for short commands, so those jobs are skipped here but
			// still removed by the delete below.
			if ( record.ipAddr != null )
			{
				dict.put(record.ipAddr,record);
				ipList.add(record.ipAddr);
			}	
		}	

		IcmpPinger socket = new IcmpPinger();
		ArrayList<String> aliveReplies = socket.pingHosts( ipList,timeoutMs, 
				sendDelayMs, retryCount, false);

		HashMap<String,Integer> aliveDict = new HashMap<String,Integer>();
		for(String ipAddr:aliveReplies)
		{
			aliveDict.put(ipAddr,1);
		};
		
		for(IcmpEventRecord record:dict.values())
		{
			// A report is kept only when the ping agrees with it. For example, DOWN with no reply
			// or UP with a reply is inserted, while DOWN with a reply is discarded.
			if (
				(record.status.compareToIgnoreCase("DOWN") == 0 
					&& aliveDict.containsKey(record.ipAddr) == false )
				||	(record.status.compareToIgnoreCase("UP") == 0 
					&& aliveDict.containsKey(record.ipAddr) == true) )
			{
				record.insertEvent(connection);
			}
		}
		
		// Removes every job up to the mark, including skipped and disagreeing ones, so no job is
		// read twice.
		String deleteSql = "DELETE FROM TBLJOBS WHERE NJOBID <=" + lastJobId 
				+ " AND NSCHEDULERID = " + schedulerId.toString()
				;
		
		SqlHelper.executeQuery(connection, deleteSql.toUpperCase(), SqlHelper.QueryKind.NonQuery);

	}
	

	public void processIcmpEvents() throws IOException   
	{

		HashMap<String,IcmpEventRecord> dict = new HashMap<String,IcmpEventRecord>();
		ArrayList<String> ipList = new ArrayList<String>();
		
		// Cut-off in epoch seconds; for example, with now at 1,000,000 and the default 600, events
		// inserted before 999,400 are rechecked.
		Integer startTime = (int)(System.currentTimeMillis()/1000) - recheckTimeoutSec; 
		
		String sql = "SELECT \tnInsertTime,strIpAddr, strEventStatus FROM tbLICMPEvents WHERE " +
			"\tnInsertTime < " + startTime.toString(); 

		QueryResult table = SqlHelper.executeQuery(connection, sql.toUpperCase(), SqlHelper.QueryKind.Query);
		while ( table.next() )
		{
			IcmpEventRecord record = new IcmpEventRecord();
			record.readFromRecord(table);
			if ( record.ipAddr != null )
			{
				dict.put(record.ipAddr,record);
				ipList.add(record.ipAddr);
			}	
		}	

		IcmpPinger socket = new IcmpPinger();
		ArrayList<String> aliveReplies = socket.pingHosts( ipList,timeoutMs, 
				sendDelayMs, retryCount, false);

		HashMap<String,Integer> aliveDict = new HashMap<String,Integer>();
		for(String ipAddr:aliveReplies)
		{
			aliveDict.put(ipAddr,1);
		};
		
		for(IcmpEventRecord record:dict.values())
		{
			if (
				(record.status.compareToIgnoreCase("DOWN") == 0 
					&& aliveDict.containsKey(record.ipAddr) == false )
				||	(record.status.compareToIgnoreCase("UP") == 0 
					&& aliveDict.containsKey(record.ipAddr) == true) )
			{
				// The trap fires only when the status still matches a fresh ping after the recheck
				// window, so a short blip that recovered sends nothing.
				record.sendTrap(managerIp,managerPort, 
						community, upEnterpriseId,downEnterpriseId,
						genericTrapType,specificTrapType,
						upTrapOid,downTrapOid);
						
				logger.fine("Sending a trap for ip:" + record.ipAddr + 
					" with status change:" + record.status);
			}
		}
		
		// Uses the same cut-off as the select, so every rechecked event is removed whether or not
		// a trap was sent.
		String deleteSql = "DELETE FROM tblICMPEvents WHERE nInsertTime < " + startTime.toString();
		SqlHelper.executeQuery(connection, deleteSql.toUpperCase(), SqlHelper.QueryKind.NonQuery);
	}

	
	public Logger getLogger()
	{
		return this.logger;
	}

		
	/**
	 * Takes the config path as the only argument. The local logger is replaced by the agent's
	 * logger after initialize, so failures before that point go to the named fallback logger.
	 */
	public static void main(String args[]) 
	{
		if (args.length < 1)
		{
			System.out.println("Format:ICMPEventHandler Config.xml ");
			return;
		}

		Logger logger = Logger.getLogger("ICMPEventHandler.log");

		ICMPEventHandler program = new ICMPEventHandler();
		
		try
		{
			program.initialize(args[0]);	
			logger = program.logger;

			program.runLoop();
			program.shutdown();

			logger.info("icmpeventhandler:: completed successfully");
		}
		catch( Throwable ee )
		{
			ExceptionFormatter.logTrace(ee, logger);
		}

	}

}
