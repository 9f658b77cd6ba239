/*
 * Discovers one network node from an IP address and keeps its rows in tblObject in step with what
 * the node reports. discover drives the pass. It calls loadFromDatabase to restore objectId,
 * interfaces, addresses and SNMP settings, then probeSnmp over candidate addresses and
 * communities. If SNMP answers, it runs the interface and address syncs, the duplicate-node
 * cleanup, and the route, ARP and subnet collection through the SNMPHandler that probeSnmp opened.
 * Otherwise a loopback node is read from the local network interfaces, and any other node is
 * expired or stored as a placeholder record. Collected addresses go into the caller's visited,
 * subnets and multiHomedAddresses maps, which persist across nodes.
 */
package com.rj.checkit.discovery.network;

import com.prisator.ExceptionFormatter;
import com.prisator.ListUtils;
import com.prisator.NetAddressUtilities;
import com.prisator.StringUtils;
import com.prisator.TimeUtils;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.TableDefinition;
import com.rj.common.snmp.SNMPHandler;
import com.rj.common.snmp.SnmpPoller;
import com.rj.common.snmp.SnmpTarget;
import com.rj.rawsocket.HostScanner;

import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

public class NodeDiscovery
{ 
  /**
   * Address the node is looked up and stored under; loadLocalInterfaces may swap a loopback value
   * for one of the host's other addresses.
   */
  public String ipAddress = null;
  Network network = null;
  Boolean reachable = null;
  /**
   * Address that answered SNMP, kept without the "/version" suffix used while polling; loaded from
   * the node row's strIpAddr.
   */
  String snmpIpAddress = null;
  String snmpCommunity = null;
  String hostName = null;
  /**
   * Keyed by ifIndex; addNodeRecord uses -1 for its placeholder interface, and loadLocalInterfaces
   * uses a counter starting at 1.
   */
  HashMap<Integer,Interface> interfaces = new HashMap(); //all the interfaces of this node.
  /**
   * Keyed by the dotted address string, so each address is held once per node.
   */
  HashMap<String,AddressEntry> addresses = new HashMap();
  /**
   * Stays null until loadFromDatabase finds the node or insertNodeRecord creates it; most queries
   * concatenate it into their SQL.
   */
  public Integer objectId = null;
  /**
   * 1 marks the loopback node; written to and read from nIsLocalHost.
   */
  Integer localHostFlag = 0;
  Boolean busy = false;
  /**
   * Seconds since the epoch, read from the nUpdateTime of the node's first matching address row.
   */
  Integer lastUpdateTime = null;
  /**
   * Passed to SNMP as the version and appended to polled addresses; filled from nSnmpGetPortId
   * only when the caller gave none.
   */
  Integer snmpVersion = null;
  /**
   * Open session set by probeSnmp or probeSnmpAddresses; every MIB walk goes through it, and
   * discover closes it at the end.
   */
  SNMPHandler snmpHandler = null;
  
