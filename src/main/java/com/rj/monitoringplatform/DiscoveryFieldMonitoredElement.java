/*
 * Monitors one field of a discovery item: each run executes the discovery rules over a pooled JDBC
 * connection and keeps the latest and previous result sets. buildChangeStatusMessage turns their
 * difference into a status-change event, and getExtraInfo turns their contents into a cycle-info
 * event. Elements travel as a "###"-separated string made by serialize and read back by
 * handleMessage. setAgent must be called first, because the connection pool, open-connection count
 * and limit all live on the agent.
 */
package com.rj.monitoringplatform;

import com.prisator.Base64Codec;
import com.prisator.ExceptionFormatter;
import com.prisator.RowSetHandler;
import com.prisator.StringUtils;
import com.repository.common.database.QueryResult;
import com.rj.common.io.PathUtils;
import com.garvetor.discovery.DiscoveryField;
import com.garvetor.discovery.DiscoveryItem;
import com.garvetor.discovery.DiscoveryRules;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;

public class DiscoveryFieldMonitoredElement extends MonitoringElement implements RowSetHandler {
    String discoveryItemName = null;
    String fieldItemName = null;
    String definitionEntryName = null;
    String parameters = null;
    String monitorMode = null;
    Boolean running = false;
    Long lastStartTime = null;
    Long lastEndTime = null;

    DiscoveryRules discoveryEngine = null;
    DiscoveryFieldDataCollectorAgent agent = null;
    QueryResult currentResult = null;
    QueryResult previousResult = null;
    Connection connection = null;
    String databaseUrl = null;
    String databaseUser = null;
    String databasePassword = null;
    String databaseSchema = null;

    public DiscoveryFieldMonitoredElement() {
    }

    /**
     * Builds an element from its serialized form, with the same lastStatus and
     * failureRetryInterval starting values as the full constructor.
     */
    public DiscoveryFieldMonitoredElement(Boolean enabled, String message) {
        super();
        this.active = enabled;
        this.handleMessage(message);
        lastStatus = 1;
        failureRetryInterval = 0;
    }

    public DiscoveryFieldMonitoredElement(Boolean enabled, Integer objectId, String name, String discoveryItemName,
                                          String fieldItemName, String monitorMode,
                                          Integer frequency, Integer startMonitoringTime,
                                          Integer stopMonitoringTime, Integer timeout, Integer retryCount, String conditionGroupName,
                                          Integer dailyStatusChangeLimit, String definitionEntryName,
                                          String databaseUrl, String databaseUser, String databasePassword, String databaseSchema, String parameters) {
        super(enabled, objectId, name, timeout, retryCount, frequency, startMonitoringTime, stopMonitoringTime, conditionGroupName,
                dailyStatusChangeLimit);
        this.monitorMode = monitorMode;
        this.discoveryItemName = discoveryItemName;
        this.fieldItemName = fieldItemName;
        this.definitionEntryName = definitionEntryName;
        this.databaseUrl = databaseUrl;
        this.databaseUser = databaseUser;
        this.databasePassword = databasePassword;
        this.databaseSchema = databaseSchema;
        this.parameters = parameters;
        lastStatus = 1;
        failureRetryInterval = 0;
    }

    public void runDiscovery() {

        // setAgent must have been called first. The connection is held only while the rules
        // initialize, then goes back to the pool. databaseSchema is the database product name the
        // rules create their tables for (e.g. HSQL).
        String discoveryRuleFile = PathUtils.normalizePath(agent.rootDir + "conf/discoveryrules/");
        discoveryEngine = new DiscoveryRules(agent.rootDir, agent.configFilePath, null, databaseSchema, discoveryRuleFile, discoveryItemName, agent.logger);
        this.connection = acquireConnection();
        discoveryEngine.connection = connection;
        try {
            discoveryEngine.initialize();
        } finally {
            // acquireConnection can return null when the pool is empty and the agent limit is
            // reached, so the connection is returned only if one was obtained.
            if (connection != null) {
                this.releaseConnection();
            }
        }
    }

    public void setAgent(DiscoveryFieldDataCollectorAgent agent) {
        this.agent = agent;
    }

