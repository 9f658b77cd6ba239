/*
 * Monitors one SQL query against one host. execute runs the command on a connection from pools the
 * agent shares, keeps the latest and preceding result sets, and hands the element back to the
 * agent as a RowSetHandler. buildChangeMessage compares the two sets row by row into a
 * status-change XmlEvent, and getExtraInfo sends the latest rows Base64-encoded. Connections are
 * pooled per getConnectionKey in agent.elementLists, and agent.elementCounts caps open ones per
 * key at agent.maxConnections. serialize and handleMessage carry settings as ###-separated fields:
 * ten from the base class, then nine of its own.
 */
package com.rj.monitoringplatform;

import com.prisator.Base64Codec;
import com.prisator.ExceptionFormatter;
import com.prisator.RowSetHandler;
import com.prisator.StringUtils;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SQLMonitoredElement extends MonitoringElement implements RowSetHandler
{
    String driverName = null;
    String connectionUrlTemplate = null;
    String userName = null;
    String password = null;
    String monitoringMode = null;
    Integer port = null;
    /**
     * The SQL command's nickname. It is the last part of the hash key and is reported as
     * DefinitionEntryName.
     */
    String definitionEntryName = null;

    String sqlCommand = null;

    //
    // Execution Fields.
    //
    Boolean running = false;
    /**
     * Epoch milliseconds of the latest execute start and end. Both are null before the first run
     * and 0 after clearTimes.
     */
    Long lastStartTime = null;
    Long endTime = null;

    Connection connection = null;
    SQLDataCollectorAgent agent = null;
    /**
     * The latest result and the one it replaced. execute moves the old current result into
     * previous only when a query returns a non-null result.
     */
    QueryResult currentResultSet = null;
    QueryResult previousResultSet = null;

    public SQLMonitoredElement()
    {
    }

    /**
     * Rebuilds an element from a serialized string. If the token count is wrong, handleMessage
     * only prints a message and the element-specific fields keep their defaults.
     */
    public SQLMonitoredElement(Boolean b, String item)
    {
        active = b;

        handleMessage(item);

        lastStatus = 1;
        failureRetryInterval = 0;
    }

    public SQLMonitoredElement(Boolean b, Integer objectId, String ipAddr, String name, String driverName, String connectionUrlTemplate, String userName, String password, String monitoringMode, Integer port, Integer timeout, Integer retryCount, Integer cycleTimeout, Integer cycleCount, Integer cycleDelay, String sendTimeXml, Integer nSampleTimePast, String definitionEntryName, String sqlCommand)
    {
        super(b, objectId, name, cycleCount, cycleDelay, timeout, retryCount, cycleTimeout, sendTimeXml, nSampleTimePast);

        note = ipAddr;

        this.driverName = driverName;
        this.connectionUrlTemplate = connectionUrlTemplate;
        this.userName = userName;
        this.password = password;

        this.monitoringMode = monitoringMode;
        this.port = port;

        this.definitionEntryName = definitionEntryName;

        this.sqlCommand = sqlCommand;

        lastStatus = 1;
        failureRetryInterval = 0;
    }

    public void setAgent(SQLDataCollectorAgent agent)
    {
        this.agent = agent;
    }

    @Override
    public String getHashKey()
    {
        return note + ":" + driverName + ":" + connectionUrlTemplate + ":" + userName + ":" + definitionEntryName;
    }

    /**
     * Drops the command nickname and adds the port. Elements querying the same server as the same
     * user therefore share one pool and one connection limit, whatever their commands.
     */
    public String getConnectionKey()
    {
        return note + ":" + driverName + ":" + connectionUrlTemplate + ":" + port + ":" + userName;
    }

    public static String buildHashKey(HashMap<String, String> item)
    {
        return item.get("strIpAddr") + ":" + item.get("strDriverName") + ":" + item.get("strConnectionString") + ":" + item.get("strUser") + ":" + item.get("strSQLCommandNickName");
    }

    @Override
    public String getWhereClause()
    {
        // Both values go through quoteLiteral, so a single quote in the address or key cannot end
        // the SQL literal early.
        return " strMonitoringMethod = 'SQL' AND strIpAddr = '" + quoteLiteral(note) + "'"
                + " AND strHashKey = '" + quoteLiteral(getHashKey()) + "'";
    }

    private static String quoteLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Applies a fresh definition and sets changed when any field differs. objectId and note are
     * compared without a null check, so they must be non-null. Any argument compared against an
     * already set field must also be non-null, or compareTo throws NullPointerException. A field
     * that is still null always counts as changed.
     */
    public void updateFrom(Integer objectId, String ipAddr, String name, String driverName, String connectionUrlTemplate, String userName, String password, String monitoringMode, Integer port, Integer timeout, Integer retryCount, Integer cycleTimeout, Integer cycleCount, Integer cycleDelay, String sendTimeXml, Integer nSampleTimePast, String definitionEntryName, String sqlCommand)
    {
        super.update(objectId, name, cycleCount, cycleDelay, timeout, retryCount, cycleTimeout, sendTimeXml, nSampleTimePast, null);

        if (this.objectId.compareTo(objectId) != 0)
        {
            this.objectId = objectId;
            changed = true;
        }

        if (this.note.compareTo(ipAddr) != 0)
        {
            note = ipAddr;
            changed = true;
        }

        if (this.driverName == null || this.driverName.compareTo(driverName) != 0)
        {
            this.driverName = driverName;
            changed = true;
        }

        if (this.connectionUrlTemplate == null || this.connectionUrlTemplate.compareTo(connectionUrlTemplate) != 0)
        {
            this.connectionUrlTemplate = connectionUrlTemplate;
            changed = true;
        }

        if (this.userName == null || this.userName.compareTo(userName) != 0)
        {
            this.userName = userName;
            changed = true;
        }

        if (this.password == null || this.password.compareTo(password) != 0)
        {
            this.password = password;
            changed = true;
        }

        if (this.monitoringMode == null || this.monitoringMode.compareTo(monitoringMode) != 0)
        {
            this.monitoringMode = monitoringMode;
            changed = true;
        }

        if (this.port == null || this.port.compareTo(port) != 0)
        {
            this.port = port;
            changed = true;
        }

        if (this.definitionEntryName == null || this.definitionEntryName.compareTo(definitionEntryName) != 0)
        {
            this.definitionEntryName = definitionEntryName;
            changed = true;
        }

        if (this.sqlCommand == null || this.sqlCommand.compareTo(sqlCommand) != 0)
        {
            this.sqlCommand = sqlCommand;
            changed = true;
        }
    }

    @Override
    public void poll(List<String> statements, Connection databaseConnection, DataCollectorServer server, HashMap<String, HashMap<String, String>> originalValues, String status)
    {
        // Status is written through the base class only after a definition change; otherwise poll
        // does nothing.
        if (changed)
        {
            super.saveStatus(statements, databaseConnection, server, "SQL", note, originalValues, status);
        }
    }

    @Override
    public String serialize()
    {
        StringBuffer buf = new StringBuffer();

        buf.append(super.serialize());

        buf.append(this.note + "###");

        buf.append(this.driverName + "###");
        buf.append(this.connectionUrlTemplate + "###");
        buf.append(this.userName + "###");
        buf.append(this.password + "###");

        buf.append(this.monitoringMode + "###");

        // A null port throws NullPointerException here.
        buf.append(this.port.toString() + "###");

        buf.append(this.definitionEntryName + "###");

        // The last field has no trailing separator. If sqlCommand is empty, String.split drops the
        // trailing empty token, so handleMessage sees 18 tokens and rejects the string. A ###
        // inside any value shifts the count in the same way.
        buf.append(this.sqlCommand);

        return buf.toString();
    }

    @Override
    public void handleMessage(String item)
    {
        String tokens[] = item.split("###");

        // Tokens 0 to 9 go to the base class. This class's fields start at index 10, in the order
        // serialize writes them.
        if(tokens.length == 19)
        {
            super.loadFromFields(tokens);

            note = tokens[10];

            driverName = tokens[11];
            connectionUrlTemplate = tokens[12];
            userName = tokens[13];
            password = tokens[14];

            monitoringMode = tokens[15];

            // A non-numeric port token throws NumberFormatException here, before the remaining
            // fields are set.
            port = Integer.parseInt(tokens[16]);

            definitionEntryName = tokens[17];

            sqlCommand = tokens[18];
        }
        else
        {
            System.out.println("SQLMonitoredElement::Invalid number of parameters given:"+tokens.length+" The number expected is 19.");
        }
    }

    @Override
    public void setLastPollTime(Long lastPollTime)
    {
        super.setLastPollTime(lastPollTime);

        // Counts polls. The count is sent as the cycle number in both the change and the
        // cycle-info events.
        cycle = cycle + 1;
    }

    public String buildChangeMessage()
    {
        String message = null;
        String newStatus = null;
        String rows = "";

        // Only OnlyMonitor and MonitorAndLog produce change messages; in any other mode the method
        // returns null. monitoringMode must be non-null.
        if (monitoringMode.compareToIgnoreCase("OnlyMonitor") == 0 || monitoringMode.compareToIgnoreCase("MonitorAndLog") == 0)
        {
            newStatus = "UnKnown";

            // The status is Down when there is no result, and Up on a first result with nothing
            // before it. Otherwise the two results are compared field by field.
            if (currentResultSet == null)
            {
                newStatus = "Down";
            }
            else
            {
                if (previousResultSet == null)
                {
                    newStatus = "Up";
                }
                else
                {
                    // Both cursors are reset because previousResultSetCopy is the same object as
                    // previousResultSet, and earlier passes may have left either at its end.
                    currentResultSet.rewind();
                    previousResultSet.rewind();
                    QueryResult previousResultSetCopy = previousResultSet;

                    while (currentResultSet.next())
                    {
                        rows += "<Line>";

                        // Rows are paired by position. Once the previous result runs out, the copy
                        // stays null, so every field of each extra current row is reported with
                        // previous value null. Surplus previous rows are never reported.
                        if (previousResultSetCopy != null && !previousResultSetCopy.next())
                        {
                            previousResultSetCopy = null;
                        }

                        for (String column : currentResultSet.getColumnIndexes().keySet())
                        {
                            // A field is skipped only when a previous row exists and the two
                            // values are both null or are equal strings. Any other combination
                            // counts as a change.
                            if (previousResultSetCopy != null
                                    && (currentResultSet.getString(column) == null || previousResultSetCopy.getString(column) != null)
                                    && (currentResultSet.getString(column) != null || previousResultSetCopy.getString(column) == null)
                                    && (currentResultSet.getString(column) == null || previousResultSetCopy.getString(column) == null
                                    || currentResultSet.getString(column).compareTo(previousResultSetCopy.getString(column)) == 0))
                            {
                                continue;
                            }

                            String previousValue = "null";

                            if (previousResultSetCopy != null)
                            {
                                previousValue = previousResultSetCopy.getString(column);
                            }

                            // newStatus leaves UnKnown only when some field differs. With a stored
                            // Up and an identical result, newStatus stays UnKnown and an
                            // Up-to-UnKnown message is produced.
                            newStatus = "Changed";
                            rows = rows + "<Field>"
                                    + "\t<Name>" + column + "</Name>"
                                    + "\t<Value><![CDATA[" + currentResultSet.getString(column) + "]]></Value>"
                                    + "\t<PreviousValue><![CDATA[" + previousValue + "]]></PreviousValue>"
                                    + "</Field>";

                        }

                        rows += "</Line>";
                    }
                }
            }

            // A message is built only when the status differs ignoring case. Storing the new
            // status keeps the same status from being reported twice. lastPollTime must already be
            // set by setLastPollTime.
            if (status.compareToIgnoreCase(newStatus) != 0)
            {
                String topic = "JILROY_ChangeStatus";
                String methodName = "SQL";
                Integer sampleTime = (int) (System.currentTimeMillis() / 1000);

                // The fields are comma-separated in this fixed order, with the row XML last.
                String elementData = methodName + ","
                        + objectId.toString() + ","
                        + note + ","
                        + name + ","
                        + status + ","
                        + newStatus + ","
                        + lastPollTime.toString() + ","
                        + cycle.toString() + ","
                        + sampleTime.toString() + ","
                        + definitionEntryName + ","
                        + driverName + ","
                        + userName + ","
                        + connectionUrlTemplate + ","
                        + rows;

                message = (new XmlEvent(topic, elementData)).toXml();

                status = newStatus;
            }
        }

        return message;
    }

    @Override
    public String getExtraInfo()
    {
        String message = null;

        // Nothing is logged while currentResultSet is null.
        if (currentResultSet != null && (monitoringMode.compareToIgnoreCase("OnlyLog") == 0 || monitoringMode.compareToIgnoreCase("MonitorAndLog") == 0))
        {
            String cycleInfoName = "SQLCycleInfo";
            String rows = "";

            // Rewinds because buildChangeMessage or an earlier call may have left the cursor past
            // the last row.
            currentResultSet.rewind();

            while (currentResultSet.next())
            {
                rows += "<Line>";

                for (String column : currentResultSet.getColumnIndexes().keySet())
                {
                    // Each value is Base64-encoded with line breaks removed, so arbitrary column
                    // text fits in the element. Column names are inserted unchanged.
                    rows = rows + "<Field>"
                            + "\t<Name>" + column + "</Name>"
                            + "\t<Value>" + StringUtils.replace(Base64Codec.encode(currentResultSet.getString(column)), "\n", "") + "</Value>"
                            + "</Field>";
                }

                rows += "</Line>";
            }

            Integer sampleTime = (int) (System.currentTimeMillis() / 1000);

            // startTime and elapsedTime come from the base class and must be non-null. They are
            // sent as lSendTime and lRecvTime.
            String lSendTimeXml = "<root>"
                    + "\t<Type>SQL</Type>"
                    + "\t<DefinitionEntryName>" + definitionEntryName + "</DefinitionEntryName>"
                    + "\t<SampleTime>" + sampleTime.toString() + "</SampleTime>"
                    + "\t<HashKey>" + getHashKey() + "</HashKey>"
                    + "\t<nObjectId>" + objectId.toString() + "</nObjectId>"
                    + "\t<strIpAddr>" + note + "</strIpAddr>"
                    + "\t<nCyclesCount>" + cycle.toString() + "</nCyclesCount>"
                    + "\t<lSendTime>" + startTime.toString() + "</lSendTime>"
                    + "\t<lRecvTime>" + elapsedTime.toString() + "</lRecvTime>"
                    + rows + "</root>";

            message = (new XmlEvent(cycleInfoName, lSendTimeXml)).toXml();
        }

        return message;
    }

    @Override
    public void execute()
    {
        // Taken once and used to find the pool list when returning the connection. It is the same
        // key acquireConnection uses to take one.
        String connectionKey = getConnectionKey();
        agent.addCompleted(this);

        lastStartTime = System.currentTimeMillis();

        Boolean hasErrors = false;

        // Returns null when the key's list is empty and agent.maxConnections are already open. The
        // query is then skipped and both result sets keep their old values.
        connection = acquireConnection();

        try
        {
            if (connection != null)
            {
                // The old result becomes previous only when the new query returns one. A null
                // result leaves previousResultSet unchanged and makes buildChangeMessage report
                // Down.
                QueryResult resultSetCopy = currentResultSet;

                currentResultSet = SqlHelper.executeQuery(connection, sqlCommand, SqlHelper.QueryKind.Query);

                if (currentResultSet != null)
                {
                    previousResultSet = resultSetCopy;
                }
            }
        }
        catch (Throwable e)
        {
            hasErrors = true;
            ExceptionFormatter.logTrace(e, agent.logger);

            // A connection whose query failed is closed instead of pooled, which lowers the key's
            // open count so a replacement can be opened later. If executeQuery threw,
            // currentResultSet keeps its old value.
            if (connection != null)
            {
                closeConnection();
                connection = null;
            }
        }

        endTime = System.currentTimeMillis();

        // Return the still usable connection to the shared pool.
        LinkedList<Connection> elements = agent.elementLists.get(connectionKey);

        // elements is non-null because acquireConnection created the list for this key.
        if (connection != null)
        {
            synchronized (elements)
            {
                elements.addLast(connection);
            }
        }

        // Cleared so that abort(), which closes this field's connection, cannot close one that
        // the pool now owns.
        connection = null;

        agent.removeResult(this);
        agent.addResult((RowSetHandler) this);
    }

    private void closeConnection()
    {
        String key = getConnectionKey();

        try
        {
            connection.close();
        }
        catch (Throwable e)
        {
        }

        // The count is decremented even when close threw. It exists because acquireConnection
        // opened this connection under the same key and counted it.
        synchronized (agent.elementCounts)
        {
            Integer currentCount = agent.elementCounts.get(key);
            currentCount = currentCount - 1;

            agent.elementCounts.put(key, currentCount);
        }

    }

    public Connection acquireConnection()
    {
        Connection connection = null;
        String key = getConnectionKey();
        LinkedList<Connection> elements = null;

        // The map lock is held only to find or create the key's list. Taking a connection then
        // locks that list alone, so reuse in one pool does not wait on another.
        synchronized (agent.elementLists)
        {
            elements = agent.elementLists.get(key);

            if (elements == null)
            {
                agent.elementLists.put(key, new LinkedList<Connection>());
                elements = agent.elementLists.get(key);
            }
        }

        synchronized (elements)
        {
            if (!elements.isEmpty())
            {
                // Takes the oldest pooled connection; execute returns connections at the end of
                // the list.
                connection = elements.removeFirst();
            }
        }

        // Open a new connection only while the per-key limit is not reached.
        if (connection == null)
        {
            synchronized (agent.elementCounts)
            {
                Integer currentCount = agent.elementCounts.get(key);

                // The open runs inside the counts lock, so opens for every key wait on each other.
                // With maxConnections 2, a count of 2 and an empty list return null. With a count
                // of 1, a connection is opened and the count becomes 2.
                if (currentCount == null || currentCount < agent.maxConnections)
                {
                    connection = SqlHelper.openConnection(driverName, buildConnectionUrl(), userName, password);

                    currentCount = currentCount == null ? 1 : currentCount + 1;
                    agent.elementCounts.put(key, currentCount);
                }
            }
        }

        return connection;
    }

    private String buildConnectionUrl()
    {
        String url = connectionUrlTemplate;
        String connectionUrl = StringUtils.replace(url, "@IP_ADDR@", note);

        connectionUrl = StringUtils.replace(connectionUrl, "@PORT@", port.toString());
        return connectionUrl;
    }

    @Override
    public void abort() throws SQLException
    {
        // Between runs the field is null, so only a connection execute is still using gets closed.
        if (connection != null)
        {
            connection.close();
        }
    }

    @Override
    public void setActive(Boolean b)
    {
        // Sets the running flag used by isActive, not the active value that the serialized-string
        // constructor sets.
        running = b;
    }

    @Override
    public Boolean isActive()
    {
        return running;
    }

    @Override
    public Long getStartTime()
    {
        return lastStartTime;
    }

    @Override
    public Long getEndTime()
    {
        return endTime;
    }

    @Override
    public void clearTimes()
    {
        // Zero rather than null, so getStartTime and getEndTime still return a number.
        lastStartTime = 0L;
        endTime = 0L;
    }

    @Override
    public String getElementType()
    {
        return "getname() not yet implemented.";
    }
}
