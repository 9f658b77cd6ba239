/*
 * Runs a data-collector server that keeps, for each configured monitoring agent, a map of
 * monitored elements built from filtering queries and update files, and exchanges lists and events
 * with agents through peer messages. configure() checks a licence file, then configureMonitoring()
 * opens two database connections, reads default settings and starts SQL, HTTP and ordered HTTP
 * worker threads that share the queues and the status-change buffer declared at the end of the
 * class. Each processPending() pass reports the SQL queue size, may send a DOWN-count summary over
 * UDP, pushes refreshed lists, loads jobs once, relays service messages and rewrites summaries of
 * changed agents. onMessage() routes agent commands: list requests go through getMonitoredList(),
 * and processEvents() dispatches cycle, status-change, trap-forward and condition events that
 * update element state, tblMonitoringSummary and history rows and queue scheduled jobs.
 */
package com.rj.monitoringplatform;

import com.prisator.ApplicationException;
import com.prisator.Base64Codec;
import com.prisator.BooleanConverter;
import com.prisator.ConditionSet;
import com.prisator.ConditionGroupRegistry;
import com.prisator.EventLogEntry;
import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.prisator.Job;
import com.prisator.JobScheduler;
import com.prisator.StringUtils;
import com.prisator.TimeUtils;
import com.rj.common.CommonApiJni;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SQLWorkerThreads;
import com.repository.common.database.SqlHelper;
import com.rj.common.io.FileUtils;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.rj.common.web.HTTPWorkerThreads;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import com.rj.serveragent.AgentBase;
import com.rj.serveragent.TargetPeer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Inherits config, logger, rootDir, productName, processName, loadPeerList(), handleMessage(),
 * initialize(), runLoop() and shutdown() from AgentBase; the class supplies the configure,
 * pending-work and message hooks that those drive.
 */
public class DataCollectorServer extends AgentBase
{
	/**
	 * Opened from the first DataBase element of the configuration; used for element status,
	 * tblMonitoringSummary, history rows, temporary CSV tables and job scheduling.
	 */
	Connection databaseConnection;
	/**
	 * Opened from the DataBase child of the root element; used for the filtering queries, service
	 * messages, the last discovery time, status lookups and tblSystemStatus writes.
	 */
	Connection serverDbConnection;
	Integer counter = 0;
	/**
	 * Reset to true on each configure() call and set to false only when the native licence check
	 * returns 0.
	 */
	boolean licenseValid = true;
	public Integer licenseCounter = 0;
	/**
	 * Row count of tblMonitoringStatus taken once when configureMonitoring() starts.
	 */
	public Integer monitoringStatusCount = 0;

	/**
	 * Fallback settings read in configureMonitoring(); every create*Element method starts from
	 * these and replaces each one only when its optional query column holds a value. Start and
	 * stop times hold -1 when configured as NOLIMIT.
	 */
	Integer defaultTimeoutSec = null;
	Integer defaultRetryCount = null;
	Integer defaultMonitoringCycleTimeoutSec = null;
	Integer defaultMonitoringCountInCycle = null;
	Integer defaultInCycleDelaySec = null;
	Integer defaultStartMonitoringTime = null;
	Integer defaultStopMonitoringTime = null;
	Integer rawDataKeepTimeSec = null;
	String defaultConditionGroupName = null;
	Integer defaultDailyStatusChangeCount = null;

	Integer maxConcurrentRequestsForNode = null;
	Integer maxSqlCommandsInRequest = null;

	/**
	 * When true, every status change becomes an Entry fragment (object id plus Normal or Severe)
	 * appended to statusChangeBuffers for the ordered HTTP thread.
	 */
	Boolean isUpdateChangeStatusInDb = false;
	/**
	 * When true, changeStatus() inserts a row into tblMonitoringStatusHistory for each status
	 * change that is not a backbone failure.
	 */
	Boolean isSaveHistoryStatusInformation = false;

	@Override
	public void configure() throws IOException, InterruptedException 
	{
		// The peer list is loaded before any database work, so peers are known even if the licence
		// check below throws.
		loadPeerList();

		// Only the first DataBase element is used; its document is kept because the SQL worker
		// threads are later built from the same template.
		XmlElement dataBaseElement = config.findElements("DataBase").get(0);
		Document dataBaseTemplate = dataBaseElement.toDocument(config);
		
		databaseConnection = SqlHelper.openConnectionFromDocument(dataBaseTemplate);
		
		String defaultConfigFileName = config.getValue("DiscoveryConfigFileLocation");

		licenseValid = true;

		// The native check is given the normalised path conf/<productName> under rootDir and the
		// scope text "ALL#OEM"; a return of 0 marks the licence invalid.
		if(CommonApiJni.CommoncheckLicenseFile(PathUtils.normalizePath(rootDir +  "/conf/" + productName), "ALL#OEM") == 0 )
			licenseValid = false; 
		

		// Throwing here ends configure() before configureMonitoring(), so no agents are loaded and
		// no worker thread is started.
		if(!licenseValid)
			throw new ApplicationException("MonitoringPlatform", 1, "Invalid License file");
			
		licenseCounter = CommonApiJni.CommonGetCounter(rootDir +  "/conf/" + productName, "1");
		// Everything after the licence check lives in configureMonitoring(), which needs
		// databaseConnection to be open already.
		configureMonitoring(dataBaseTemplate, defaultConfigFileName);
	}

	/** The settings, connections and worker threads of configure() behind the licence check. */
	void configureMonitoring(Document dataBaseTemplate, String defaultConfigFileName) throws IOException, InterruptedException
	{
		// The condition "1 = 1" matches every row, so this is the full table size at startup.
		this.monitoringStatusCount = 
			SqlHelper.countRows(
				databaseConnection, 
				"tblMonitoringStatus", 
				"1 = 1");

		// One MonitoringConfig per MonitoringAgent element, keyed by its agentId; a later element
		// with the same id replaces the earlier one in the map.
		for(XmlElement element : config.findElements("MonitoringAgent"))
		{
			// The local named config hides the inherited field, which is why the next line and the
			// loop header reach the field through this.config.
			MonitoringConfig config = new MonitoringConfig();
			config.loadConfig(element.toDocument(this.config));
			agentsById.put(config.agentId, config);
		}
		
		IniDocumentLoader.loadIniDocument(defaultConfigFileName);
		
		// The second connection comes from the DataBase child of the first root element, not from
		// the top-level DataBase element used above.
		XmlElement rootElement = config.findElements("root").get(0);
		XmlElement serverDbConenctionElement = rootElement.findChildren(config, "DataBase").get(0);
		serverDbConnection = SqlHelper.openConnectionFromDocument(serverDbConenctionElement.toDocument(config));
		
		// When the keys are absent the defaults are 3 s timeout, 3 retries, 1 s cycle, 1 sample
		// per cycle and 1 s in-cycle delay.
		defaultTimeoutSec = config.getInt("DefaultTimeoutSec", 3);
		defaultRetryCount = config.getInt("DefaultRetryCount", 3);
		defaultMonitoringCycleTimeoutSec = config.getInt("DefaultMonitoringCycleTimeoutSec", 1);
		defaultMonitoringCountInCycle = config.getInt("DefaulMonitoringCountInCycle", 1);
		defaultInCycleDelaySec = config.getInt("DefaultInCycleDelaySec", 1);
		String defaultStartMonitoringTimeString = config.getValue("DefaultStartMonitoringTime", "NOLIMIT");
		
		// The word NOLIMIT, in any letter case, becomes -1; any other text goes through
		// TimeUtils.parseDuration, so "NoLimit" and "nolimit" both give -1.
		if(defaultStartMonitoringTimeString.compareToIgnoreCase("NOLIMIT") == 0)
			defaultStartMonitoringTime = -1;
		else
			defaultStartMonitoringTime = TimeUtils.parseDuration(defaultStartMonitoringTimeString);

		String defaultStopMonitoringTimeString = config.getValue("DefaultStopMonitoringTime", "NOLIMIT");
		if(defaultStopMonitoringTimeString.compareToIgnoreCase("NOLIMIT") == 0)
			defaultStopMonitoringTime = -1;
		else
			defaultStopMonitoringTime = TimeUtils.parseDuration(defaultStopMonitoringTimeString);
		
		rawDataKeepTimeSec = config.getInt("nRawDataKeepTimeSec", 100);
		defaultDailyStatusChangeCount = config.getInt("nDefaultDailyStatusChangeCount", 100);
		// A value of 0, the default, turns off the periodic DOWN summary in processPending(),
		// which runs only when this is above zero.
		notUpCollectionCycleSec = config.getInt("NotUpCollectionCycleSec", 0);
		String conditionGroupsDir = config.getValue("ConditionGroupsDir", (String)null);
		
		// Without a ConditionGroupsDir the registry stays null and raiseEvent() never matches
		// conditions or schedules event jobs.
		if(conditionGroupsDir != null)
			conditionGroups = new ConditionGroupRegistry(conditionGroupsDir, logger);

		defaultConditionGroupName = config.getValue("DefaultConditionGroupName", (String)null);
		// The setting is read as an integer, and any nonzero value turns the flag on; the next
		// line works the same way.
		isUpdateChangeStatusInDb = BooleanConverter.isNonZero(config.getInt("IsUpdateChangeStatusInDb", 0));
		isSaveHistoryStatusInformation = BooleanConverter.isNonZero(config.getInt("fIsSaveInHistoryStatusInformation", 0));

		
		loggerIpAddress = config.getValue("LoggerIpAddress", (String)null);
		loggerPort = config.getInt("LoggerPort", (Integer)null);
		
		// The logger target is set up only when both address and port are given; the packet gets a
		// one-byte buffer that setData() replaces with the real payload before each send.
		if(loggerIpAddress != null && loggerPort != null)
		{
			InetAddress address = InetAddress.getByName(loggerIpAddress);
			InetSocketAddress socketAddress = new InetSocketAddress(address, loggerPort);
			loggerSocket = new DatagramSocket();
			byte[] data = new byte[1];
			loggerPacket = new DatagramPacket(data, 0, data.length, socketAddress);
		}
		
		eventlogIpAddress = config.getValue("LoggerEventlogIpAddress", (String)null);
		eventlogPort = config.getInt("LoggerEventlogPort", (Integer)null);

		// The same pattern prepares the event-log target that changeStatus() uses; when either
		// value is missing eventlogSocket stays null and no event-log lines are sent.
		if(eventlogIpAddress != null && eventlogPort != null)
		{
			InetAddress address = InetAddress.getByName(eventlogIpAddress);
			InetSocketAddress socketAddress = new InetSocketAddress(address, eventlogPort);
			eventlogSocket = new DatagramSocket();
			byte[] data = new byte[1];
			eventlogPacket = new DatagramPacket(data, 0, data.length, socketAddress);
		}
		
		// Created unconditionally on a system-chosen local port, because forwardTrap() sends
		// through it whenever a forward event arrives.
		forwardSocket = new DatagramSocket();
		
		maxConcurrentRequestsForNode = config.getInt("MaxConcurrentRequestsForNode", 1);

		maxSqlCommandsInRequest = config.getInt("MaxSQLCommandsCountInRequest", 1);

		// Defaults to 15 threads that consume sqlRequestQueue, the same list passed to element
		// polls and to JobScheduler.addJob().
		sqlWorkThreadsCount = config.getInt("SQLWorkThreadsCount", 15);
		sqlWorkerThreads = new SQLWorkerThreads(sqlWorkThreadsCount, dataBaseTemplate, sqlRequestQueue, this.logger);
		sqlWorkerThreads.start();

		serverUrl = config.getValue("ServerURL", (String)null);
		servletPath = config.getValue("ServletPath", (String)null);
		httpWorkThreadsCount = config.getInt("HTTPWorkThreadsCount", 1);
		// The HTTP worker threads consume httpRequestQueue and are started right away.
		httpWorkerThreads = new HTTPWorkerThreads(httpWorkThreadsCount, httpRequestQueue, this.logger);
		httpWorkerThreads.start();

		// A single ordered thread is given statusChangeBuffers together with the joined serverUrl
		// and servletPath and the configured user and password, falling back to the built-in
		// defaults.
		orderedWorkerThreads = new HTTPOrderedWorkerThreads(
				1, 
				statusChangeBuffers, 
				serverUrl + servletPath, 
				config.getValue("User", "svc_collector"), 
				config.getValue("Password", "<PASSWORD>"), 
				this.logger);
		orderedWorkerThreads.start();
		
		// Checkers are loaded only when isBackBoneFailureOn is set; otherwise
		// backboneFailureByMethod stays empty and changeStatus() never consults one.
		isBackBoneFailureOn = config.getBoolean("isBackBoneFailureOn", false);

		if(isBackBoneFailureOn)
		{
			backboneFailureByMethod = BackBoneFailureChecker.loadAll(config, databaseConnection, logger);
		}
	}

	@Override
	public void stop() 
	{
	}

	Boolean isSqlStatusRowInserted = true;

	/**
	 * Writes the current SQL queue size into tblSystemStatus, inserting a row first when the
	 * select finds none; the count is substituted for $COUNT, so 42 gives "UPDATE tblSystemStatus
	 * SET nSqlRequestsQueueSize =42".
	 */
	private void updateSqlQueueSize(Integer numberOfElementsInSqlRequestQueue) 
	{
		if(
				isSqlStatusRowInserted && 
				!SqlHelper.executeQuery(
					databaseConnection, 
					"SELECT * FROM tblSystemStatus",
					SqlHelper.QueryKind.Query).next()
				)
		{
			String sqlSystemStatusInertQuery = "INSERT INTO tblSystemStatus (nSqlRequestsQueueSize) Values($COUNT)";
			sqlSystemStatusInertQuery = sqlSystemStatusInertQuery.replace("$COUNT", numberOfElementsInSqlRequestQueue.toString());
			SqlHelper.executeQuery(
				serverDbConnection, 
				sqlSystemStatusInertQuery, 
				SqlHelper.QueryKind.NonQuery);
			isSqlStatusRowInserted = true;
		}

		String sqlSystemStatusUpdateQuery = "UPDATE tblSystemStatus SET nSqlRequestsQueueSize =$COUNT";
		sqlSystemStatusUpdateQuery = sqlSystemStatusUpdateQuery.replace("$COUNT", numberOfElementsInSqlRequestQueue.toString());
		SqlHelper.executeQuery(
			serverDbConnection,
			sqlSystemStatusUpdateQuery, 
			SqlHelper.QueryKind.NonQuery);
	}

