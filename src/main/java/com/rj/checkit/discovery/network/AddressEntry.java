/*
 * Stores one network address of an interface as an 'Address' row in tblObject, whose parent is the
 * owning node's object id, and reaches the database, logger and settings through
 * iface.node.network.context. insert gives the entry a fresh id and an epoch-second timestamp and
 * then writes the row. purgeIfStale uses that timestamp to choose between deleting the entry and
 * touching its stored object. delete removes the related rows and the node's map entry. updateName
 * rebuilds a row's display name from its DNS name or IP address plus its ifIndex.
 */
package com.rj.checkit.discovery.network;

import com.prisator.StringUtils;
import com.prisator.TimeUtils;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.TableDefinition;

import java.io.IOException;
import java.sql.Connection;

public class AddressEntry {

	/* PROPERTIES */

	Interface iface;
	/**
	 * Key of the tblObject row; null until insert runs, unless it was passed to the second
	 * constructor.
	 */
	Integer objectId;
	String address;
	/**
	 * Seconds since the epoch at insert; in this class only insert sets it, so purgeIfStale
	 * depends on insert having run on this instance.
	 */
	Integer updateTime;

	/* CONSTRUCTORS AND INITIALIZATION */

	public AddressEntry(Interface iface, String address) {

		this.iface = iface;
		this.address = address;
	}

	public AddressEntry(Interface iface, String address, Integer objectId) {

		this.iface = iface;
		this.address = address;
		this.objectId = objectId;
	}

	public void insert() {

		// Milliseconds divided by 1000 and cast to int gives whole epoch seconds.
		this.updateTime = (int) (System.currentTimeMillis() / 1000);
		Integer objectId = SqlHelper.nextUniqueId(this.iface.node.network.context.dbConnection);
		this.objectId = objectId;
		
		this.iface.node.network.context.logger.finer("adding address with objectid:" + this.objectId
				+ " and address:" + this.address 
				+ " and ifindex:" + this.iface.ifIndex
				+ " to node with objectid:" + this.iface.node.objectId 
				+ " and Ip address:" + this.iface.node.ipAddress);
		
		// Values are joined into the SQL text, and single quotes in the address are doubled, so
		// O'x is written as 'O''x'; a null address becomes the text 'null'.
		String query = "INSERT INTO tblObject (" 
							+ "\tnObjectId, "
							+ "\tnParentObjectId, "
							+ "\tnUpdateTIme, "
							+ "\tnIfIndex, "
							+ "\tstrIpAddr, "
							+ "\tstrType"
							+ "\t) VALUES ("
							+ objectId + ","
							+ iface.node.objectId + ","
							+ updateTime + ","
							+ iface.ifIndex + ","
							+ "'" + String.valueOf(this.address).replace("'", "''") + "',"
							+ "'Address'"
							+ ")";

		SqlHelper.executeQuery(iface.node.network.context.dbConnection, query, SqlHelper.QueryKind.NonQuery);
	}

	/* MAINTENANCE */

	/**
	 * Deletes the address if it is older than the configured maximum age and no longer
	 * answers; otherwise refreshes its stored object. Returns true if it was deleted.
	 */
	public Boolean purgeIfStale() throws IOException {

		Integer epoch = (int) (System.currentTimeMillis() / 1000);

		// Example: updateTime 1000, now 5000, timeout parsed to 3600 gives 4000 > 3600, so the
		// host is pinged; if it answers, the row is neither deleted nor touched and false is
		// returned.
		if ((epoch - this.updateTime) > TimeUtils.parseDuration(this.iface.node.network.context.deleteTimeout)) {
			if (!DiscoveryStore.pingHost(this.address)) {
				this.delete();
				return true;
			}
		} else {
			// Inside the timeout the stored object is touched instead of pinged.
			DiscoveryStore.touchObject(this.iface.node.network.context.dbConnection, this.objectId);
		}

		return false;
	}

	public void delete() {
		this.iface.node.network.context.logger.info("deleting Address with objectid:" + this.objectId
				+ " from node with Ip address:" + this.iface.node.ipAddress);
		
		// Deletes the Address row together with the rows linked to it by tableRelations, then
		// drops the entry from the node's address map, keyed by address string.
		TableDefinition.deleteCascade(this.iface.node.network.context.dbConnection, "Address", this.iface.node.network.context.tableRelations,
				this.objectId);
		this.iface.node.addresses.remove(this.address);
	}

	/* DATA STORAGE */

	public static void updateName(Connection connection, Integer objectId) {

		Boolean named = false;
		String name = null, ipAddress = null, dName = null, currentName = null;
		Integer ifIndex = null, parentId = null;

		QueryResult dr = SqlHelper.executeQuery(connection,"SELECT nParentObjectId, strIpAddr, strDNSName, nIfIndex, strName FROM tblObject WHERE nObjectId = "	+ objectId.toString(),
SqlHelper.QueryKind.Query);

		if (dr.next()) {
			parentId = dr.getInt("nParentObjectId");
			ipAddress = dr.getString("strIpAddr");
			dName = dr.getString("strDNSName");
			ifIndex = dr.getInt("nIfIndex");
			currentName = dr.getString("strName");
		}

		if ((dName != null) && (!StringUtils.isBlank(dName))) {
			name = dName + ":" + ifIndex.toString();
			named = true;
		}

		if (!named) {
			name = ipAddress + ":" + ifIndex.toString();
			named = true;
		}

		if (named) {
			// Writes only when the name differs ignoring case, so Host1:3 against host1:3 causes
			// no update.
			if ((currentName == null) || ((currentName != null) && (currentName.compareToIgnoreCase(name) != 0))) {
				SqlHelper.executeQuery(connection,
						"UPDATE tblObject set " + "strName = " + "'" + name.replace("'", "''") + "'"
								+ " WHERE nObjectId = " + objectId.toString(), SqlHelper.QueryKind.NonQuery);
			}
		}
	}

}