    public void setDiscoveryEngine(DiscoveryRules discoveryEngine) {
        this.discoveryEngine = discoveryEngine;
    }

    @Override
    public String getHashKey() {
        // Joins object id, host name, discovery item, field item and definition entry with colons,
        // e.g. 7, db1, Tables, RowCount, T1 gives 7:db1:Tables:RowCount:T1; buildHashKey must keep
        // this order so stored rows match live elements.
        return objectId.toString() + ":" + name + ":" + discoveryItemName + ":" + fieldItemName + ":" + definitionEntryName;
    }

    public static String buildHashKey(HashMap<String, String> props) {
        // Reads the same five values from a map keyed by column names; a missing key appears as
        // the text null inside the key.
        return props.get("nObjectId") + ":" + props.get("strHostName") + ":" + props.get("strDiscoveryItemName") + ":" + props.get("strDiscoveryFieldItemName") + ":" + props.get("strDiscoveryFieldNickName");
    }

    @Override
    public String getWhereClause() {
        return " strMonitoringMethod = 'DiscoveryField' AND strIpAddr = " + "'" + quoteLiteral(name) + "'" + " AND strHashKey = '" + quoteLiteral(getHashKey()) + "'";

    }

    private static String quoteLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Doubles each single quote, the escape inside a quoted SQL literal, so a'b becomes a''b;
        // a null value stays null.
        return value.replace("'", "''");
    }

    public void updateFrom(Integer objectId, String name, String discoveryItemName, String fieldItemName, String monitorMode, Integer frequency, Integer startMonitoringTime,
                           Integer stopMonitoringTime, Integer timeout, Integer retryCount, String conditionGroupName,
                           Integer dailyStatusChangeLimit, String definitionEntryName,
                           String databaseUrl, String databaseUser, String databasePassword, String databaseSchema, String parameters) {
        // The base class applies the shared settings first; each local field is then compared and
        // replaced, and changed is set on any difference so poll writes the row again. The current
        // discoveryItemName, fieldItemName and definitionEntryName must be non-null for these
        // comparisons.
        super.update(objectId, name, timeout, retryCount, frequency, startMonitoringTime, stopMonitoringTime, conditionGroupName, dailyStatusChangeLimit, null);
        if (this.objectId.compareTo(objectId) != 0) {
            this.objectId = objectId;
            changed = true;
        }
        if (this.discoveryItemName.compareTo(discoveryItemName) != 0) {
            this.discoveryItemName = discoveryItemName;
            changed = true;
        }
        if (this.fieldItemName.compareTo(fieldItemName) != 0) {
            this.fieldItemName = fieldItemName;
            changed = true;
        }
        // A stored null parameters value always counts as a change, even when the new value is
        // also null.
        if (this.parameters == null || this.parameters.compareTo(parameters) != 0) {
            this.parameters = parameters;
            changed = true;
        }
        if (this.definitionEntryName.compareTo(definitionEntryName) != 0) {
            this.definitionEntryName = definitionEntryName;
            changed = true;
        }
        // For the four database settings, a null new value always counts as a change and is stored
        // as null.
        if (databaseUrl == null || this.databaseUrl.compareTo(databaseUrl) != 0) {
            this.databaseUrl = databaseUrl;
            changed = true;
        }
        if (databaseUser == null || this.databaseUser.compareTo(databaseUser) != 0) {
            this.databaseUser = databaseUser;
            changed = true;
        }
        if (databasePassword == null || this.databasePassword.compareTo(databasePassword) != 0) {
            this.databasePassword = databasePassword;
            changed = true;
        }
        if (databaseSchema == null || this.databaseSchema.compareTo(databaseSchema) != 0) {
            this.databaseSchema = databaseSchema;
            changed = true;
        }
        // A null new monitorMode never clears a set mode; it is taken only when the stored mode is
        // null.
        if (this.monitorMode == null || (monitorMode != null && this.monitorMode.compareTo(monitorMode) != 0)) {
            this.monitorMode = monitorMode;
            changed = true;
        }
    }

    @Override
    public void poll(List<String> statements, Connection databaseConnection, DataCollectorServer server, HashMap<String, HashMap<String, String>> originalValues, String status) {
        if (changed == true) {
            // The host name is stored in the strIpAddr column, which getWhereClause reads.
            super.saveStatus(statements, databaseConnection, server, "DiscoveryField", name, originalValues, status);
        }
    }

    @Override
    public String serialize() {
        // Appends this class's nine fields after the base fields, each followed by "###" except
        // parameters, which ends the string; a null field is written as the text null.
        StringBuffer buf = new StringBuffer();
        buf.append(super.serialize());
        buf.append(monitorMode + "###");
        buf.append(discoveryItemName + "###");
        buf.append(fieldItemName + "###");
        buf.append(definitionEntryName + "###");
        buf.append(databaseUrl + "###");
        buf.append(databaseUser + "###");
        buf.append(databasePassword + "###");
        buf.append(databaseSchema + "###");
        buf.append(parameters);

        return buf.toString();
    }

    @Override
    public void handleMessage(String data) {
        // String.split drops trailing empty strings, so an element with empty parameters splits
        // into exactly 18 fields; hence 18 is the minimum and parameters is read only when a 19th
        // field exists.
        String[] params = data.split("###");
        if (params.length >= 18) {
            super.loadFromFields(params);
            // The base class reads indexes 0 to 9; this class's eight fixed fields occupy 10 to
            // 17.
            int index = 10;
            monitorMode = params[index++];
            discoveryItemName = params[index++];
            fieldItemName = params[index++];
            definitionEntryName = params[index++];
            databaseUrl = params[index++];
            databaseUser = params[index++];
            databasePassword = params[index++];
            databaseSchema = params[index++];
            parameters = "";
            if (params.length > 18) {
                parameters = params[index++];
            }

        } else {
            System.out.println("DiscoveryFieldMonitoredElement::Invalid number of parameters given:" + params.length + " The number expected is " + 18 + ".");
        }
    }

    @Override
    public void setLastPollTime(Long lastPollTime) {
        super.setLastPollTime(lastPollTime);
        // A completed poll clears the failure count and advances the cycle counter that both event
        // messages report.
        failureCount = 0;
        cycle++;
    }

    public String buildChangeStatusMessage() {
        String retval = null;
        String change = "";
        // Only OnlyMonitor and MonitorAndLog build status changes; other modes and a missing
        // current result return null.
        if (monitorMode.compareToIgnoreCase("OnlyMonitor") == 0 || monitorMode.compareToIgnoreCase("MonitorAndLog") == 0) {
            String newStatus = "UnKnown";
            if (currentResult == null) {
                String downStatus = "Down";
            } else {
                // The first result seen makes the status Up; later, rows are compared pairwise in
                // order, row n of the current result against row n of the previous one.
                if (previousResult == null) {
                    newStatus = "Up";
                } else {
                    currentResult.rewind();
                    previousResult.rewind();
                    QueryResult previousRowset = previousResult;
                    while (currentResult.next()) {
                        change += "<Line>";
                        if (previousRowset != null) {
                            // Once the previous result runs out of rows, every column of each
                            // remaining current row is reported with PreviousValue null; extra
                            // previous rows are never visited.
                            if (!previousRowset.next()) {
                                previousRowset = null;
                            }
                        }
                        for (String name : currentResult.getColumnIndexes().keySet()) {
                            // A column changed when it went from null to a value, from a value to
                            // null, or between different strings; e.g. previous B=2 and current
                            // B=3 adds a Field with Value 3 and PreviousValue 2 and sets the
                            // status to Changed.
                            if (previousRowset == null || (currentResult.getString(name) == null && previousRowset.getString(name) != null) || (currentResult.getString(name) != null && previousRowset.getString(name) == null) || (currentResult.getString(name) != null && previousRowset.getString(name) != null && (currentResult.getString(name).compareTo(previousRowset.getString(name)) != 0))) {
                                String previousValue = "null";
                                if (previousRowset != null) {
                                    previousValue = previousRowset.getString(name);
                                }
                                newStatus = "Changed";
                                change += "<Field>" +
                                        "\t<Name>" + name + "</Name>" +
                                        "\t<Value><![CDATA[" + currentResult.getString(name) + "]]></Value>" +
                                        "\t<PreviousValue><![CDATA[" + previousValue + "]]></PreviousValue>" +
                                        "</Field>";
                            }
                        }
                        // Every current row adds a Line element, even when none of its columns
                        // changed.
                        change += "</Line>";
                    }
                }
                // With a previous result and no differences the new status stays UnKnown. An event
                // is built only when the new status differs from the stored one, ignoring case,
                // and storing it means a repeated status sends nothing.
                if (newStatus.compareToIgnoreCase(status) != 0) {
                    String name = "JILROY_ChangeStatus";
                    Integer sendTime = (int) (System.currentTimeMillis() / 1000L);
                    // Comma-separated payload: type, object id, note, host, old status, new
                    // status, last poll time, cycle, send time in epoch seconds, discovery item,
                    // field item, definition entry, then the XML change list.
                    String value = "DiscoveryField," + objectId.toString() + "," + note + "," + this.name + "," + status + "," + newStatus + "," + lastPollTime.toString() + "," + cycle.toString() + "," + sendTime.toString() + "," + discoveryItemName + "," + fieldItemName + "," + definitionEntryName + "," + change;
                    XmlEvent pollingEvent = new XmlEvent(name, value);
                    retval = pollingEvent.toXml();
                    status = newStatus;
                }
            }
        }
        return retval;
    }

    @Override
    public String getExtraInfo() {
        String retval = null;
        // Built only in OnlyLog and MonitorAndLog; without a current result the header is still
        // sent with no Line elements.
        if (monitorMode.compareToIgnoreCase("OnlyLog") == 0 || monitorMode.compareToIgnoreCase("MonitorAndLog") == 0) {
            String name = "DiscoveryFieldCycleInfo";
            String values = "";
            if (currentResult != null) {
                currentResult.rewind();
                while (currentResult.next()) {
                    values += "<Line>";
                    for (String colName : currentResult.getColumnIndexes().keySet()) {
                        // Each value is Base64-encoded and any line breaks in the encoded text are
                        // removed so it stays on one line inside the XML.
                        values += "<Field>" +
                                "\t<Name>" + colName + "</Name>" +
                                "\t<Value>" + StringUtils.replace(Base64Codec.encode(currentResult.getString(colName)), "\n", "") + "</Value>" +
                                "</Field>";
                    }
                    values += "</Line>";
                }
            }
            Integer sendTime = (int) (System.currentTimeMillis() / 1000L);
            // lSendTime and lRecvTime carry the base class's startTime and elapsedTime, while
            // SampleTime is the current time in epoch seconds.
            String value = "<root>" +
                    "\t<Type>DiscoveryField</Type>" +
                    "\t<DefinitionEntryName>" + definitionEntryName + "</DefinitionEntryName>" +
                    "\t<SampleTime>" + (sendTime.toString()) + "</SampleTime>" +
                    "\t<HashKey>" + (getHashKey()) + "</HashKey>" +
                    "\t<nObjectId>" + objectId.toString() + "</nObjectId>" +
                    "\t<HostName>" + this.name + "</HostName>" +
                    "\t<nCyclesCount>" + (cycle.toString()) + "</nCyclesCount>" +
                    "\t<lSendTime>" + (startTime.toString()) + "</lSendTime>" +
                    "\t<lRecvTime>" + (elapsedTime.toString()) + "</lRecvTime>" +
                    values +
                    "</root>";
            XmlEvent pollingEvent = new XmlEvent(name, value);
            retval = pollingEvent.toXml();
        }
        return retval;
    }

    @Override
    public void execute() {
        // The element joins the agent's completed queue before the work starts and moves to the
        // tail of the result queue when it ends.
        agent.addCompleted(this);
        lastStartTime = System.currentTimeMillis();
        Boolean hasErrors = false;
        try {
            connection = this.acquireConnection();
            // Work runs only with a connection, a loaded engine and a known discovery item, plus a
            // known field unless the mode is NoAction; otherwise the run only records its times.
            if (connection != null && discoveryEngine != null && discoveryEngine.items.get(discoveryItemName) != null && (discoveryEngine.items.get(discoveryItemName).getFieldItem(fieldItemName) != null || monitorMode.compareToIgnoreCase("NoAction") == 0)) {
                QueryResult oldResultSet = currentResult;
                discoveryEngine.connection = connection;
                DiscoveryItem theItem = discoveryEngine.items.get(discoveryItemName);
                DiscoveryField field = theItem.getFieldItem(fieldItemName);
                HashMap<String, String> keys = new HashMap<String, String>();
                // parameters holds key=value pairs separated by ****, split at the first =; e.g.
                // host=a****port=1521 gives host=a and port=1521, and a token without = is
                // dropped.
                if (parameters != null && parameters.length() > 0) {
                    String[] kv = StringUtils.tokenize(parameters, "****");
                    for (String item : kv) {
                        String[] keyValue = StringUtils.split(item, "=", 2);
                        if (keyValue.length == 2) {
                            keys.put(keyValue[0], keyValue[1]);
                        }
                    }
                }
                // NoAction runs the item's discovery with these parameters but leaves
                // currentResult as it was.
                if (monitorMode.compareToIgnoreCase("NoAction") != 0) {
                    field.process(keys);
                    currentResult = field.resultSet;
                } else {
                    theItem.discover(keys, null);
                }
                // The pair shifts only when a result exists, so a run that produced none keeps the
                // earlier results.
                if (currentResult != null) {
                    previousResult = oldResultSet;
                }
            }
        } catch (Throwable t) {
            hasErrors = true;
            ExceptionFormatter.logTrace(t, agent.logger);
            // A failed connection is closed instead of pooled; clearing the field keeps the
            // release below from returning it to the pool.
            if (connection != null) {
                this.closeConnection();
                connection = null;
            }
        }
        lastEndTime = System.currentTimeMillis();
        if (connection != null) {
            this.releaseConnection();
        }
        setLastPollTime(System.currentTimeMillis());
        // Removing before adding leaves the element in the result queue once, at its tail, even if
        // an earlier entry was never polled.
        agent.removeResult(this);
        agent.addResult((RowSetHandler) this);
    }


    public void releaseConnection() {
        // The connection stays open and goes back to the shared pool, so the open-connection count
        // is unchanged.
        synchronized (agent.connections) {
            agent.connections.add(connection);
        }
        connection = null;
    }

    private void closeConnection() {
        try {
            connection.close();
        } catch (Throwable t) {

        }
        // Closing frees the slot counted when the connection was opened; errors from close are
        // ignored so the count is still lowered.
        synchronized (agent) {
            agent.count--;
        }
    }

    @SneakyThrows
    public Connection acquireConnection() {
        Connection retval = null;
        synchronized (agent.connections) {
            if (agent.connections.size() > 0) {
                retval = agent.connections.remove(0);
            }
        }
        if (retval == null) {
            // Open a new connection only while below the agent's limit
            Boolean openNew = false;
            synchronized (agent) {
                // The slot is reserved under the agent lock before connecting so concurrent
                // callers can't exceed maxConcurrentRequests; e.g. with a limit of 4 and count 4
                // the call returns null. A failed connect releases the slot and rethrows, which
                // SneakyThrows lets pass unchecked.
                if (agent.count < agent.maxConcurrentRequests) {
                    agent.count++;
                    openNew = true;
                }
            }
            if (openNew == true) {
                try {
                    retval = DriverManager.getConnection(databaseUrl, databaseUser, databasePassword);
                } catch (Throwable t) {
                    synchronized (agent) {
                        agent.count--;
                    }
                    throw t;
                }
            }
        }

        return retval;
    }

    @Override
    public void abort() {
    }

    @Override
    public void setActive(Boolean active) {
        running = active;
    }

    @Override
    public Boolean isActive() {
        return running;
    }

    @Override
    public Long getStartTime() {
        // getStartTime and getEndTime return the start and end times. CollectorPool.checkTimeouts reads
        // them to spot overdue tasks.
        return lastStartTime;
    }

    @Override
    public Long getEndTime() {
        return lastEndTime;
    }

    @Override
    public void clearTimes() {
        lastStartTime = 0L;
        lastEndTime = 0L;
    }

    @Override
    public String getElementType() {
        return "getname() not yet implemented.";
    }

}