  public  NodeDiscovery(String ipAddress,Network network,String hostName)
  {
  	this.ipAddress = ipAddress;
  	if(this.ipAddress.compareToIgnoreCase("127.0.0.1") == 0)
  		localHostFlag = 1;
  	
  	this.network = network;
  	this.hostName = hostName;
  }
  /**
   * 
   * @param visited
   *	A list of visited nodes.
   * @param fromTime	
   	* Nodes that have not been updated since this time will be re-discovered.
   * @return 
   *	true if the node is new or had no known addresses.
   */
  public boolean discover(Integer fromTime,HashMap<String,String> visited, HashMap<String,Integer> subnets,String snmpCommunity,
    Integer snmpVersion,HashMap<String,Integer> multiHomedAddresses)
  {
    Boolean ret = false;
		// Stored before loadFromDatabase so the stored value fills in only when the caller passed
		// null.
		this.snmpVersion = snmpVersion;
    try
    {
    	network.context.logger.info("Discovering node with IP:" + this.ipAddress);
      // On a known node this sets objectId, lastUpdateTime, community, snmpIpAddress, interfaces
      // and addresses; on an unknown node objectId stays null.
      loadFromDatabase();
      // A stored node is probed on its stored SNMP port when none is given.
      snmpVersion = this.snmpVersion;
      //If this node has been updated after fromTime - it was probably already discovered.
      if(lastUpdateTime == null || lastUpdateTime < fromTime)
      {

        ArrayList<String> ips = new ArrayList();

        //Use the known addresses as SNMP candidates if available.
        if(this.objectId == null || addresses.size() == 0)
        {
		    	ips.add(this.ipAddress);
		    	ret = true;	    	
		    }else{

		    	// A stored node tries every stored address, so SNMP can still reach it if its main
		    	// IP stopped answering.
		    	for(String address:addresses.keySet())
          {
		      	ips.add(address);
		    	}
		    		
		    	//always consider the local address if this is a localhost node	    	
		    	if(this.localHostFlag.compareTo(1) == 0 && 
		    		 (ListUtils.findEqual(ips,"127.0.0.1") == null))
		    	{
		    		ips.add("127.0.0.1");
		    	}    
		    }             

        // On success this sets snmpIpAddress, snmpCommunity and an open snmpHandler, which all the
        // sync steps below need.
        Boolean snmp = this.probeSnmp(ips,snmpCommunity,snmpVersion);
        network.context.logger.info("Node with IP:" + this.ipAddress + " responds to SNMP:" + snmp.toString());
		    
		    if(!snmp)
        {
        	//if it is local use local API
        	if(this.snmpIpAddress == null && localHostFlag.compareTo(1) == 0)
        	{
        		if(this.objectId == null)
        			loadLocalInterfaces(multiHomedAddresses);
        	}else{
        		// Stored addresses imply a stored node; checkExpired may prune interfaces or
        		// delete the node after the configured timeout.
        		if(addresses.size() > 0)
    				  this.checkExpired();          
  	      
  		      // Covers a new node and a node whose interfaces were all removed; either way a fresh
  		      // record with a placeholder interface and its IP is written.
  		      if(this.interfaces.size() == 0)
  		      {
  		      	addNodeRecord();
  	      	
  		      	// The ping result is only logged; it does not change what is stored or returned.
  		      	if(!DiscoveryStore.pingHost(this.ipAddress))
  		      		network.context.logger.warning("Node:" + this.ipAddress + " does not respond to ICMP.");
  		      }
        	}
		    }else{
			             
          // A node that answers SNMP but is not stored yet gets a record, and is reported as new.
          if(this.objectId == null)
          {
		        ret = true;
		        addNodeRecord();
          }
		        
          if(snmp)
          { 
            // Refreshes the node's update time and stores the community, address and version that
            // just worked, so the next pass tries them first.
            DiscoveryStore.touchObject(network.context.dbConnection,this.objectId);
    	      DiscoveryStore.updateSnmpSettings(network.context.dbConnection,this.snmpCommunity,this.snmpIpAddress,snmpVersion,this.objectId);
            //Sync interfaces
            syncInterfaces();

            // A true result means this node's record was just deleted as a duplicate, so the
            // address sync and collection steps are skipped.
            if(removeDuplicateMacNodes() == false)
            {
            	//Sync addresses with snmp
		          syncAddresses();

		          // Removes other nodes that hold one of this node's addresses only on a
		          // placeholder interface, merging earlier ping-only records into this one.
		          removeDuplicateIpNodes();
		       
		          // Route and ARP entries seed visited with further addresses for the caller to
		          // discover.
		          collectRouteAddresses(visited,multiHomedAddresses);
		      
		          collectArpAddresses(visited);
            }

          }
                 
        }           

				// Runs whether or not SNMP answered, using whatever addresses are in memory at
				// this point.
				scanSubnets(visited,subnets);
         
        //Retry SNMP on the non-loopback addresses if only the loopback address responded
        if(this.snmpIpAddress != null && this.snmpIpAddress.compareTo("127.0.0.1") == 0)
        {
        	// Rebuilt from addresses, which may now include addresses learned through the loopback
        	// session.
        	ips.clear();
          for(String address:addresses.keySet())
          {
          	if(address.compareToIgnoreCase("127.0.0.1") != 0)
              ips.add(address);
          }
            
          // Cleared so probeSnmp takes the first responder instead of matching the loopback
          // address again.
          snmpIpAddress = null;
            
          probeSnmp(ips,snmpCommunity,snmpVersion);

          // The stored settings change only when a non-loopback address answered.
          if(snmpIpAddress != null)
            DiscoveryStore.updateSnmpSettings(network.context.dbConnection,this.snmpCommunity,this.snmpIpAddress,snmpVersion,this.objectId);
        }

        // Any of this node's addresses recorded as multi-homed, by this node or by another node's
        // routes, marks the node as a router.
        for(String address:this.addresses.keySet())
        {
			    if(multiHomedAddresses != null && multiHomedAddresses.containsKey(address))
			    {
			    	this.updateRouterFlag(1);
			    }
			  }
      }else{
        network.context.logger.info("node with IP:" + this.ipAddress + " was already discovered.");
      }
    }catch(Exception ex)
    {
      // Any failure is logged and reported as not new, even when a record was already inserted.
      ExceptionFormatter.logTrace(ex,network.context.logger);
      ret = false;
    }
    // The SNMP session of this pass is released once discovery is done.
    if(this.snmpHandler != null)
    {
      this.snmpHandler.close();
      this.snmpHandler = null;
    }
    return ret;
 
  }


