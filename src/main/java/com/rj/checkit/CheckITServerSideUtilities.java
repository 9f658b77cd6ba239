/*
 * Handles server-side commands for a network discovery and monitoring tool. Each command arrives
 * as a name plus an XML parameter string and is matched case-insensitively against a series of
 * independent if-blocks. Depending on the command, a branch writes rows to the Layer2 and
 * discovery tables, rediscovers one node through a freshly loaded Network and NodeDiscovery, or
 * queues the discovery script as a job through startDiscoveryCycle. A matched branch sets
 * didHandleCommand, and any command that no branch matched is passed to the base class handler.
 * The static helpers at the end build parameterized INSERT and UPDATE statements from
 * column-to-value maps and wrap any SQLException in an ApplicationException.
 */
package com.rj.checkit;

import com.prisator.ApplicationException;
import com.prisator.Base64Codec;
import com.prisator.JobScheduler;
import com.prisator.MapUtils;
import com.prisator.NetAddressUtilities;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.rj.checkit.discovery.network.Network;
import com.rj.checkit.discovery.network.NodeDiscovery;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.io.PathUtils;
import com.rj.common.xmlparser.Document;
import com.rj.layer2monitor.Layer2Router;
import com.rj.layer2monitor.Layer2Switch;
import com.rj.monitoringplatform.MonitoringPlatformServerSideUtilities;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckITServerSideUtilities extends MonitoringPlatformServerSideUtilities
{
	public CheckITServerSideUtilities()
	{
	}
	
	@Override
	public void afterConnect(Connection connection)
	{
		super.afterConnect(connection);
		// This reads the scheduler id from the "SchedulerId" configuration entry, defaulting to 1,
		// after the base class has done its own connect work; startDiscoveryCycle later passes
		// this id to JobScheduler.addJob.
		schedulerId = config.getInt("SchedulerId", 1);
	}

	/**
	 * Each command check is a separate if, not else-if, so every name is tested. The command names
	 * differ, so one request enters at most one branch. The default "Command not found." text is
	 * only returned if the base handler returns it. Exceptions thrown inside a branch, such as
	 * parse errors or ApplicationException, reach the caller unless the branch catches them
	 * itself.
	 */
	@Override
	public String handleCommand(Connection connection, String command, String parameters)
	{
		String result = "Command not found.";
		boolean didHandleCommand = false;
		if (command.compareToIgnoreCase("Run Discovery Cycle") == 0)
		{
			didHandleCommand = true;
			result = startDiscoveryCycle(connection, command, null);
		}

		if (command.compareToIgnoreCase("DiscoverNode") == 0)
		{
			didHandleCommand = true;

			Document xmlDoc = new Document(parameters);
			// getValue returns the given null default when the element is absent.
			String nodeIp = xmlDoc.getValue("strNode", (String)null);
			String community = xmlDoc.getValue("strCommunity", (String)null);
			// The literal text "null" counts as no community and is stored without decoding.
			if (community != null && community.compareToIgnoreCase("null") != 0)
				community = Base64Codec.decodeToString(community);
			// String.valueOf turns a null IP or community into the text "null", so a missing value
			// is stored as that text and not as SQL NULL; this is also why the community check
			// above treats "null" text specially.
			runUpdate(connection, "INSERT INTO tblIpsToDiscover "  + 
					"(strIpAddr,strAdditionalCommunity) VALUES (?, ?)",
					String.valueOf(nodeIp),
					String.valueOf(community));
			
			// The job's argument text from startDiscoveryCycle, or the error text from a running
			// job, is prefixed to the confirmation message.
			String message = startDiscoveryCycle(connection, "Run Discovery Cycle", null);
			result = message + " IP Address was added to Discovery list.";
		}
		if (command.compareToIgnoreCase("Layer2_save_configuration_file") == 0)
		{
			didHandleCommand = true;
			Document xmlDoc = new Document(parameters);
			QueryResult res = null;
			HashMap<String, String> param = XmlParameters.getParameters(xmlDoc);
			Boolean bUpdate = false;
			String query = "SELECT count(*) FROM tblLayer2DefaultParameters";
			Boolean bInsert = true;
			// The row count decides between insert and update, so the defaults table is kept to a
			// single row that is created on the first save.
			res = SqlHelper.executeStatement(connection, query, SqlHelper.QueryKind.Query, true);
			if (res.getRowCount() > 0 && res.getIntAt(1) > 0) {
				bInsert = false;
			}
			
			query = "";
			HashMap<String, Object> defaultProperties = new HashMap<String, Object>();
			// toInteger maps an absent, blank or "null" port to SQL NULL and throws
			// NumberFormatException for other non-numeric text; the OID fields keep String.valueOf
			// and so store "null" text when absent.
			defaultProperties.put("nDefaultSnmpGetPort", toInteger(param.get("nDefaultSnmpGetPort"))); 
			defaultProperties.put("strRouterNetToMediaIndexOID", String.valueOf(param.get("strRouterNetToMediaIndexOID")));
			defaultProperties.put("strRouterNetToMediaMacAddressOID", String.valueOf(param.get("strRouterNetToMediaMacAddressOID")));
			defaultProperties.put("strRouterNetToMediaIpAddressOID", String.valueOf(param.get("strRouterNetToMediaIpAddressOID")));
			defaultProperties.put("strSwitchBridgeIndexOID", String.valueOf(param.get("strSwitchBridgeIndexOID")));
			defaultProperties.put("strSwitchBridgeMacAddrOID", String.valueOf(param.get("strSwitchBridgeMacAddrOID")));
			defaultProperties.put("strSwitchBridgeStatusOID", String.valueOf(param.get("strSwitchBridgeStatusOID")));
			defaultProperties.put("strSwitchBridgeIfIndexOID", String.valueOf(param.get("strSwitchBridgeIfIndexOID")));
			if (bInsert) {
				insertRow(connection, "tblLayer2DefaultParameters", defaultProperties);
			} else {
				// The empty where clause makes updateRows leave out WHERE, so every row in the
				// defaults table is overwritten.
				updateRows(connection, "tblLayer2DefaultParameters", defaultProperties, "");
			}
			
			result = "Command was executed.";
		}
		if (command.compareToIgnoreCase("Rediscover selected Node") == 0)
		{
			didHandleCommand = true;
			Document xmlDoc = new Document(parameters);
			HashMap<String, String> param = XmlParameters.getParameters(xmlDoc);
			
			if (param.get("NODE_IP") != null) {
				String supposedIp = param.get("NODE_IP");
				if (supposedIp != null && !StringUtils.isBlank(supposedIp)) {
					// A new Network is built and configured from configFilePath for each request,
					// and only this one IP is added to its include list before the node is
					// processed.
					Network network = new Network(); 
					network.loadConfig(configFilePath);
					String nodeIp = supposedIp;
					network.includeIps.add(nodeIp);
					NodeDiscovery _discover = null;
					
					try{
						_discover = new NodeDiscovery(nodeIp, network, null);
						network.processNode(
								_discover, 
								null, 
								(Integer)((int)(System.currentTimeMillis()/1000)), null, null, null, null);
						result = "Node was rediscovered.";
					} catch(Exception sqle) {
						result = "Node rediscovery failed: " + sqle.getMessage();
					}
					network.context.release();
				} else {
					result = "Node does not have an IP address.";
				}
			} else {
				result = "Selected Node was not found. Fefresh and Retry";
			}
		}
		if (command.compareToIgnoreCase("Layer2 Rediscover selected switch") == 0)
		{
			didHandleCommand = true;
			Document xmlDoc = new Document(parameters);
			HashMap<String, String> parameterMap = XmlParameters.getParameters(xmlDoc);
			if (parameterMap.get("ID") != null) {
				// Integer.parseInt throws NumberFormatException for a non-numeric ID, and this
				// branch does not catch it.
				Integer id = Integer.parseInt(parameterMap.get("ID"));
				Layer2Switch switchData = new Layer2Switch(id, null);					
				// The stored switch row supplies the IP, community and SNMP port that are used for
				// the discovery below.
				switchData.load(connection);
				
				Network network = new Network(); 
				network.loadConfig(configFilePath);
				
				String nodeIp = switchData.ipAddress;
				network.includeIps.add(nodeIp);
				
				try{
					NodeDiscovery _discover = new NodeDiscovery(nodeIp, network, null);
					Integer nCurrentTimeInSec = (int)(System.currentTimeMillis()/1000);
					network.processNode(
							_discover, 
							switchData.community, 
							nCurrentTimeInSec, 
							null, 
							null, 
							null, 
							switchData.snmpPort);
					// Interfaces are synchronized against the object id that the discovery just
					// assigned, so this call must come after processNode.
					switchData.syncInterfaces(_discover.objectId, id, connection);
					result = "Node was rediscovered.";
				} catch(Exception sqle) {
					result = "Node rediscovery failed: " + sqle.getMessage();
				}
				network.context.release();
			} else {
				result = "Selected Node was not found. Fefresh and Retry";
			}
		}
		if (command.compareToIgnoreCase("Layer2 Rediscover selected router") == 0)
		{
			didHandleCommand = true;
			Document xmlDoc = new Document(parameters);
			HashMap<String, String> parameterMap = XmlParameters.getParameters(xmlDoc);
			if (parameterMap.get("ID") != null) {
				Integer id = Integer.parseInt(parameterMap.get("ID"));
				Layer2Router routerData = new Layer2Router(id, null);					
				routerData.load(connection);
				
				Network network = new Network(); 
				network.loadConfig(configFilePath);
				network.includeIps.add(routerData.ipAddress);
				// Unlike the switch branch, this has no catch: a discovery failure propagates to
				// the caller and the finally block still releases the context. The success text is
				// set only when processNode and create both complete.
				try{
				NodeDiscovery _discover = new NodeDiscovery(routerData.ipAddress, network, null);
				Integer nCurrentTimeInSec = (int)(System.currentTimeMillis()/1000);
				network.processNode(
						_discover, 
						routerData.community, 
						nCurrentTimeInSec, 
						null, 
						null, 
						null, 
						routerData.snmpPort);
				routerData.create(_discover.objectId, _discover.ipAddress, connection);
				} finally {
					network.context.release();
				}
				result = "Node was rediscovered.";
			} else {
				result = "Selected Node was not found. Fefresh and Retry";
			}
		}
		if (command.compareToIgnoreCase("Layer2 Add to Routers list") == 0)
		{
			didHandleCommand = true;
			HashMap<String, String> errMessages = new HashMap<String, String>();
			Document xmlDoc = new Document(parameters);
			HashMap<String, String> parameterMap = XmlParameters.getParameters(xmlDoc);
			if (parameterMap.get("NODE_OBJECTID") != null) {
				// The node object id must be numeric; parseInt throws otherwise, and the router
				// row is created with a null IP.
				Integer nodeObjectId = Integer.parseInt(parameterMap.get("NODE_OBJECTID"));
				Layer2Router routerData = new Layer2Router();					
				routerData.create(nodeObjectId, null, connection);
				result = "Node was added to routers table.";
			} else {
				result = "Selected Node was not found. Fefresh and Retry";
			}
		}
		if (command.compareToIgnoreCase("Layer2 Add to Switches list") == 0)
		{
			didHandleCommand = true;
			HashMap<String, String> errMessages = new HashMap<String, String>();
			Document xmlDoc = new Document(parameters);
			HashMap<String, String> parameterMap = XmlParameters.getParameters(xmlDoc);
			if (parameterMap.get("NODE_OBJECTID") != null) {
				Integer nodeObjectId = Integer.parseInt(parameterMap.get("NODE_OBJECTID"));
				Layer2Switch switchData = new Layer2Switch();					
				switchData.create(nodeObjectId, (String)null, connection);
				result = "Node was added to switches table.";
			} else {
				result = "Selected Node was not found. Fefresh and Retry";
			}
		}
		if (command.compareToIgnoreCase("Delete selected Layer2 Switch") == 0 || command.compareToIgnoreCase("Delete selected Layer2 Router") == 0)
		{
			didHandleCommand = true;
			Document xmlDoc = new Document(parameters);
			// this can be a "," delimed list
			String deleteIds = xmlDoc.getValue("Id", "");
			String[] sqlArray = deleteIds.split(",");
			for (int i = 0; i < sqlArray.length; i++) {
				String idToDelete = sqlArray[i];
				Integer id = Integer.parseInt(idToDelete);
				// Both delete commands share this loop, and the command name decides per id
				// whether a router or a switch row is removed.
				if (command.compareToIgnoreCase("Delete selected Layer2 Router") == 0) {
					Layer2Router router = new Layer2Router(id, null); 
					router.delete(connection);
				} else {
					Layer2Switch switchData = new Layer2Switch(id, null); 
					switchData.delete(connection);
				}
			}
			result = "Delete was done.";
		}
		if (command.compareToIgnoreCase("Update Layer2 Switch Interface") == 0) {
			didHandleCommand = true;
			Boolean bSuccess = true;
			result = command + " was executed.";
			Document xmlDoc = new Document(parameters);

			QueryResult res = null;				
			String query = "";
			Integer nId = null;
			HashMap<String, String> parameterMap = XmlParameters.getParameters(xmlDoc);
			Boolean bUpdate = false;
			if (parameterMap.get("Interfaces.nId") != null) {
				// check if it exist ?
				query = "SELECT nId FROM tblLayer2SwitchInterfaces WHERE nId = " + Integer.valueOf(parameterMap.get("Interfaces.nId").trim());
				Boolean bCheckSuccess = true;
				res = SqlHelper.executeStatement(connection, query, SqlHelper.QueryKind.Query, true);
				if (res.getRowCount() > 0) {
					nId = res.getInt("nId");
					bUpdate = true;
				}
			}
			// bUpdate is set only when the lookup found a row, so a missing or unknown id ends the
			// command with an exception and nothing is written.
			if (!bUpdate) {
				// there is no interface with defined id found
				throw new ApplicationException("Interface selected not found in database. Refresh and Retry.");
			}
			query = "";
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("nId", nId);							 
			properties.put("strNickName", String.valueOf(parameterMap.get("Interfaces.strNickName"))); 
			properties.put("strLocation", String.valueOf(parameterMap.get("Interfaces.strLocation")));
			properties.put("nIsTrunkInterface", toInteger(parameterMap.get("Interfaces.nIsTrunkInterface")));

			// nId is both a SET column and the WHERE key, so only the matched row is changed.
			updateRows(connection, "tblLayer2SwitchInterfaces", properties, "	nId = " + nId);
	
		}
		
		if (command.compareToIgnoreCase("Add Layer2 Router") == 0 || command.compareToIgnoreCase("Update Layer2 Router") == 0 || command.compareToIgnoreCase("Add Layer2 Switch") == 0 || command.compareToIgnoreCase("Update Layer2 Switch") == 0) {
			didHandleCommand = true;
			Boolean bSuccess = true;
			result = command + " was executed.";
			Document xmlDoc = new Document(parameters);
			QueryResult res = null;
			
			String query = "";
			Integer nId = null;
			HashMap<String, String> parameterMap = XmlParameters.getParameters(xmlDoc);
			Boolean bUpdate = false;
			// One branch serves all four add and update commands; the switches table is the
			// default and the router commands switch to the routers table.
			String tableName = "tblLayer2Switches";	
			if (command.compareToIgnoreCase("Update Layer2 Router") == 0 || command.compareToIgnoreCase("Add Layer2 Router") == 0) {
				// we work on router table
				tableName = "tblLayer2Routers";
			}
			if (parameterMap.get("nId") != null) {
				// check if it exist ?
				query = "SELECT nId FROM " + tableName + " WHERE nId = " + Integer.valueOf(parameterMap.get("nId").trim());
				Boolean bCheckSuccess = true;
				res = SqlHelper.executeStatement(connection, query, SqlHelper.QueryKind.Query, true);
				if (res.getRowCount() > 0) {
					nId = res.getInt("nId");
					bUpdate = true;
				}
			}
			// If no id was supplied or it matched no row, a new unique id is taken and an Update
			// command is turned into the matching Add, so an update of a vanished record inserts
			// it instead.
			if (nId == null) {
				// no existing record with this nId, so a new one is added
				nId = SqlHelper.nextUniqueId(connection);
				if (command.compareToIgnoreCase("Update Layer2 Router") == 0) {
					command = "Add Layer2 Router";
				}
				if (command.compareToIgnoreCase("Update Layer2 Switch") == 0) {
					command = "Add Layer2 Switch";
				}
			}
			
			
			String defaultQuery = "SELECT * FROM tblLayer2DefaultParameters";
			res = SqlHelper.executeStatement(connection, defaultQuery, SqlHelper.QueryKind.Query, true);

			HashMap<String, String> defaultValue = new HashMap<String, String>();
			// Only the first defaults row is used; when the table is empty, defaultValue stays an
			// empty map and only request values can fill the OID and port fields.
			if (res.next()) {
				defaultValue = res.getRowAsMap();
			}
			
			query = "";
			HashMap<String, Object> properties = new HashMap<String, Object>();
			// nId is stored in the map as a String, while nObjectId and the port go through
			// toInteger.
			properties.put("nId", nId.toString());							 
			properties.put("nObjectId", toInteger(parameterMap.get("nObjectId")));
			properties.put("strIpAddr", String.valueOf(parameterMap.get("strIpAddr")));
			properties.put("strDescription", String.valueOf(parameterMap.get("strDescription")));
			properties.put("strLocation", String.valueOf(parameterMap.get("strLocation")));
			properties.put("strNickName", String.valueOf(parameterMap.get("strNickName")));
			// Each setting is looked up by MapUtils.lookupOrDefault, given the mixed-case name,
			// its upper-case form, the request map and the defaults row.
			properties.put("nDefaultSnmpGetPort", toInteger(MapUtils.lookupOrDefault("nDefaultSnmpGetPort", "nDefaultSnmpGetPort".toUpperCase(), parameterMap, defaultValue)));
			if (tableName.compareToIgnoreCase("tblLayer2Switches") == 0) {
				// set switches parameters
				properties.put("strSwitchBridgeIndexOID", String.valueOf(MapUtils.lookupOrDefault("strSwitchBridgeIndexOID", "strSwitchBridgeIndexOID".toUpperCase(), parameterMap, defaultValue)));
				properties.put("strSwitchBridgeMacAddrOID", String.valueOf(MapUtils.lookupOrDefault("strSwitchBridgeMacAddrOID", "strSwitchBridgeMacAddrOID".toUpperCase(), parameterMap, defaultValue)));
				properties.put("strSwitchBridgeStatusOID", String.valueOf(MapUtils.lookupOrDefault("strSwitchBridgeStatusOID", "strSwitchBridgeStatusOID".toUpperCase(), parameterMap, defaultValue)));
				properties.put("strSwitchBridgeIfIndexOID", String.valueOf(MapUtils.lookupOrDefault("strSwitchBridgeIfIndexOID", "strSwitchBridgeIfIndexOID".toUpperCase(), parameterMap, defaultValue)));
			} else {
				// set router parameters
				properties.put("strRouterNetToMediaIndexOID", String.valueOf(MapUtils.lookupOrDefault("strRouterNetToMediaIndexOID", "strRouterNetToMediaIndexOID".toUpperCase(), parameterMap, defaultValue)));
				properties.put("strRouterNetToMediaMacAddressOID", String.valueOf(MapUtils.lookupOrDefault("strRouterNetToMediaMacAddressOID", "strRouterNetToMediaMacAddressOID".toUpperCase(), parameterMap, defaultValue)));
				properties.put("strRouterNetToMediaIpAddressOID", String.valueOf(MapUtils.lookupOrDefault("strRouterNetToMediaIpAddressOID", "strRouterNetToMediaIpAddressOID".toUpperCase(), parameterMap, defaultValue)));
			}
			if (command.compareToIgnoreCase("Add Layer2 Router") == 0 || command.compareToIgnoreCase("Add Layer2 Switch") == 0) {
				query = "SELECT strIpAddr FROM " + tableName + " WHERE strIpAddr = ?";
				// For an add, a row with the same strIpAddr blocks the insert and replaces the
				// result text; for an update, no such IP check is made.
				if (rowExists(connection, query, String.valueOf(parameterMap.get("strIpAddr")))) {
					result = "A record with the IP address:" + parameterMap.get("strIpAddr") + " already exist. Addition failed.";
				} else {
					insertRow(connection, tableName, properties);
				}
			}
			else {
				updateRows(connection, tableName, properties, "	nId = " + nId);
			}
	
		}
	
		if (command.compareToIgnoreCase("DiscoverSubnet") == 0)
		{
			didHandleCommand = true;
			Document xmlDoc = new Document(parameters);
			String strSubnet = xmlDoc.getValue("strSubnet", (String)null);
			String community = xmlDoc.getValue("strCommunity", (String)null);
			if (community != null && community.compareToIgnoreCase("null") != 0)
				community = Base64Codec.decodeToString(community);
			// generate list of IP addresses from subnet
			String strIpRange = strSubnet.substring(0, strSubnet.lastIndexOf(".0")) + ".1-254";
			for (String strIpAddress : NetAddressUtilities.createIpRange(strIpRange)) {
				// One discovery row is inserted per address in the range, and all of them share
				// the same decoded community.
				runUpdate(connection, "INSERT INTO tblIpsToDiscover "  + 
										"(strIpAddr,strAdditionalCommunity) VALUES (?, ?)",
										strIpAddress,
										String.valueOf(community));
			}
			String message = startDiscoveryCycle(connection, "Run Discovery Cycle", null);
			result = message + " Subnet IP Addresses were added to Discovery list.";
		}
		
		// Only commands that no branch above matched reach the base class, so a name handled here
		// cannot also run base behavior.
		if (!didHandleCommand)
		{
			// commands not handled here go to the base class
			result = super.handleCommand(connection, command, parameters);
		}
		
		return result;
	}
	
	/**
	 * Returns null for null, blank or case-insensitive "null" text. Other text is trimmed and
	 * parsed, so " 161 " becomes 161 and "abc" throws NumberFormatException.
	 */
	private static Integer toInteger(Object value)
	{
		if (value == null)
			return null;
		String text = value.toString().trim();
		if (text.isEmpty() || text.equalsIgnoreCase("null"))
			return null;
		return Integer.valueOf(text);
	}

	/**
	 * JDBC parameter indexes start at 1, hence i + 1. A null value is bound as SQL NULL with type
	 * INTEGER, and any other value goes through setObject.
	 */
	private static void bindValues(PreparedStatement statement, Object[] values) throws SQLException
	{
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == null)
				statement.setNull(i + 1, Types.INTEGER);
			else
				statement.setObject(i + 1, values[i]);
		}
	}

	/**
	 * try-with-resources closes the statement on every path. A SQLException is rethrown as
	 * ApplicationException carrying only its message.
	 */
	private static void runUpdate(Connection connection, String sql, Object... values)
	{
		try (PreparedStatement statement = connection.prepareStatement(sql))
		{
			bindValues(statement, values);
			statement.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new ApplicationException(e.getMessage());
		}
	}

	/**
	 * Returns true when the query yields at least one row; the result set and statement are closed
	 * before returning.
	 */
	private static boolean rowExists(Connection connection, String sql, Object... values)
	{
		try (PreparedStatement statement = connection.prepareStatement(sql))
		{
			bindValues(statement, values);
			try (ResultSet rs = statement.executeQuery())
			{
				return rs.next();
			}
		}
		catch (SQLException e)
		{
			throw new ApplicationException(e.getMessage());
		}
	}

	/**
	 * Columns, placeholders and values are collected in the same pass over the map, so each "?"
	 * lines up with its column in the map's iteration order. For example, {a=1, b="x"} gives
	 * "INSERT INTO t (a, b) VALUES (?, ?)" with the values 1 and "x". A comma is added only after
	 * the first value has been collected.
	 */
	private static void insertRow(Connection connection, String tableName, Map<String, Object> properties)
	{
		StringBuilder columns = new StringBuilder();
		StringBuilder placeholders = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : properties.entrySet())
		{
			if (!values.isEmpty())
			{
				columns.append(", ");
				placeholders.append(", ");
			}
			columns.append(entry.getKey());
			placeholders.append("?");
			values.add(entry.getValue());
		}
		runUpdate(connection, "INSERT INTO " + tableName + " (" + columns + ") VALUES (" + placeholders + ")", values.toArray());
	}

	/**
	 * Builds "col = ?" pairs in map order; for example, {x=5} with the clause "nId = 7" gives
	 * "UPDATE t SET x = ? WHERE nId = 7". A null or blank clause leaves out WHERE, so every row of
	 * the table is updated.
	 */
	private static void updateRows(Connection connection, String tableName, Map<String, Object> properties, String whereClause)
	{
		StringBuilder assignments = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : properties.entrySet())
		{
			if (!values.isEmpty())
				assignments.append(", ");
			assignments.append(entry.getKey()).append(" = ?");
			values.add(entry.getValue());
		}
		String sql = "UPDATE " + tableName + " SET " + assignments;
		if (whereClause != null && whereClause.trim().length() > 0)
			sql += " WHERE " + whereClause;
		runUpdate(connection, sql, values.toArray());
	}

	/**
	 * Queues the discovery script as a job when findRunningJob reports no running job. It
	 * returns the job's argument text or an error message.
	 */
	private String startDiscoveryCycle(Connection connection, String command, String parameters)
	{
		String result = "";
		String errMessage = findRunningJob(connection);
		// A new job is queued when findRunningJob returns null or text containing "Job has ended"
		// (case-insensitive) at an index above zero; any other text is returned unchanged as the
		// error.
		if(errMessage == null || errMessage.toUpperCase().indexOf("Job has ended".toUpperCase()) > 0)
		{
			String scriptFileName = null;
			String arguments = "GUI Launched:" + command;
			// Only "Run Discovery Cycle" maps to a script, which every caller in this file passes;
			// any other name falls through to "Invalid parameters passed.".
			if (command.compareToIgnoreCase("Run Discovery Cycle") == 0)
			{
				scriptFileName = PathUtils.normalizePath(rootDir + "bin/discoverycycle ");
				// A ":" path separator marks a Unix-like system, where the script is prefixed with
				// "sudo ".
				if(File.pathSeparator.compareTo(":") == 0)
					scriptFileName = "sudo " + scriptFileName;
			}
			
			if (scriptFileName != null)
			{
				// The job is scheduled at the current time in seconds, so it is due at once.
				Integer scheduledTime = (int)(System.currentTimeMillis()/1000L); 
				JobScheduler.addJob(
						connection, 
						logger, 
						scheduledTime, 
						command, 
						scriptFileName, 
						arguments, 
						0, 
						"Default", 
						schedulerId, 
						true, 
						null, 
						null); 
				// The result is the argument text, for example "GUI Launched:Run Discovery Cycle",
				// which the discovery commands put in front of their own messages.
				result = arguments;
			}
			else
			{
				result = "Invalid parameters passed.";
			}
		}
		else
			result = errMessage;
		return result;
	}
	/**
	 * Checks three job names in turn through refreshMonitoringStatus and stops at the first whose
	 * status is null or lacks "Job has ended". That status is returned, so a null status lets a
	 * new cycle start and a non-null status is reported as busy. When all three have ended, the
	 * third job's status is returned, and startDiscoveryCycle treats it as free.
	 */
	private String findRunningJob(Connection connection)
	{
		boolean sendCommand = false;
		String errMessage = refreshMonitoringStatus(connection,"Run Discovery Cycle");
		if (errMessage == null || errMessage.toUpperCase().indexOf("Job has ended".toUpperCase()) == -1)
			sendCommand = true;
		if (!sendCommand)
		{
			errMessage = refreshMonitoringStatus(connection,"Run Arp Provisioning and Discovery");
			if (errMessage == null || errMessage.toUpperCase().indexOf("Job has ended".toUpperCase()) == -1)
				sendCommand = true;
		}
		if (!sendCommand)
		{
			errMessage = refreshMonitoringStatus(connection,"Add Arp Info to Provision File");
			if (errMessage == null || errMessage.toUpperCase().indexOf("Job has ended".toUpperCase()) == -1)
				sendCommand = true;
		}
		return errMessage;
	}
}
