/*
 * Runs one discovery pass. loadConfig starts the NetworkDiscovery context and reads the license,
 * server, event-log, view-refresh and include-list settings, so it must precede runDiscovery.
 * runDiscovery first takes queued IPs from tblIpsToDiscover, or else every known address in
 * tblObject, and hands each one to processNode and discoverNode. Those methods apply the include
 * list and license count, then export the node's freshly updated rows through discovery rules and
 * refresh their names. Views named in the refreshed-views file are regenerated by HTTP requests to
 * the server during and after the pass.
 */
package com.rj.checkit.discovery.network;

import com.prisator.EventLogEntry;
import com.prisator.ExceptionFormatter;
import com.prisator.NetAddressUtilities;
import com.prisator.StringUtils;
import com.rj.common.CommonApiJni;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.SqlHelper.QueryKind;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.app.common.swing.SwingHTTPUtilities;
import com.garvetor.discovery.DiscoveryItem;
import com.garvetor.discovery.DiscoveryRules;

import lombok.SneakyThrows;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class Network 
{

	public com.rj.networkdiscovery.NetworkDiscovery context = null;
	/**
	 * Maps a view name to its trigger text. runDiscovery looks for the substrings OnUserNode and
	 * OnNewNode in it.
	 */
	HashMap<String,String> refreshedViews = new HashMap<String,String>();
	public ArrayList<String> includeIps = null;
	
	String serverUrl =null;
	String servletPath = null;
	/**
	 * A value of -1 means no limit; otherwise discoverNode compares it with nodeCount.
	 */
	Integer nodeLicenseLimit = 0;
	/**
	 * Starts as the count of Node rows at load and grows by one for each node discovered within
	 * the limit.
	 */
	Integer nodeCount = 0;
	String eventlogIpAddress;
	Integer eventlogPort;
	/**
	 * The socket and packet exist only when both the event-log address and port are configured.
	 * The packet's one-byte buffer is replaced for each message.
	 */
	DatagramSocket eventlogSocket ;
	DatagramPacket eventlogPacket;
	
	public Network()
	{
		context = new com.rj.networkdiscovery.NetworkDiscovery();	
	}
	
	@SneakyThrows
	public void loadConfig(String configFilename)
	{
		context.start(configFilename,null);
		// Get the license info and count the nodes..
 		nodeLicenseLimit = CommonApiJni.CommonGetCounter(context.rootDir + "/conf/" + context.productName, "3");
		nodeCount = SqlHelper.countRows(context.dbConnection, "tblObject", "strType = 'Node'");
		
		serverUrl = context.config.getValue("ServerURL", (String)null);
		servletPath = context.config.getValue("ServletPath", (String)null);

		 eventlogIpAddress = context.config.getValue("LoggerEventlogIpAddress", (String)null);
		 eventlogPort = context.config.getInt("LoggerEventlogPort", (Integer)null);
		if ((eventlogIpAddress != null) && (eventlogPort != null))
		{
			  InetAddress add = InetAddress.getByName(eventlogIpAddress);
			  InetSocketAddress address = new InetSocketAddress(add, eventlogPort);
			  eventlogSocket = new  DatagramSocket();
			  byte[] data = new byte[1];
			  eventlogPacket = new DatagramPacket(data, 0, 1, address);
		}
		

		
		String discoveryRefreshedViewsFile = context.config.getValue("DiscoveryRefreshedViewsFile", (String)null);
		if (discoveryRefreshedViewsFile != null)
		{
				List<String> viewNames = java.util.Arrays.asList(FileTools.readTrimmedLines(discoveryRefreshedViewsFile));
				for (String viewName: viewNames)
				{
					// Blank lines and lines starting with # are ignored. A line such as
					// Main,OnNewNode maps Main to OnNewNode, and a line without a comma is
					// dropped.
					if ((viewName != null) && (viewName.length() > 0) && (viewName.substring(0,1).compareTo("#")!=0))
					{
						String[] elements = StringUtils.split(viewName, ",", 2);
						if (elements.length ==2)
						{
							refreshedViews.put(elements[0], elements[1]);
						}
					}
				}
		}
	
		includeIps = loadIncludeIpList();

		// Delete interfaces with no ip address.
		String deleteBlankIpInterface = "DELETE FROM tblObject WHERE strType = 'Interface' AND strIpAddr IS NULL";
		// Interface rows without an address are removed before discovery starts.
		SqlHelper.executeQuery(this.context.dbConnection, deleteBlankIpInterface,QueryKind.NonQuery);
	}
	
	public void runDiscovery()
	{
		Boolean busy = false;
		Integer newNodeCount = 0;
		Integer now = (int) (System.currentTimeMillis() / 1000);
		HashMap<String, Integer> nodeIds = new HashMap<String, Integer>();
		// Run discovery on the addresses on the tblIpsToDiscover table.
		HashMap<String,String> ipsToDiscover = loadIpsToDiscover();
		
		// Known addresses, checked when no ips are queued for discovery.
		HashMap<String,String> addressesToCheck = new HashMap<String,String>();
		HashMap<String,Integer>smartDeleteNodeIDs = new HashMap<String, Integer>();

		
		// Known addresses are loaded only when nothing is queued, so a queued run checks just the
		// queued IPs and whatever addresses their discovery adds.
		if(ipsToDiscover.size() ==0)
		{
			addressesToCheck = loadAddressesToDiscover();
		}

		// Repeats until both the queued IPs and the pending addresses are used up. Both maps can
		// grow while nodes are processed.
		while((addressesToCheck.size() > 0) || (ipsToDiscover.size() > 0))
		{
			if (ipsToDiscover.size() > 0)
			{
				String[] temp = new String[0];
				// Takes a snapshot of the keys, because each entry is removed from the map inside
				// the loop.
				String[] keys = ipsToDiscover.keySet().toArray(temp);
				
				for (String ip: keys)
				{
					String community = ipsToDiscover.get(ip);
					
					NodeDiscovery node = new NodeDiscovery(ip, this, "Node");
					ipsToDiscover.remove(ip);
					processNode(node,community,now,nodeIds,addressesToCheck,smartDeleteNodeIDs,null);
					
					 // After each queued node, OnUserNode views always refresh. OnNewNode views
					 // refresh only once newNodeCount reaches 10, and that counter rises only in
					 // the address loop below.
					 for( String viewName: refreshedViews.keySet())
					 {
						// Refresh the view whenever a node is discovered by the user.						
						if((refreshedViews.get(viewName)!=null) && (refreshedViews.get(viewName).indexOf("OnUserNode")>-1))
						{
							generateView(viewName);
							newNodeCount = 0;
							context.updateLastDiscoveryTime();	
						}
						// Refresh the view after 10 new nodes.						
						if((refreshedViews.get(viewName)!=null) && (refreshedViews.get(viewName).indexOf("OnNewNode")>-1) &&(newNodeCount >=(10)))
						{
							generateView(viewName);
							newNodeCount = 0;	
							context.updateLastDiscoveryTime();	
						}
					}
					
				}
				
			

			}
			// run discovery on the addresses for the nodes.
			Boolean forceRefresh = false;
			
			// Takes one address per step, the first key in the map's own order. processNode may
			// add further addresses to the same map.
			while((addressesToCheck.size() > 0) && (!forceRefresh) )
			{

				String[] tempA = new String[0];
				String[] keysA = addressesToCheck.keySet().toArray(tempA);
				String ipToCheck = keysA[0];
				String community = addressesToCheck.get(ipToCheck);
				
				NodeDiscovery nodeA = new NodeDiscovery(ipToCheck, this, "Node");
				addressesToCheck.remove(ipToCheck);
				Boolean added = processNode(nodeA,community,now,nodeIds,addressesToCheck,smartDeleteNodeIDs,null);
				if (added)
				{
					newNodeCount = newNodeCount + 1;
					// refresh the views for new nodes.
					for( String viewName: refreshedViews.keySet())
					{
						// Refresh the view after 10 new nodes.						
						if((refreshedViews.get(viewName)!=null) && (refreshedViews.get(viewName).indexOf("OnNewNode")>-1) &&(newNodeCount >=(10)))
						{
							generateView(viewName);
							context.updateLastDiscoveryTime();	
							newNodeCount = 0;
						}
					}
			
				}
				
				// Check on any new node IPs that were added.
				ipsToDiscover.putAll(loadIpsToDiscover());

				
			}
			
			// Queued IPs picked up during the address loop keep the outer loop running, so they
			// are handled on its next pass.
			if (ipsToDiscover.size() > 0)
			{
				forceRefresh = true;
			}			

		}
		
		// Update the items per the discovery items files.
		loadItemsToProcess();
		
		// Regenerate the views based on the discovery file changes.
		for( String viewName: refreshedViews.keySet())
		{
			// Every configured view is regenerated at the end, whatever its trigger.
			generateView(viewName);
		}
		context.updateLastDiscoveryTime();	

		return;
	}
	
	@SneakyThrows
	public Boolean processNode(NodeDiscovery node, String community,Integer now, HashMap<String,Integer> nodeIds,HashMap<String,String> addressesToCheck,HashMap<String, Integer> smartDeleteNodeIDs,Integer parentNodeObjectId)
	{

		// Check for termination.
		if(CommonApiJni.CommonPrepareCommandForExecute()==0)
		{
			// Returning false makes the caller treat the node as not added.
			return false;
		}
		return discoverNode(node,community,now,nodeIds,addressesToCheck,smartDeleteNodeIDs,parentNodeObjectId);
	}

	@SneakyThrows
	Boolean discoverNode(NodeDiscovery node, String community,Integer now, HashMap<String,Integer> nodeIds,HashMap<String,String> addressesToCheck,HashMap<String, Integer> smartDeleteNodeIDs,Integer parentNodeObjectId)
	{
		Boolean discovered = false;
		
		// Don't discover Ips not included.
		if (( node.ipAddress.compareToIgnoreCase("127.0.0.1")==0) || (isIpIncluded(includeIps, node.ipAddress) == true))
		{
			discovered = node.discover(now,addressesToCheck,nodeIds,community,parentNodeObjectId,smartDeleteNodeIDs);
			Boolean loadSettings = true;
	
			if (discovered)
			{
				// Check the node licenses.
				if ((nodeLicenseLimit != -1) && (nodeLicenseLimit <= nodeCount))
				{
					// Check the limit for the nodes that are found.
					loadSettings = false;
					String p = "Error::Nodes license limits:" + nodeLicenseLimit + " was reached. Node:" + node.ipAddress + " was deleted.";
					context.logger.severe(p);
					
			
					
					
					EventLogEntry entry = new EventLogEntry("DiscoverNode","ERROR","NetworkDiscovery","NetworkDiscovery","",node.ipAddress,node.ipAddress,"","SEVERE","",p);
					String logMessage = entry.toCsvLine();
					// The CSV line is sent as a single UDP datagram to the configured event-log
					// target.
					byte[] data = logMessage.getBytes();             
					// The event log target is optional.
					if (eventlogPacket != null)
					{
						eventlogPacket.setData(data, 0, data.length);
						eventlogSocket.send(eventlogPacket);
					}
				
						
					node.delete();

				}
				else
				{
					nodeCount = nodeCount + 1;
					
				}
			}
			// Runs for any node holding an objectId, even when discover returned false. Only the
			// license branch turns it off.
			if((loadSettings)&&(node.objectId !=null))
			{	
				// Stores the node's snmpVersion in nSnmpGetPortId of each direct child.
				String query = "UPDATE tblObject SET nSnmpGetPortId = " + node.snmpVersion + " WHERE nParentObjectId = " + node.objectId;
				SqlHelper.executeQuery(context.dbConnection, query,QueryKind.NonQuery);
				
				// Export comes before the name updates, and each export selects only rows stamped
				// at or after now, that is, rows touched in this pass.
				exportObjectXml("Node", node.objectId  ,now );	
				exportObjectXml("Interface", node.objectId  ,now );	
				exportObjectXml("Address", node.objectId  ,now );	
				

				updateChildren( context.dbConnection,"Node",node.objectId,now); 
				updateChildren( context.dbConnection,"Interface",node.objectId,now); 
				updateChildren( context.dbConnection,"Address",node.objectId,now); 
			}
				
		}
		return discovered;
	}	
	
	public void generateView( String strViewName )
	{
		context.logger.info("Network::generateView::generating view for:" + strViewName);

		String strBody =  "<Root>" +
				"\t<strCommand>GenerateViewByName</strCommand>" +
				"\t<strData>" + 	strViewName + "</strData>" +
				"</Root>" ;
				
		
		// Posts a GenerateViewByName command for the view to serverUrl followed by servletPath.
		SwingHTTPUtilities.sendRequestToUrl(serverUrl + servletPath,
			"svc_account", "PASSWORD_PLACEHOLDER", strBody, context.logger, false);
		return;
	}
		

	public void loadItemsToProcess()
	{
		// The file is optional. Each line that is not a comment has the form outputFilename,query
		// and is passed to runDiscoveryItem.
		File itemsListFile = new File(PathUtils.normalizePath(context.rootDir + "/conf/discoveryitems2process.txt"));	
		if(itemsListFile.exists()== true)
		{
			List<String> ipItems = java.util.Arrays.asList(FileTools.readTrimmedLines(itemsListFile.getAbsolutePath()));
			for (String ipItem: ipItems)
			{
				if ((ipItem != null) && (ipItem.length() > 0) && (ipItem.substring(0,1).compareToIgnoreCase("#")!=0))
				{
					String[] items = StringUtils.split(ipItem, ",", 2);
					if (items.length ==2)
					{
						runDiscoveryItem(items[0], items[1] );
					}
				}
			}
			
		}
		return;
	}
	
	public void updateChildren(Connection c, String type, Integer parentObjectId, Integer updateTime)
	{
		String query = null;
		Integer objectId = null;

		
		// A null parent does nothing. For Node the parent's own name is refreshed; for Interface
		// and Address only children stamped at or after updateTime are renamed.
		if (parentObjectId != null)
		{
			if ( type.compareToIgnoreCase("Node")== 0 )
			{
				NodeDiscovery.updateNodeName(c,  parentObjectId) ;
			}
			
			if (( type.compareToIgnoreCase("Interface")==0 ) || (type.compareToIgnoreCase("Address")==0))
			{
				query = "SELECT nObjectId FROM tblObject WHERE strType = '" + type + "' AND " +
						"nParentObjectId = " + parentObjectId + " AND nUpdateTime >= " + updateTime.toString();
				QueryResult qr = SqlHelper.executeQuery(c,query,QueryKind.Query);
				while (qr.next())
				{
					objectId = qr.getInt("nObjectId");
					
					if ( type.compareToIgnoreCase("Interface")== 0)
					{
						Interface.updateName(c, objectId) ;
					}
					if ( type.compareToIgnoreCase("Address")== 0)
					{
						AddressEntry.updateName(c, objectId) ;
					}
				}
			}
		}
	}

	
	
	
	/**
	 * Same renaming as updateChildren, but across all objects of the type stamped at or after
	 * updateTime.
	 */
	public void updateByType(Connection c, String type, Integer updateTime)
	{
		String query = null;
		Integer objectId = null;
		
		query = "SELECT nObjectId FROM tblObject WHERE strType = '" + type + "' AND nUpdateTime >= " + updateTime.toString();
		
		QueryResult qr = SqlHelper.executeQuery(c,query,QueryKind.Query);
		while (qr.next())
		{
			objectId = qr.getInt("nObjectId");
			
			if ( type.compareToIgnoreCase("Node")== 0 )
			{
				NodeDiscovery.updateNodeName(c,  objectId) ;
			}
			if ( type.compareToIgnoreCase("Interface")== 0)
			{
				Interface.updateName(c, objectId) ;
			}
			if ( type.compareToIgnoreCase("Address")== 0)
			{
				AddressEntry.updateName(c, objectId) ;
			}
		}
	}


	public void exportTypeXml(String type, Integer updateTime)
	{
		String query = null;
		// The output name doubles as the key of the discovery item, for example Node.xml for type
		// Node.
		String outputFilename = type + ".xml";

		query = "SELECT * FROM tblObject WHERE strType = '" + type + "' AND nUpdateTime >= " + updateTime.toString();
				runDiscoveryItem(outputFilename,query);
	}

	public void exportObjectXml(String type, Integer parentObjectId, Integer updateTime)
	{
		String query = null;
		String outputFilename = type + ".xml";

		// Node selects the object itself, while Interface and Address select its children. Any
		// other type leaves the query null.
		if (type.compareToIgnoreCase("Node")==0 )
		{
			query = "SELECT * FROM tblObject WHERE strType = '" + type + "' AND nObjectId = " + parentObjectId + " AND nUpdateTime >= " + updateTime.toString();
		}
		if ((type.compareToIgnoreCase("Interface")==0 )|| (type.compareToIgnoreCase("Address")==0))
		{
			query = "SELECT * FROM tblObject WHERE strType = '" + type + "' AND nParentObjectId = " + parentObjectId + " AND nUpdateTime >= " + updateTime.toString();
		}		
		runDiscoveryItem(outputFilename,query);
	}

	
	public void runDiscoveryItem(String outputFilename, String query)
	{	
		// Rules are rebuilt and initialised on each call. Every result row goes to the item as a
		// map, and a missing item logs one error per row, so nothing is logged when no row
		// matches.
		DiscoveryRules rules = new  DiscoveryRules(context.rootDir,context.configName,context.dbConnection,context.driverManagerName,context.discoveryRulesDir,outputFilename,context.logger);
		rules.initialize();
		DiscoveryItem item = rules.items.get(outputFilename);
		
		QueryResult qr = SqlHelper.executeQuery(context.dbConnection,query,QueryKind.Query);
		while (qr.next())
		{
			if (item != null)
			{
				item.discover(qr.getRowAsMap(),null);
			}
			else
			{
				context.logger.severe("Error::Discovery Item:" + outputFilename + " not found.");
			
			}
				
		}
		
	}
	
	public HashMap<String, String> loadIpsToDiscover()
	{
		HashMap<String,String> ipsToCheck = new HashMap<String,String>();
		
		String query = "SELECT strIpAddr,strAdditionalCommunity from tblIpsToDiscover";
		
		QueryResult qr = SqlHelper.executeQuery(this.context.dbConnection,query,QueryKind.Query);
		if (qr.getRowCount() > 0 )
		{
			while (qr.next())
			{
				String ip = qr.getString("strIpAddr");
				String additionalCommunity = qr.getString("strAdditionalCommunity");
				ipsToCheck.put(ip,additionalCommunity );
				
				// Force a discovery of the address even if it has not expired.
				String updateQuery = "UPDATE tblObject SET nUpdateTime = null \tWHERE strType = 'Address' AND strIpAddr = '" + DiscoveryStore.escapeSql(ip) + "' ";
				SqlHelper.executeQuery(this.context.dbConnection,updateQuery,QueryKind.NonQuery);
			}
			
			// The queue table is emptied once it has been read, so each queued IP is returned
			// once. Duplicate IPs collapse to one map key, and the last community read wins.
			query = "DELETE FROM tblIpsToDiscover";
			SqlHelper.executeQuery(this.context.dbConnection,query,QueryKind.NonQuery);
		}
		
		return ipsToCheck;
	}
	
	public HashMap<String,String> loadAddressesToDiscover()
	{
		HashMap<String,String> addressesToDiscover = new HashMap<String,String>();

		// Get all known addresses.
		String query = "SELECT strIpAddr from tblObject WHERE strType = 'Address'";
		QueryResult qr = SqlHelper.executeQuery(this.context.dbConnection,query,QueryKind.Query);
		while (qr.next())
		{
			String ip = qr.getString("strIpAddr");
			// Skips null, empty and blank values and the literal text null. Every entry's
			// community is null.
			if ((ip != null) && (ip.length() >0) && (ip.compareToIgnoreCase("null")!=0) && (!StringUtils.isBlank(ip)))
			{
				addressesToDiscover.put(ip,null);
			}
			
		}
		
		// Fall back to the local ip address
		if (addressesToDiscover.size() ==0 )
		{
			// With no known addresses, discovery starts from loopback, which discoverNode always
			// allows.
			addressesToDiscover.put("127.0.0.1",null);
		}
		
		return addressesToDiscover;
	}
	
	public static void main(String[] arguments) 
	{
        if (arguments.length < 1 )
        {
        	// Without a config file argument, only the usage text is printed.
        	System.out.println("Format:DiscovertomcatNetwork  Config.xml  ");
        }
		else
		{
			Logger logger = Logger.getLogger("NetworkDiscovery.log");
			String configFilename;
			
			try
			{
				// Specify the name of the config file.
				configFilename = arguments[0];

				Network discovery= new Network();
				discovery.loadConfig(configFilename);
				// From here on the context's logger replaces the default one, so later messages
				// and errors go to the configured log.
				logger = discovery.context.logger;

				discovery.runDiscovery();

				logger = discovery.context.logger;

				logger.info("checkit.network.discovery:: completed successfully");
				
			}
			
			catch (Throwable e)
			{
				// Any failure, including checked exceptions rethrown through SneakyThrows, ends
				// the run and is logged as a trace.
				ExceptionFormatter.logTrace(e,logger);
			}
			

		}
		
	}


	
	public ArrayList<String> loadIncludeIpList()
	{
		ArrayList<String> includeIps = new ArrayList<String>();

		// Reads conf/DiscoveryIncludeIpList.txt under the root directory. Lines starting with #
		// are ignored.
		String ipListFile = PathUtils.normalizePath(context.rootDir + "/conf/DiscoveryIncludeIpList.txt");
			List<String> ipList = java.util.Arrays.asList(FileTools.readTrimmedLines(ipListFile));
			for (String ipline: ipList)
			{
				if (( ipline != null) && (!StringUtils.isBlank(ipline)) && (ipline.length() > 0) && (ipline.substring(0,1).compareToIgnoreCase("#")!=0))
				{
					// Tokens are split on spaces and commas, and only those that isValidIpRange
					// accepts are kept.
					String[] items = StringUtils.tokenize(ipline, " ,");
					for (String item: items)
					{
						if ((item != null) && (item.length() >0) && (!StringUtils.isBlank(item)))
						{
							if (NetAddressUtilities.isValidIpRange(item))
							{
								includeIps.add(item);
							}
						}
					}
				}
			}
		
		
		
		return includeIps;
	}
	
	public Boolean isIpIncluded(ArrayList<String> includeIps, String ipAddressToCheck)
	{
		Boolean included = false;
		Boolean isRangeValid = true;;
		
		// An address that is not valid is never included.
		if (NetAddressUtilities.isValidIpAddress(ipAddressToCheck))
		{
			// Exclude addresses starting with 0 or ending in 0 or 255.
			String[] ipElements = StringUtils.tokenize(ipAddressToCheck, ".");
		
			if ((ipElements[0].compareToIgnoreCase("0")==0) || (ipElements[3].compareToIgnoreCase("0")==0) || (ipElements[3].compareToIgnoreCase("255")==0))
			{
				included = false;
				isRangeValid = false;
			}
				
			if (isRangeValid)
			{
				if ((includeIps == null) || (includeIps.size() == 0) )
				{
					included = true;
					// An empty include list allows every address.
					return included;
				}

				if (isRangeValid)
				{
					// Tests the address against each range until one matches. Once included is
					// true, later ranges are no longer tested.
					for (String ipInclude:includeIps)
					{
						if (included == false)
						{
							included = (NetAddressUtilities.isIpInMask(ipAddressToCheck, ipInclude));
						}
					}
				}
			}
		}
		
		return included;
	}
	

	
}