  /**
   * Builds the localhost node from Java's interface list in two passes. The first creates an
   * Interface per NetworkInterface, numbered 1, 2, … and keeps its valid addresses. The node
   * record is then inserted, so objectId exists before interface rows are written. The second pass
   * re-enumerates and pairs each NetworkInterface with the same counter to store its name, display
   * name and hex MAC. Finally the address rows are written.
   */
  public void loadLocalInterfaces(HashMap<String,Integer> multiHomedAddresses) throws SocketException
  {
    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    // A local counter, not an OS interface index; the second pass must number interfaces in the
    // same order.
    Integer ifid = 1;
    while (interfaces.hasMoreElements())
    {
      NetworkInterface iface = interfaces.nextElement();
      
      Interface myiface = new Interface(this,ifid);
      this.interfaces.put(ifid,myiface);

      for (InterfaceAddress reportedAddress : iface.getInterfaceAddresses())
      {
        String currentAddress = reportedAddress.getAddress().getHostAddress();
        if(NetAddressUtilities.isValidIpAddress(currentAddress))
        {
          AddressEntry address = new AddressEntry(myiface,currentAddress);
          this.addresses.put(currentAddress,address);
        }
      }
    
      ifid++;
    }

    if(this.addresses.size() > 0 && this.ipAddress.compareToIgnoreCase("127.0.0.1") == 0)
    {
      Boolean found = false;
      for(String currentAddress:this.addresses.keySet())
      {
        if(found == false && currentAddress.compareToIgnoreCase(this.ipAddress) != 0)
        {
          this.ipAddress = currentAddress;
          found = true;
        }
      }
    }

    this.insertNodeRecord();
    //store local interfaces and addresses in database
    interfaces = NetworkInterface.getNetworkInterfaces();
    ifid = 1;
    
    while (interfaces.hasMoreElements())
    {
        NetworkInterface iface = interfaces.nextElement();
        Interface myiface = this.interfaces.get(ifid);
        myiface.insertRecord();

        myiface.updateFields(network.context.dbConnection,
          iface.getName(),iface.getDisplayName(),NetAddressUtilities.toHexAddress(iface.getHardwareAddress()));
        ifid++;
    }
    
    for(AddressEntry address:addresses.values())
    {
    	address.insert();
    }
    
    Integer multiHomedCnt = 0;
    for(String address:this.addresses.keySet())
    {
    	if(address != null && (address.compareTo("127.0.0.1") != 0) && (address.compareTo("0.0.0.0") != 0))
    	{
    		multiHomedCnt++;
    	}
    }
    
    if(multiHomedCnt > 1)
    	multiHomedAddresses.put(this.ipAddress,1);
  }


  /**
   * Sets nIsRouter on this node's row; syncInterfaces resets it to 0 and discover sets it to 1.
   */
  public void updateRouterFlag(Integer value)
  {
    String sql = "UPDATE tblObject SET nIsRouter = " + value.toString() + " WHERE nObjectId = " + this.objectId;
    SqlHelper.executeQuery(network.context.dbConnection,sql,SqlHelper.QueryKind.NonQuery);
  }

   /**
   * @return The IP addresses that should be tried in this subnet
   *    
   * Use the information already available to determine the addresses in the subnet. 
   */
  public ArrayList<String> loadSiblingAddresses()
  {
    ArrayList<String> ret = new ArrayList<String>();
              
    //Get the addresses of the nodes that own this address
    String sql = "SELECT strIpAddr FROM tblObject WHERE strType = 'Address' AND nParentObjectId IN (" +
      "\tSELECT nParentObjectId FROM tblObject WHERE strType = 'Address' AND strIpAddr = '" + this.ipAddress.replace("'", "''") + "')";
      
    QueryResult qr = SqlHelper.executeQuery(network.context.dbConnection,sql,SqlHelper.QueryKind.Query);
    if(qr.getRowCount() > 0)
    {
        while(qr.next())
        {
          ret.add(qr.getString("strIpAddr"));
        }
    }else{
      ret.add(this.ipAddress);
    }

    return ret;
  }

  /**
   * Opens a handler on one address with the community "public"; probeSnmpAddresses overwrites the
   * community before searching for a working one.
   */
  public SNMPHandler createSnmpHandler(String ipAddress,Integer snmpVersion)
  {
  	SNMPHandler h; 

  	h = new SNMPHandler(ipAddress, 
  			snmpVersion,
  			"public",
			1,
			3000,
			3,
			64000,network.context.logger);
      
  	h.open();
   
  	return h;
  }


