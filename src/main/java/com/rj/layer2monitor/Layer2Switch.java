/*
 * Maps one row of tblLayer2Switches to objects and back, together with the
 * tblLayer2SwitchInterfaces rows that reference it through nSwitchId. load fills the fields by
 * switchId and then loads each child interface into the interfaces map, keyed by nId. save writes
 * the switch row and then calls save on every mapped interface. create builds or updates the row
 * from tblObject and, on insert, from tblLayer2DefaultParameters. It then calls syncInterfaces to
 * match the child rows with the Interface objects under the switch's object, and delete clears the
 * interfaces, their mapping rows and the switch row in that order.
 */
package com.rj.layer2monitor;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.sql.Connection;
import java.util.HashMap;

/**
 * This class is wrapper for layer2 switches table and represents a managed switch. It stores the SNMP properties used to query the switch.
 */
public class Layer2Switch {
    /**
     * Primary key nId, used by load, save and delete; save assigns one from nextUniqueId when it
     * is null.
     */
    Integer switchId;
    Integer objectId;
    public String ipAddress;
    public Integer snmpPort;
    public String community;
    String location;
    String description;
    String nickName;

    String bridgeIndexOid;
    String bridgeMacAddrOid;

    String bridgeStatusOid;

    String bridgeIfIndexOid;

    /**
     * Interfaces filled by load and keyed by their nId; save writes each of them after the switch
     * row. create and syncInterfaces do not change this map.
     */
    HashMap<Integer, Layer2SwitchInterface> interfaces = new HashMap<Integer, Layer2SwitchInterface>();

    public Layer2Switch() {

    }

    public Layer2Switch(Integer switchId, Integer objectId) {
        this.switchId = switchId;
        this.objectId = objectId;
    }

    /**
     * Same literal quoting as in the other wrappers: single quotes are doubled and null becomes
     * the text 'null'.
     */
    private static String quoted(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Load the switch and all its interfaces properties from database.
     * 
     * @param conn
     *            database connection.
     */
    public void load(Connection conn) {
        String sql = "SELECT * FROM tblLayer2Switches WHERE nId = " + switchId;
        QueryResult res = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
        // Interfaces are read only when the switch row exists; a missing row leaves the fields and
        // the map unchanged.
        if (res.next()) {
            this.switchId = res.getInt("nId".toUpperCase());
            this.objectId = res.getInt("nObjectId".toUpperCase());
            this.ipAddress = res.getString("strIpAddr".toUpperCase());
            this.snmpPort = res.getInt("nDefaultSnmpGetPort".toUpperCase());
            this.community = res.getString("strCommunity".toUpperCase());
            this.location = res.getString("strLocation".toUpperCase());
            this.description = res.getString("strDescription".toUpperCase());
            this.nickName = res.getString("strNickName".toUpperCase());
            this.bridgeIndexOid = res.getString("strSwitchBridgeIndexOID".toUpperCase());
            this.bridgeMacAddrOid = res.getString("strSwitchBridgeMacAddrOID".toUpperCase());
            this.bridgeStatusOid = res.getString("strSwitchBridgeStatusOID".toUpperCase());
            this.bridgeIfIndexOid = res.getString("strSwitchBridgeIfIndexOID".toUpperCase());

            // Uses the id just read back, so the child query matches the loaded row.
            sql = "SELECT nId FROM tblLayer2SwitchInterfaces WHERE nSwitchId = " + this.switchId;
            QueryResult interfaceRows = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
            while (interfaceRows.next()) {
                Integer interfaceId = interfaceRows.getInt("nId".toUpperCase());
                // Each child is built with only its nId and loads itself. put replaces an entry
                // with the same key, so calling load again overwrites entries instead of
                // duplicating them.
                Layer2SwitchInterface iface = new Layer2SwitchInterface(interfaceId, null);
                iface.load(conn);
                interfaces.put(iface.interfaceId, iface);
            }
        }
    }

    /**
     * Save the switch and all its interfaces properties to database.
     * 
     * @param conn
     *            database connection.
     */
    public void save(Connection conn) {
        HashMap<String, String> dic = new HashMap<String, String>();
        dic.put("nObjectId", objectId.toString());

        // Whether a row with this switchId exists decides between INSERT and UPDATE.
        String sql = "SELECT nId FROM tblLayer2Switches WHERE nId = " + this.switchId;
        QueryResult res = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
        Integer id = null;
        Boolean insertNew = false;
        if (res.next()) {
            id = res.getIntAt(1);
        } else {
            // A non-null switchId without a row is inserted under that id; only a null id draws a
            // new one.
            if (this.switchId == null)
                this.switchId = SqlHelper.nextUniqueId(conn);
            insertNew = true;
        }
        dic.put("nId", this.switchId.toString());
        dic.put("strLocation", quoted(location));
        dic.put("strDescription", quoted(description));
        dic.put("strNickName", quoted(nickName));
        dic.put("strSwitchBridgeIndexOID", quoted(this.bridgeIndexOid));
        dic.put("strSwitchBridgeMacAddrOID", quoted(this.bridgeMacAddrOid));
        dic.put("strSwitchBridgeStatusOID", quoted(this.bridgeStatusOid));
        dic.put("strSwitchBridgeIfIndexOID", quoted(this.bridgeIfIndexOid));

        if (insertNew)
            sql = SqlHelper.buildInsertSql("tblLayer2Switches", dic);
        else
            sql = SqlHelper.buildUpdateSql("tblLayer2Switches", dic, "nId = " + id);

        SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);

        // Interfaces are saved after the switch row, and each one picks insert or update by its
        // own nId. Each needs non-null objectId, switchId and switchObjectId, or its save throws
        // NullPointerException.
        for (Layer2SwitchInterface iface : this.interfaces.values())
            iface.save(conn);
    }

