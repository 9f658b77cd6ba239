/*
 * Configures and runs a discovery step that executes a SQL query and reads one named column from
 * the result. load reads the driver, manager text, credentials, query text and column name from
 * XML. applyOverrides substitutes variables into each setting and can save the originals for
 * restoreSaved. execute calls runQuery, which uses either the manager's shared connection or a
 * connection opened for that call, and turns the rows into one value or a set of keyed result rows
 * for parseRows. toXml, toMap/loadFromMap and copyField carry the settings between escaped XML,
 * string maps and copies.
 */
package com.garvetor.discovery;

import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class SqlItem extends DiscoveryField {

	public SqlItem() {
	}

    public SqlItem(DiscoveryItem discoveryItem) {
        super(discoveryItem);
        method = "SQL";
    }

	public SqlItem(Document xmlDocument, DiscoveryItem discoveryItem) {
        super(xmlDocument, discoveryItem);
        method = "SQL";
    }

    public String driverName;
    public String manager;
    public String user;
    public String password;
    public String command;
    public String sqlQueryFieldName;


    /**
     * Connection used by the latest runQuery. It is either the shared connection, or one that
     * runQuery has already closed by the time it returns.
     */
    Connection con;

    /**
     * Result of the latest runQuery, kept so that execute can read it after the call.
     */
    QueryResult rset = null;

    @Override
    public void load() {
        super.load();
        driverName = document.getValue("strDriverName", "");
        manager = document.getValue("strManager", "");
        user = document.getValue("strUser", "");
        password = document.getValue("strPassword", "");
        command = document.getValue("strCommand", "");
        sqlQueryFieldName = document.getValue("strSQLQueryFieldName", "");
    }
    @Override
    public void applyOverrides(Boolean saveOriginal) {
        super.applyOverrides(saveOriginal);
        if (saveOriginal)
           savedFields.put("m_strDriverName", driverName);
        driverName = XmlParameters.computeValue(variables, null, driverName);
        if (saveOriginal)
           savedFields.put("m_strManager", manager);
        manager = XmlParameters.computeValue(variables, null, manager);
        if (saveOriginal)
           savedFields.put("m_strUser", user);
        user = XmlParameters.computeValue(variables, null, user);
        if (saveOriginal)
           savedFields.put("m_strPassword", password);
        password = XmlParameters.computeValue(variables, null, password);
        if (saveOriginal)
          savedFields.put("m_strCommand", command);
        command = XmlParameters.computeValue(variables, null, command);
        if (saveOriginal)
           savedFields.put("m_strSQLQueryFieldName", sqlQueryFieldName);
        sqlQueryFieldName = XmlParameters.computeValue(variables, null, sqlQueryFieldName);
    }

    @Override
    public void restoreSaved() {
        super.restoreSaved();
        driverName = savedFields.get("m_strDriverName");
        manager = savedFields.get("m_strManager");
        user = savedFields.get("m_strUser");
        password = savedFields.get("m_strPassword");
        command = savedFields.get("m_strCommand");
        sqlQueryFieldName = savedFields.get("m_strSQLQueryFieldName");
    }

    public QueryResult runQuery() throws java.sql.SQLException {
        boolean useNewCon = false;
        // A null or blank driverName means the manager's shared connection is used and left open.
        // Any other value opens a connection from driverName, manager, user and password, which
        // this call owns.
        if (driverName == null || StringUtils.isBlank(driverName)) {
            con = discoveryItem.manager.connection;
        } else {
            con = SqlHelper.openConnection(driverName, manager, user, password);
            useNewCon = true;
        }
        // The finally block closes only a connection opened here, and it does so even when the
        // query or the logging throws.
        try {
        discoveryItem.manager.logger.info("SQL:Execute command:" + command);

        rset = SqlHelper.executeQuery(con, command, SqlHelper.QueryKind.Query);

        // Every row of the result is written to the logger before the result is returned.
        rset.logAll(discoveryItem.manager.logger);

        } finally {
        if (useNewCon)
            con.close();
        }
        return rset;
    }

    @Override
    public void execute() throws java.sql.SQLException {
        // A type of "Line" (any case) yields one value; a value already found by getKeyValue is
        // reused from column 1 instead of running the query.
        if (discoveryItem.type.compareToIgnoreCase("Line") == 0) {
            QueryResult queryResult = getKeyValue();

            if (queryResult == null || !queryResult.next()) {
                rset = runQuery();
                // Only the first row is read. With no rows, currentValue keeps its previous value,
                // and applyValueFunction runs in either case.
                if (rset.next()) {
                    this.currentValue = rset.getString(sqlQueryFieldName);
                }
                applyValueFunction(variables);
            } else {
                this.currentValue = queryResult.getStringAt(1);
            }
        } else {
            resultRows = new ArrayList<ArrayList<String>>();
            rset = runQuery();
            // Each row gives [sqlQueryFieldName, column value, key], where buildKeyFromFields
            // derives the key from the current row.
            while(rset.next()) {
                ArrayList<String> resultRow = new ArrayList<String>();
                resultRow.add(sqlQueryFieldName);
                resultRow.add(rset.getString(sqlQueryFieldName));
                String key = buildKeyFromFields(rset);
                resultRow.add(key);
                resultRows.add(resultRow);
            }
            // After the row loop, keyedResults indexes the result by tableKeyFieldName, and the
            // cursor is then rewound.
            keyedResults = rset.indexBy(tableKeyFieldName);
            rset.rewind();
        }
        parseRows();
    }

    @Override
    public String toXml() {
        // Nulls become empty text, and the fields themselves are changed, before each value is
        // XML-escaped and written.
        if (driverName == null)
            driverName = "";
        if (manager == null)
            manager = "";
        if (user == null)
            user = "";
        if (password == null)
            password = "";
        if (command == null)
            command = "";
        if (sqlQueryFieldName == null)
            sqlQueryFieldName = "";
        String child = super.toXml();
        String data =
                child +
                        "\t\t<" + "strDriverName" + ">" + StringUtils.escapeXml(driverName) + "</" + "strDriverName" + ">\n" +
                        "\t\t<" + "strManager" + ">" + StringUtils.escapeXml(manager) + "</" + "strManager" + ">\n" +
                        "\t\t<" + "strUser" + ">" + StringUtils.escapeXml(user) + "</" + "strUser" + ">\n" +
                        "\t\t<" + "strPassword" + ">" + StringUtils.escapeXml(password) + "</" + "strPassword" + ">\n" +
                        "\t\t<" + "strCommand" + ">" + StringUtils.escapeXml(command) + "</" + "strCommand" + ">\n" +
                        "\t\t<" + "strSQLQueryFieldName" + ">" + StringUtils.escapeXml(sqlQueryFieldName) + "</" + "strSQLQueryFieldName" + ">\n";

        return data;
    }
    @Override
    public void loadFromMap(HashMap<String, String> map) {
        // A missing map key leaves its field null; toXml later converts such nulls to empty text.
        super.loadFromMap(map);
        driverName = map.get("strDriverName");
        manager = map.get("strManager");
        user = map.get("strUser");
        password = map.get("strPassword");
        command = map.get("strCommand");
        sqlQueryFieldName = map.get("strSQLQueryFieldName");
    }
    @Override
    public HashMap<String, String> toMap() {
        HashMap<String, String> result = null;
        result = super.toMap();
        // Writes the six settings straight into the parent's map, using the same keys that
        // loadFromMap reads, so copyField reproduces them.
        result.put("strDriverName", driverName);
        result.put("strManager", manager);
        result.put("strUser", user);
        result.put("strPassword", password);
        result.put("strCommand", command);
        result.put("strSQLQueryFieldName", sqlQueryFieldName);
        return result;
    }
    @Override
    public DiscoveryField copyField() {
        SqlItem df = new SqlItem(discoveryItem);
        HashMap<String, String> map = toMap();
        df.loadFromMap(map);
        return df;
    }
}