  /**
   * @param ips
   *  List of addresses to probe with SNMP
   *
   * Creates SNMPHandler for this node if SNMP was successful
   * Returns true if some address responded to one of the communities
   * If SNMP is indeed working on the address, automatically updates related fields.
   * */
  public Boolean probeSnmp(ArrayList<String> ips,String candidateCommunity,Integer snmpVersion)
  {
    Boolean ret = false;
    try
    {
      ArrayList<SnmpTarget> hosts = new ArrayList();
      String oid = "1.3.6.1.2.1.1.5.0";

      ArrayList<String> communities = ListUtils.copyList(this.network.context.snmpCommunities);
      //See if we already have an SNMP configuration that is likely valid.
      if(this.snmpCommunity != null && snmpCommunity.compareToIgnoreCase("null") != 0 &&
        	ListUtils.findEqual(communities,this.snmpCommunity) == null)
      {
        communities.add(0,this.snmpCommunity);
      }
      
      if(candidateCommunity != null && 
      	 candidateCommunity.compareToIgnoreCase("null") != 0 &&
         ListUtils.findEqual(communities,candidateCommunity) == null)
      {
        communities.add(0,candidateCommunity);
      }
      
      for(String currentIp:ips)
      {
        String currIp = currentIp;

        if(snmpVersion != null)
          currIp = currIp + "/" + snmpVersion;
          
        for(String community:communities)
        {
          SnmpTarget host = new SnmpTarget(currIp,community,1,64000,2,1000);
          host.setRequestOid(oid);
          
          hosts.add(host);
        }
      }
      
	    SnmpPoller poller = new SnmpPoller(hosts);
	    ArrayList<SnmpTarget> ipAddresses;
	    // The poller is closed even when pollAll throws.
	    try
	    {
	      ipAddresses = poller.pollAll(hosts,100);
	    }finally
	    {
	      poller.close();
	    }
	    if(ipAddresses.size() > 0)
      {	
        // A previously known SNMP address wins if it answered; its community comes from the last
        // matching responder in list order.
        if(this.snmpIpAddress != null)
        {
          for(SnmpTarget target:ipAddresses)
          {
            if(target.address.compareToIgnoreCase(snmpVersion != null ? this.snmpIpAddress + "/" + snmpVersion : this.snmpIpAddress) == 0)
            {
              ret = true;
              this.snmpCommunity = target.community;
            }
          }
        }

        //Otherwise take the first responding address
        if(!ret)
        {
          // Otherwise the first responder in the poller's order is used.
          ret = true;
          SnmpTarget ipAddress = null;
          ipAddress = ipAddresses.get(0);
          this.snmpIpAddress = ipAddress.address;
          this.snmpCommunity = ipAddress.community;
        }

        if(this.snmpIpAddress.indexOf("/") != -1)
        {
          this.snmpIpAddress = this.snmpIpAddress.substring(0,this.snmpIpAddress.indexOf("/"));
        }
          
        // Replaces any earlier session, so a second probe in the same pass does not leave the
        // first handler open.
        if(this.snmpHandler != null)
          this.snmpHandler.close();
        this.snmpHandler = new SNMPHandler(this.snmpIpAddress, 
          snmpVersion,
          snmpCommunity,
          1,
          3000,
          3,
          64000,network.context.logger);
              
        this.snmpHandler.open();      
      }
      
    }catch(Exception ex)
    {
    	// Failures are only printed; ret keeps whatever was set before the exception.
    	ex.printStackTrace();
    }
    
    return ret;
  }


  /**
   * Tries addresses one at a time until one handler finds a working community among the configured
   * list, starting from the stored community. The known SNMP address is moved to the front of the
   * caller's list, which is modified in place. Handlers that fail are closed; once one succeeds,
   * the remaining addresses are skipped.
   */
  public Boolean probeSnmpAddresses(ArrayList<String> addresses,Integer snmpVersion)
  {
    Boolean ret = false;
    Boolean found = false;
    if(this.snmpIpAddress != null)
    {
      ListUtils.removeValue(addresses,this.snmpIpAddress); //make sure this ip address is first.
      addresses.add(0,this.snmpIpAddress);
    }

    try
    {
      
      for(String address: addresses)
      {
        if(!found)
        {
          SNMPHandler handler = this.createSnmpHandler(address,snmpVersion);
          if(handler != null)
          {
            handler.community = this.snmpCommunity;
            if(handler.findWorkingCommunity(this.network.context.snmpCommunities))
            {
              this.snmpHandler = handler;
              this.snmpCommunity = handler.community;
              this.snmpIpAddress = address;
              found = true;
              ret = true;
            }else{
              handler.close();
            }
          }
        }
      }
    }catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return ret;
  }  
    
  /**
   * Deletes each interface and address record through its own object, then cascades the node
   * delete through the configured table relations. It loops over array copies of the maps.
   */
  public void delete()
  {
    network.context.logger.info("deleting node with objectid:" + this.objectId + 
    	" and Ip address:" + this.ipAddress);
    Interface[] interfaces = this.interfaces.values().toArray(new Interface[0]);
    for(Interface object:interfaces)
    {
      object.deleteRecord();
    }
    
    AddressEntry[] addresses = this.addresses.values().toArray(new AddressEntry[0]);
    for(AddressEntry object:addresses)
    {
    	object.delete();
    }
    
    TableDefinition.deleteCascade(network.context.dbConnection,"Node",network.context.tableRelations,this.objectId);
  }


  /**
   * Addresses whose nIfIndex has no interface in the map are skipped, so interfaces must be loaded
   * first, as loadFromDatabase does.
   */
  public HashMap<String,AddressEntry> loadAddresses()
  {
  	HashMap<String,AddressEntry> ret = new HashMap();
  	String sql = 
  		"SELECT nObjectId,strIpAddr,nIfIndex,nUpdateTime FROM tblObject " +
  		"\tWHERE strType = 'Address' AND nParentObjectId = " + this.objectId;
  		
  	QueryResult qr = SqlHelper.executeQuery(network.context.dbConnection,sql,SqlHelper.QueryKind.Query);
  	if(qr.getRowCount() > 0)
  	{
  		while(qr.next())
  		{
  			Integer objectId = qr.getInt("nObjectId");
  			Integer ifIndex = qr.getInt("nIfIndex");
  			String address = qr.getString("strIpAddr");
  			Integer updateTime = qr.getInt("nUpdateTime");
  			
  			Interface iface = this.interfaces.get(ifIndex);
  			if(iface != null)
  			{
  				AddressEntry object = new AddressEntry(iface,address,objectId);
  				object.updateTime = updateTime;
  				ret.put(address,object);
  			}
  		} 		
  	}
  	
  	return ret;
  }	

