/*
 * Maps one row of tblLayer2SwitchInterfaces, an interface of a switch, to fields and back. load
 * reads the row by interfaceId, and save writes the fields back as an insert or an update,
 * depending on whether that id exists. create builds the row for a given switch and interface
 * object, taking description and name from tblObject. delete removes the device-location and
 * device mapping rows for the interface before the interface row itself. Layer2Switch drives these
 * calls: load and save for its map, and create and delete from syncInterfaces.
 */
package com.rj.layer2monitor;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.sql.Connection;
import java.util.HashMap;

/**
 * This class is wrapper for layer2 switch interfaces table.
 */
public class Layer2SwitchInterface {
    Integer interfaceId; // actually it is a unique id in the database (nId)
    Integer objectId;
    Integer switchId;
    /**
     * Stored as text in strIfIndex; create receives it as an Integer and writes its decimal form.
     */
    String ifIndex;
    Integer switchObjectId;
    String location;
    String description;
    String nickName;
    /**
     * Both flags start at 0 and are written as integers by save and create.
     */
    Integer isTrunkInterface = 0;
    Integer isPossibleTrunkInterface = 0;

    public Layer2SwitchInterface() {

    }

    public Layer2SwitchInterface(Integer interfaceId, Integer objectId) {
        this.interfaceId = interfaceId;
        this.objectId = objectId;
    }

    /**
     * Makes an SQL string literal with single quotes doubled; a null value becomes the text
     * 'null'.
     */
    private static String quoted(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Load the switch interface properties from database.
     * 
     * @param conn
     *            database connection.
     */
    public void load(Connection conn) {
        // With a null interfaceId the condition reads 'nId = null', and nothing is loaded.
        String sql = "SELECT * FROM tblLayer2SwitchInterfaces WHERE nId = " + interfaceId;
        QueryResult res = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
        if (res.next()) {
            this.interfaceId = res.getInt("nId".toUpperCase());
            this.objectId = res.getInt("nObjectId".toUpperCase());
            this.switchId = res.getInt("nSwitchId".toUpperCase());
            this.switchObjectId = res.getInt("nSwitchObjectId".toUpperCase());
            this.ifIndex = res.getString("strIfIndex".toUpperCase());
            this.location = res.getString("strLocation".toUpperCase());
            this.description = res.getString("strDescription".toUpperCase());
            this.nickName = res.getString("strNickName".toUpperCase());
            this.isTrunkInterface = res.getInt("nIsTrunkInterface".toUpperCase());
            this.isPossibleTrunkInterface = res.getInt("nIsPossibleTrunkInterface".toUpperCase());

            sql = "SELECT nId FROM tblLayer2SwitchInterfaces WHERE nSwitchId = " + this.interfaceId;
            QueryResult interfaceRows = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
            while (interfaceRows.next()) {
                Integer interfaceId = interfaceRows.getInt("nId".toUpperCase());
                Layer2SwitchInterface iface = new Layer2SwitchInterface(interfaceId, null);
                iface.load(conn);
            }
        }
    }

    /**
     * Save the switch interface properties to database.
     * 
     * @param conn
     *            database connection.
     */
    public void save(Connection conn) {
        // save needs objectId, switchId and switchObjectId set: calling toString on a null one
        // throws NullPointerException before any SQL runs.
        HashMap<String, String> dic = new HashMap<String, String>();
        dic.put("nObjectId", objectId.toString());
        dic.put("nSwitchId", switchId.toString());
        dic.put("nSwitchObjectId", switchObjectId.toString());

        // Whether a row with this nId exists decides between INSERT and UPDATE.
        String sql = "SELECT nId FROM tblLayer2SwitchInterfaces WHERE nId = " + this.interfaceId;
        QueryResult res = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
        Integer id = null;
        Boolean insertNew = false;
        if (res.next()) {
            id = res.getIntAt(1);
        } else {
            // A given id with no row is inserted as it is; only a null id draws a new one.
            if (interfaceId == null)
                interfaceId = SqlHelper.nextUniqueId(conn);
            insertNew = true;
        }
        dic.put("nId", interfaceId.toString());
        dic.put("strLocation", quoted(location));
        dic.put("strDescription", quoted(description));
        dic.put("strNickName", quoted(nickName));
        dic.put("nIsTrunkInterface", isTrunkInterface.toString());
        dic.put("nIsPossibleTrunkInterface", isPossibleTrunkInterface.toString());
        dic.put("strIfIndex", quoted(ifIndex));

        if (insertNew)
            sql = SqlHelper.buildInsertSql("tblLayer2SwitchInterfaces", dic);
        else
            sql = SqlHelper.buildUpdateSql("tblLayer2SwitchInterfaces", dic, "nId = " + id);

        SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);
    }