    /**
     * Create the switch and all its interfaces properties in the database, if the switch is already added, the previous record will be updated.
     * 
     * @param objectId
     *            the unique object id.
     * @param ipAddress
     *            the switch IP address.
     * @param conn
     *            database connection.
     */
    public void create(Integer objectId, String ipAddress, Connection conn) {
        HashMap<String, String> dic = new HashMap<String, String>();
        dic.put("nObjectId", objectId.toString());

        // A match on object id or on IP address means the switch was already added; only the first
        // matching row's nId is kept.
        String sql = "SELECT nId FROM tblLayer2Switches WHERE nObjectId = " + objectId.toString();
        if (ipAddress != null)
            sql += " OR " + "strIpAddr = '" + ipAddress.replace("'", "''") + "'";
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

        // Address, community, description and name are copied from the tree object; with no
        // tblObject row these columns are not written.
        res = SqlHelper.executeQuery(conn, "SELECT * FROM tblObject WHERE nObjectId = " + objectId.toString(), SqlHelper.QueryKind.Query);
        if (res.next()) {
            String s = res.getString("STRIPADDR");
            dic.put("strIpAddr", quoted(s));

            s = res.getString("STRCOMMUNITY");
            dic.put("strCommunity", quoted(s));

            // update switch description and nick name.
            s = res.getString("STRDESCRIPTION");
            dic.put("strDescription", quoted(s));
            s = res.getString("STRNAME");
            dic.put("strNickName", quoted(s));
        }
        // Port and OIDs from the defaults table are set only for a new row, so an update keeps the
        // stored values; only the first defaults row is used.
        if (insertNew) {
            // get the port and OIDs from defaults table:
            res = SqlHelper.executeQuery(conn, "SELECT * FROM tblLayer2DefaultParameters", SqlHelper.QueryKind.Query);
            if (res.next()) {
                String s = res.getString("nDefaultSnmpGetPort".toUpperCase());
                dic.put("nDefaultSnmpGetPort", quoted(s));

                s = res.getString("strSwitchBridgeIndexOID".toUpperCase());
                dic.put("strSwitchBridgeIndexOID", quoted(s));

                s = res.getString("strSwitchBridgeMacAddrOID".toUpperCase());
                dic.put("strSwitchBridgeMacAddrOID", quoted(s));

                s = res.getString("strSwitchBridgeStatusOID".toUpperCase());
                dic.put("strSwitchBridgeStatusOID", quoted(s));

                s = res.getString("strSwitchBridgeIfIndexOID".toUpperCase());
                dic.put("strSwitchBridgeIfIndexOID", quoted(s));
            }
        }

        if (insertNew)
            sql = SqlHelper.buildInsertSql("tblLayer2Switches", dic);
        else
            sql = SqlHelper.buildUpdateSql("tblLayer2Switches", dic, "nId = " + id);

        SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);