  public ArrayList<Integer> loadAddressIds()
  {
  	ArrayList<Integer> ret = new ArrayList();
  	String sql = 
  		"SELECT nObjectId FROM tblObject " +
  		"\tWHERE strType = 'Address' AND nParentObjectId = " + this.objectId;
  		
  	QueryResult qr = SqlHelper.executeQuery(network.context.dbConnection,sql,SqlHelper.QueryKind.Query);
  	while(qr.next())
    {
    	Integer objectId = qr.getInt("nObjectId");
  		ret.add(objectId);
    }
  			
  	return ret;
  }	

  /**
   * Keys interfaces by stored nIfIndex and carries nUpdateTime as lastSeen for stale checks.
   */
  public HashMap<Integer,Interface> loadInterfaces()
  {
  	HashMap<Integer,Interface> ret = new HashMap();
  	String sql = 
  		"SELECT nObjectId,nIfIndex,nUpdateTime FROM tblObject " +
  		"\tWHERE strType = 'Interface' AND nParentObjectId = " + this.objectId;
  		
  	QueryResult qr = SqlHelper.executeQuery(network.context.dbConnection,sql,SqlHelper.QueryKind.Query);
  	while(qr.next())
    {
    	Integer objectId = qr.getInt("nObjectId");
  		Integer ifIndex = qr.getInt("nIfIndex");
  		Integer updateTime = qr.getInt("nUpdateTime");
  		Interface iface = new Interface(this,ifIndex,objectId);
  		iface.lastSeen = updateTime;
  		ret.put(ifIndex,iface);
    }
  			
  	return ret;
  }	


  /**
   * Inserts a new node row, a placeholder interface with ifIndex -1 and an address row for
   * ipAddress. removeDuplicateIpNodes and removeDuplicateMacNodes recognise these records by that
   * -1.
   */
  public void addNodeRecord()
  {
		insertNodeRecord();
  					
  	Interface iface = new Interface(this,-1);
  	iface.insertRecord();
      this.interfaces.put(-1,iface);
    
    //Store the newly discovered IP in the database.
    AddressEntry address = new AddressEntry(iface,this.ipAddress);
    address.insert();
    network.context.logger.finer("a node with objectid:" + this.objectId + 
    	" and Ip address:" + this.ipAddress + " to database.");
    this.addresses.put(this.ipAddress,address);
  }

  public void insertNodeRecord()
  {
  	// The timestamp is in whole seconds, matching lastUpdateTime. Single quotes in the IP are
  	// doubled to keep the SQL literal intact.
  	Integer timestamp = (int)(System.currentTimeMillis() / 1000L);
  	Integer objectId = SqlHelper.nextUniqueId(network.context.dbConnection);
  	this.objectId = objectId;
  	
	String sql = 
		  "INSERT INTO tblObject (" +
		  "\tnObjectId, " +
		  "\tnUpdateTIme, " +
		  "\tstrIpAddr, " +
		  "\tstrType, " + 
		  "\tnIsLocalHost " +
		  ") VALUES (" +
		      objectId + "," +
		      timestamp + "," +
		      "'" + this.ipAddress.replace("'", "''") + "'," +
		      "'Node'," +
		  		this.localHostFlag.toString() + ")";

  	SqlHelper.executeQuery(network.context.dbConnection,sql,SqlHelper.QueryKind.NonQuery);
  }
  
