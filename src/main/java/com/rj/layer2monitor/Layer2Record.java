/*
 * Builds one device's layer-2 location from discovery events and stores it in the database. The
 * static applyEvent matches the event name, ignoring case, against six known names. It finds or
 * creates the record in the daemon's maps (by switch address, then port or bridge index, or by
 * MAC), updates one field and flags an IP or MAC change. saveLocation makes sure node, interface
 * and address rows exist in tblObject, loads switch, interface and device details, writes or
 * updates the tblLayer2DeviceLocation row and adds a history row; deleteLocation removes that row.
 */
package com.rj.layer2monitor;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Layer2Record {
	String switchIpAddress=null;
	Integer switchObjectId=null;
	Integer switchId=null;
	String switchName=null;
	String switchLocation=null;
	String switchDescription=null;
	String interfaceNickName=null;
	String interfaceLocation=null;
	String interfaceDescription=null;
	String bridgeIndex=null;
	String portIndex=null;
	String ifIndex=null;
	String macAddress=null;
	String ipAddress=null;
	String bridgeStatus=null;
	/**
	 * Raised by applyEvent when the IP or MAC differs from the stored one; saveLocation writes
	 * only when one of them is raised.
	 */
	Boolean ipAddressChanged=false;
	Boolean macAddressChanged=false;
	Integer deviceNodeObjectId=null;
	Integer deviceInterfaceObjectId=null;
	String deviceName=null;
	Integer deviceAddressObjectId=null;
	Integer interfaceId=null;
	Integer interfaceObjectId=null;
	/**
	 * Seconds since the epoch, set when applyEvent creates or touches a record.
	 */
	Integer switchDiscoveryTime=null;
	Integer arpDiscoveryTime=null;
	
	public Layer2Record(){}
	public void refresh(){
	}
	public static Layer2Record applyEvent(Layer2MonitorDaemon monitor,String eventName,Integer objectId,String switchConnectAddr,String portIndex,String value){
		Layer2Record rec=null;
		// Current time in whole seconds, stamped on records created or updated below.
		Integer nTime=(int)(System.currentTimeMillis()/1000);;
		//NET2MEDIA
		if(eventName.compareToIgnoreCase("JILROY_Layer2_net2media_ip_address")==0){
			if(!monitor.net2mediaRecords.containsKey(switchConnectAddr)){
				monitor.net2mediaRecords.put(switchConnectAddr, new HashMap<String,Layer2Record>());
			}
			HashMap<String,Layer2Record> recs=monitor.net2mediaRecords.get(switchConnectAddr);
			// This path stamps arpDiscoveryTime only when the record is new.
			if(recs.containsKey(portIndex)){
				rec=recs.get(portIndex);
			}else{
				rec=new Layer2Record();
				rec.arpDiscoveryTime=nTime;
			}
			rec.portIndex=portIndex;
			if(rec.ipAddress!=null && rec.ipAddress.compareToIgnoreCase(value)==0){
			}else{
				rec.ipAddressChanged=true;
				rec.ipAddress=value;
			}
			recs.put(portIndex,rec);
		}
		//NET2MEDIA INDEX
		if(eventName.compareToIgnoreCase("JILROY_Layer2_net2media_index")==0){
			if(!monitor.net2mediaRecords.containsKey(switchConnectAddr)){
				monitor.net2mediaRecords.put(switchConnectAddr, new HashMap<String,Layer2Record>());
			}
			HashMap<String,Layer2Record> recs=monitor.net2mediaRecords.get(switchConnectAddr);
			if(recs.containsKey(portIndex)){
				rec=recs.get(portIndex);
			}else{
				rec=new Layer2Record();
				rec.arpDiscoveryTime=nTime;
			}
			rec.portIndex=portIndex;
			recs.put(portIndex,rec);
		}
		//NET2MEDIA MAC
		if(eventName.compareToIgnoreCase("JILROY_Layer2_net2media_mac_address")==0){
			if(!monitor.net2mediaRecords.containsKey(switchConnectAddr)){
				monitor.net2mediaRecords.put(switchConnectAddr, new HashMap<String,Layer2Record>());
			}
			HashMap<String,Layer2Record> recs=monitor.net2mediaRecords.get(switchConnectAddr);
			if(recs.containsKey(portIndex)){
				rec=recs.get(portIndex);
				// E.g. port 3 holds record A with IP X, and MAC M already belongs to record B:
				// port 3 now maps to B, B takes port 3 and IP X, and A drops out of this switch's
				// port map.
				if(monitor.macRecords.containsKey(value) && monitor.macRecords.get(value)!=rec){
					//the record already holding this MAC takes over the port and its address
					Layer2Record previous=rec;
					rec=monitor.macRecords.get(value);
					rec.portIndex=portIndex;
					rec.ipAddress=previous.ipAddress;
					rec.ipAddressChanged=true;
					recs.put(portIndex,rec);
				}
				if(rec.macAddress==null || rec.macAddress.compareToIgnoreCase(value)!=0){
					rec.macAddress=value;
					rec.macAddressChanged=true;
				}
				// Keeps the MAC index pointing at whichever record now holds this MAC.
				monitor.macRecords.put(value,rec);
			}else{
				// A MAC already seen elsewhere keeps its record, which moves to this port;
				// arpDiscoveryTime is refreshed here even for a reused record.
				if(monitor.macRecords.containsKey(value)){
					rec=monitor.macRecords.get(value);
				}else{
					rec=new Layer2Record();
				}
				rec.portIndex=portIndex;
				rec.arpDiscoveryTime=nTime;
				if(rec.macAddress!=null && rec.macAddress.compareToIgnoreCase(value)==0){
				}else{
					rec.macAddress=value;
					rec.macAddressChanged=true;
				}
				recs.put(portIndex,rec);
				monitor.macRecords.put(value,rec);
			}
		}
		//BRIDGE INDEX
		if(eventName.compareToIgnoreCase("JILROY_Layer2_bridge_index")==0){
			if(!monitor.bridgeRecords.containsKey(switchConnectAddr)){
				monitor.bridgeRecords.put(switchConnectAddr, new HashMap<String,Layer2Record>());
			}
			HashMap<String,Layer2Record> recs=monitor.bridgeRecords.get(switchConnectAddr);
			if(recs.containsKey(portIndex)){
				rec=recs.get(portIndex);
			}else{
				rec=new Layer2Record();
				rec.switchDiscoveryTime=nTime;
			}
			rec.bridgeIndex=value;
			recs.put(portIndex,rec);
			//find if index already exists
			if(!monitor.bridgeIndexRecords.containsKey(switchConnectAddr)){
				monitor.bridgeIndexRecords.put(switchConnectAddr, new HashMap<String,Layer2Record>());
			}
			HashMap<String,Layer2Record> index=monitor.bridgeIndexRecords.get(switchConnectAddr);
			Layer2Record i2i=index.get(value);
			if(i2i!=null){
				rec.ifIndex=i2i.ifIndex;
			}
		}
		//BRIDGE STATUS
		if(eventName.compareToIgnoreCase("JILROY_Layer2_bridge_status")==0){
			if(!monitor.bridgeRecords.containsKey(switchConnectAddr)){
				monitor.bridgeRecords.put(switchConnectAddr, new HashMap<String,Layer2Record>());
			}
			HashMap<String,Layer2Record> recs=monitor.bridgeRecords.get(switchConnectAddr);
			if(recs.containsKey(portIndex)){
				rec=recs.get(portIndex);
			}else{
				rec=new Layer2Record();
				rec.switchDiscoveryTime=nTime;
			}
			rec.bridgeStatus=value;
			recs.put(portIndex,rec);
		}
		//BRIDGE INDEX->TO->IFINDEX
		if(eventName.compareToIgnoreCase("JILROY_Layer2_bridge_index_ifindex")==0){
			if(!monitor.bridgeIndexRecords.containsKey(switchConnectAddr)){
				monitor.bridgeIndexRecords.put(switchConnectAddr, new HashMap<String,Layer2Record>());
			}
			HashMap<String,Layer2Record> index=monitor.bridgeIndexRecords.get(switchConnectAddr);
			if(!monitor.bridgeRecords.containsKey(switchConnectAddr)){
				monitor.bridgeRecords.put(switchConnectAddr, new HashMap<String,Layer2Record>());
			}
			HashMap<String,Layer2Record> recs=monitor.bridgeRecords.get(switchConnectAddr);
			for(Layer2Record rec1 : recs.values()){
				if(rec1.bridgeIndex!=null && rec1.bridgeIndex.compareToIgnoreCase(portIndex)==0){
					rec=rec1;
					rec.ifIndex=value;
				}
			}
			// The placeholder has no MAC and no change flag, so saving it writes nothing.
			if(rec==null){
				rec=new Layer2Record();
				index.put(portIndex,rec);
				rec.bridgeIndex=portIndex;
				rec.ifIndex=value;
			}
		}
		//BRIDGE MAC
		if(eventName.compareToIgnoreCase("JILROY_Layer2_bridge_mac_address")==0){
			if(!monitor.bridgeRecords.containsKey(switchConnectAddr)){
				monitor.bridgeRecords.put(switchConnectAddr, new HashMap<String,Layer2Record>());
			}
			HashMap<String,Layer2Record> recs=monitor.bridgeRecords.get(switchConnectAddr);
			if(!monitor.bridgeMacRecords.containsKey(switchConnectAddr)){
				monitor.bridgeMacRecords.put(switchConnectAddr, new HashMap<String,Layer2Record>());
			}
			HashMap<String,Layer2Record> macRecs=monitor.bridgeMacRecords.get(switchConnectAddr);
			if(recs.containsKey(portIndex)){
				rec=recs.get(portIndex);
				// When the MAC belongs to another record, this record is also listed in
				// bridgeMacRecords, and the MAC index is repointed to it below.
				if(monitor.macRecords.containsKey(value)){
					if(monitor.macRecords.get(value)!=rec){
						Layer2Record fixed=monitor.macRecords.get(value);
						//copy port and address from the record already holding this MAC
						rec.portIndex=fixed.portIndex;
						rec.ipAddress=fixed.ipAddress;
						macRecs.put(portIndex,rec);
					}
				}
			}else{
				if(monitor.macRecords.containsKey(value)){
					rec=monitor.macRecords.get(value);
				}else{
					rec=new Layer2Record();
				}
			}
			//Update record with discovery time
			rec.switchDiscoveryTime=nTime;
			if(rec.macAddress!=null){
				if(rec.macAddress.compareToIgnoreCase(value)==0){
				}else{
				 //Update the mac address
					rec.macAddress=value;
					rec.macAddressChanged=true;
				}
			}else{
				//Add the mac address
					rec.macAddress=value;
					rec.macAddressChanged=true;
			}
			recs.put(portIndex,rec);
			monitor.macRecords.put(value,rec);
		}
		if(rec!=null){
			// All four bridge event names share this prefix, so only they stamp the switch object
			// id and address; net2media events leave those fields as they were.
			if(eventName.indexOf("JILROY_Layer2_bridge")==0){
				rec.switchObjectId=objectId;
				rec.switchIpAddress=switchConnectAddr;
			}
		}
		// Null when the name matched none of the six events.
		return rec;
	}
	public void saveLocation(Connection connection)throws UnknownHostException{
		// Grouped as (MAC changed and ifIndex known) or (IP changed and MAC known); e.g. a new MAC
		// with no ifIndex and an unchanged IP writes nothing.
		if(macAddressChanged && ifIndex!=null || ipAddressChanged && macAddress!=null ){
			//We Have to register the entire object topology for the mac-address
			registerTopologyObjects(connection);
			//Find the switch details given switch objectId
			HashMap<String,String> nv=new HashMap<String,String>();
			// When switchObjectId is null, switchId is not looked up and keeps any earlier value.
			if(switchObjectId!=null){
				switchId=Layer2Switch.findSwitchId(connection,switchObjectId);
			}
			if(switchId!=null){
				nv.put("nSwitchId",switchId.toString());
				nv.put("nSwitchObjectId",switchObjectId.toString());
				// Overwrites switchId with the nId of the matching tblLayer2Switches row, if there
				// is one.
				loadSwitchDetails(connection,switchObjectId);
				//Find the interface details for that switch
				loadInterfaceDetails(connection,switchId,ifIndex);
				loadDeviceName(connection,deviceNodeObjectId);
				// interfaceId and interfaceObjectId come from loadInterfaceDetails and stay null
				// when no interface row matches; deviceNodeObjectId comes from
				// registerTopologyObjects.
				if(interfaceId!=null){
					nv.put("nInterfaceId",interfaceId.toString());
				}
				if(interfaceObjectId!=null){
					nv.put("nInterfaceObjectId",interfaceObjectId.toString());
				}
				nv.put("nDeviceNodeObjectId",deviceNodeObjectId.toString());
				if(deviceInterfaceObjectId!=null){
					nv.put("nDeviceInterfaceObjectId",deviceInterfaceObjectId.toString());
				}
				if(deviceAddressObjectId!=null){
					nv.put("nDeviceAddressObjectId",deviceAddressObjectId.toString());
				}
				if(switchDiscoveryTime!=null){
					nv.put("nSwitchDiscoveryTime",switchDiscoveryTime.toString());
				}
				if(arpDiscoveryTime!=null){
					nv.put("nArpDiscoveryTime",arpDiscoveryTime.toString());
				}
					
				//Check if actual entry exists
				String sql="SELECT nDeviceInterfaceObjectId FROM tblLayer2DeviceLocation WHERE nDeviceInterfaceObjectId = "+deviceInterfaceObjectId;;
				QueryResult res=SqlHelper.executeQuery(connection,sql,SqlHelper.QueryKind.Query);
				if(res.next()){
					sql=SqlHelper.buildUpdateSql("tblLayer2DeviceLocation",nv, "nDeviceInterfaceObjectId = "+deviceInterfaceObjectId);
				}else{
					sql=SqlHelper.buildInsertSql("tblLayer2DeviceLocation",nv );
				}	
				SqlHelper.executeQuery(connection,sql ,SqlHelper.QueryKind.NonQuery);
				nv.clear();
				//Put history record
				LinkedHashMap<String,Object> history=new LinkedHashMap<String,Object>();
				// String.valueOf turns a null field into the text "null" rather than a SQL NULL.
				history.put("strSwitchIpAddress",String.valueOf(switchIpAddress));
				history.put("strSwitchName",String.valueOf(switchName));
				history.put("strSwitchLocation",String.valueOf(switchLocation));
				history.put("strSwitchDescription",String.valueOf(switchDescription));
				history.put("nIfIndex",String.valueOf(ifIndex));
				history.put("strIfName",String.valueOf(interfaceNickName));
				history.put("strIfLocation",String.valueOf(interfaceLocation));
				history.put("strDeviceName",String.valueOf(deviceName));
				history.put("strDeviceIpAddr",String.valueOf(ipAddress));
				if(switchDiscoveryTime!=null){
					history.put("nSwitchDiscoveryTime",switchDiscoveryTime);
				}
				if(arpDiscoveryTime!=null){
					history.put("nArpDiscoveryTime",arpDiscoveryTime);
				}
				// Stamped on each save, so the history gains one row for every change that is
				// written.
				history.put("nEntryTime",(Integer)(int)(System.currentTimeMillis()/1000));
				insertRow(connection,"tblLayer2DeviceLocationHistory",history);
			}
		}
	}
	/**
	 * Leaves deviceName unchanged when no tblObject row matches; columns are read by upper-cased
	 * name.
	 */
	public void loadDeviceName(Connection connection,Integer objectId){
		String sql="SELECT strName FROM tblObject WHERE nObjectId = "+objectId;
		QueryResult res=SqlHelper.executeQuery(connection,sql,SqlHelper.QueryKind.Query);
		if(res.next()){
			deviceName=res.getString("strName".toUpperCase());
		}
	}
	public void loadSwitchDetails(Connection connection,Integer objectId){
		String sql="SELECT nId,strLocation,strDescription,strNickName FROM tblLayer2Switches WHERE nObjectId = "+objectId;
		QueryResult res=SqlHelper.executeQuery(connection,sql,SqlHelper.QueryKind.Query);
		if(res.next()){
			switchId=res.getInt("nId".toUpperCase());
			switchLocation=res.getString("strLocation".toUpperCase());
			switchDescription=res.getString("strDescription".toUpperCase());
			switchName=res.getString("strNickName".toUpperCase());
		}
	}
	public void loadInterfaceDetails(Connection connection,Integer nSwitchId,String strIfIndex){
		PreparedStatement stmt=null;
		ResultSet res=null;
		String sql="SELECT nId,nObjectId,strNickName,strLocation,strDescription FROM tblLayer2SwitchInterfaces WHERE nSwitchId = ? AND strIfIndex = ?";
		try{
			stmt=connection.prepareStatement(sql);
			// String.valueOf makes a null ifIndex the text "null", so SQL NULL is never bound
			// here.
			bindParameters(stmt,nSwitchId,String.valueOf(strIfIndex));
			res=stmt.executeQuery();
			// With no matching row, the interface fields keep their earlier values; getInt yields
			// 0 for a NULL column.
			if(res.next()){
				interfaceId=res.getInt("nId".toUpperCase());
				interfaceObjectId=res.getInt("nObjectId".toUpperCase());
				interfaceNickName=res.getString("strNickName".toUpperCase());
				interfaceLocation=res.getString("strLocation".toUpperCase());
				interfaceDescription=res.getString("strDescription".toUpperCase());
			}
		}catch(SQLException e){
		}finally{
			closeQuietly(stmt,res);
		}
	}
	/**
	 * Finds the tblObject Interface row for this MAC. If it exists, its ifIndex and the IP of the
	 * matching Address row under the node are brought up to date. Otherwise a Node, an Interface
	 * under it and, when the IP is known, an Address are inserted. Either path leaves
	 * deviceNodeObjectId and deviceInterfaceObjectId set for saveLocation.
	 */
	public void registerTopologyObjects(Connection connection)throws UnknownHostException {
		Integer timeNow=(int)(System.currentTimeMillis()/1000);
		//Check if there is an object registered
		String sql="SELECT nObjectId, nParentObjectId, nIfIndex FROM tblObject WHERE strType = 'Interface' AND strMacAddr = ?";
		// A failed lookup counts as not registered, so new rows are inserted.
		boolean registered=false;
		String currentIfIndex=null;
		PreparedStatement stmt=null;
		ResultSet res=null;
		try{
			stmt=connection.prepareStatement(sql);
			bindParameters(stmt,String.valueOf(macAddress));
			res=stmt.executeQuery();
			if(res.next()){
				registered=true;
				//get the interface object id
				deviceInterfaceObjectId=res.getInt("nObjectId");
				deviceNodeObjectId=res.getInt("nParentObjectId");
				currentIfIndex=res.getString("nIfIndex");
			}
		}catch(SQLException e){
		}finally{
			closeQuietly(stmt,res);
		}
		if(registered){
			// Written only when a known ifIndex differs, ignoring case, from the stored one.
			if(ifIndex!=null && !ifIndex.equalsIgnoreCase(currentIfIndex) ){
				//Update the interface index
				sql="UPDATE tblObject SET nIfIndex = ?, nUpdateTime = ? WHERE strType = 'Interface' AND nObjectId = ?";
				executeUpdate(connection,sql,ifIndex,timeNow,deviceInterfaceObjectId);
			}
			//Update ip address
		   if(ipAddress!=null){
			// Without an ifIndex, "-1" is both written and matched, so only an Address row already
			// stored with -1 is updated.
			String index="-1";
			if(ifIndex!=null)index=ifIndex;
				sql="UPDATE tblObject SET strIpAddr = ?, nIfIndex = ?, nUpdateTime = ? WHERE strType = 'Address' AND nParentObjectId = ? AND nIfIndex = ?";
				executeUpdate(connection,sql,ipAddress,index,timeNow,deviceNodeObjectId,index);
		   }
		}else{
			//Add new node, interface and address
			LinkedHashMap<String,Object> kv=new LinkedHashMap<String,Object>();
			// Each new row takes its id from SqlHelper.nextUniqueId; the interface and the address
			// point at the node through nParentObjectId.
			deviceNodeObjectId=SqlHelper.nextUniqueId(connection);
			kv.put("nObjectId",deviceNodeObjectId);
			kv.put("strType","Node");
			String nodeName=macAddress;
			//Put hostname if resolved
			if(ipAddress!=null){
				// Reverse lookup of the IP; getCanonicalHostName falls back to the address text
				// when no name is found, while a string that cannot be resolved throws
				// UnknownHostException out of saveLocation.
				nodeName=InetAddress.getByName(ipAddress).getCanonicalHostName();
				kv.put("strIpAddr",ipAddress);
			}
			kv.put("strName",String.valueOf(nodeName));
			kv.put("nUpdateTime",timeNow);
			kv.put("strDescription","Node was added via Layer2 Monitoring system");
			//insert the node
			insertRow(connection,"tblObject",kv);
			//Add new interface
			kv.clear();
			deviceInterfaceObjectId=SqlHelper.nextUniqueId(connection);
			kv.put("nObjectId",deviceInterfaceObjectId);
			kv.put("strType","Interface");
			// ifIndex may be null here; bindParameters then binds a VARCHAR NULL.
			kv.put("nIfIndex",ifIndex);
			kv.put("nIfType",-1);
			String ifName=macAddress;
			kv.put("strName",String.valueOf(ifName));
			//Put ip address if known
			if(ipAddress!=null){
				kv.put("strIpAddr",ipAddress);
			}
			kv.put("nParentObjectId",deviceNodeObjectId);
			kv.put("strMacAddr",String.valueOf(macAddress));
			kv.put("nUpdateTime",timeNow);
			kv.put("strDescription","Interface was added via Layer2 Monitoring system");
			insertRow(connection,"tblObject",kv);
			//add new address if ip address is known
			if(ipAddress!=null){
				kv.clear();
				deviceAddressObjectId=SqlHelper.nextUniqueId(connection);
				kv.put("nObjectId",deviceAddressObjectId);
				kv.put("strType","Address");
				kv.put("nIfIndex",ifIndex);
				String addrName=ipAddress;
				kv.put("strName",addrName+":"+ifIndex);
				kv.put("strIpAddr",ipAddress);
				kv.put("nParentObjectId",deviceNodeObjectId);
				kv.put("nUpdateTime",timeNow);
				kv.put("strDescription","Node was added via Layer2 Monitoring system");
				insertRow(connection,"tblObject",kv);
			}
		}
	}
	/**
	 * Matches on all three ids; a null id is concatenated as the word null, and under SQL rules
	 * that comparison matches no row.
	 */
	public void deleteLocation(Connection connection){
		//delete the location entry of this device interface
		String sql="DELETE FROM tblLayer2DeviceLocation WHERE "+
		  "	nDeviceInterfaceObjectId = "+deviceInterfaceObjectId+
		  "	AND nSwitchObjectId = "+switchObjectId+
		  " AND nInterfaceObjectId = "+interfaceObjectId;
		SqlHelper.executeQuery(connection,sql,SqlHelper.QueryKind.NonQuery);
	}
	/**
	 * JDBC parameters are 1-based, so params[0] fills the first ?; nulls are bound as VARCHAR
	 * NULL.
	 */
	private static void bindParameters(PreparedStatement stmt,Object... params)throws SQLException{
		for(int i=0;i<params.length;i++){
			if(params[i]==null){
				stmt.setNull(i+1,Types.VARCHAR);
			}else{
				stmt.setObject(i+1,params[i]);
			}
		}
	}
	/**
	 * Any SQLException is caught without being reported, so callers carry on whether or not the
	 * statement ran; the statement is closed either way.
	 */
	private static void executeUpdate(Connection connection,String sql,Object... params){
		PreparedStatement stmt=null;
		try{
			stmt=connection.prepareStatement(sql);
			bindParameters(stmt,params);
			stmt.executeUpdate();
		}catch(SQLException e){
		}finally{
			closeQuietly(stmt,null);
		}
	}
	/**
	 * The column list and one ? per column come from the same map in the same key order, so the
	 * values line up; e.g. keys a and b give INSERT INTO t (a, b) VALUES (?, ?).
	 */
	private static void insertRow(Connection connection,String table,Map<String,Object> values){
		StringBuilder columns=new StringBuilder();
		StringBuilder marks=new StringBuilder();
		for(String column : values.keySet()){
			if(columns.length()>0){
				columns.append(", ");
				marks.append(", ");
			}
			columns.append(column);
			marks.append("?");
		}
		executeUpdate(connection,"INSERT INTO "+table+" ("+columns+") VALUES ("+marks+")",values.values().toArray());
	}
	/**
	 * Each close has its own try, so a failure closing the result set still lets the statement
	 * close.
	 */
	private static void closeQuietly(PreparedStatement stmt,ResultSet res){
		try{
			if(res!=null)res.close();
		}catch(SQLException e){
		}
		try{
			if(stmt!=null)stmt.close();
		}catch(SQLException e){
		}
	}
}