	/**
	 * Starts false so that the first pass of processPending() always records the queue size, even
	 * when it is zero.
	 */
	Boolean isSqlQueueEmpty = false;
	@Override
	public void processPending() throws IOException, InterruptedException, SQLException 
	{
		Integer numberOfElementsInSqlRequestQueue = new Integer(sqlRequestQueue.size());
		
		// The size is written while the queue has entries and once more on the first pass that
		// finds it empty; sizes 3, 0, 0, 2 on four passes write 3, 0, nothing, then 2.
		if(isSqlQueueEmpty == false || numberOfElementsInSqlRequestQueue > 0)
		{
			logger.info("SQL Linked list size is:" + numberOfElementsInSqlRequestQueue.toString());
			updateSqlQueueSize(numberOfElementsInSqlRequestQueue);

			if(numberOfElementsInSqlRequestQueue == 0)
				isSqlQueueEmpty = true;
			else
				isSqlQueueEmpty = false;
		}

		// Epoch seconds held in an int; every timer in this class compares values in this unit.
		Integer currentTimeSec = (int)(System.currentTimeMillis() / 1000);
		// Runs at most once per NotUpCollectionCycleSec; the strict comparison means a 60 s
		// setting fires when 61 or more seconds have passed since lastNotUpTime.
		if(notUpCollectionCycleSec > 0 && currentTimeSec - lastNotUpTime > notUpCollectionCycleSec)
		{
			lastNotUpTime = currentTimeSec;
			String notUpEventType = "JILROY_NOT_UP_STATUS";
			String notUpCycleData = "<root>";
			notUpCycleData += "\t<DefinitionEntryName>" + "JILROY_NOT_UP_STATUS" + "</DefinitionEntryName>";
			notUpCycleData += "\t<SampleTime>" + currentTimeSec.toString() + "</SampleTime>";

			// One row per monitoring method whose summary status is DOWN, read from the main
			// connection.
			QueryResult results =  SqlHelper.executeQuery(databaseConnection, 
				"SELECT strMonitoringMethod,nCount FROM tblMonitoringSummary  WHERE \tstrStatus = 'DOWN' ",
				SqlHelper.QueryKind.Query);
			
			while(results.next())
			{
				Integer current = results.getInt("nCount");
				String methodName = results.getString("strMonitoringMethod");
				
				// Each method name becomes its own element, so a row ICMP with count 4 adds
				// <ICMP>4</ICMP> inside the root element.
				notUpCycleData += "<" + methodName  + ">";
				notUpCycleData += current.toString();
				notUpCycleData += "</" + methodName  + ">";
			}

			notUpCycleData += "</root>";

			XmlEvent notUpStatusEvent = new XmlEvent(notUpEventType,notUpCycleData);
			String notUpStatusEventString = notUpStatusEvent.toXml();
			// The whole event XML is sent as one datagram through the logger socket prepared in
			// configureMonitoring().
			loggerPacket.setData(notUpStatusEventString.getBytes(), 0, notUpStatusEventString.getBytes().length);
			loggerSocket.send(loggerPacket);
		}

		// The order is fixed: refresh agent lists, load jobs, relay service messages, revive SQL
		// workers, then write summaries of changed agents.
		processMonitoringCycle();
		loadJobs();
		processServiceMessages();
		
		sqlWorkerThreads.restartDeadWorkers();
    	
		// The changed flag is cleared before the write, and the summary is written with isUp false
		// so existing rows are updated instead of deleted.
		for(MonitoringConfig config : agentsById.values())
		{
			if(config.changed)
			{
				config.changed = false;
				writeMonitoringSummary(config, false);
			}
		}
	}

	/**
	 * Starts true so the first processPending() pass loads jobs; loadJobs() clears it and nothing
	 * in this class sets it back.
	 */
	Boolean isJobsLoaded = true;
	private void loadJobs() 
	{
		if(isJobsLoaded)
		{
			isJobsLoaded = false;
			Integer currentTimeSec = (int)(System.currentTimeMillis() / 1000);
			
			// The list is emptied before reloading, so it holds only rows returned by this query.
			this.jobs.clear();
			
			// Selects jobs that have not stopped, whose schedule time has arrived, and that have
			// no restart frequency or a frequency of '0'.
			String tblJobQuery = 
				"SELECT \t*  " +
				"FROM tblJobs " +
				" WHERE " +
					"\tnStopTime IS NULL" + " AND " +
					"\tnScheduleTime <= " + currentTimeSec + " AND " +
					"\t( " +
					"\t\tstrRestartFrequencyMin IS NULL OR " +
					"\t\tstrRestartFrequencyMin = '0' " +
					"\t)";

			QueryResult result = 
				SqlHelper.executeQuery(
					databaseConnection, 
					tblJobQuery, 
					SqlHelper.QueryKind.Query);
			
			while(result.next())
			{
				Job job = Job.fromRecord(result);
				this.jobs.add(job);
			}
		}
	}

	Boolean isBackBoneFailureOn = null;
	Boolean isRunningFlag = false;
	Integer notUpCollectionCycleSec = null;
	/**
	 * Epoch seconds of the last DOWN summary; 0 makes the first check fire once the summary is
	 * enabled.
	 */
	Integer lastNotUpTime = 0;

	/**
	 * Agents keyed by agentId; filled once in configureMonitoring() and read by every cycle,
	 * service-message and event path.
	 */
	HashMap<Integer, MonitoringConfig> agentsById = new HashMap<Integer, MonitoringConfig>();
	/**
	 * Checkers keyed by monitoring method name, looked up in changeStatus() with the type name
	 * from the event.
	 */
	HashMap<String, BackBoneFailureChecker> backboneFailureByMethod = new HashMap<String, BackBoneFailureChecker>();
	ConditionGroupRegistry conditionGroups = null;
	DatagramSocket loggerSocket = null;
	DatagramPacket loggerPacket = null;

	String loggerIpAddress = null;
	Integer loggerPort = null;

	String eventlogIpAddress = null;
	Integer eventlogPort = null;
	DatagramSocket eventlogSocket = null;
	DatagramPacket eventlogPacket = null;

	DatagramSocket forwardSocket = null;
	/**
	 * Replaced with a new packet for each forwarded trap.
	 */
	DatagramPacket forwardPacket = null;

	/**
	 * Runs at most once per 15 s: deletes old service messages, then delivers newer ones to the
	 * peers of matching agents.
	 */
	private void processServiceMessages()
	{
		Integer currentTimeSec = (int)(System.currentTimeMillis() / 1000);
		
		if(currentTimeSec - lastServiceMessageCheckTime > 15)
		{
			// The delete cutoff trails the previous check by 300 s; a previous check at 1000
			// deletes messages with nMessageTime below 700, and the first pass, with a previous
			// time of 0, uses -300.
			Integer DELETE_MESSAGE_TIME_LIMIT = 300;
			String deleteMessagesOlderThan = "" + (lastServiceMessageCheckTime - DELETE_MESSAGE_TIME_LIMIT);
			
			String deleteOldMessagesQuery = 
				"DELETE FROM tblServiceMessages " +
				"WHERE " +
					"nMessageTime < " + deleteMessagesOlderThan;
	
			SqlHelper.executeQuery(
				serverDbConnection, 
				deleteOldMessagesQuery, 
				SqlHelper.QueryKind.NonQuery);
			
			// Builds an OR chain that always includes 'ALL'; with agents of type ICMP and SQL it
			// reads "strType = 'ALL' OR strType = 'ICMP' OR strType = 'SQL' OR" before the last
			// two characters are removed.
			ArrayList<String> types = collectAgentTypes();
			String typeQueryConditions = "strType = 'ALL' OR";
			
			for(String type : types)
			{
				typeQueryConditions += " strType = \'" + type + "\' OR";
			}

			if(typeQueryConditions.compareTo("") != 0)
			{
				// Dropping two characters strips the trailing OR and leaves a space, giving
				// "strType = 'ALL' OR strType = 'ICMP' OR strType = 'SQL' ".
				typeQueryConditions = StringUtils.removeLastChar(
					StringUtils.removeLastChar(typeQueryConditions));
			}
	
			// Only messages newer than the previous check are selected, so each message is seen by
			// one pass unless lastServiceMessageCheckTime goes back.
			String checkNewMessagesQuery  = 
				"SELECT \tstrType, \tstrMessage, \tstrData, \tnMessageTime FROM tblServiceMessages " +
				"WHERE " +
					"\tnMessageTime > " + lastServiceMessageCheckTime + " AND " +
					"( " +
					typeQueryConditions +
					" )";
	
			QueryResult result = 
				SqlHelper.executeQuery(
					serverDbConnection, 
					checkNewMessagesQuery, 
					SqlHelper.QueryKind.Query);

			while(result.next())
			{
				String type = result.getString("strType");
				String command= result.getString("strMessage");
				String data = result.getString("strData");
				result.getInt("nMessageTime");

				for(MonitoringConfig config : agentsById.values())
				{
					// A row of type All, in any letter case, goes to every agent; otherwise only
					// agents whose type matches the row type ignoring case receive it.
					if(type.compareToIgnoreCase("All") == 0 || config.type.compareToIgnoreCase(type) == 0)
					{
						// The message text goes in strCommand as is, while the data is
						// Base64-encoded inside strData.
						String message =
							"<Root>" +
								"\t<strCommand>" + command + "</strCommand>" +
								"\t<strData>" + Base64Codec.encode(data) + "</strData>" +
							"</Root>";

						// Agents are skipped until onMessage() has bound a peer to them, so an
						// agent that never connected receives nothing.
						if(config.serverAgent != null)
						{
							config.serverAgent.queueMessage(message);
						
							// Suspend and Resume, matched ignoring case, also write the command as
							// the status of the job row whose id is the agent's instanceId, which
							// onMessage() takes from JobId.
							if(config.instanceId != null && command != null &&
									(
										command.compareToIgnoreCase("Suspend") == 0 ||
										command.compareToIgnoreCase("Resume") == 0
									)
								)
							{
								String query = 
									"UPDATE TBLJOBS SET STRSTATUS = \'" + command + "\' " + 
									"WHERE " + 
										"NJOBID = " + config.instanceId.toString();

								SqlHelper.executeQuery(
									serverDbConnection, 
									query, 
									SqlHelper.QueryKind.NonQuery);
							}
						}
					}
				}
			}
			
			// Set after all rows are delivered; the next pass selects only messages newer than
			// this moment.
			lastServiceMessageCheckTime = currentTimeSec;
		}
	}

	/**
	 * Returns one type per agent in map order; agents sharing a type add the same condition twice
	 * to the query.
	 */
	private ArrayList<String> collectAgentTypes() 
	{
		ArrayList<String> result = new ArrayList<String>();
		
		for(MonitoringConfig config : agentsById.values())
		{
			result.add(config.type);
		}
		
		return result;
	}

	Integer lastCycleMonitoringTime = 0;
	Integer lastServiceMessageCheckTime = 0;

	/**
	 * At most once per 15 s, pushes a list to each connected agent that is behind the latest
	 * discovery, then rewrites every agent's summary.
	 */
	private void processMonitoringCycle() throws SQLException
	{
		Integer currentTimeSec = (int)(System.currentTimeMillis() / 1000);
				
		if(currentTimeSec - lastCycleMonitoringTime > 15)
		{
			// Read from tblObjectLastMonitoringTime; an agent whose cycleCount is below this value
			// has not yet received the latest discovery.
			Integer discoveryCycleCount  = getLastDiscoveryTime();
			
			for(MonitoringConfig config : agentsById.values())
			{
				// Trace: cycleCount 5 and discovery 7 call buildMonitoredList with "DELTA";
				// getMonitoredList() then sees 5 below 7 and performs the full rebuild, setting
				// cycleCount to 7, so the next pass sends nothing until discovery moves again.
				if(config.serverAgent != null && config.cycleCount < discoveryCycleCount)
				{
					String newList = 
						buildMonitoredList(
							config,
							"DELTA",
							config.type);

					if(config.serverAgent != null)
					{
						config.serverAgent.queueMessage(newList);
					}
				}

				// Runs for every agent, connected or not, with isUp true, which deletes and
				// reinserts that agent's summary rows.
				writeMonitoringSummary(config, true);
			}

			lastCycleMonitoringTime = currentTimeSec;
		}
	}

	/**
	 * Returns an empty string for an unknown agent; otherwise it returns either the delta from
	 * update files or a full rebuild from the filtering file, and on any nonempty result resets
	 * the counts and rewrites the summary.
	 */
	public String getMonitoredList(Integer agentId, String messageData, String type) throws SQLException
	{
		String result = "";

		MonitoringConfig agent = this.agentsById.get(agentId);

		if(agent != null)
		{
			Integer discoveryCycle = getLastDiscoveryTime();

			// The delta path is taken only when the agent has already seen the latest discovery
			// and the request is not FULL, compared ignoring case.
			if(agent.cycleCount >= discoveryCycle && messageData.compareToIgnoreCase("FULL") != 0)
			{
				result = getDeltaList(agent, type);
			}
			else
			{
				// The cycle count is advanced before rebuilding, so processMonitoringCycle() stops
				// pushing this agent until the discovery value rises again.
				agent.cycleCount = discoveryCycle;
				agent.markAllDone();
				
				String queriesString = FileTools.readContentWithoutComments(agent.sqlFilteringFile);
				
				// Statements are separated by ';', so no single statement can contain a semicolon;
				// pieces that are blank are skipped.
				String[] queries = queriesString.split(";");

				for(String query : queries)
				{
					// Pieces starting with $, after trimming, are filter commands handled
					// in-process instead of being sent to the database.
					if(query.trim().startsWith("$"))
					{
						processSpecialFilteringCommand(query.trim());
					}
					else if(!StringUtils.isBlank(query))
					{
						// Filtering queries run on the server connection; every returned row
						// becomes or updates an element through createMonitoredElement().
						QueryResult qResult = SqlHelper.executeQuery(
							serverDbConnection, 
							query,
							SqlHelper.QueryKind.Query);
							
						while(qResult.next())
						{
							createMonitoredElement(agent, qResult, type); 
						}
					}
				}

				// The first map gives stored status per hash key for this method and also copies
				// change counters into known elements; the second holds every tblMonitoringStatus
				// column keyed by strHashKey, read from the main connection.
				HashMap<String, String> statusFromTable = loadMonitoringStatus(type, agent.items);
				HashMap<String, HashMap<String,String>> columnsToValue = 
					SqlHelper.getTableMap(
						databaseConnection,
						"tblMonitoringStatus", 
						"strHashKey", 
						"*", 
						"");

				logger.info("Start of update monitoring status table with monitored elements... May take long time in first round.");

				StringBuffer statusUpdateEventsForServer = new StringBuffer();

				for(MonitoringElement element : agent.items.values())
				{
					// When the stored status differs from the in-memory one, ignoring case, the
					// stored value wins and the element is flagged as changed; elements with a
					// null status or no stored row keep theirs.
					if(
						element.status != null && 
						statusFromTable.containsKey(element.getHashKey()) && 
						element.status.compareToIgnoreCase(statusFromTable.get(element.getHashKey())) != 0)
					{
						element.changed = true;
						element.status  = statusFromTable.get(element.getHashKey());
					}

					// Each element polls with the full column map and the agent's default status,
					// queueing its SQL through sqlRequestQueue.
					element.poll(
							sqlRequestQueue, 
							this.databaseConnection, 
							this, 
							columnsToValue, 
							agent.defaultStatus);

					// Down, in any letter case, maps to Severe and every other status to Normal;
					// one Entry fragment is added per element that has a status.
					if(isUpdateChangeStatusInDb && element.status != null)
					{
						String state = "Normal";

						if(element.status.compareToIgnoreCase("Down") == 0)
						{
							state = "Severe";
						}

						String statusUpdateEventsForServerText =
							"\t<Entry>" + "\n" +
							"\t\t<strColorSource>" + element.objectId.toString() + "</strColorSource>" + "\n" +
							"\t\t<strState>" + state + "</strState>" + "\n" +
							"\t</Entry>" + "\n";

						statusUpdateEventsForServer.append(statusUpdateEventsForServerText);
					}
				}

				if(isUpdateChangeStatusInDb && statusUpdateEventsForServer.length() > 0)
				{
					// The list is shared with the ordered HTTP thread, so additions hold its lock;
					// one buffer entry carries the whole rebuild.
					synchronized (statusChangeBuffers) 
					{
						statusChangeBuffers.add(statusUpdateEventsForServer.toString());
					}
				}

				logger.info("End of update monitoring status table with monitored elements...");

				// The full list is formatted with the request text and the stored status map.
				result = agent.formatItems(messageData, statusFromTable);
			}
			
			if(result != null && result.length() > 0)
			{
				agent.resetCounts();
				writeMonitoringSummary(agent, true);
			}
		}

		// A null result from a formatter is turned into an empty string, so callers never receive
		// null.
		if(result == null)
			result = "";

		return result;
	}