  /**
   * Updates the list of known Interfaces with any newly discovered ones.
   * Deletes ones that no longer exist.
   */
  public void syncInterfaces()
  {
    //Get a list of non interface instances belonging to this agent
    //Check if they actual exist on the node
    //Add new interfaces that don't exist
    HashMap<Integer,Integer> ifindices = new HashMap<Integer,Integer>();
      
    String oid = "1.3.6.1.2.1.2.2.1.1"; //ifIndex
    
      
    ArrayList<ArrayList<String>> ifaces = this.snmpHandler.walk(oid,false);
    for(ArrayList<String> currentInterface:ifaces)
    {
    	if(currentInterface.size() == 3)
        {
          String ifIndexStr = currentInterface.get(1);
          try
          {
             Integer ifIndex = Integer.parseInt(ifIndexStr); //String
             ifindices.put(ifIndex,ifIndex);
          }catch(Exception ex){}
        }
      }
        
      Interface[] interfaces = new Interface[0];
      interfaces = this.interfaces.values().toArray(interfaces);
      Boolean hasDeleted = false;
      
      for(Interface iface:interfaces)
      {
        if(ifindices.size() > 0 && !ifindices.containsKey(iface.ifIndex))
        {
		  network.context.logger.info("deleting interface with objectid:" + iface.objectId + 
		  	" and ifindex:" + iface.ifIndex + 
		  	" from node with objectid:" + this.objectId + 
		  	"  and Ip address:" + this.ipAddress +
		  	 " because interface is no longer in the if-list of the node.");
          iface.deleteRecord();
          this.interfaces.remove(iface.ifIndex);
          hasDeleted = true;
        }else{
          DiscoveryStore.touchObject(network.context.dbConnection,iface.objectId);
        }             
      }
      
      if(hasDeleted)
      	updateRouterFlag(0);
      
      for(Integer ifIndex:ifindices.values())
      {
        if(!this.interfaces.containsKey(ifIndex))
        {
          Interface iface = new Interface(this,ifIndex);
          iface.insertRecord();
          this.interfaces.put(ifIndex,iface);
        }
      }    
    }

    
    /**
     * Deletes this node if another node already has one of its MAC addresses.
     * @return true if this node was deleted.
     */
  public Boolean removeDuplicateMacNodes()
  {
  	HashMap<Integer,Integer> nodeIds = new HashMap();
    
    String oid = "1.3.6.1.2.1.2.2.1.6";
    Boolean ret = false;
    ArrayList<ArrayList<String>> macEntries = this.snmpHandler.walk(oid,true);
    for(ArrayList<String> macEntry:macEntries)
  	{
      if(!ret && macEntry.size() == 3)
      {
        String macAddress = macEntry.get(1);
      
        if(macAddress != null && !StringUtils.isBlank(macAddress))
        {
          String update = 
          	"SELECT nParentObjectId FROM tblObject WHERE " +
          	  "\tstrType = 'Interface' AND " +
          	  "  nIfIndex != -1 AND " +
              "\tnIfType = 6 AND " + 
              "\tstrMacAddr != '0x000000000000' AND " +
              "\tstrMacAddr = '" + macAddress.replace("'", "''") + "' AND " + 
              "\tnParentObjectId != " + this.objectId.toString();
              
          QueryResult qr = SqlHelper.executeQuery(network.context.dbConnection,update,SqlHelper.QueryKind.Query);
          while(qr.next())
          {
          	ret = true;
            Integer nodeId = qr.getInt("nParentObjectId");
            network.context.logger.info("deleting new node with objectid:" + this.objectId + 
            	 " because node:" + nodeId + " has a duplicate of mac address:" + macAddress);	
          	
            TableDefinition.deleteCascade(network.context.dbConnection,"Node",network.context.tableRelations,this.objectId);
          }
        }
      }
    }
    return ret;
  }

  /**
   * Takes element 2 of each walked row as an address, skips loopback, and cascade-deletes every
   * other node holding that address on a -1 placeholder interface.
   */
  public void removeDuplicateIpNodes()
  {
    String oid = "1.3.6.1.2.1.4.20.1.2";
    ArrayList<ArrayList<String>> macEntries = this.snmpHandler.walk(oid,true);
    for(ArrayList<String> macEntry:macEntries)
  	{
      if(macEntry.size() == 3)
      {
        String ipAddress = macEntry.get(2);
        
        if(ipAddress != null && !StringUtils.isBlank(ipAddress) && ipAddress.compareToIgnoreCase("127.0.0.1") != 0)
        {
          String update = 
          	"SELECT nParentObjectId FROM tblObject WHERE " +
          	  "\tstrType = 'Address' AND " +
          	  "\tstrIpAddr = '" + ipAddress.replace("'", "''") + "' AND " +
          	  "\tnIfIndex = -1 AND " +
              "\tnParentObjectId != " + this.objectId.toString();
          
          QueryResult qr = SqlHelper.executeQuery(network.context.dbConnection,update,SqlHelper.QueryKind.Query);
          while(qr.next())
          {
            Integer nodeId = qr.getInt("nParentObjectId");
            network.context.logger.info("deleting node with objectid:" + nodeId + 
            	" because of duplicate Ip address:" + ipAddress);
            
            TableDefinition.deleteCascade(network.context.dbConnection,"Node",network.context.tableRelations,nodeId);
            
          }
        }
      }
    }      
  }