        // Runs after the switch row is written and uses the resolved id, found or newly drawn, so
        // the interface rows reference the right switch.
        syncInterfaces(objectId, id, conn);
    }

    /**
     * Checks that the interfaces belonging to this object are in sync with the interfaces stored for this switch: interfaces no longer present
     * under the object are deleted, and all present ones are created or updated.
     * 
     * @param objectId
     *            the switch object in the tree.
     * @param switchId
     *            the switch unique id.
     * @param conn
     *            database connection.
     */
    public void syncInterfaces(Integer objectId, Integer switchId, Connection conn) {
        // Maps each stored interface's object id to its nId; if two rows share an object id, the
        // later one overwrites. This local map shadows the interfaces field, which the method
        // leaves alone.
        String sql = "SELECT nId, nObjectId FROM tblLayer2SwitchInterfaces WHERE nSwitchId = " + switchId;
        QueryResult res = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
        HashMap<Integer, Integer> interfaces = new HashMap<Integer, Integer>();
        while (res.next()) {
            Integer id = res.getInt("nId".toUpperCase());
            interfaces.put(res.getInt("nObjectId".toUpperCase()), id);
        }

        // Lists the Interface objects currently under the switch's object, keyed by object id and
        // holding their ifIndex.
        sql = "SELECT nObjectId,nIfIndex FROM tblObject WHERE nParentObjectId = " + objectId + " AND strType = 'Interface'";
        res = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
        HashMap<Integer, Integer> allInterfaces = new HashMap<Integer, Integer>();
        while (res.next()) {
            allInterfaces.put(res.getInt("nObjectId".toUpperCase()), res.getInt("nIfIndex".toUpperCase()));
        }

        // Stored interfaces whose object is no longer under the switch are deleted together with
        // their mapping rows.
        for (Integer oid : interfaces.keySet()) {
            if (!allInterfaces.containsKey(oid)) {
                Layer2SwitchInterface iface = new Layer2SwitchInterface(interfaces.get(oid), oid);
                iface.delete(conn);
            }
        }

        // Every current interface goes through create, which inserts it or updates the row matched
        // by switch id and object id. A fresh instance is used, so both trunk flags are written as
        // 0. For example, stored objects {7,8} and tree objects {8,9} mean 7 is deleted, 8 updated
        // and 9 inserted.
        for (Integer oid : allInterfaces.keySet()) {
            Layer2SwitchInterface iface = new Layer2SwitchInterface();
            iface.create(switchId, objectId, oid, allInterfaces.get(oid), conn);
        }
    }

    /**
     * Delete the switch and all its interfaces properties in the database, also remove all device mapping information.
     * 
     * @param conn
     *            database connection.
     */
    public void delete(Connection conn) {
        // Each interface is deleted first, which removes its device-location and device rows by
        // nInterfaceId.
        String sql = "SELECT nId FROM tblLayer2SwitchInterfaces WHERE nSwitchId = " + switchId;
        QueryResult res = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
        while (res.next()) {
            Integer interfaceId = res.getInt("nId".toUpperCase());
            Layer2SwitchInterface iface = new Layer2SwitchInterface(interfaceId, null);
            iface.delete(conn); // It will delete all the interface properties.
        }

        // Next the rows keyed only by the switch are removed, and the switch row itself goes last.
        sql = "DELETE FROM tblLayer2DeviceLocation WHERE nSwitchId = " + switchId;
        SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);

        sql = "DELETE FROM tblLayer2SwitchInterfacesDevices WHERE nSwitchId = " + switchId;
        SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);

        sql = "DELETE FROM tblLayer2Switches WHERE nId = " + switchId;
        SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);
    }

    /**
     * Returns the nId of the first switch row for the object id, or null when no row exists.
     */
    public static Integer findSwitchId(Connection conn, Integer objectId) {
        String sql = "SELECT nId FROM tblLayer2Switches WHERE nObjectId = " + objectId;
        QueryResult res = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
        Integer id = null;
        if (res.next()) {
            id = res.getIntAt(1);
        }
        return id;
    }
}