	/**
	 * Handles $LoadCsvToDatabase:file,table,delimiter,header and $DeleteTable:table, both on the
	 * main connection; a line without ':' matches neither branch and is dropped without a log
	 * entry.
	 */
	private void processSpecialFilteringCommand(String query) throws SQLException 
	{
		Boolean isExecuted = false;
		// The limit of 2 keeps any later colons in the value, so
		// "$LoadCsvToDatabase:C:/data/hosts.csv,tmpHosts,Comma,1" gives the command and
		// "C:/data/hosts.csv,tmpHosts,Comma,1".
		String[] queries = StringUtils.split(query, ":", 2);

		if(queries.length == 2)
		{
			String command = queries[0];
			String value = queries[1];

			if(command.compareToIgnoreCase("$LoadCsvToDatabase") == 0)
			{
				isExecuted = true;
				// The parameters are split on commas, so a comma delimiter cannot be written
				// literally and is spelled Comma, matched ignoring case; any other text is used as
				// the delimiter itself.
				String[] values = StringUtils.split(value, ",");
				if(values.length == 4)
				{
					String fileLocation = values[0]; 
					String outputTablePath = values[1]; 
					String delimiter = values[2];
					
					if(delimiter.compareToIgnoreCase("Comma") == 0)
						delimiter = ",";
					
					String isFirstLineHeaderString = values[3];
					Boolean isFirstLineHeader = true;
					
					// Only the exact text "0" means the first line is data; any other value, such
					// as 1 or yes, treats it as a header.
					if(isFirstLineHeaderString.compareToIgnoreCase("0") == 0)
						isFirstLineHeader = false;
					
					ArrayList<ArrayList<String>> rows = 
						FileTools.readSplitTable(
							fileLocation,
							delimiter,
							0);

					// Any existing table of that name is dropped first, so each load replaces the
					// previous contents.
					if(SqlHelper.tableExists(this.databaseConnection, outputTablePath))
					{
						SqlHelper.dropTable(this.databaseConnection, outputTablePath);
					}

					// The column count comes from the first row, so all rows are expected to have
					// that width; an empty file leaves no first row and the get(0) call fails.
					SqlHelper.createTempTable(
						this.databaseConnection, 
						outputTablePath, 
						rows.get(0).size(), 
						SqlHelper.detectProduct(this.databaseConnection.getMetaData().getDatabaseProductName()),
						rows, 
						isFirstLineHeader);
					
					SqlHelper.insertRows(
						this.databaseConnection,
						outputTablePath,
						rows.get(0).size(),
						rows, 
						isFirstLineHeader);
				}
				else
				{
					logger.severe("processSpecialFilteringCommand::Invalid parameters given to 'LoadCsvToDatabase':" + value);
				}
			}

			// $DeleteTable drops the named table on the main connection with no existence check.
			if(command.compareToIgnoreCase("$DeleteTable") == 0)
			{
				isExecuted = true;
				SqlHelper.dropTable(
					this.databaseConnection,
					value);
			}

			// Reached only for a line with a colon whose command matches neither name.
			if(!isExecuted)
			{
				logger.severe("processSpecialFilteringCommand::Error::Invalid Filter command was recieved:" + command);
			}
		}
	}

	/**
	 * Dispatches on type ignoring case, with ICMP and SNMP sharing one builder; any other type
	 * returns null.
	 */
	private MonitoringElement createMonitoredElement(MonitoringConfig agent, QueryResult queryResult, String type) throws SQLException 
	{
		MonitoringElement result = null;

		if(type.compareToIgnoreCase("ICMP") == 0 ||
				type.compareToIgnoreCase("SNMP") == 0)
		{
			result = createIcmpOrSnmpElement(agent, queryResult, type);
		}
		
		if(type.compareToIgnoreCase("SNMPTrap") == 0)
		{
			result = createSnmpTrapElement(agent, queryResult, type);
		}

		if(type.compareToIgnoreCase("SQL") == 0)
		{
			result = createSqlElement(agent, queryResult, type);
		}

		if(type.compareToIgnoreCase("CSV") == 0)
		{
			result = createCsvElement(agent, queryResult, type);
		}

		if(type.compareToIgnoreCase("DiscoveryField") == 0)
		{
			result = createDiscoveryFieldElement(agent, queryResult, type);
		}

		if(type.compareToIgnoreCase("HTTP") == 0)
		{
			result = createHttpElement(agent, queryResult, type);
		}
		
		if(type.compareToIgnoreCase("WMI") == 0)
		{
			result = createWmiElement(agent, queryResult, type);
		}
		
		return result;
	}

	/**
	 * Applies pending update files for this agent to its element map and returns a DELTA list
	 * formatted from only the elements those files touched.
	 */
	public String getDeltaList(MonitoringConfig agent, String type) throws SQLException 
	{
		String result = null;
		QueryResult qResult = null;
		
		HashMap<String, MonitoringElement> monitoredElements = new HashMap<String, MonitoringElement>();

		// The pattern is a regex: [.] is the dot itself (not Add.11 for agent 1), and $ ends it (an applied file, renamed to .old, is not listed again)
		for(String path : FileUtils.listPaths(rootDir + "/conf/monitoringupdate/*[.]" + agent.agentId.toString() + "$"))
		{
			// The whole file is read into memory before parsing, so the rename below does not
			// affect the rows still being processed.
			String part = FileTools.readString(path);

			// The file text is loaded as comma-separated rows with a header and read back through
			// the temporary table query, giving rows in the same column layout as the filtering
			// queries.
			qResult = 
				SqlHelper.loadDelimitedRows(
					databaseConnection,										// connection
					part,													// data
					"SELECT * FROM #TEMPTABLE#",							// query
					",",													// separator
					true,
					logger);

			while(qResult.next())
			{
				// The operation is the file-name part before the first dot, so Add.3 gives Add and
				// Update.3 gives Update; other prefixes leave the file in place.
				String operation = new File(path).getName().split("\\.")[0];
				if(operation != null && 
					(
						operation.compareToIgnoreCase("Add") == 0 || 
						operation.compareToIgnoreCase("Update") == 0 ||
						operation.compareToIgnoreCase("Delete") == 0
					)
						
				)
				{
					// Rows are built with the same create*Element methods as the full rebuild, so
					// an existing element with the same key is updated rather than duplicated.
					MonitoringElement element = createMonitoredElement(agent, qResult, type);
					monitoredElements.put(element.getHashKey(), element);
					
					if(operation.compareToIgnoreCase("Add") == 0)
					{
						// New elements are stored and polled without a column map, since they have
						// no stored status yet.
						agent.items.put(element.getHashKey(), element);
						element.poll(sqlRequestQueue, databaseConnection, this,null, agent.defaultStatus);
					}
					
					if(operation.compareToIgnoreCase("Update") == 0)
					{
						// Updated elements poll with only their own tblMonitoringStatus row,
						// selected by hash key.
						HashMap<String, HashMap<String,String>> columnsToValue = 
							SqlHelper.getTableMap(
								databaseConnection,
								"tblMonitoringStatus", 
								"strHashKey", 
								"*", 
								" WHERE strHashKey = \'" + element.getHashKey() + "\'");
						
						element.poll(
							sqlRequestQueue, 
							this.databaseConnection, 
							this, 
							columnsToValue, 
							agent.defaultStatus);
					}
					
					// Delete rows only set enabled to true on the element returned by the builder;
					// the element stays in the map.
					if(operation.compareToIgnoreCase("Delete") == 0)
					{
						element.enabled = true;
					}
					// Runs once per matching row; the first call moves the file to name.old, which
					// keeps it out of the next listing because the pattern must end at the agent
					// id.
					new File(path).renameTo(new File(path + ".old"));
				}
			}
		}
		// Only elements named in this call's files are listed, keyed by hash key, so a key
		// repeated across rows or files appears once, with the last version.
		result = agent.formatItemsFrom("DELTA", null, monitoredElements);
		
		return result;
	}

	/**
	 * Columns 1 and 2 are read by name and 3 to 9 by position: database type, server, database,
	 * user, password, query and change priority; positions 10 to 18 are optional overrides.
	 */
	public MonitoringElement createSqlElement(MonitoringConfig agent,
			QueryResult queryResult, 
			String type) 
	{
		Integer objectId = queryResult.getInt("nObjectId");
		String ipAddress = queryResult.getString("strIpAddr");
		String dbTypeName = queryResult.getStringAt(3);
		String serverName = queryResult.getStringAt(4);
		String databaseName = queryResult.getStringAt(5);
		String userName = queryResult.getStringAt(6);
		String password = queryResult.getStringAt(7);
		String query = queryResult.getStringAt(8);
		Integer changesPriority = queryResult.getIntAt(9);

		Integer timeoutSec = defaultTimeoutSec;
		Integer retryCount = defaultRetryCount;
		Integer monitoringCycleSec = defaultMonitoringCycleTimeoutSec;
		Integer startMonitoringTimeSecondsFromMidnight = defaultStartMonitoringTime;
		Integer stopMonitoringTimeSecondsFromMidnight = defaultStopMonitoringTime;
		String conditionGroupName = defaultConditionGroupName;
		Integer dailyStatusChangeCount = defaultDailyStatusChangeCount;

		String serverUrl = null;
		String servletPath = null;

		// Each optional column is used only when the row reaches that position, is not null and is
		// not the text "(null)"; a 12-column row overrides cycle, start and stop and keeps the
		// defaults for the rest.
		if(
				queryResult.getColumnCount() >= (8 + 2) && 
				queryResult.getStringAt((8 + 2)) != null &&
				queryResult.getStringAt((8 + 2)).compareToIgnoreCase("(null)") != 0)
		{
			monitoringCycleSec = queryResult.getIntAt((8 + 2));
		}
		
		if(
				queryResult.getColumnCount() >= (8 + 3) && 
				queryResult.getStringAt((8 + 3)) != null &&
				queryResult.getStringAt((8 + 3)).compareToIgnoreCase("(null)") != 0)
		{
			startMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((8 + 3));
		}
		
		if(
				queryResult.getColumnCount() >= (8 + 4) && 
				queryResult.getStringAt((8 + 4)) != null &&
				queryResult.getStringAt((8 + 4)).compareToIgnoreCase("(null)") != 0)
		{
			stopMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((8 + 4));
		}

		if(
				queryResult.getColumnCount() >= (8 + 5) &&
				queryResult.getStringAt((8 + 5)) != null &&
				queryResult.getStringAt((8 + 5)).compareToIgnoreCase("(null)") != 0)
		{
			// The column is taken as milliseconds and divided by 1000 with integer division, so
			// 5000 gives 5 s and anything below 1000 gives 0.
			timeoutSec = queryResult.getIntAt((8 + 5)) / 1000;
		}
		
		if(
				queryResult.getColumnCount() >= (8 + 6) &&
				queryResult.getStringAt((8 + 6)) != null &&
				queryResult.getStringAt((8 + 6)).compareToIgnoreCase("(null)") != 0)
		{
			retryCount = queryResult.getIntAt((8 + 6));
		}
		
		if(
				queryResult.getColumnCount() >= (8 + 7) &&
				queryResult.getStringAt((8 + 7)) != null &&
				queryResult.getStringAt((8 + 7)).compareToIgnoreCase("(null)") != 0)
		{
			conditionGroupName = queryResult.getStringAt((8 + 7));
		}
		
		if(
				queryResult.getColumnCount() >= (8 + 8) &&
				queryResult.getStringAt((8 + 8)) != null &&
				queryResult.getStringAt((8 + 8)).compareToIgnoreCase("(null)") != 0)
		{
			dailyStatusChangeCount = queryResult.getIntAt((8 + 8));
		}

		if(
				queryResult.getColumnCount() >= (8 + 9) &&
				queryResult.getStringAt((8 + 9)) != null &&
				queryResult.getStringAt((8 + 9)).compareToIgnoreCase("(null)") != 0)
		{
			serverUrl = queryResult.getStringAt((8 + 9));
		}
		
		if(
				queryResult.getColumnCount() >= (8 + 10) &&
				queryResult.getStringAt((8 + 10)) != null &&
				queryResult.getStringAt((8 + 10)).compareToIgnoreCase("(null)") != 0)
		{
			servletPath = queryResult.getStringAt((8 + 10));
		}

		MonitoringElement result = null;

		// The lookup key joins IP, server, database, user and server URL with colons; a null URL
		// appears as the text null, and the element is stored under its own getHashKey().
		String key = ipAddress + ":" + serverName + ":" + databaseName+ ":" + userName + ":" + serverUrl; 
		result = agent.items.get(key);
		
		// A new element starts enabled and is stored immediately; an existing one is set to
		// disabled and updated in place with the same values.
		if(result == null)
		{
			Boolean fEnabled = true;
		
			result = 
				new SQLMonitoredElement(
					fEnabled, 
					objectId, 
					ipAddress, 
					dbTypeName, 
					serverName, 
					databaseName, 
					userName, 
					password, 
					query, 
					changesPriority, 
					monitoringCycleSec, 
					startMonitoringTimeSecondsFromMidnight, 
					stopMonitoringTimeSecondsFromMidnight,
					timeoutSec, 
					retryCount, 
					conditionGroupName, 
					dailyStatusChangeCount,
					serverUrl,
					servletPath);
	
			agent.items.put(result.getHashKey(), result);
		}
		else
		{
			result.enabled = false;
			SQLMonitoredElement sqlElement = (SQLMonitoredElement)result;
	
			sqlElement.updateFrom(
					objectId,
					ipAddress, 
					dbTypeName, 
					serverName, 
					databaseName, 
					userName, 
					password, 
					query, 
					changesPriority, 
					monitoringCycleSec, 
					startMonitoringTimeSecondsFromMidnight, 
					stopMonitoringTimeSecondsFromMidnight,
					timeoutSec, 
					retryCount, 
					conditionGroupName, 
					dailyStatusChangeCount,
					serverUrl,
					servletPath);
		}

		return result;
	}