  public void loadFromDatabase()
  {
		//Check Existence of this Node in database.
	      String sql;
	      if(ipAddress.compareToIgnoreCase("127.0.0.1") != 0)
	      {
	      	sql = 
	 			"SELECT nUpdateTime, nParentObjectId FROM tblObject " +
	 			"\tWHERE strType = 'Address' AND strIpAddr = '" + this.ipAddress.replace("'", "''") + "' ";
	      }else{
	      	sql = 
	      		"SELECT nUpdateTime, nObjectId nParentObjectId FROM tblObject " +
	       		"\tWHERE nIsLocalHost = 1";	
	      }

	 		QueryResult qr = SqlHelper.executeQuery(network.context.dbConnection,sql,SqlHelper.QueryKind.Query);
      
	 		if(qr.next())
	 		{
	 			this.lastUpdateTime = qr.getInt("nUpdateTime");
	 			this.objectId = qr.getInt("nParentObjectId");
	 		}
	      
      //If we found an address belonging to this node - load the rest from database.
      if(this.objectId != null)
      {
	      	// Interfaces are loaded before addresses, because loadAddresses attaches each address
	      	// to an interface in the map.
	      	sql = "SELECT strIpAddr,strCommunity, nIsLocalHost, nSnmpGetPortId FROM tblObject WHERE nObjectId = " + this.objectId.toString();

	      	qr = SqlHelper.executeQuery(network.context.dbConnection,sql,SqlHelper.QueryKind.Query);
	 			if(qr.next())
	 			{
	 				this.snmpCommunity = qr.getString("strCommunity");
	 				this.snmpIpAddress = qr.getString("strIpAddr");
	 				this.localHostFlag = qr.getInt("nIsLocalHost");
	 				if(this.snmpVersion == null)
	 					this.snmpVersion = qr.getInt("nSnmpGetPortId");
	 				this.interfaces = loadInterfaces();
	 				this.addresses = loadAddresses();
	 			}else{
      				
	 					//an object without a valid ip address - cleanup
		 					sql = "DELETE FROM tblObject WHERE nParentObjectId = " + this.objectId.toString();
		 	      		SqlHelper.executeQuery(network.context.dbConnection,sql,SqlHelper.QueryKind.NonQuery);
		 	      		this.objectId = null;
	 			}
	      	} 	       
  }

  /**
   * @return
   * 	Returns true if the node was deleted for being unresponsive.
   * 	Otherwise, this function returns false.
   * Remove this node if it hasn't been discovered within the discovery timeout.
   */
  public Boolean checkExpired() throws IOException
  {
  	Boolean ret = false;
  	Boolean newIpDiscovered = false;
  	Integer timeNow = (int)(System.currentTimeMillis() / 1000L); 
  	if(timeNow -  this.lastUpdateTime > TimeUtils.parseDuration(network.context.deleteTimeout))
  	{
      //Prune the interfaces that were not seen within the timeout
      Interface[] ifaces = this.interfaces.values().toArray(new Interface[0]);
      
      for(Interface iface:ifaces)
      {
      	network.context.logger.info("deleting interface with objectid:" + iface.objectId + 
      		"  from node with Ip address:" + this.snmpIpAddress + 
      		" because it was not discovered in the set timeout.");
        iface.pruneIfStale();
      }
  
      //Delete the node once it has no interfaces left
      if(this.interfaces.size() == 0)
      {
        network.context.logger.info("deleting node with objectid:" + this.objectId + 
        	 "  and Ip address:" + this.ipAddress + " because it was not discovered in the set timeout.");
      	delete();
      	ret = true;
      }
    }else{
      DiscoveryStore.touchObject(network.context.dbConnection,this.objectId);
    }
    
    return ret;
  }

  
  public void syncAddresses()
  {
    //Create a list of addresses from snmp
    HashMap<String,Integer> detectedAddresses = new HashMap<String,Integer>(); //String -> ifIndex
    String oid = "1.3.6.1.2.1.4.20.1.2";
    ArrayList<ArrayList<String>> strIpAddresses = this.snmpHandler.walk(oid,false);
    for(ArrayList<String> ipEntry:strIpAddresses)
    {
      if(ipEntry.size() == 3)
      {
        String ifIndexStr = ipEntry.get(1);
        try
        {
          Integer ifIndex = Integer.parseInt(ifIndexStr);
          String ipAddress = ipEntry.get(2);
          if(!StringUtils.isBlank(ipAddress))
          {
            detectedAddresses.put(ipAddress,ifIndex); 
            network.context.logger.info("discoverNodeIpAddresses::found IP:" + ipAddress);
          }                
        }catch(Exception ex){}

      }
    }

    AddressEntry[] addresses = new AddressEntry[0];
    addresses = this.addresses.values().toArray(addresses);
    for(AddressEntry address:addresses)
    {
      if(detectedAddresses.size() > 0 && !detectedAddresses.containsKey(address.address))
      {
        network.context.logger.info("discoverNodeIpAddresses::" + "deleting Address with objectid:" + address.objectId + 
        	" and Ip address:" + address.address + " from node with objectid:" + this.objectId + "" +
        	" and ip address:" + this.snmpIpAddress  + 
        	" because the node no longer contains it");
        address.delete();
        this.addresses.remove(address.address);
      }else{
        DiscoveryStore.touchObject(network.context.dbConnection,address.objectId);
      }             
    }
        
    //Create new addresses that weren't found.
    for(String strIpAddress:detectedAddresses.keySet())
    {
      Integer ifIndex = detectedAddresses.get(strIpAddress);
      if(!this.addresses.containsKey(strIpAddress))
      {
        Interface iface = this.interfaces.get(ifIndex);
        if(iface != null)
        {
          AddressEntry address = new AddressEntry(iface,strIpAddress);
          address.insert();
          this.addresses.put(strIpAddress,address);
        }
      }
    }

  }



