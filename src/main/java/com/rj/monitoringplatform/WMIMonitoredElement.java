/*
 * Monitors one WMI query against one host. execute runs wmiQuery in wmiNamespace on the address
 * held in note through WmiQuery.queryWmi, keeps the latest and preceding row lists, and hands the
 * element back to the agent as a RowSetHandler. Each list holds column names in row 0 and values
 * in the later rows, read by position. buildChangeMessage compares the two lists into a
 * status-change XmlEvent, and getExtraInfo sends the latest rows Base64-encoded. serialize and
 * handleMessage carry settings as ###-separated fields: ten from the base class, then seven of its
 * own.
 */
package com.rj.monitoringplatform;

import com.prisator.ExceptionFormatter;
import com.prisator.Base64Codec;
import com.prisator.RowSetHandler;
import com.prisator.StringUtils;
import com.prisator.WmiQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WMIMonitoredElement extends MonitoringElement implements RowSetHandler
{
    String userName = null;
    String password = null;
    String monitoringMode = null;
    String wmiNamespace = null;
    String wmiQuery = null;
    /**
     * The query's nickname. Together with the address it forms the hash key, and it is reported as
     * DefinitionEntryName.
     */
    String wmiCommandNickName = null;

    //
    // Execution Fields.
    //
    Boolean running = false;
    /**
     * Start of the latest query in epoch milliseconds. It is null before the first run and 0 after
     * clearTimes().
     */
    Long lastStartTime = null;
    Long endTime = null;

    WMIDataCollectorAgent agent = null;
    /**
     * Row 0 holds column names and each later row holds values in the same order. previousRows is
     * replaced only when a query returns rows.
     */
    ArrayList<ArrayList<String>> currentRows = null;
    ArrayList<ArrayList<String>> previousRows = null;
    String lastError = null;

    public WMIMonitoredElement()
    {
    }

    /**
     * Rebuilds an element from a serialized string. If the token count is wrong, handleMessage
     * only prints a message and the element-specific fields keep their defaults.
     */
    public WMIMonitoredElement(Boolean b, String item)
    {
        active = b;

        handleMessage(item);

        lastStatus = 1;
        failureRetryInterval = 0;
    }

    public WMIMonitoredElement(Boolean b, Integer objectId, String ipAddr, String name, String userName, String password, String namespace, String query, String monitoringMode, Integer timeout, Integer retryCount, Integer cycleTimeout, Integer cycleCount, Integer cycleDelay, String lSendTimeXml, Integer nSampleTimePast, String WMICommandNickName)
    {
        super(b, objectId, name, cycleCount, cycleDelay, timeout, retryCount, cycleTimeout, lSendTimeXml, nSampleTimePast);

        note = ipAddr;

        this.userName = userName;
        this.password = password;
        this.wmiNamespace = namespace;
        this.wmiQuery = query;

        this.monitoringMode = monitoringMode;
        this.wmiCommandNickName = WMICommandNickName;

        lastStatus = 1;
        failureRetryInterval = 0;
    }

    public void setAgent(WMIDataCollectorAgent agent)
    {
        this.agent = agent;
    }

    @Override
    public String getHashKey()
    {
        return note + ":" + wmiCommandNickName;
    }

    public static String buildHashKey(HashMap<String, String> item)
    {
        return item.get("strIpAddr") + ":" + item.get("strWMICommandNickName");
    }

    @Override
    public String getWhereClause()
    {
        return " strMonitoringMethod = 'WMI' AND strIpAddr = '" + quoteLiteral(note) + "'"
                + " AND strHashKey = '" + quoteLiteral(getHashKey()) + "'";
    }

    private static String quoteLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Applies a fresh definition and sets changed when any field differs. objectId and note must
     * be non-null. Arguments compared against already set fields must also be non-null, or
     * compareTo throws NullPointerException. A field that is still null always counts as changed.
     */
    public void updateFrom(Integer objectId, String ipAddr, String name, String userName, String password, String namespace, String query, String monitoringMode, Integer timeout, Integer retryCount, Integer cycleTimeout, Integer cycleCount, Integer cycleDelay, String lSendTimeXml, Integer nSampleTimePast, String wmiCommandNickName)
    {
        super.update(objectId, name, cycleCount, cycleDelay, timeout, retryCount, cycleTimeout, lSendTimeXml, nSampleTimePast, null);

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

        if (this.wmiNamespace == null || this.wmiNamespace.compareTo(namespace) != 0)
        {
            this.wmiNamespace = namespace;
            changed = true;
        }

        if (this.wmiQuery == null || this.wmiQuery.compareTo(query) != 0)
        {
            this.wmiQuery = query;
            changed = true;
        }

        if (this.monitoringMode == null || this.monitoringMode.compareTo(monitoringMode) != 0)
        {
            this.monitoringMode = monitoringMode;
            changed = true;
        }

        if (this.wmiCommandNickName == null || this.wmiCommandNickName.compareTo(wmiCommandNickName) != 0)
        {
            this.wmiCommandNickName = wmiCommandNickName;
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
            super.saveStatus(statements, databaseConnection, server, "WMI", note, originalValues, status);
        }
    }

    @Override
    public String serialize()
    {
        StringBuffer buf = new StringBuffer();

        buf.append(super.serialize());

        buf.append(this.note + "###");

        buf.append(this.userName + "###");
        buf.append(this.password + "###");
        buf.append(this.wmiNamespace + "###");
        buf.append(this.wmiQuery + "###");

        buf.append(this.monitoringMode + "###");

        // The last field has no separator. An empty nickname is dropped by String.split, leaving
        // 16 tokens that handleMessage rejects, and a ### inside any value shifts the count the
        // same way.
        buf.append(this.wmiCommandNickName);

        return buf.toString();
    }

    @Override
    public void handleMessage(String item)
    {
        String tokens[] = item.split("###");

        // Tokens 0 to 9 go to the base class. This class's fields start at index 10, in the order
        // serialize writes them.
        if(tokens.length == 17)
        {
            super.loadFromFields(tokens);

            note = tokens[10];

            userName = tokens[11];
            password = tokens[12];
            wmiNamespace = tokens[13];
            wmiQuery = tokens[14];

            monitoringMode = tokens[15];

            wmiCommandNickName = tokens[16];
        }
        else
        {
            System.out.println("WMIMonitoredElement::Invalid number of parameters given:"+tokens.length+" The number expected is 17.");
        }
    }

    @Override
    public void setLastPollTime(Long lastPollTime)
    {
        super.setLastPollTime(lastPollTime);

        // Counts polls. The count is sent as the cycle number in both event kinds.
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

            if (currentRows == null)
            {
                // execute() clears currentRows before each query, so a failed query reports Down.
                newStatus = "Down";
            }
            else
            {
                if (previousRows == null)
                {
                    newStatus = "Up";
                }
                else
                {
                    // A reference to previousRows, not a copy. Setting it to null only stops the
                    // comparison for the remaining rows.
                    ArrayList<ArrayList<String>> previousRowsCopy = previousRows;

                    // Starts at 1 to skip the header row. Current row i is compared with previous
                    // row i.
                    for (int i = 1; i < currentRows.size(); i++)
                    {
                        rows += "<Line>";

                        // Once the previous list has no row i, the copy stays null, so each field
                        // of every later row is reported with previous value null. Surplus
                        // previous rows are never reported.
                        if (previousRowsCopy != null && previousRowsCopy.size() <= i)
                        {
                            previousRowsCopy = null;
                        }

                        Integer columnIndex = 0;

                        for (String column : currentRows.get(0))
                        {
                            // Values are matched by column position. Both lists need at least as
                            // many values per row as the current header has names, or get throws
                            // IndexOutOfBoundsException.
                            if (previousRowsCopy == null
                                    || ((currentRows.get(i).get(columnIndex) != null && previousRowsCopy.get(i).get(columnIndex) == null)
                                    || (currentRows.get(i).get(columnIndex) == null && previousRowsCopy.get(i).get(columnIndex) != null)
                                    || (currentRows.get(i).get(columnIndex) != null && previousRowsCopy.get(i).get(columnIndex) != null && currentRows.get(i).get(columnIndex).compareTo(previousRowsCopy.get(i).get(columnIndex)) != 0)
                                    ))
                            {
                                String previousValue = "null";

                                if(previousRowsCopy != null)
                                {
                                    previousValue = previousRowsCopy.get(i).get(columnIndex);
                                }

                                // newStatus leaves UnKnown only when some field differs. With a
                                // stored Up and identical rows, newStatus stays UnKnown and an
                                // Up-to-UnKnown message is produced.
                                newStatus = "Changed";
                                rows = rows + "<Field>"
                                        + "\t<Name>" + column + "</Name>"
                                        + "\t<Value><![CDATA["+ currentRows.get(i).get(columnIndex) + "]]></Value>"
                                        + "\t<PreviousValue><![CDATA[" + previousValue + "]]></PreviousValue>"
                                        + "</Field>";
                            }

                            columnIndex++;
                        }

                        rows += "</Line>";
                    }
                }
            }

            // A message is built only when the status differs ignoring case. Storing the new
            // status keeps the same status from being reported twice. lastPollTime must already be
            // set.
            if (status.compareToIgnoreCase(newStatus) != 0)
            {
                String topic = "JILROY_ChangeStatus";
                String methodName = "WMI";
                Integer sampleTime = (int) (System.currentTimeMillis() / 1000);

                // The fields are comma-separated in this fixed order, with the row XML last;
                // unlike the SQL event, there is no driver or URL field.
                String elementData = methodName + ","
                        + objectId.toString() + ","
                        + note + ","
                        + name + ","
                        + status + ","
                        + newStatus + ","
                        + lastPollTime.toString() + ","
                        + cycle.toString() + ","
                        + sampleTime.toString() + ","
                        + wmiCommandNickName + ","
                        + userName + ","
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

        if (currentRows != null && (monitoringMode.compareToIgnoreCase("OnlyLog") == 0
                || monitoringMode.compareToIgnoreCase("MonitorAndLog") == 0))
        {
            String cycleInfoName = "WMICycleInfo";
            String rows = "";

            for (int i = 1; i < currentRows.size(); i++)
            {
                rows += "<Line>";

                Integer columnIndex = 0;

                for (String column : currentRows.get(0))
                {
                    // Each value is Base64-encoded with line breaks removed; column names from row
                    // 0 are inserted unchanged.
                    rows = rows + "<Field>"
                            + "\t<Name>" + column + "</Name>"
                            + "\t<Value>" + StringUtils.replace(Base64Codec.encode(currentRows.get(i).get(columnIndex)), "\n", "") + "</Value>"
                            + "</Field>";

                    columnIndex++;
                }

                rows += "</Line>";
            }

            Integer sampleTime = (int) (System.currentTimeMillis() / 1000);

            // The nickname fills DefinitionEntryName. startTime and elapsedTime come from the base
            // class and must be non-null.
            String lSendTimeXml = "<root>"
                    + "\t<Type>WMI</Type>"
                    + "\t<DefinitionEntryName>" + wmiCommandNickName + "</DefinitionEntryName>"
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
        agent.addCompleted(this);

        lastStartTime = System.currentTimeMillis();

        Boolean hasErrors = false;
        String error = null;
        // Saved before clearing so it can become previousRows. A failed run leaves currentRows
        // null and previousRows unchanged. The next successful run then takes that null as
        // previousRows and reports Up rather than a change.
        ArrayList<ArrayList<String>> previousCopy = currentRows;

        currentRows = null;

        try
        {
            // An exception is logged and leaves currentRows null, which buildChangeMessage reports
            // as Down.
            currentRows = WmiQuery.queryWmi(note, wmiNamespace, userName, password, wmiQuery, agent.logger);

            if (currentRows != null)
            {
                previousRows = previousCopy;
            }
        }
        catch (Throwable e)
        {
            hasErrors = true;
            ExceptionFormatter.logTrace(e, agent.logger);
        }

        endTime = System.currentTimeMillis();

        agent.removeResult(this);
        agent.addResult((RowSetHandler) this);
    }

    /**
     * Does nothing; no connection or other resource is held between calls.
     */
    @Override
    public void abort()
    {
    }

    /**
     * Sets the running flag used by isActive, not the active value that the serialized-string
     * constructor sets.
     */
    @Override
    public void setActive(Boolean b)
    {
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
