/*
 * Maps one row of tblLayer2Routers to fields and writes it back, running hand-built SQL through
 * SqlHelper on a Connection the caller supplies. load reads the row chosen by routerId into the
 * fields, and save writes those fields back: it inserts when no row has that id and updates
 * otherwise. create builds the row from other tables instead: it matches an existing router by
 * object id or IP address and copies address, community, description and name from the tblObject
 * row. On insert it also fills the port and OIDs from tblLayer2DefaultParameters. delete removes
 * the row by routerId, and text values pass through quoted before they go into the column map.
 */
package com.rj.layer2monitor;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.sql.Connection;
import java.util.HashMap;

/**
 * This class is wrapper for layer2 routers table and represents a managed router. It stores the SNMP properties used to query the router.
 */
public class Layer2Router {
    /**
     * Primary key nId; load, save and delete all select on it, and save assigns a new one from
     * SqlHelper.nextUniqueId when it is null.
     */
    Integer routerId;
    Integer objectId;
    public String ipAddress;
    public String community;
    public Integer snmpPort;
    String location;
    String description;
    String nickName;
    String netToMediaIndexOid;
    String netToMediaMacAddressOid;
    String netToMediaIpAddressOid;

    public Layer2Router() {

    }

    public Layer2Router(Integer routerId, Integer objectId) {
        this.routerId = routerId;
        this.objectId = objectId;
    }

    /**
     * Wraps a value as an SQL string literal and doubles each single quote, so O'Brien becomes
     * 'O''Brien'. A null value becomes the text 'null' through String.valueOf, not an SQL NULL.
     */
    private static String quoted(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Load the router properties from database.
     * 
     * @param conn
     *            database connection.
     */
    public void load(Connection conn) {
        // With routerId null the condition reads 'nId = null', which matches no row, so the fields
        // stay as they were.
        String sql = "SELECT * FROM tblLayer2Routers WHERE nId = " + routerId;
        QueryResult res = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
        // Only the first row is read; when none matches, every field keeps its previous value.
        if (res.next()) {
            this.routerId = res.getInt("nId".toUpperCase());
            this.objectId = res.getInt("nObjectId".toUpperCase());

            this.ipAddress = res.getString("strIpAddr".toUpperCase());
            this.community = res.getString("strCommunity".toUpperCase());
            this.snmpPort = res.getInt("nDefaultSnmpGetPort".toUpperCase());
            this.location = res.getString("strLocation".toUpperCase());
            this.description = res.getString("strDescription".toUpperCase());
            this.nickName = res.getString("strNickName".toUpperCase());
            this.netToMediaIndexOid = res.getString("strRouterNetToMediaIndexOID".toUpperCase());
            this.netToMediaMacAddressOid = res.getString("strRouterNetToMediaMacAddressOID".toUpperCase());
            this.netToMediaIpAddressOid = res.getString("strRouterNetToMediaIpAddressOID".toUpperCase());
        }
    }

    /**
     * Save the router properties to database.
     * 
     * @param conn
     *            database connection.
     */
    public void save(Connection conn) {
        // Column-to-SQL-text map handed to SqlHelper's insert or update builder; numeric values go
        // in bare and text values go in already quoted.
        HashMap<String, String> dic = new HashMap<String, String>();
        dic.put("nObjectId", objectId.toString());

        // Whether a row with this id exists decides between INSERT and UPDATE below.
        String sql = "SELECT nId FROM tblLayer2Routers WHERE nId = " + this.routerId;
        QueryResult res = SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.Query);
        Integer id = null;
        Boolean insertNew = false;
        if (res.next()) {
            id = res.getIntAt(1);
        } else {
            // A non-null routerId that has no row is inserted under that same id; only a null id
            // draws a new one.
            if (this.routerId == null)
                this.routerId = SqlHelper.nextUniqueId(conn);
            insertNew = true;
        }
        // Both branches leave routerId non-null here: a found row means the id matched, and the
        // insert branch assigns one when it was missing.
        dic.put("nId", this.routerId.toString());
        dic.put("strLocation", quoted(location));
        dic.put("strDescription", quoted(description));
        dic.put("strNickName", quoted(nickName));
        dic.put("strRouterNetToMediaIndexOID", quoted(this.netToMediaIndexOid));
        dic.put("strRouterNetToMediaMacAddressOID", quoted(this.netToMediaMacAddressOid));
        dic.put("strRouterNetToMediaIpAddressOID", quoted(this.netToMediaIpAddressOid));

        // The update targets the id read back from the row, which equals routerId.
        if (insertNew)
            sql = SqlHelper.buildInsertSql("tblLayer2Routers", dic);
        else
            sql = SqlHelper.buildUpdateSql("tblLayer2Routers", dic, "nId = " + id);

        SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);
    }

    /**
     * Create the router properties in the database, if the router is already added, the previous record will be updated.
     * 
     * @param objectId
     *            the unique object id.
     * @param ipAddress
     *            the router IP address.
     * @param conn
     *            database connection.
     */
    public void create(Integer objectId, String ipAddress, Connection conn) {
        // create ignores the instance fields and builds the row only from its arguments, tblObject
        // and the defaults table; the instance's routerId is not changed.
        HashMap<String, String> dic = new HashMap<String, String>();
        dic.put("nObjectId", objectId.toString());

        String sql = "SELECT nId FROM tblLayer2Routers WHERE nObjectId = " + objectId.toString();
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

        res = SqlHelper.executeQuery(conn, "SELECT * FROM tblObject WHERE nObjectId = " + objectId.toString(), SqlHelper.QueryKind.Query);
        // When the tblObject row is missing, no address, community, description or name columns
        // are written.
        if (res.next()) {
            String s = res.getString("STRIPADDR");
            dic.put("strIpAddr", quoted(s));

            s = res.getString("STRCOMMUNITY");
            dic.put("strCommunity", quoted(s));

            // update router description and nick name.
            s = res.getString("STRDESCRIPTION");
            dic.put("strDescription", quoted(s));
            s = res.getString("STRNAME");
            dic.put("strNickName", quoted(s));
        }
        // get the port and OIDs from defaults table:
        res = SqlHelper.executeQuery(conn, "SELECT * FROM tblLayer2DefaultParameters", SqlHelper.QueryKind.Query);
        // The defaults are applied only on insert, so an existing router keeps its port and OIDs.
        if (insertNew && res.next()) {
            String s = res.getString("nDefaultSnmpGetPort".toUpperCase());
            dic.put("nDefaultSnmpGetPort", quoted(s));

            s = res.getString("strRouterNetToMediaIndexOID".toUpperCase());
            dic.put("strRouterNetToMediaIndexOID", quoted(s));

            s = res.getString("strRouterNetToMediaMacAddressOID".toUpperCase());
            dic.put("strRouterNetToMediaMacAddressOID", quoted(s));

            s = res.getString("strRouterNetToMediaIpAddressOID".toUpperCase());
            dic.put("strRouterNetToMediaIpAddressOID", quoted(s));
        }

        // On update only the columns placed in the map change, so the port and OIDs keep their
        // stored values.
        if (insertNew)
            sql = SqlHelper.buildInsertSql("tblLayer2Routers", dic);
        else
            sql = SqlHelper.buildUpdateSql("tblLayer2Routers", dic, "nId = " + id);

        SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);
    }

    /**
     * Delete the router properties in the database.
     * 
     * @param conn
     *            database connection.
     */
    public void delete(Connection conn) {
        String sql = "DELETE FROM tblLayer2Routers WHERE nId = " + routerId;
        SqlHelper.executeQuery(conn, sql, SqlHelper.QueryKind.NonQuery);
    }
}