    /**
     * Create the interface properties in the database, if the interface is already added, the previous record will be updated.
     * 
     * @param switchId
     *            the switch's unique id.
     * @param switchObjectId
     *            the switch's object id.
     * @param objectId
     *            the interface's object id.
     * @param ifIndex
     *            interface ifindex.
     * @param conn
     *            database connection.
     */
    public void create(Integer switchId, Integer switchObjectId, Integer objectId, Integer ifIndex, Connection conn) {
	// create uses its arguments and this instance's two trunk flags, not the other fields.
	HashMap<String, String> dic = new HashMap<String, String>();
	dic.put("nSwitchId", switchId.toString());
	dic.put("nSwitchObjectId", switchObjectId.toString());
	dic.put("nObjectId", objectId.toString());
	// No quote escaping is needed here, since the text is an integer's decimal form.
	dic.put("strIfIndex", "'" + ifIndex.toString() + "'");
	dic.put("nIsTrunkInterface", this.isTrunkInterface.toString());
	dic.put("nIsPossibleTrunkInterface", this.isPossibleTrunkInterface.toString());

	// An interface is identified by the pair of switch id and object id. The first match's nId is
	// updated; otherwise a new id is drawn.
	String sql = "SELECT nId FROM tblLayer2SwitchInterfaces WHERE nSwitchId = " + switchId + " AND  nObjectId = " + objectId.toString();
	QueryResult res = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
	Integer id = null;
	Boolean insertNew = false;
	if (res.next()) {
	    id = res.getIntAt(1);
	} else {
	    id = SqlHelper.nextUniqueId(conn);
	    insertNew = true;
	}
	dic.put("nId", id.toString());

	// update interface description and nick name.
	res = SqlHelper.executeQuery(conn, "SELECT strName,strDescription FROM tblObject WHERE nObjectId = " + objectId.toString(), SqlHelper.QueryKind.Query);
	// Description and name are copied from the tree object. With no tblObject row neither column
	// is written, and on update the stored values stay.
	if (res.next()) {
	    String s = res.getString("strDescription".toUpperCase());
	    dic.put("strDescription", quoted(s));

	    s = res.getString("strName".toUpperCase());
	    dic.put("strNickName", quoted(s));
	}

	// On update the flags in the map overwrite the stored ones.
	if (insertNew)
	    sql = SqlHelper.buildInsertSql("tblLayer2SwitchInterfaces", dic);
	else
	    sql = SqlHelper.buildUpdateSql("tblLayer2SwitchInterfaces", dic, "nId = " + id);

	SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);
    }

    /**
     * Delete the interface properties and all mapping information in the database.
     * 
     * @param conn
     *            database connection.
     */
    public void delete(Connection conn) {
        // Mapping rows that reference the interface are removed before the interface row itself.
        String sql = "DELETE FROM tblLayer2DeviceLocation WHERE nInterfaceId = " + interfaceId;
        SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);

        sql = "DELETE FROM tblLayer2SwitchInterfacesDevices WHERE nInterfaceId = " + interfaceId;
        SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);

        sql = "DELETE FROM tblLayer2SwitchInterfaces WHERE nId = " + interfaceId;
        SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);
    }
}