  public void collectRouteAddresses(HashMap<String,String> visited,HashMap<String,Integer> multiHomedAddresses)
  {
    String oid = "1.3.6.1.2.1.4.21.1.7";      
    ArrayList<ArrayList<String>> routes = this.snmpHandler.walk(oid,false);
    for(ArrayList<String> route:routes)
    {
      if(route.size() == 3)
      {
        String ipAddress = route.get(1);
        if(ipAddress != null && ipAddress.length() > 0 && 
           ipAddress.compareToIgnoreCase("0.0.0.0") != 0 && 
           ipAddress.substring(0,"127.".length()).compareToIgnoreCase("127.") != 0)
        {
        	 if(ipAddress != null && this.ipAddress.compareToIgnoreCase(ipAddress) != 0)
     	 		{
          	if(!visited.containsKey(ipAddress))
           	visited.put(ipAddress,null);
         
          	multiHomedAddresses.put(ipAddress,1);
          }
        }
      }
    }        
  }

  /**
   * Each non-empty ARP address not already in visited is queued with the value "Node"; a null
   * visited map is tolerated.
   */
  public void collectArpAddresses(HashMap<String,String> visited)
  {
    //ipNetToMediaNetAddress
    String oid = "1.3.6.1.2.1.4.22.1.3";      
    ArrayList<ArrayList<String>> arpEntries = this.snmpHandler.walk(oid,false);
    for(ArrayList<String> arpEntry:arpEntries)
    {
      if(arpEntry.size() == 3)
      {
        String arpAddress = arpEntry.get(1);
        if(arpAddress != null && arpAddress.length() > 0)
        {
          if(visited != null && !visited.containsKey(arpAddress))
          {
            visited.put(arpAddress,"Node");
          }
        }
      }
    }        
  }

    
    public void scanSubnets(HashMap<String,String> visited,HashMap<String,Integer> subnets) throws IOException
    {
     
      //Take note of all subnets for address ranges we haven't scanned before.
      
      //Check if an address already exist in  subnet... was already scanned.
      
      String ipRanges = "";
      StringBuffer buffer = new StringBuffer();
      for(String address:this.addresses.keySet())
      {
        if(address.indexOf("127.") != 0)
        {
          String subnet = NetAddressUtilities.networkAddress(address,"255.255.255.0");
          if(subnets != null && !subnets.containsKey(subnet))
          {
            subnets.put(subnet,1);
            String octet3 = StringUtils.stripLastOctet(subnet,".");
            String ipRange = octet3 + ".*";

            buffer.append(ipRange + ",");
          }
        }
      }
      
      ipRanges = buffer.toString();
      ipRanges = StringUtils.removeLastChar(ipRanges);
      
      if(ipRanges.length() > 0)
      {
      	HostScanner netDisc = new HostScanner(); 
        ArrayList<String> discoveredIps = netDisc.scan(ipRanges,3000,100,3,Boolean.FALSE);

        for(String address:discoveredIps)
        {
          if(!visited.containsKey(address))
            visited.put(address,"Node");
        }
      }            
    }

  public static void updateNodeName(Connection connection,Integer nodeId)
  {
    //Update names while discovering them
    Boolean found = false;
    String systemName = null;
    String ipAddress = null;
    String name = null;
    String currentName = null;

    QueryResult qr = SqlHelper.executeQuery(connection,"SELECT strIpAddr, strSysName,strName FROM tblObject WHERE nObjectId = " + nodeId.toString(),SqlHelper.QueryKind.Query);
    if(qr.next())
    {
      systemName = qr.getString("strSysName");
      ipAddress = qr.getString("strIpAddr");
      currentName = qr.getString("strName");
    }     
    
    if(systemName != null && !StringUtils.isBlank(systemName))
    {
      name = systemName;
      found = true;
    }
    
    if(!found)
    {
      //find primary name
      HashMap<String,String> hostNames = new HashMap<String,String>();
      qr = SqlHelper.executeQuery(connection,"SELECT strIpAddr, strDNSName FROM tblObject WHERE strType = 'Address' AND nParentObjectId = " + nodeId.toString(),SqlHelper.QueryKind.Query);
      while(qr.next())
      {
        hostNames.put(qr.getString("strIpAddr"),qr.getString("strDNSName"));
      }
      //First check if an address was resolved using the main address.
      if(hostNames.get(ipAddress) != null && !StringUtils.isBlank(hostNames.get(ipAddress)) && ipAddress.compareToIgnoreCase(hostNames.get(ipAddress)) != 0)
      {
        found = true;
        name = hostNames.get(ipAddress);
      }else{        
        for(String key:hostNames.keySet())
        {
          if(!found && hostNames.get(key) != null && !StringUtils.isBlank(hostNames.get(key)) && key.compareToIgnoreCase(hostNames.get(key)) != 0)
          {
            found = true;
            name = hostNames.get(key);
          }
        }
        
        if(!found)
        {
          name = ipAddress;        
          found = true;
        }          
      }                            
    }


    // The row is written only when the chosen name differs from the current one, ignoring case.
    if(found && (currentName == null || currentName.compareToIgnoreCase(name) != 0))
    {
      SqlHelper.executeQuery(connection,"UPDATE tblObject set strName = '" + (name == null ? null : name.replace("'", "''")) + "' WHERE nObjectId = " + nodeId.toString(),SqlHelper.QueryKind.NonQuery);
    }  
  }

}