	/**
	 * Columns 1 and 2 are read by name and 3 to 10 by position: server type, file name, header
	 * flag, delimiter, FTP address, FTP port, path and directory path; positions 11 to 19 are
	 * optional.
	 */
	public MonitoringElement createCsvElement(MonitoringConfig agent,
			QueryResult queryResult, 
			String type)
	{
		Integer objectId = queryResult.getInt("nObjectId");
		String ipAddress = queryResult.getString("strIpAddr");
		String serverType = queryResult.getStringAt(3); 
		String fileName = queryResult.getStringAt(4);
		Integer isFirstLineHeaderRow = queryResult.getIntAt(5);
		String delimiter = queryResult.getStringAt(6);
		String ftpServerIpAddress = queryResult.getStringAt(7);
		Integer fttPort = queryResult.getIntAt(8);
		String path = queryResult.getStringAt(9);
		String directoryPath = queryResult.getStringAt(10);

		Integer timeoutSec = defaultTimeoutSec;
		Integer retryCount = defaultRetryCount;
		Integer monitoringCycleSec = defaultMonitoringCycleTimeoutSec;
		Integer startMonitoringTimeSecondsFromMidnight = defaultStartMonitoringTime;
		Integer stopMonitoringTimeSecondsFromMidnight = defaultStopMonitoringTime;
		String conditionGroupName = defaultConditionGroupName;
		Integer dailyStatusChangeCount = defaultDailyStatusChangeCount;
		String serverUrl = null;
		String servletPath = null;
		
		if(
				queryResult.getColumnCount() >= (10 + 1) && 
				queryResult.getStringAt((10 + 1)) != null &&
				queryResult.getStringAt((10 + 1)).compareToIgnoreCase("(null)") != 0)
		{
			monitoringCycleSec = queryResult.getIntAt((10 + 1));
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 2) && 
				queryResult.getStringAt((10 + 2)) != null &&
				queryResult.getStringAt((10 + 2)).compareToIgnoreCase("(null)") != 0)
		{
			startMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((10 + 2));
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 3) && 
				queryResult.getStringAt((10 + 3)) != null &&
				queryResult.getStringAt((10 + 3)).compareToIgnoreCase("(null)") != 0)
		{
			stopMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((10 + 3));
		}

		if(
				queryResult.getColumnCount() >= (10 + 4) &&
				queryResult.getStringAt((10 + 4)) != null &&
				queryResult.getStringAt((10 + 4)).compareToIgnoreCase("(null)") != 0)
		{
			timeoutSec = queryResult.getIntAt((10 + 4)) / 1000;
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 5) &&
				queryResult.getStringAt((10 + 5)) != null &&
				queryResult.getStringAt((10 + 5)).compareToIgnoreCase("(null)") != 0)
		{
			retryCount = queryResult.getIntAt((10 + 5));
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 6) &&
				queryResult.getStringAt((10 + 6)) != null &&
				queryResult.getStringAt((10 + 6)).compareToIgnoreCase("(null)") != 0)
		{
			conditionGroupName = queryResult.getStringAt((10 + 6));
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 7) &&
				queryResult.getStringAt((10 + 7)) != null &&
				queryResult.getStringAt((10 + 7)).compareToIgnoreCase("(null)") != 0)
		{
			dailyStatusChangeCount = queryResult.getIntAt((10 + 7));
		}

		if(
				queryResult.getColumnCount() >= (10 + 8) &&
				queryResult.getStringAt((10 + 8)) != null &&
				queryResult.getStringAt((10 + 8)).compareToIgnoreCase("(null)") != 0)
		{
			serverUrl = queryResult.getStringAt((10 + 8));
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 9) &&
				queryResult.getStringAt((10 + 9)) != null &&
				queryResult.getStringAt((10 + 9)).compareToIgnoreCase("(null)") != 0)
		{
			servletPath = queryResult.getStringAt((10 + 9));
		}

		MonitoringElement result = null;

		// The lookup key is IP, file name and server URL joined by colons.
		String key = ipAddress + ":" + fileName + ":" + serverUrl; 
		result = agent.items.get(key);
		
		if(result == null)
		{
			Boolean fEnabled = true;
		
			result = 
				new CSVMonitor(
						fEnabled, 
						objectId, 
						ipAddress, 
						serverType,
						fileName, 
						isFirstLineHeaderRow, 
						delimiter, 
						ftpServerIpAddress, 
						fttPort, 
						path, 
						directoryPath,
						monitoringCycleSec, 
						startMonitoringTimeSecondsFromMidnight, 
						stopMonitoringTimeSecondsFromMidnight,
						timeoutSec, 
						retryCount, 
						conditionGroupName, 
						dailyStatusChangeCount,
						serverUrl,
						servletPath);
	
		}
		else
		{
			result.enabled = false;
			CSVMonitor csvElement = (CSVMonitor)result;
	
			csvElement.updateConfiguration(
					objectId,
					ipAddress, 
					serverType, 
					fileName, 
					isFirstLineHeaderRow, 
					delimiter, 
					ftpServerIpAddress, 
					fttPort, 
					path, 
					directoryPath,
					monitoringCycleSec, 
					startMonitoringTimeSecondsFromMidnight, 
					stopMonitoringTimeSecondsFromMidnight,
					timeoutSec, 
					retryCount, 
					conditionGroupName, 
					dailyStatusChangeCount,
					serverUrl,
					servletPath);
		}
		
		// Storing after both branches keeps new and updated elements under their current hash key.
		agent.items.put(result.getHashKey(), result);

		return result;
	}

	/**
	 * All values are read by position, IP address included, at 1 to 9; position 10 is not read,
	 * and 11 to 13 optionally override start time, stop time and condition group.
	 */
	public MonitoringElement createSnmpTrapElement(
			MonitoringConfig agent,
			QueryResult queryResult, 
			String type) 
	{
		String ipAddress = queryResult.getStringAt(1);
		String community = queryResult.getStringAt(2);
		String enterprise = queryResult.getStringAt(3);
		String genericTrapType = queryResult.getStringAt(4);
		String specificTrapType = queryResult.getStringAt(5);
		String varOid = queryResult.getStringAt(6);
		String varOperator = queryResult.getStringAt(7);
		String varValue = queryResult.getStringAt(8);
		String forwardTarget = queryResult.getStringAt(9);
		Integer startMonitoringTimeSecondsFromMidnight = defaultStartMonitoringTime;
		Integer stopMonitoringTimeSecondsFromMidnight = defaultStopMonitoringTime;
		String conditionGroupName = defaultConditionGroupName;

		if(
				queryResult.getColumnCount() >= (10 + 1) &&
				queryResult.getStringAt((10 + 1)) != null &&
				queryResult.getStringAt((10 + 1)).compareToIgnoreCase("(null)") != 0)
		{
			startMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((10 + 1));
		}

		if(
				queryResult.getColumnCount() >= (10 + 2) &&
				queryResult.getStringAt((10 + 2)) != null &&
				queryResult.getStringAt((10 + 2)).compareToIgnoreCase("(null)") != 0)
		{
			stopMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((10 + 2));
		}

		if(
				queryResult.getColumnCount() >= (10 + 3) &&
				queryResult.getStringAt((10 + 3)) != null &&
				queryResult.getStringAt((10 + 3)).compareToIgnoreCase("(null)") != 0)
		{
			conditionGroupName = queryResult.getStringAt((10 + 3));
		}

		SnmpTrapElement result = null;

		// Eight trap fields joined by colons form the lookup key, so a trap definition differing
		// in any one of them becomes a separate element.
		String key = ipAddress + ":" + community + ":" + enterprise + ":" + genericTrapType + ":" + 
				specificTrapType + ":" + varOid + ":" + varOperator + ":" + varValue; 
		result = (SnmpTrapElement)agent.items.get(key);
		
		if(result == null)
		{
			Boolean fEnabled = true;
			
			result = 
				new SnmpTrapElement(
					fEnabled, 		
					ipAddress, 
					community, 
					enterprise, 
					genericTrapType, 
					specificTrapType, 
					varOid, 
					varOperator, 
					varValue, 
					forwardTarget,
					startMonitoringTimeSecondsFromMidnight,
					stopMonitoringTimeSecondsFromMidnight,				
					conditionGroupName);
		}
		else
		{
			result.enabled = false;
			result.updateConfig(
					ipAddress, 
					community, 
					enterprise, 
					genericTrapType, 
					specificTrapType, 
					varOid, 
					varOperator, 
					varValue, 
					forwardTarget,
					startMonitoringTimeSecondsFromMidnight,
					stopMonitoringTimeSecondsFromMidnight,				
					conditionGroupName);				
		}
		
		agent.items.put(result.getHashKey(), result);

		return result;
	}

	/**
	 * Positions 1 to 5 are object id, IP, discovery item, field item and monitor mode; 6 to 12
	 * override the usual settings; 13 to 17 give definition entry name, database URL, user,
	 * password and schema.
	 */
	public MonitoringElement createDiscoveryFieldElement(
			MonitoringConfig agent,
			QueryResult queryResult, 
			String type) throws SQLException 
	{
		Integer objectId = queryResult.getIntAt(1);
		String ipAddress = queryResult.getStringAt(2);
		String discoveryItemName = queryResult.getStringAt(3);
		String fieldItemName = queryResult.getStringAt(4);
		String monitorMode = queryResult.getStringAt(5);
		Integer timeoutSec = defaultTimeoutSec;
		Integer retryCount = defaultRetryCount;
		Integer monitoringCycleSec = defaultMonitoringCycleTimeoutSec;
		Integer startMonitoringTimeSecondsFromMidnight = defaultStartMonitoringTime;
		Integer stopMonitoringTimeSecondsFromMidnight = defaultStopMonitoringTime;
		String conditionGroupName = defaultConditionGroupName;
		Integer dailyStatusChangeCount = defaultDailyStatusChangeCount;

		if(
				queryResult.getColumnCount() >= (5 + 1) && 
				queryResult.getStringAt((5 + 1)) != null &&
				queryResult.getStringAt((5 + 1)).compareToIgnoreCase("(null)") != 0)
		{
			monitoringCycleSec = queryResult.getIntAt((5 + 1));
		}
		
		if(
				queryResult.getColumnCount() >= (5 + 2) && 
				queryResult.getStringAt((5 + 2)) != null &&
				queryResult.getStringAt((5 + 2)).compareToIgnoreCase("(null)") != 0)
		{
			startMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((5 + 2));
		}
		
		if(
				queryResult.getColumnCount() >= (5 + 3) && 
				queryResult.getStringAt((5 + 3)) != null &&
				queryResult.getStringAt((5 + 3)).compareToIgnoreCase("(null)") != 0)
		{
			stopMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((5 + 3));
		}
		
		if(
				queryResult.getColumnCount() >= (5 + 4) && 
				queryResult.getStringAt((5 + 4)) != null &&
				queryResult.getStringAt((5 + 4)).compareToIgnoreCase("(null)") != 0)
		{
			timeoutSec = queryResult.getIntAt((5 + 4)) / 1000;
		}
		
		if(
				queryResult.getColumnCount() >= (5 + 5) && 
				queryResult.getStringAt((5 + 5)) != null &&
				queryResult.getStringAt((5 + 5)).compareToIgnoreCase("(null)") != 0)
		{
			retryCount = queryResult.getIntAt((5 + 5));
		}
		
		if(
				queryResult.getColumnCount() >= (5 + 6) && 
				queryResult.getStringAt((5 + 6)) != null &&
				queryResult.getStringAt((5 + 6)).compareToIgnoreCase("(null)") != 0)
		{
			conditionGroupName = queryResult.getStringAt((5 + 6));
		}
		
		if(
				queryResult.getColumnCount() >= (5 + 7) && 
				queryResult.getStringAt((5 + 7)) != null &&
				queryResult.getStringAt((5 + 7)).compareToIgnoreCase("(null)") != 0)
		{
			dailyStatusChangeCount = queryResult.getIntAt((5 + 7));
		}

		String definitionEntryName = null;
		String databaseUrl = null;
		String databaseUser = null;
		String databasePassword = null;
		String databaseSchema = null;
		
		if(
				queryResult.getColumnCount() >= (5 + 8) && 
				queryResult.getStringAt((5 + 8)) != null &&
				queryResult.getStringAt((5 + 8)).compareToIgnoreCase("(null)") != 0)
		{
			definitionEntryName = queryResult.getStringAt((5 + 8));
		}
		
		if(
				queryResult.getColumnCount() >= (5 + 9) && 
				queryResult.getStringAt((5 + 9)) != null &&
				queryResult.getStringAt((5 + 9)).compareToIgnoreCase("(null)") != 0)
		{
			databaseUrl = queryResult.getStringAt((5 + 9));
		}
		
		if(
				queryResult.getColumnCount() >= (5 + 10) && 
				queryResult.getStringAt((5 + 10)) != null &&
				queryResult.getStringAt((5 + 10)).compareToIgnoreCase("(null)") != 0)
		{
			databaseUser = queryResult.getStringAt((5 + 10));
		}
		
		if(
				queryResult.getColumnCount() >= (5 + 11) && 
				queryResult.getStringAt((5 + 11)) != null &&
				queryResult.getStringAt((5 + 11)).compareToIgnoreCase("(null)") != 0)
		{
			databasePassword = queryResult.getStringAt((5 + 11));
		}
		
		if(
				queryResult.getColumnCount() >= (5 + 12) && 
				queryResult.getStringAt((5 + 12)) != null &&
				queryResult.getStringAt((5 + 12)).compareToIgnoreCase("(null)") != 0)
		{
			databaseSchema = queryResult.getStringAt((5 + 12));
		}

		// Remaining columns are collected as NAME=value pairs
		String values = "";
		
		// Column names are upper-cased and pairs joined with ****; columns cpu holding 5 and mem
		// holding "(null)" give "CPU=5****MEM=".
		for(Integer counter = 5 + 13; counter <= queryResult.getColumnCount(); ++counter)
		{
			values += queryResult.getMetaData().getColumnName(counter).toUpperCase() + "=";

			if(queryResult.getStringAt(counter) != null && queryResult.getStringAt(counter).compareToIgnoreCase("(null)") != 0)
			{
				values += queryResult.getStringAt(counter);
			}

			if(counter < queryResult.getColumnCount())
			{
				values += "****";
			}
		}

		MonitoringElement result = null;

		// The lookup key is object id, IP, discovery item, field item and definition entry name,
		// so the same field under two definitions gives two elements.
		String key = objectId.toString() + ":" + ipAddress + ":" + discoveryItemName + ":" + fieldItemName + ":" + 
				definitionEntryName; 
		result = agent.items.get(key);
		if(result == null)
		{
			Boolean fEnabled = true;

			result = 
				new DiscoveryFieldMonitoredElement(
						fEnabled, 
						objectId, 
						ipAddress, 
						discoveryItemName, 
						fieldItemName, 
						monitorMode, 
						monitoringCycleSec, 
						startMonitoringTimeSecondsFromMidnight, 
						stopMonitoringTimeSecondsFromMidnight, 
						timeoutSec, 
						retryCount, 
						conditionGroupName, 
						dailyStatusChangeCount,
						definitionEntryName,
						databaseUrl,
						databaseUser,
						databasePassword,
						databaseSchema,
						values);
		}
		else
		{
			result.enabled = false;
			DiscoveryFieldMonitoredElement discoveryFieldElement = (DiscoveryFieldMonitoredElement)result;
			discoveryFieldElement.updateFrom(
					objectId, 
					ipAddress, 
					discoveryItemName, 
					fieldItemName, 
					monitorMode, 
					monitoringCycleSec, 
					startMonitoringTimeSecondsFromMidnight, 
					stopMonitoringTimeSecondsFromMidnight, 
					timeoutSec, 
					retryCount, 
					conditionGroupName, 
					dailyStatusChangeCount,
					definitionEntryName,
					databaseUrl,
					databaseUser,
					databasePassword,
					databaseSchema,
					values);
		}
	
		agent.items.put(result.getHashKey(), result);
		
		return result;
	}

	/**
	 * Columns 1 and 2 are read by name and 3 to 10 by position: name, URL, user, password, port,
	 * method, post data and monitor mode; 11 to 17 override settings and 18 and 19 give definition
	 * name and extract pattern.
	 */
	public MonitoringElement createHttpElement(
			MonitoringConfig agent,
			QueryResult queryResult, 
			String type) 
	{
		Integer objectId = queryResult.getInt("nObjectId");
		String ipAddress = queryResult.getString("strIpAddr");
		String name = queryResult.getStringAt(3);
		String url = queryResult.getStringAt(4);
		String authUser = queryResult.getStringAt(5);
		String authPassword = queryResult.getStringAt(6);
		Integer port = queryResult.getIntAt(7);
		String httpMethod = queryResult.getStringAt(8);
		String postData = queryResult.getStringAt(9);
		String monitorMode = queryResult.getStringAt(10);
		Integer timeoutSec = defaultTimeoutSec;
		Integer retryCount = defaultRetryCount;
		Integer monitoringCycleSec = defaultMonitoringCycleTimeoutSec;
		Integer startMonitoringTimeSecondsFromMidnight = defaultStartMonitoringTime;
		Integer stopMonitoringTimeSecondsFromMidnight = defaultStopMonitoringTime;
		String conditionGroupName = defaultConditionGroupName;
		Integer dailyStatusChangeCount = defaultDailyStatusChangeCount;

		if(
				queryResult.getColumnCount() >= (10 + 1) && 
				queryResult.getStringAt((10 + 1)) != null &&
				queryResult.getStringAt((10 + 1)).compareToIgnoreCase("(null)") != 0)
		{
			monitoringCycleSec = queryResult.getIntAt((10 + 1));
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 2) && 
				queryResult.getStringAt((10 + 2)) != null &&
				queryResult.getStringAt((10 + 2)).compareToIgnoreCase("(null)") != 0)
		{
			startMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((10 + 2));
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 3) && 
				queryResult.getStringAt((10 + 3)) != null &&
				queryResult.getStringAt((10 + 3)).compareToIgnoreCase("(null)") != 0)
		{
			stopMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((10 + 3));
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 4) && 
				queryResult.getStringAt((10 + 4)) != null &&
				queryResult.getStringAt((10 + 4)).compareToIgnoreCase("(null)") != 0)
		{
			timeoutSec = queryResult.getIntAt((10 + 4)) / 1000;
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 5) && 
				queryResult.getStringAt((10 + 5)) != null &&
				queryResult.getStringAt((10 + 5)).compareToIgnoreCase("(null)") != 0)
		{
			retryCount = queryResult.getIntAt((10 + 5));
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 6) && 
				queryResult.getStringAt((10 + 6)) != null &&
				queryResult.getStringAt((10 + 6)).compareToIgnoreCase("(null)") != 0)
		{
			conditionGroupName = queryResult.getStringAt((10 + 6));
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 7) && 
				queryResult.getStringAt((10 + 7)) != null &&
				queryResult.getStringAt((10 + 7)).compareToIgnoreCase("(null)") != 0)
		{
			dailyStatusChangeCount = queryResult.getIntAt((10 + 7));
		}

		String definitionName = null;
		String extractPattern = null;
		
		if(
				queryResult.getColumnCount() >= (10 + 8) && 
				queryResult.getStringAt((10 + 8)) != null &&
				queryResult.getStringAt((10 + 8)).compareToIgnoreCase("(null)") != 0)
		{
			definitionName = queryResult.getStringAt((10 + 8));
		}
		
		if(
				queryResult.getColumnCount() >= (10 + 9) && 
				queryResult.getStringAt((10 + 9)) != null &&
				queryResult.getStringAt((10 + 9)).compareToIgnoreCase("(null)") != 0)
		{
			extractPattern = queryResult.getStringAt((10 + 9));
		}

		MonitoringElement result = null;

		// The lookup key is IP, URL and definition name joined by colons.
		String key = ipAddress + ":" + url + ":" + definitionName; 
		result = (HTTPMonitoredElement)agent.items.get(key);
		
		if(result == null)
		{
			Boolean fEnabled = true;
			
			result = 
				new HTTPMonitoredElement(
						fEnabled, 
						objectId, 
						ipAddress, 
						name, 
						url, 
						authUser, 
						authPassword, 
						port, 
						httpMethod, 
						postData, 
						monitorMode, 
						monitoringCycleSec, 
						startMonitoringTimeSecondsFromMidnight, 
						stopMonitoringTimeSecondsFromMidnight, 
						timeoutSec, 
						retryCount, 
						conditionGroupName, 
						dailyStatusChangeCount,
						definitionName,
						extractPattern);
		}
		else
		{
			result.enabled = false;
			HTTPMonitoredElement httpMonitoredElement = (HTTPMonitoredElement)result;
			
			httpMonitoredElement.updateFrom(
					objectId,
					ipAddress, 
					name, 
					url, 
					authUser, 
					authPassword, 
					port, 
					httpMethod, 
					postData, 
					monitorMode, 
					monitoringCycleSec, 
					startMonitoringTimeSecondsFromMidnight, 
					stopMonitoringTimeSecondsFromMidnight, 
					timeoutSec, 
					retryCount, 
					conditionGroupName, 
					dailyStatusChangeCount,
					definitionName,
					extractPattern);
		}
		
		agent.items.put(result.getHashKey(), result);

		return result;
	}

	/**
	 * Columns 1 and 2 are read by name and 3 to 8 by position: user, password, entry group, entry
	 * key, namespace and where-clause key; 9 to 15 override settings and 16 is the additional key.
	 */
	public MonitoringElement createWmiElement(
			MonitoringConfig agent,
			QueryResult queryResult, 
			String type) 
	{
		Integer objectId = queryResult.getInt("nObjectId");
		String ipAddress = queryResult.getString("strIpAddr");
		String userName = queryResult.getStringAt(3);
		String password = queryResult.getStringAt(4);
		String entryGroup = queryResult.getStringAt(5);
		String entryKey = queryResult.getStringAt(6);
		String wmiNamespace = queryResult.getStringAt(7);
		String whereClauseConditionKey = queryResult.getStringAt(8);
		Integer timeoutSec = defaultTimeoutSec;
		Integer retryCount = defaultRetryCount;
		Integer monitoringCycleSec = defaultMonitoringCycleTimeoutSec;
		Integer startMonitoringTimeSecondsFromMidnight = defaultStartMonitoringTime;
		Integer stopMonitoringTimeSecondsFromMidnight = defaultStopMonitoringTime;
		String conditionGroupName = defaultConditionGroupName;
		Integer dailyStatusChangeCount = defaultDailyStatusChangeCount;

		if(
				queryResult.getColumnCount() >= (8 + 1) && 
				queryResult.getStringAt((8 + 1)) != null &&
				queryResult.getStringAt((8 + 1)).compareToIgnoreCase("(null)") != 0)
		{
			monitoringCycleSec = queryResult.getIntAt((8 + 1));
		}
		
		if(
				queryResult.getColumnCount() >= (8 + 2) && 
				queryResult.getStringAt((8 + 2)) != null &&
				queryResult.getStringAt((8 + 2)).compareToIgnoreCase("(null)") != 0)
		{
			startMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((8 + 2));
		}
		
		if(
				queryResult.getColumnCount() >= (8 + 3) && 
				queryResult.getStringAt((8 + 3)) != null &&
				queryResult.getStringAt((8 + 3)).compareToIgnoreCase("(null)") != 0)
		{
			stopMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((8 + 3));
		}
		
		if(
				queryResult.getColumnCount() >= (8 + 4) && 
				queryResult.getStringAt((8 + 4)) != null &&
				queryResult.getStringAt((8 + 4)).compareToIgnoreCase("(null)") != 0)
		{
			timeoutSec = queryResult.getIntAt((8 + 4)) / 1000;
		}
		
		if(
				queryResult.getColumnCount() >= (8 + 5) && 
				queryResult.getStringAt((8 + 5)) != null &&
				queryResult.getStringAt((8 + 5)).compareToIgnoreCase("(null)") != 0)
		{
			retryCount = queryResult.getIntAt((8 + 5));
		}
		
		if(
				queryResult.getColumnCount() >= (8 + 6) && 
				queryResult.getStringAt((8 + 6)) != null &&
				queryResult.getStringAt((8 + 6)).compareToIgnoreCase("(null)") != 0)
		{
			conditionGroupName = queryResult.getStringAt((8 + 6));
		}
		
		if(
				queryResult.getColumnCount() >= (8 + 7) && 
				queryResult.getStringAt((8 + 7)) != null &&
				queryResult.getStringAt((8 + 7)).compareToIgnoreCase("(null)") != 0)
		{
			dailyStatusChangeCount = queryResult.getIntAt((8 + 7));
		}

		String additionalKey = null;

		if(
				queryResult.getColumnCount() >= (8 + 8) && 
				queryResult.getStringAt((8 + 8)) != null &&
				queryResult.getStringAt((8 + 8)).compareToIgnoreCase("(null)") != 0)
		{
			additionalKey = queryResult.getStringAt((8 + 8));
		}

		MonitoringElement result = null;

		String key = ipAddress + ":" + additionalKey; 
		result = agent.items.get(key);

		if(result == null)
		{
			Boolean fEnabled = true;
			
			result = 
				new WMIMonitoredElement(
						fEnabled, 
						objectId, 
						ipAddress, 
						entryGroup, 
						userName, 
						password, 
						wmiNamespace, 
						entryKey, 
						whereClauseConditionKey, 
						monitoringCycleSec, 
						startMonitoringTimeSecondsFromMidnight, 
						stopMonitoringTimeSecondsFromMidnight, 
						timeoutSec, 
						retryCount, 
						conditionGroupName, 
						dailyStatusChangeCount,
						additionalKey);
		}
		else
		{
			result.enabled = false;
			WMIMonitoredElement wmiMonitoredElement = (WMIMonitoredElement)result;
			
			wmiMonitoredElement.updateFrom(
					objectId, 
					ipAddress, 
					entryGroup, 
					userName, 
					password, 
					wmiNamespace, 
					entryKey, 
					whereClauseConditionKey, 
					monitoringCycleSec, 
					startMonitoringTimeSecondsFromMidnight, 
					stopMonitoringTimeSecondsFromMidnight, 
					timeoutSec, 
					retryCount, 
					conditionGroupName, 
					dailyStatusChangeCount,
					additionalKey);
		}
		
		agent.items.put(result.getHashKey(), result);

		return result;
	}

	/**
	 * Reads the columns common to ICMP and SNMP rows, then lets the type-specific builder read
	 * positions 11 and up and stores the element under its hash key.
	 */
	public MonitoringElement createIcmpOrSnmpElement(MonitoringConfig agent,
			QueryResult queryResult, 
			String type)
	{
		Integer objectId = queryResult.getInt("nObjectId");
		String ipAddress = queryResult.getString("strIpAddr");
		String monitoredItemName = ipAddress;
		
		// With only two columns the IP address doubles as the item name; a third column replaces
		// it.
		if(queryResult.getColumnCount() > 2)
		{
			monitoredItemName = queryResult.getStringAt(3);
		}
		
		Integer timeoutSec = defaultTimeoutSec;
		Integer retryCount = defaultRetryCount;
		Integer monitoringCycleSec = defaultMonitoringCycleTimeoutSec;
		Integer startMonitoringTimeSecondsFromMidnight = defaultStartMonitoringTime;
		Integer stopMonitoringTimeSecondsFromMidnight = defaultStopMonitoringTime;
		String conditionGroupName = defaultConditionGroupName;
		Integer dailyStatusChangeCount = defaultDailyStatusChangeCount;

		// Positions 4 to 10 are cycle, start, stop, timeout in milliseconds, retries, condition
		// group and daily change count, each used only when present and not "(null)".
		if(
				queryResult.getColumnCount() >= (2 + 2) && 
				queryResult.getStringAt((2 + 2)) != null &&
				queryResult.getStringAt((2 + 2)).compareToIgnoreCase("(null)") != 0)
		{
			monitoringCycleSec = queryResult.getIntAt((2 + 2));
		}
		
		if(
				queryResult.getColumnCount() >= (2 + 3) && 
				queryResult.getStringAt((2 + 3)) != null &&
				queryResult.getStringAt((2 + 3)).compareToIgnoreCase("(null)") != 0)
		{
			startMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((2 + 3));
		}
		
		if(
				queryResult.getColumnCount() >= (2 + 4) && 
				queryResult.getStringAt((2 + 4)) != null &&
				queryResult.getStringAt((2 + 4)).compareToIgnoreCase("(null)") != 0)
		{
			stopMonitoringTimeSecondsFromMidnight = queryResult.getIntAt((2 + 4));
		}
		
		if(
				queryResult.getColumnCount() >= (2 + 5) && 
				queryResult.getStringAt((2 + 5)) != null &&
				queryResult.getStringAt((2 + 5)).compareToIgnoreCase("(null)") != 0)
		{
			timeoutSec = queryResult.getIntAt((2 + 5)) / 1000;
		}
		
		if(
				queryResult.getColumnCount() >= (2 + 6) && 
				queryResult.getStringAt((2 + 6)) != null &&
				queryResult.getStringAt((2 + 6)).compareToIgnoreCase("(null)") != 0)
		{
			retryCount = queryResult.getIntAt((2 + 6));
		}
		
		if(
				queryResult.getColumnCount() >= (2 + 7) && 
				queryResult.getStringAt((2 + 7)) != null &&
				queryResult.getStringAt((2 + 7)).compareToIgnoreCase("(null)") != 0)
		{
			conditionGroupName = queryResult.getStringAt((2 + 7));
		}
		
		if(
				queryResult.getColumnCount() >= (2 + 8) && 
				queryResult.getStringAt((2 + 8)) != null &&
				queryResult.getStringAt((2 + 8)).compareToIgnoreCase("(null)") != 0)
		{
			dailyStatusChangeCount = queryResult.getIntAt((2 + 8));
		}

		MonitoringElement result = null;

		// Only ICMP and SNMP set the result, and createMonitoredElement() calls this method for
		// those two types alone.
		if(type.compareToIgnoreCase("ICMP") == 0)
		{
			result = createIcmpElement(
					agent, 
					queryResult, 
					objectId, 
					ipAddress, 
					monitoredItemName, 
					timeoutSec, 
					retryCount, 
					monitoringCycleSec, 
					startMonitoringTimeSecondsFromMidnight, 
					stopMonitoringTimeSecondsFromMidnight, 
					conditionGroupName, 
					dailyStatusChangeCount,
					agent.defaultStatus);
		}
		
		if(type.compareToIgnoreCase("SNMP") == 0)
		{
			result = createSnmpElement(
					agent, 
					queryResult, 
					objectId, 
					ipAddress, 
					monitoredItemName, 
					timeoutSec, 
					retryCount, 
					monitoringCycleSec, 
					startMonitoringTimeSecondsFromMidnight, 
					stopMonitoringTimeSecondsFromMidnight, 
					conditionGroupName, 
					dailyStatusChangeCount,
					agent.defaultStatus);
		}
		
		agent.items.put(result.getHashKey(), result);

		return result;
	}

	/**
	 * Returns stored status by hash key for one monitoring method and, on the way, copies last
	 * change time and daily change count into elements already in the map.
	 */
	public HashMap<String, String> loadMonitoringStatus(
			String type, 
			HashMap<String, MonitoringElement> items)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		
		String getMonitoredElementsStatusQuery = 
			"SELECT strHashKey, strStatus, nDailyStatusChangeCount, nLastStatusChangeTime " +
				"FROM tblMonitoringStatus " + 
			"WHERE strMonitoringMethod = '" + type + "'";
			
		QueryResult queryResult = 
			SqlHelper.executeQuery(
				serverDbConnection, 
				getMonitoredElementsStatusQuery, 
				SqlHelper.QueryKind.Query);
		
		while(queryResult.next())
		{
			String hashKey = queryResult.getString("strHashKey");
			String status = queryResult.getString("strStatus");
			Integer dailyStatusChangeCount = queryResult.getInt("nDailyStatusChangeCount");
			Integer lastStatusChangeTime = queryResult.getInt("nLastStatusChangeTime");
			
			MonitoringElement monitoredElement = items.get(hashKey);

			if(monitoredElement != null)
			{
				monitoredElement.lastChangeTime = lastStatusChangeTime;
				monitoredElement.dailyChangeCount = dailyStatusChangeCount;
			}

			// Rows whose key has no element are still returned, so callers can check any stored
			// key.
			result.put(hashKey, status);
		}

		return result;
	}	

	/**
	 * Reads sample count and in-cycle delay from positions 11 and 12, then creates an element or
	 * updates the one stored under the object id, keeping its current status.
	 */
	public MonitoringElement createIcmpElement(MonitoringConfig agent, 
			QueryResult queryResult, Integer objectId, String ipAddress,
			String monitoredItemName, Integer timeoutSec, Integer retryCount,
			Integer monitoringCycleSec, Integer startMonitoringTimeSecondsFromMidnight,
			Integer stopMonitoringTimeSecondsFromMidnight, 
			String conditionGroupName, Integer dailyStatusChangeCount, String defaultStatus)
	{
		Integer monitoringCountInCycle = this.defaultMonitoringCountInCycle;
		Integer inCycleDelaySec = this.defaultInCycleDelaySec;
		
		if(
			queryResult.getColumnCount() >= (2 + 9) &&
			queryResult.getStringAt((2 + 9)) != null &&
			queryResult.getStringAt((2 + 9)).compareToIgnoreCase("(null)") != 0)
		{
			monitoringCountInCycle = queryResult.getIntAt((2 + 9));
		}
		
		if(
			queryResult.getColumnCount() >= (2 + 10) &&
			queryResult.getStringAt((2 + 10)) != null &&
			queryResult.getStringAt((2 + 10)).compareToIgnoreCase("(null)") != 0)
		{
			inCycleDelaySec = queryResult.getIntAt((2 + 10));
		}
			
		MonitoringElement result = null;
		
		// ICMP elements are looked up by object id text alone, unlike the composite keys used for
		// other types.
		result = agent.items.get(objectId.toString());
		
		if(result == null)
		{
			Boolean fEnabled = true;
	
			result =
				new ICMPElement(
					fEnabled,
					objectId,
					monitoredItemName,
					timeoutSec,
					retryCount,
					monitoringCycleSec,
					startMonitoringTimeSecondsFromMidnight,
					stopMonitoringTimeSecondsFromMidnight,
					ipAddress,
					monitoringCountInCycle,
					inCycleDelaySec,
					conditionGroupName,
					dailyStatusChangeCount);
		}
		else
		{
			result.enabled = false;
			ICMPElement icmpElement = (ICMPElement)result;
			
			icmpElement.updateFields(
					objectId,
					monitoredItemName,
					timeoutSec,
					retryCount,
					monitoringCycleSec,
					startMonitoringTimeSecondsFromMidnight,
					stopMonitoringTimeSecondsFromMidnight,
					ipAddress,
					monitoringCountInCycle,
					inCycleDelaySec,
					conditionGroupName,
					dailyStatusChangeCount,
					icmpElement.status);
		}
	
		return result;
	}

	/**
	 * Reads positions 11 to 21 as version, community, user, password, entry name, OID value, OID
	 * type, description, factor, skip count and interface index; version 1 and community public
	 * apply when absent.
	 */
	public MonitoringElement createSnmpElement(MonitoringConfig agent, 
			QueryResult queryResult, Integer objectId, String ipAddress,
			String monitoredItemName, Integer timeoutSec, Integer retryCount,
			Integer monitoringCycleSec, Integer startMonitoringTimeSecondsFromMidnight,
			Integer stopMonitoringTimeSecondsFromMidnight, 
			String conditionGroupName, Integer dailyStatusChangeCount, String defaultStatus)
	{
		Integer snmpVersion = 1;
		String snmpCommunity = "public";
		String snmpUser = null;
		String snmpPassword = null;
		String entryName = null;
		String oidValue = null;
		String oidType = null;
		String fieldDescription = null;
		Integer applyFactor = null;
		Integer nskipFirstTimes = null;
		Integer ifIndexNum = null;

		if(
				queryResult.getColumnCount() >= (2 + 9) && 
				queryResult.getStringAt((2 + 9)) != null &&
				queryResult.getStringAt((2 + 9)).compareToIgnoreCase("(null)") != 0)
		{
			snmpVersion = queryResult.getIntAt((2 + 9));
		}
		
		if(
				queryResult.getColumnCount() >= (2 + 10) && 
				queryResult.getStringAt((2 + 10)) != null &&
				queryResult.getStringAt((2 + 10)).compareToIgnoreCase("(null)") != 0)
		{
			snmpCommunity = queryResult.getStringAt((2 + 10));
		}
		
		if(
				queryResult.getColumnCount() >= (2 + 11) && 
				queryResult.getStringAt((2 + 11)) != null &&
				queryResult.getStringAt((2 + 11)).compareToIgnoreCase("(null)") != 0)
		{
			snmpUser = queryResult.getStringAt((2 + 11));
		}
		
		if(
				queryResult.getColumnCount() >= (2 + 12) && 
				queryResult.getStringAt((2 + 12)) != null &&
				queryResult.getStringAt((2 + 12)).compareToIgnoreCase("(null)") != 0)
		{
			snmpPassword = queryResult.getStringAt((2 + 12));
		}
		
		if(
				queryResult.getColumnCount() >= (2 + 13) && 
				queryResult.getStringAt((2 + 13)) != null &&
				queryResult.getStringAt((2 + 13)).compareToIgnoreCase("(null)") != 0)
		{
			entryName = queryResult.getStringAt((2 + 13));
		}
		
		if(
				queryResult.getColumnCount() >= (2 + 14) && 
				queryResult.getStringAt((2 + 14)) != null &&
				queryResult.getStringAt((2 + 14)).compareToIgnoreCase("(null)") != 0)
		{
			oidValue = queryResult.getStringAt((2 + 14));
		}

		if(
				queryResult.getColumnCount() >= (2 + 15) && 
				queryResult.getStringAt((2 + 15)) != null &&
				queryResult.getStringAt((2 + 15)).compareToIgnoreCase("(null)") != 0)
		{
			oidType = queryResult.getStringAt((2 + 15));
		}

		if(
				queryResult.getColumnCount() >= (2 + 16) && 
				queryResult.getStringAt((2 + 16)) != null &&
				queryResult.getStringAt((2 + 16)).compareToIgnoreCase("(null)") != 0)
		{
			fieldDescription = queryResult.getStringAt((2 + 16));
		}

		if(
				queryResult.getColumnCount() >= (2 + 17) && 
				queryResult.getStringAt((2 + 17)) != null &&
				queryResult.getStringAt((2 + 17)).compareToIgnoreCase("(null)") != 0)
		{
			applyFactor = queryResult.getIntAt((2 + 17));
		}

		if(
				queryResult.getColumnCount() >= (2 + 18) && 
				queryResult.getStringAt((2 + 18)) != null &&
				queryResult.getStringAt((2 + 18)).compareToIgnoreCase("(null)") != 0)
		{
			nskipFirstTimes = queryResult.getIntAt((2 + 18));
		}

		if(
				queryResult.getColumnCount() >= (2 + 19) && 
				queryResult.getStringAt((2 + 19)) != null &&
				queryResult.getStringAt((2 + 19)).compareToIgnoreCase("(null)") != 0)
		{
			ifIndexNum = queryResult.getIntAt((2 + 19));
		}

		// An element is built only when an OID is present and nonempty; otherwise the method
		// throws below.
		if(oidValue != null && oidValue.length() != 0)
		{
			SNMPMonitoredElement result = null;

			String key = objectId.toString() + ":" + ipAddress + ":" + oidValue + ":" + ifIndexNum; 
			result = 
				(SNMPMonitoredElement)agent.items.get(key);
			
			if(result == null)
			{
				Boolean fEnabled = true;
		
				result =
					new SNMPMonitoredElement(
						fEnabled,
						objectId,
						monitoredItemName,
						timeoutSec,
						retryCount,
						monitoringCycleSec,
						startMonitoringTimeSecondsFromMidnight,
						stopMonitoringTimeSecondsFromMidnight,
						ipAddress,
						conditionGroupName,
						dailyStatusChangeCount,
						snmpVersion,
						snmpCommunity,
						snmpUser,
						entryName,
						oidType,
						oidValue,
						String.valueOf(ifIndexNum),
						fieldDescription,
						applyFactor,
						nskipFirstTimes,
						ifIndexNum);
			}
			else
			{
				result.enabled = false;
				result.applyChanges(
					objectId,
					monitoredItemName,
					timeoutSec,
					retryCount,
					monitoringCycleSec,
					startMonitoringTimeSecondsFromMidnight,
					stopMonitoringTimeSecondsFromMidnight,
					ipAddress,
					conditionGroupName,
					dailyStatusChangeCount,
					result.status,
					snmpVersion,
					snmpCommunity,
					snmpUser,
					entryName,
					oidType,
					oidValue,
					String.valueOf(ifIndexNum),
					fieldDescription,
					applyFactor,
					nskipFirstTimes,
					ifIndexNum);
			}

			return result;
		}

		// The ApplicationException carries the row's IP address and leaves the filtering query
		// loop in getMonitoredList() or getDeltaList().
		throw new ApplicationException("DataCollectorServer", 1, "No OID was supplied for:" + ipAddress);
	}

	/**
	 * Reads the discovery marker from the server connection; with no row it returns 0, which no
	 * agent cycle count of 0 or more falls below.
	 */
	public Integer getLastDiscoveryTime()
	{
		Integer result = 0;
		
		String getDiscoveryLastUpdateTimeQuery =
			"SELECT nLastDiscoveryTime FROM tblObjectLastMonitoringTime ".toUpperCase();
		
		QueryResult queryResult = 
			SqlHelper.executeQuery(
				serverDbConnection,
				getDiscoveryLastUpdateTimeQuery, 
				SqlHelper.QueryKind.Query);
		
		if(queryResult.next())
		{
			result = queryResult.getInt("nLastDiscoveryTime");
		}
		
		return result;
	}
	
	/**
	 * Handles one peer message: the inherited handler goes first, then agent commands identified
	 * by AgentId are answered through the same peer.
	 */
	@Override
	public void onMessage(TargetPeer peer, String messageInMemory) throws IOException, SQLException 
	{
		logger.info("Server Received:" + messageInMemory);

		Boolean fIsKnownCommand = false;
		String response = null;
		
		// When the native preparation call returns 0 or less the message is dropped with nothing
		// logged beyond the receipt line.
		if(CommonApiJni.CommonPrepareCommandForExecute() > 0)
		{
			Document messageDocument = new Document(messageInMemory);
			// A message the inherited handler accepts is not parsed for agent commands.
			Boolean fCommandProcessed = handleMessage(peer, messageDocument);
			
			if(!fCommandProcessed)
			{
				String strCommand = messageDocument.getValue("strCommand", (String)null);
				Integer nAgentId = messageDocument.getInt("AgentId", (Integer)null);
				Integer nJobId = messageDocument.getInt("JobId", (Integer)null);

				MonitoringConfig agent = this.agentsById.get(nAgentId);
					
				if(agent != null)
				{
					// Binding the peer here is what lets processMonitoringCycle() and
					// processServiceMessages() send to this agent later.
					agent.serverAgent = peer;
			
					if(nJobId != null)
					{
						// The JobId becomes the agent's instanceId, which Suspend and Resume
						// service messages use to update the job row.
						agent.instanceId = nJobId;
					}
		
					String strData = messageDocument.getValue("strData", (String)null);
					
					if(strCommand != null)
					{
						if(strCommand.compareToIgnoreCase("getMonitoredList") == 0)
						{
							fCommandProcessed = true;
							// Only these eight types are served; an agent of another type marks
							// the command processed but gets no reply.
							if(
									agent.type.compareToIgnoreCase("ICMP") == 0 || 
									agent.type.compareToIgnoreCase("SNMP") == 0 ||
									agent.type.compareToIgnoreCase("SnmpTrap") == 0 || 
									agent.type.compareToIgnoreCase("SQL") == 0 || 
									agent.type.compareToIgnoreCase("CSV") == 0 || 
									agent.type.compareToIgnoreCase("DiscoveryField") == 0 ||
									agent.type.compareToIgnoreCase("HTTP") == 0 ||
									agent.type.compareToIgnoreCase("WMI") == 0
							)
							{
								response = buildMonitoredList(agent, strData, agent.type);
							}
						}			
						
						if(strCommand.compareToIgnoreCase("getDeletedMonitoredList") == 0)
						{
							fCommandProcessed = true;
							
							// Any nonempty flush result resets counts, rewrites the summary and is
							// wrapped in a getDeletedMonitoredList reply.
							response = agent.flushItems(databaseConnection);
							
							if(response != null && response.length() > 0)
							{
								agent.resetCounts();
								writeMonitoringSummary(agent, true);
								response = 
									"<Root>" +
										"\t<strCommand>" + "getDeletedMonitoredList" + "</strCommand>" +
										"\t<strData>" + response + "</strData>" +
									"</Root>";
							}
						}
						
						if(strCommand.compareToIgnoreCase("processEvents") == 0)
						{
							// Each ]CLOSECDATA1] marker in the data is turned back into ]] before
							// the events are parsed.
							strData = StringUtils.replace(strData, "]CLOSECDATA1]", "]]");
							fCommandProcessed = true;
							processEvents(agent, strData);
						}
					}
		
					if(!fCommandProcessed)
					{
						logger.severe("An unrecognizes command was recieved:" + strCommand);
					}
					else
					{
						if(response != null && !StringUtils.isBlank(response))
						{
							peer.queueMessage(response);
						}
					}
				}
				else if(nAgentId == null || nAgentId != 0)
				{
					if(nAgentId == null)
					{
						logger.severe("An Invalid agent id was received:" + "null");
					}
					else
					{
						logger.severe("An Invalid agent id was received:" + nAgentId.toString());
					}
				}
			}
		}
	}

	/**
	 * Processes a newline-separated batch of XML events, sending status entries and summary
	 * updates once per batch rather than once per event.
	 */
	private void processEvents(MonitoringConfig agent, String messageInMemory) throws IOException 
	{
		Integer count = 0;
		Boolean isStatusChanged = false;
		
		String[] events = messageInMemory.split("\n");
		StringBuffer statusUpdateEventsForServer = new StringBuffer();

		for(String eventString : events)
		{
			Boolean fRecognizedCommand = false;
			
			// Any integer modulo 1 is 0, so both tests pass and every line, blank ones included,
			// advances the counter and logs it.
			if(count.intValue() % 1 == 0)
			{
				count = count.intValue() + 1;
				if(count.intValue() % 1 == 0)
				{
					logger.info("Bulk Event process count:" + count.toString());
				}
			}
			
			if(!StringUtils.isBlank(eventString))
			{
				XmlEvent event = new XmlEvent();
				event.parseXml(eventString);
				
				// Each nonblank line is copied raw to the logger socket when one is configured,
				// before its type is checked.
				if(loggerSocket != null && loggerPacket != null)
				{
					loggerPacket.setData(eventString.getBytes(), 0, eventString.getBytes().length);
					loggerSocket.send(loggerPacket);
				}

				// Types are tried in a fixed order and the first match handles the event; an
				// unmatched type is logged at finer level only.
				if(!fRecognizedCommand)
				{
					if(event.type.compareToIgnoreCase("JILROY_UpdateCycleInformation") == 0)
					{
						fRecognizedCommand = true;
						updateCycleInformation(agent, event);
					}					
				}

				if(!fRecognizedCommand)
				{
					if(event.type.compareToIgnoreCase("JILROY_ChangeStatus") == 0)
					{
						fRecognizedCommand = true;
						isStatusChanged = true;
						changeStatus(agent, event, statusUpdateEventsForServer);					
					}					
				}

				if(!fRecognizedCommand)
				{
					if(event.type.compareToIgnoreCase("JILROY_ForwardTrap") == 0)
					{
						fRecognizedCommand = true;
						forwardTrap(agent, event);
					}					
				}

				if(!fRecognizedCommand)
				{
					if(
						event.type.compareToIgnoreCase("ICMPCycleInfo") == 0 ||
						event.type.compareToIgnoreCase("SNMPCycleInfo") == 0 ||
						event.type.compareToIgnoreCase("SQLCycleInfo") == 0 ||
						event.type.compareToIgnoreCase("CSVCycleInfo") == 0 ||
						event.type.compareToIgnoreCase("DiscoveryFieldCycleInfo") == 0 ||
						event.type.compareToIgnoreCase("HTTPCycleInfo") == 0 ||
						event.type.compareToIgnoreCase("WMICycleInfo") == 0)
					{
						fRecognizedCommand = true;
						raiseEvent(agent, event);
					}					
				}

				if(!fRecognizedCommand)
				{
					logger.finer("Un processed event type:" + event.type);
				}
			}
		}
		// All Entry fragments from the batch go into statusChangeBuffers as one item under its
		// lock.
		if(isUpdateChangeStatusInDb && statusUpdateEventsForServer.length() > 0)
		{
			synchronized (statusChangeBuffers) 
			{
				statusChangeBuffers.add(statusUpdateEventsForServer.toString());
			}
		}

		// Counts are reset and the summary rewritten once per batch, only when at least one status
		// change was seen.
		if(isStatusChanged)
		{
			agent.resetCounts();
			writeMonitoringSummary(agent, true);
		}
	}

	/**
	 * The event data must hold eight comma-separated fields, hash key first; an event with fewer
	 * fields fails when the missing index is read.
	 */
	private void updateCycleInformation(MonitoringConfig agent, XmlEvent event) 
	{
		String[] data = event.data.split(",");

		String hashKey = data[0];
		String lastMonitoringElapsed = data[1];
		String totalMonitoringElapsed = data[2];
		String monitoringCycleTimeout = data[3];
		String deltaTimeAfterLastSuccess = data[4];
		String cycleCountAfterLastSuccess = data[5];
		String fileTime = data[6];
		String uptimeSec = data[7];
		
		// An unknown hash key leaves everything unchanged.
		MonitoringElement item = agent.items.get(hashKey);

		if(item != null)
		{
			item.updateCycleSettings(
					this.databaseConnection, 
					lastMonitoringElapsed, 
					totalMonitoringElapsed, 
					monitoringCycleTimeout,
					deltaTimeAfterLastSuccess,
					cycleCountAfterLastSuccess,
					fileTime,
					uptimeSec);
		}
	}

	/**
	 * Decodes the Base64 Buffer value and sends the bytes as one datagram to TargetAddress and
	 * TargetPort; a non-numeric port makes parseInt throw.
	 */
	private void forwardTrap(MonitoringConfig agent, XmlEvent event) throws IOException 
	{
		HashMap<String, String> values = event.getValues();
		String destIp = values.get("TargetAddress");
		String destPort = values.get("TargetPort");
		InetAddress destAddress = InetAddress.getByName(destIp);
		InetSocketAddress destSocketAddress = new InetSocketAddress(destAddress, Integer.parseInt(destPort));
		String base64encodedTrap = values.get("Buffer");
		byte[] pdu = Base64Codec.decode(base64encodedTrap);
		forwardPacket = 
			new DatagramPacket(pdu, 0, pdu.length, destSocketAddress);
		forwardSocket.send(forwardPacket);		
	}

	/**
	 * Parses a status-change event, finds the element by a key built per method type and, when the
	 * status differs, records it and schedules the configured follow-up jobs and notifications.
	 */
	private void changeStatus(MonitoringConfig agent, XmlEvent event, StringBuffer statusUpdateEventsForServer) throws IOException
	{
		String hashKey = null; 

		String[] data = event.data.split(",");

		///////////////////////////////////////////////////////////////
		// Common Parameters
		///////////////////////////////////////////////////////////////
		int commonParameterIndex = 0;

		// The first nine fields are type, IP, file name, name, return status, new status, time,
		// cycle and cycle timeout; type-specific fields follow from position ten.
		String typeName = data[commonParameterIndex++]; 
		String ipAddress = data[commonParameterIndex++];
		String fileName = data[commonParameterIndex++]; 
		String name = data[commonParameterIndex++]; 
		String returnStatus = data[commonParameterIndex++]; 
		String strchanged = data[commonParameterIndex++]; 
		String status = strchanged; 
		String strTime = data[commonParameterIndex++]; 
		String strCycle = data[commonParameterIndex++]; 
		String cycleTimeoutString = data[commonParameterIndex++]; 
		///////////////////////////////////////////////////////////////
		// ICMP Parameters
		///////////////////////////////////////////////////////////////
		String liveAddress = "";
		String result = "";

		// ICMP events use the IP address alone as the key.
		if(hashKey == null && typeName.compareToIgnoreCase("ICMP") == 0)
		{
			hashKey = ipAddress;
		}

		///////////////////////////////////////////////////////////////
		// SNMP Parameters
		///////////////////////////////////////////////////////////////
		String strOidName = "";
		String skipParkedIn = "";

		// SNMP events join IP, file name, a fixed OID text and the field at position ten into the
		// key.
		if(hashKey == null && typeName.compareToIgnoreCase("SNMP") == 0)
		{
			strOidName = data[commonParameterIndex];
			
			if(data.length > commonParameterIndex)
			{
				skipParkedIn = data[commonParameterIndex];
			}
			
			hashKey = ipAddress + ":" + fileName + ":" + "1.3.6.1.2.1.2.2.1.7.#1.3.6.1.2.1.2.2.1.8." + ":" + strOidName;			
		}

		///////////////////////////////////////////////////////////////
		// SQL Parameters
		///////////////////////////////////////////////////////////////
		String serverName = "";
		String databaseName = "";
		String userName = "";

		if(hashKey == null && typeName.compareToIgnoreCase("SQL") == 0)
		{
			// SQL events read server, database, user and connection template from positions ten to
			// thirteen and key on file name, database, template, user and server.
			serverName = data[commonParameterIndex++]; 
			databaseName = data[commonParameterIndex++]; 
			userName = data[commonParameterIndex++];
			String connectionUrlTemplate = data[commonParameterIndex++];
			hashKey = fileName + ":" + databaseName + ":" + connectionUrlTemplate + ":" + userName + ":" + serverName;
		}

		///////////////////////////////////////////////////////////////
		// CSV Parameters
		///////////////////////////////////////////////////////////////
		String path = "";
		String directoryPath = "";
		String matchKey = "";

		if(hashKey == null && typeName.compareToIgnoreCase("CSV") == 0)
		{
			// CSV events read path, directory and match key and key on file name, directory and
			// path.
			path = data[commonParameterIndex++]; 
			directoryPath = data[commonParameterIndex++]; 
			matchKey = data[commonParameterIndex++]; 
			hashKey = fileName + ":" + directoryPath + ":" + path;
		}

		///////////////////////////////////////////////////////////////
		// DiscoveryField Parameters
		///////////////////////////////////////////////////////////////
		String groupName = "";
		String entryName = "";
		String oid = "";

		if(hashKey == null && typeName.compareToIgnoreCase("DiscoveryField") == 0)
		{
			// DiscoveryField events read group, entry and OID and key on IP, name, group, entry
			// and OID.
			groupName = data[commonParameterIndex++]; 
			entryName = data[commonParameterIndex++]; 
			oid = data[commonParameterIndex++];
			hashKey = ipAddress + ":" + name + ":" + groupName + ":" + entryName + ":" + oid;
		}

		///////////////////////////////////////////////////////////////
		// HTTP Parameters
		///////////////////////////////////////////////////////////////
		if(hashKey == null && typeName.compareToIgnoreCase("HTTP") == 0)
		{
			// HTTP events read definition name and URL and key on file name, URL and definition
			// name.
			String definitionName = data[commonParameterIndex++];
			String url = data[commonParameterIndex++];
			hashKey = fileName + ":" + url + ":" + definitionName;
		}

		///////////////////////////////////////////////////////////////
		// WMI Parameters
		///////////////////////////////////////////////////////////////
		if(hashKey == null && typeName.compareToIgnoreCase("WMI") == 0)
		{
			// WMI events key on file name and the field at position ten.
			hashKey = fileName + ":" + data[commonParameterIndex];
		}

		// A type not listed leaves the key null, and the lookup then finds an element only if one
		// is stored under null.
		MonitoringElement item = agent.items.get(hashKey);

		if(item != null)
		{
			Integer currentTimeSec = (int)(System.currentTimeMillis() / 1000);
			// The poll time is kept in milliseconds, while the job times below use seconds.
			item.lastPollTime = System.currentTimeMillis();
			item.cycle = Integer.parseInt(strCycle);

			// Everything below runs only when the new status differs from the stored one ignoring
			// case, so repeated reports of the same status only refresh poll time and cycle.
			if(item.status.compareToIgnoreCase(strchanged) != 0)
			{
				String previousStatus = item.status;
				item.status = strchanged;
				String backBoneStatus = "NoBackBoneFailure";
				Integer isBackBoneFailure = 0;				
				// A checker exists only when backbone failure checking is on and one was loaded
				// for this type name.
				BackBoneFailureChecker checker = backboneFailureByMethod.get(typeName);

				if(checker != null)
				{
					backBoneStatus = checker.checkBackboneFailure();

					// The element is marked as a backbone failure only when the new status is Down
					// and the checker reports BackBoneFailure.
					if(status.compareToIgnoreCase("Down") == 0)
					{
						if(backBoneStatus.compareToIgnoreCase("BackBoneFailure") == 0)
						{
							isBackBoneFailure = 1;
							item.backboneFailure = true;
						}
					}
				}

				// A BackBoneFailure result, whatever the new status, clears the element's backbone
				// state and skips counts, history, jobs, event log and traps.
				if(backBoneStatus.compareToIgnoreCase("BackBoneFailure") == 0)
				{
					logger.info("backbone..." + item.name);
					item.clearBackboneFailure(sqlRequestQueue, databaseConnection);
				}
				else
				{
					item.backboneFailure = false;
					logger.info("no backbone..." + item.name);
					// Reached only when no BackBoneFailure was reported, so isBackBoneFailure is
					// still 0 in this branch.
					agent.updateCounts(previousStatus, status);
					Integer currentDailyChangeCount = item.updateDailyChangeCount(sqlRequestQueue, this.databaseConnection, status, isBackBoneFailure);

					if(isSaveHistoryStatusInformation)
					{
						addHistoryStatus(
							agent, 
							hashKey, 
							strTime, 
							item, 
							status);
					}

					if(agent.statusChangeCommand != null && agent.statusChangeCommand.length() > 0)
					{
						// The command gets the backbone text and the raw event data, so "notify"
						// becomes "notify NoBackBoneFailure," followed by the event's comma list.
						String statusChangeCommand = agent.statusChangeCommand + " " + backBoneStatus + "," + event.data;
						
						String uniqueChangeStatusName = agent.getChangeStatusName();
						JobScheduler.addJob(
							this.databaseConnection, 
							this.logger, 
							currentTimeSec, 
							"StatusChangeJob", 
							statusChangeCommand, 
							"Status Change Job", 
							0, 
							uniqueChangeStatusName, 
							agent.schedulerId,
							true,
							this.jobs,
							this.sqlRequestQueue); 
					}

					if(eventlogSocket != null)
					{
						// Down, ignoring case, is logged as Severe and every other status as
						// Normal; the entry is sent as one CSV line.
						String text = item.getElementType() + " changed its status to:" + status;
						String severity = "Normal";
						
						if(status.compareToIgnoreCase("Down") == 0)
						{
							severity = "Severe";
						}
						
						EventLogEntry entry = 
							new EventLogEntry(
								"StatusChange",
								status,
								"MonitoringAgent",
								agent.type,
								"",
								item.objectId.toString(),
								item.note,
								"",
								severity,
								"",
								text);
						
						String eventLogLine = entry.toCsvLine();
						byte[] pdu = eventLogLine.getBytes();
						eventlogPacket.setData(pdu, 0, pdu.length);
						eventlogSocket.send(eventlogPacket);
					}

					// The up command applies only to UP and the down command only to DOWN, each
					// with the file name appended; other statuses send no trap job.
					if(
						(
							agent.statusChangeUpTrapCommand != null && 
							agent.statusChangeUpTrapCommand.length() > 0 && 
							status.compareToIgnoreCase("UP") == 0
						) ||
						(
							agent.statusChangeDownTrapCommand != null && 
							agent.statusChangeDownTrapCommand.length() > 0 &&
							status.compareToIgnoreCase("DOWN") == 0
						)
					)
					{
						String trapParameters = "";
						
						if(status.compareToIgnoreCase("UP") == 0)
						{
							trapParameters = agent.statusChangeUpTrapCommand + " " + fileName;
						}
						
						if(status.compareToIgnoreCase("DOWN") == 0)
						{
							trapParameters = agent.statusChangeDownTrapCommand + " " + fileName;
						}

						String uniqueStatusChangeName = agent.getChangeStatusName();
						
						JobScheduler.addJob(
							this.databaseConnection, 
							this.logger,
							currentTimeSec,
							"StatusChangeJob",
							trapParameters,
							"Status Change Job",
							0,
							uniqueStatusChangeName,
							agent.schedulerId,
							false,
							this.jobs,
							this.sqlRequestQueue); 
					}

					// The limit job is queued when the element's daily limit equals the count just
					// returned for this change, with the limit appended after the event data.
					if(
							agent.statusChangeLimitCommand != null && 
							agent.statusChangeLimitCommand.length() > 0 && 
							item.dailyStatusChangeLimit == currentDailyChangeCount
					)
					{
						String statusLimitChangeCommand = agent.statusChangeLimitCommand + " " + event.data + "," + item.dailyStatusChangeLimit;
						
						String statusChangeLimitUniqueName = agent.getChangeStatusName();
						
						JobScheduler.addJob(
							this.databaseConnection, 
							this.logger, 
							currentTimeSec,
							"StatusChangeJob",
							statusLimitChangeCommand, 
							"Status Change Job", 
							0, 
							statusChangeLimitUniqueName, 
							agent.schedulerId,
							true,
							this.jobs,
							this.sqlRequestQueue); 
					}
				}

				// The Entry fragment is added for backbone and normal changes alike, since this
				// check sits outside that branch.
				if(isUpdateChangeStatusInDb)
				{
					String state = "Normal";

					if(status.compareToIgnoreCase("Down") == 0)
					{
						state = "Severe";
					}

					String statusUpdateEventsForServerText =
						"\t<Entry>" + "\n" +
						"\t\t<strColorSource>" + item.objectId.toString() + "</strColorSource>" + "\n" +
						"\t\t<strState>" + state + "</strState>" + "\n" +
						"\t</Entry>" + "\n";

					statusUpdateEventsForServer.append(statusUpdateEventsForServerText);
				}
			}
		}
	}

	/**
	 * Evaluates the element's condition group against the event values and, on a match, logs it
	 * and queues the agent's event command.
	 */
	private void raiseEvent(MonitoringConfig agent, XmlEvent event) 
	{
		String parameters = event.data;
		HashMap<String, String> values = event.getValues();
		String hashKey = values.get("HashKey");
		
		MonitoringElement item = agent.items.get(hashKey);
		
		// Nothing happens when the element is unknown, has no condition group, or no registry was
		// loaded from ConditionGroupsDir.
		if(item != null && item.conditionGroupName != null && conditionGroups != null)
		{
			ConditionSet group = conditionGroups.conditionGroups.get(item.conditionGroupName);
			
			if(group != null)
			{
				String matchResponse = group.buildCondition(values);
				
				// A nonempty response from buildCondition means at least one condition matched.
				if(matchResponse.length() > 0)
				{
					String criticalData = 
							values.get("Type") + "," + 
							values.get("nObjectId") + "," + 
							values.get("strIpAddr") + "," + 
							group.conditionGroupName + "," +
							matchResponse;
					
					logger.severe(criticalData);

					if(agent.eventCommand != null && agent.eventCommand.length() > 0)
					{
						String eventCommand = agent.eventCommand + " " + criticalData;
						Integer currentTimeSec = (int)(System.currentTimeMillis() / 1000);
						String uniqueEventName = agent.getEventName();
						
						JobScheduler.addJob(
								this.databaseConnection, 
								this.logger, 
								currentTimeSec, 
								"EventJob", 
								eventCommand, 
								"Event Job", 
								0, 
								uniqueEventName, 
								agent.schedulerId,
								true,
								this.jobs,
								this.sqlRequestQueue); 
					}
				}
			}
		}
	}

	/**
	 * Wraps the list from getMonitoredList() in a Root reply whose command is getMonitoredList,
	 * with the list placed inside strData.
	 */
	private String buildMonitoredList(MonitoringConfig agent, String data, String type) throws SQLException
	{
		String monitoredList = getMonitoredList(agent.agentId, data, type); 

		String response = 
				"<Root>" +
					"\t<strCommand>" + "getMonitoredList" + "</strCommand>" +
					"\t<strData>" + monitoredList + "</strData>" +
				"</Root>";

		return response;
	}

	/**
	 * Inserts one history row with a prepared statement; SQL errors are logged and not passed on
	 * to changeStatus().
	 */
	private void addHistoryStatus(
			MonitoringConfig agent,
			String hashKey, 
			String strTime, 
			MonitoringElement item,
			String status) 
	{
		// The event time is read as milliseconds and reduced to whole seconds, so 1700000000123
		// becomes 1700000000; non-numeric text makes parseLong throw before the insert.
		Long nstatusChangeTime = Long.parseLong(strTime);
		nstatusChangeTime /= 1000;
		
		String createInsertHistoryStatusQuery = 
				"INSERT INTO tblMonitoringStatusHistory ( " +
					"\tnObjectId, " +
					"\tstrMonitoringMethod, " +
					"\tstrIpAddr, " +
					"\tstrStatus, " +
					"\tnIfIndex, " +
					"\tstrHashKey, " +
					"\tnStatusChangeTime " +
				") Values ( " + 
						"?" + "," +
						"?" + "," +
						"?" + "," +
						"?" + "," +				
						"-1" + "," +
						"?" + "," +
						"?" +
				")";

		PreparedStatement statement = null;

		try
		{
			statement = databaseConnection.prepareStatement(createInsertHistoryStatusQuery);
			statement.setObject(1, item.objectId);
			statement.setString(2, agent.type);
			// The strIpAddr column is filled from the element's note.
			statement.setObject(3, item.note);
			statement.setString(4, status);
			statement.setString(5, hashKey);
			statement.setLong(6, nstatusChangeTime);
			statement.executeUpdate();
		}
		catch(SQLException e)
		{
			ExceptionFormatter.logTrace(e, logger);
		}
		finally
		{
			// The statement is closed in every case, and a failure while closing is logged the
			// same way.
			if(statement != null)
			{
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					ExceptionFormatter.logTrace(e, logger);
				}
			}
		}
	}

	/**
	 * Writes one tblMonitoringSummary row per status in the agent's counts, matched on method,
	 * collector process name and agent name.
	 */
	public void writeMonitoringSummary(MonitoringConfig agent, Boolean isUp)
	{
		HashMap<String, Integer> values = new HashMap<String, Integer>();
		Integer currentTimeSec = (int)(System.currentTimeMillis() / 1000);
		
		// With isUp true all rows for this agent are deleted first, so every status below is
		// inserted fresh.
		if(isUp)
		{
			String deleteItemsQuery = 
					"DELETE FROM tblMonitoringSummary WHERE strMonitoringMethod = \'" + agent.type + "\'" + " AND " +
					"strDataCollectorName = \'" + processName + "\'" + " AND " +
					"strAgentName = \'" + agent.agentName + "\' ";
			
			SqlHelper.executeQuery(
				databaseConnection, 
				deleteItemsQuery, 
				SqlHelper.QueryKind.NonQuery);
		}
		else
		{
			// With isUp false existing statuses are read so that they are updated in place;
			// statuses in the table but not in the counts keep their rows.
			String sqlGetItemsQuery =
				"SELECT strStatus FROM tblMonitoringSummary WHERE strMonitoringMethod = \'" + agent.type + "\'" + " AND " +
					"strDataCollectorName = \'" + processName + "\'" + " AND " +
					"strAgentName = \'" + agent.agentName + "\' ";
			
			QueryResult result = SqlHelper.executeQuery(
				databaseConnection, 
				sqlGetItemsQuery, 
				SqlHelper.QueryKind.Query);
			
			while(result.next())
			{
				// Only the keys matter; the 1 stored with them is never read.
				values.put(result.getStringAt(1), 1);
			}
		}
			
		// Trace with counts UP 10 and DOWN 2 and an existing UP row: UP gets an UPDATE to 10 and
		// DOWN gets an INSERT with 2.
		for(String status : agent.itemCounts.keySet())
		{
			String insertOrUpdateQuery = "";

			if(values.containsKey(status))
			{
				insertOrUpdateQuery = 
					"UPDATE tblMonitoringSummary" +
						" SET nCount = " + agent.itemCounts.get(status).toString() + ", " +
							"nLastUpdateTime = " + currentTimeSec.toString() + " " +
					"WHERE " +
						"strStatus = \'" + status + "\'" + " AND " +
						"strMonitoringMethod = \'" + agent.type + "\'" + " AND " +
						"strDataCollectorName = \'" + processName + "\'" + " AND " +
						"strAgentName = \'" + agent.agentName + "\' ";
			}
			else
			{
				insertOrUpdateQuery =
					"INSERT INTO tblMonitoringSummary (strDataCollectorName,strAgentName,strMonitoringMethod,strStatus,nCount,nLastUpdateTime) Values (" +
						"'" + processName + "', " +
						"'" + agent.agentName + "', " +
						"'" + agent.type + "', " +
						"'" + status + "', " + 
						agent.itemCounts.get(status).toString() + ", " +
						currentTimeSec.toString() + " " +
					")";
			}

			SqlHelper.executeQuery(
				databaseConnection, 
				insertOrUpdateQuery, 
				SqlHelper.QueryKind.NonQuery);
		}
	}

	/**
	 * Takes the configuration path as its only argument, then initialises the server, runs its
	 * loop and shuts it down.
	 */
	public static void main(String[] args) 
	{
		if(args.length < 1)
		{
			System.out.println("Format:DataCollectionServer ServerConfig.xml ");
		}
		else
		{
			Logger logger = Logger.getLogger("DataCollectorServer.log");
			DataCollectorServer server = new DataCollectorServer();
	
			try
			{
				server.initialize(args[0]);
				// After initialize() the server's own logger replaces the fallback, so later
				// failures are written where the server logs.
				logger = server.logger;

				logger.info("DataCollectionServer:: Running main loop.");
				server.runLoop();
				server.shutdown();
				logger.info("DataCollectionServer:: completed successfully");
			}
			catch(Throwable e)
			{
				// Any failure, from configuration, licence or loop, is logged, and the method
				// returns without rethrowing.
				ExceptionFormatter.logTrace(e, logger);
			}
		}
	}
	
	/**
	 * Shared by the SQL worker threads, element polls and JobScheduler.addJob(); final so every
	 * holder keeps the same list.
	 */
	final ArrayList<String> sqlRequestQueue = new ArrayList<String>();
	Integer sqlWorkThreadsCount = null;
	SQLWorkerThreads sqlWorkerThreads = null;
	
	String serverUrl = null;
	String servletPath = null;
	/**
	 * Consumed by the HTTP worker threads started in configureMonitoring().
	 */
	final ArrayList<String> httpRequestQueue = new ArrayList<String>();
	Integer httpWorkThreadsCount = null;
	HTTPWorkerThreads httpWorkerThreads = null;

	/**
	 * Each item is a block of Entry fragments; writers add under the list's lock and the ordered
	 * HTTP thread receives the same list.
	 */
	final ArrayList<String> statusChangeBuffers = new ArrayList<String>();
	HTTPOrderedWorkerThreads orderedWorkerThreads = null;
	
	/**
	 * Filled by loadJobs() and passed to JobScheduler.addJob() whenever status changes or events
	 * queue new jobs.
	 */
	ArrayList<Job> jobs = new ArrayList<Job>();
}
