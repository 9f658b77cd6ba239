/*
 * Mirrors one interface of a discovered node as a tblObject row of type Interface whose parent is
 * the node's object. insertRecord allocates the object id, so it must run before any method that
 * uses objectId. pruneIfStale and deleteRecord walk the node's addresses map, matching entries to
 * this interface by ifIndex. deleteRecord also drops this entry from the node's interfaces map.
 * The static updateName picks a display name from the stored row, and updateFields overwrites the
 * name, alias and MAC columns.
 */
package com.rj.checkit.discovery.network;

import com.prisator.StringUtils;
import com.prisator.TimeUtils;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.SqlHelper.QueryKind;
import com.repository.common.database.TableDefinition;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

public class Interface
{
	/**
	 * Owning node; its network context supplies the database connection, logger and timeouts used
	 * by every instance method.
	 */
	NodeDiscovery node = null;
	/**
	 * Key shared with the node's interfaces map and with each address entry's iface.ifIndex.
	 */
	Integer ifIndex = null;
	Integer objectId = null;

	/**
	 * Epoch seconds when last seen; pruneIfStale subtracts it from now, so it must be set before
	 * that call or unboxing the null throws.
	 */
	Integer lastSeen = null;

	// Constructor
	public Interface(NodeDiscovery currentNode, Integer index)
	{
		node = currentNode;
		ifIndex = index;
		
	}

	// Constructor
	public Interface(NodeDiscovery currentNode, Integer index, Integer objectId)
	{
		node = currentNode;
		ifIndex = index;
		this.objectId = objectId;
	}
			
	/**
	 * Always assigns a fresh id from nextUniqueId, replacing any objectId given to the
	 * constructor, and inserts the row stamped with the current time.
	 */
	public void insertRecord()
	{
		Integer now = (int) (System.currentTimeMillis() / 1000);

		// Add the Interface Object
		Integer newObjectId = SqlHelper.nextUniqueId(node.network.context.dbConnection);
		objectId = newObjectId;
		
		node.network.context.logger.finer("adding interface with objectid:" +  this.objectId + " and ifindex:"  +this.ifIndex + " to node with objectid:" + node.objectId + " and Ip address:" + node.ipAddress);
		String query = "INSERT INTO tblObject (" +
				"\tnObjectId, " +
				"\tnParentObjectId, " +
				"\tnUpdateTIme, " +
				"\tnIfIndex, " +
				"\tstrType" +
				"\t) VALUES ("+
				newObjectId + "," +
				node.objectId + "," +
				now + "," +
				ifIndex + "," + 
				"'Interface'" + ")";
		

	
		SqlHelper.executeQuery(node.network.context.dbConnection,query,QueryKind.NonQuery);
	}
	
	public Boolean pruneIfStale() throws IOException
	{
		Boolean liveAddress = false;
		Boolean deleted = false;
		
		Integer now = (int) (System.currentTimeMillis() / 1000);

		// Age is current seconds minus lastSeen. For example, with lastSeen 1000 and now 5000 the
		// age is 4000, so pruning runs when the parsed deleteTimeout is below 4000.
		if (( now - lastSeen )> TimeUtils.parseDuration(node.network.context.deleteTimeout))
		{
			// Interface is stale.
			// Go through each address and prune if stale.
			// If no address is left alive, prune the interface. 
			AddressEntry[] valueSet = new AddressEntry[0];
			// Iterates an array copy of the map values, so changes to the map during the loop do
			// not disturb the iteration.
			valueSet = node.addresses.values().toArray(valueSet);
	
			for (AddressEntry a: valueSet)
			{
				// With a null ifIndex every address is skipped, liveAddress stays false and the
				// interface itself is deleted.
				if ((this.ifIndex == null) || (a.iface.ifIndex.compareTo(this.ifIndex) != 0))
				{
					continue;
				}
				Boolean p = a.purgeIfStale();
				// purgeIfStale returning false means the address survived, which keeps the
				// interface alive.
				if (p == false)
				{
					liveAddress = true;
				}
			}
			
			if (liveAddress == false)
			{
				deleteRecord();
				deleted = true;
			}
			else
			{
				// Still live address, just touch the object.
				DiscoveryStore.touchObject(node.network.context.dbConnection, objectId);
			}
		}
		// True only when the record was removed; false both when the interface is not stale and
		// when a live address kept it.
		return deleted;
		
	}

	/**
	 * Deletes the matching addresses first, then cascades the interface rows through the
	 * configured table relations, and finally drops the map entry keyed by ifIndex.
	 */
	public void deleteRecord()
	{
		node.network.context.logger.info("deleting interface with objectid:" +  this.objectId + " from node with Ip address:" + node.ipAddress);
		AddressEntry [] valueSet = new AddressEntry[0];
		valueSet = node.addresses.values().toArray(valueSet);
		for ( AddressEntry a :valueSet)
		{
			if ((this.ifIndex != null) && (a.iface.ifIndex.compareTo(this.ifIndex)==0))
			{
				a.delete();
			}	
		}
		
		ArrayList<String> interfaceList = new ArrayList<String>();
		interfaceList.add(this.objectId.toString());
		
		// Remove the mapped interface items.
		TableDefinition.deleteCascade(node.network.context.dbConnection, "Interface", node.network.context.tableRelations, this.objectId);

		// Now remove the item from the hashtable.
		node.interfaces.remove(this.ifIndex);

	}
	
	/**
	 * Chooses a name in this order: non-blank ifName, then ifAlias, then description, and
	 * otherwise the parent's name plus the index. For example, parent router1 with index 3 gives
	 * router1:3. The row is written only when the chosen name differs from the stored one.
	 */
	public static void updateName(Connection conn, Integer objectId)
	{
		Boolean done = false;
		String name = null;
		String ifName = null;
		String ifAlias = null;
		String description = null;
		Integer ifIndex = null;
		Integer nodeObjectId = null;

		String currentName = null;
		String newName = null;
		
		
		String query = "SELECT nParentObjectId, nIfIndex, strIfName, strIfAlias, strDescription, strName FROM tblObject WHERE nObjectId = " + objectId.toString();
				QueryResult qr = SqlHelper.executeQuery(conn,query,QueryKind.Query);
				if (qr.next())
				{
					nodeObjectId = qr.getInt("nParentObjectId");
					ifName = qr.getString("strIfName");
					ifAlias = qr.getString("strIfAlias");
					description = qr.getString("strDescription");
					ifIndex = qr.getInt("nIfIndex");
					currentName = qr.getString("strName");
				}
				
				if ((ifName != null) && (!StringUtils.isBlank(ifName))) 
				{
					newName = ifName;
					done = true;
				}

				if (done == false)
				{
					if ((ifAlias != null) && ( !StringUtils.isBlank(ifAlias)))
					{
						newName = ifAlias;
						done = true;
					}
					else if  ((description != null) && ( ! StringUtils.isBlank(description)))
					{
						newName = description;
						done = true;
					}
					else
					{
						// Get the parent name:
						query = "SELECT strName FROM tblObject WHERE nObjectId = " + nodeObjectId.toString();
						
						qr = SqlHelper.executeQuery(conn,query,QueryKind.Query);
						if (qr.next())
						{
							name = qr.getString("strName");
							// A missing index gives a suffix such as router1:unknown instead.
							if (ifIndex != null)
							{
								newName= name + ":" + ifIndex.toString();
							}
							else
							{
								newName= name + ":" + "unknown";
							}
							done = true;
						}				
					}
					
				} 
		// The comparison ignores case, so a change in capitalisation alone is not written. If no
		// name was chosen, for example because the parent row is missing, nothing is written.
		if ((done) && ((currentName == null) ||(currentName.compareToIgnoreCase(newName)!=0)))
		{		
			SqlHelper.executeQuery(conn, "UPDATE tblObject set strName = '" + DiscoveryStore.escapeSql(newName) + "' WHERE nObjectId = " + objectId.toString(),QueryKind.NonQuery);
		}
		return;
	}
	
	/**
	 * The given interface name is written to both strIfName and strIfAlias, and strDescription is
	 * set to fixed text. objectId must already be set.
	 */
	public void updateFields(Connection c, String strName, String strIfName, String macAddress)
	{
		
		String query = 	"UPDATE tblObject SET " + 
					"\tstrName = '" + DiscoveryStore.escapeSql(strName) + "', " +
					"\tstrIfName = '" + DiscoveryStore.escapeSql(strIfName) + "'," +
					"\tstrIfAlias ='" + DiscoveryStore.escapeSql(strIfName) + "'," +
					"\tstrMacAddr ='" + DiscoveryStore.escapeSql(macAddress) + "'," +
					"\tstrDescription ='Java API discovered name' " +
					" WHERE nObjectId = " + objectId.toString();
	
		SqlHelper.executeQuery(c, query,QueryKind.NonQuery);
	}

}
