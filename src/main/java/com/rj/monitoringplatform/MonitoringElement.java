/*
 * Base type for a monitored item: it holds the item's polling settings and run-time counters and
 * keeps its row in tblMonitoringStatus. Subclasses supply the hash key, WHERE clause and element
 * type and implement poll and handleMessage. The shared save and update methods build SQL from
 * those. Methods that take a statements list append their SQL to it while holding its lock, or run
 * the SQL at once on the connection when the list is null. The changed flag, set by update, gates
 * saveStatus, and serialize and loadFromFields carry the same ten settings as a "###"-separated
 * string.
 */
package com.rj.monitoringplatform;

import com.prisator.ApplicationException;
import com.prisator.MapUtils;
import com.prisator.StringUtils;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class MonitoringElement
{
    public Integer objectId = null;
    public String name = null;
    public String note = null;

    Integer timeout = null;
    Integer retryCount = null;
    Integer frequency = null;
    Integer lastErrorCode = -1;
    Integer startMonitoringTime = null;
    Integer stopMonitoringTime = null;
    String conditionGroupName = null;
    Integer dailyStatusChangeLimit = -1;
    /**
     * Starts true, so a new element is saved on its first saveStatus call; update sets it again
     * whenever a setting differs, and saveStatus writes nothing while it is false.
     */
    Boolean changed = true;
    Boolean enabled = false;
    /**
     * -1 means the stored counter has not been read yet, and updateDailyChangeCount loads it on
     * first use; null is treated as a fresh count of zero with no database read.
     */
    Integer dailyChangeCount = -1;
    /**
     * Epoch seconds of the last stored status change, read together with the counter to tell
     * whether that change was on the same day.
     */
    Integer lastChangeTime = -1;
    /**
     * Written as 1 or 0 to nBackBoneFailureNode by updateCycleSettings.
     */
    Boolean backboneFailure = false;
    InetAddress address = null;
    Boolean active = null;
    /**
     * changeStatus compares this with a new status ignoring case and replaces it when they differ.
     */
    String status = "UNKNOWN";

    HashMap<String,String> attributes = null;

    String state = "Idle";
    Integer pollCount = 0;
    /**
     * Milliseconds; updateDailyChangeCount divides it by 1000 to get the change time in seconds,
     * so it should be set before that call.
     */
    Long lastPollTime = 0l;
    Long startTime = 0l;
    Long elapsedTime = 0l;
    /**
     * Set by updateCycleSettings, then written by updateDailyChangeCount and carried in
     * changeStatus events.
     */
    Integer cycle = 0;
    Integer failureCount = 0;
    Integer failureRetryInterval = 0;

    Integer lastStatus = null;
    Integer elementId = null;


    ArrayList<MonitoringElement> children = new ArrayList<MonitoringElement>();


    public MonitoringElement()
    {
    }

    /**
     * Always throws ApplicationException, so a subclass constructor that chains to it fails;
     * subclasses build through the no-argument or the full constructor.
     */
    public MonitoringElement(Boolean active, String info)
    {
        throw new ApplicationException( "MonitirngElement", 1, "An abstract constructor." );
    }

    /**
     * Stores the settings and leaves changed at its initial true, so the first saveStatus call
     * writes the row.
     */
    public MonitoringElement(Boolean active,
                             Integer id,
                             String name,
                             Integer timeout,
                             Integer retryCount,
                             Integer frequency,
                             Integer startMonitoringTime,
                             Integer stopMonitoringTime,
                             String conditionGroupName,
                             Integer dailyStatusChangeLimit
    )
    {
        this.active = active;
        this.objectId = id;
        this.name = name;
        this.timeout = timeout;
        this.retryCount = retryCount;
        this.frequency = frequency;
        this.startMonitoringTime = startMonitoringTime;
        this.stopMonitoringTime = stopMonitoringTime;
        this.conditionGroupName = conditionGroupName;
        this.dailyStatusChangeLimit = dailyStatusChangeLimit;
    }

    /**
     * Copies each setting that differs from the current value and sets changed. A null current
     * value always counts as different. compareTo is called on the current value with the incoming
     * one as argument, so an incoming null for a numeric setting or conditionGroupName throws
     * NullPointerException when the current value is set.
     */
    public void update(Integer id,
                       String name,
                       Integer timeout,
                       Integer retryCount,
                       Integer frequency,
                       Integer startMonitoringTime,
                       Integer stopMonitoringTime,
                       String conditionGroupName,
                       Integer dailyStatusChangeLimit,
                       String status)
    {
        if ((this.objectId == null) || (this.objectId.compareTo(id) != 0))
        {
            this.objectId = id;
            this.changed = true;
        }


        if ((this.timeout == null) || (this.timeout.compareTo(timeout) != 0))
        {
            this.timeout = timeout;
            this.changed = true;
        }

        // Copied every time without setting changed, so a rename alone does not make saveStatus
        // write a row.
        this.name = name;

        if ((this.retryCount == null) || (this.retryCount.compareTo(retryCount) != 0))
        {
            this.retryCount = retryCount;
            this.changed = true;
        }

        if ((this.frequency == null) || (this.frequency.compareTo(frequency) != 0))
        {
            this.frequency = frequency;
            this.changed = true;
        }

        if ((this.startMonitoringTime == null) || (this.startMonitoringTime.compareTo(startMonitoringTime) != 0))
        {
            this.startMonitoringTime = startMonitoringTime;
            this.changed = true;
        }

        if ((this.stopMonitoringTime == null) || (this.stopMonitoringTime.compareTo(stopMonitoringTime) != 0))
        {
            this.stopMonitoringTime = stopMonitoringTime;
            this.changed = true;
        }

        if ((this.conditionGroupName == null) || (this.conditionGroupName.compareTo(conditionGroupName) != 0))
        {
            this.conditionGroupName = conditionGroupName;
            this.changed = true;
        }

        if ((this.dailyStatusChangeLimit == null) || (this.dailyStatusChangeLimit.compareTo(dailyStatusChangeLimit) != 0))
        {
            this.dailyStatusChangeLimit = dailyStatusChangeLimit;
            this.changed = true;
        }

        // A null incoming status keeps the current one. When the current status is null, the
        // incoming value is taken even if it is also null. For example, a current "UP" with an
        // incoming null stays "UP" and changed is not set.
        if ( (this.status == null) || ((status != null) && (this.status.compareTo(status) != 0)))
        {
            this.status = status;
            this.changed = true;
        }

    }

    public abstract String getHashKey();
    public abstract String getWhereClause();
    public abstract String getElementType();

    /**
     * The element's tblMonitoringStatus row, keyed by its hash key, with ipAddress in the strIpAddr column
     * (quotes doubled, null written as 'null').
     */
    public void saveStatus(List<String> statements, Connection databaseConnection, DataCollectorServer server,
                           String methodName, String ipAddress, HashMap<String, HashMap<String, String>> originalValues, String status)
    {
        HashMap<String, String> keyValues = new HashMap<String, String>();
        keyValues.put("strHashKey", "'" + String.valueOf(getHashKey()).replace("'", "''") + "'");
        HashMap<String, String> updateValues = new HashMap<String, String>();
        updateValues.put("strIpAddr", "'" + String.valueOf(ipAddress).replace("'", "''") + "'");
        // The same map is passed as both the compare values and the written columns, so a changed
        // IP address produces an UPDATE that sets strIpAddr along with the fixed columns.
        saveStatus(statements, databaseConnection, server, methodName, keyValues, updateValues, updateValues, originalValues, status);
    }

    /**
     * Builds one UPDATE or INSERT for this element's status row, and only while changed is true.
     * keyValues identify the row, compareValues are checked against the row cached in
     * originalValues, and initialValues are the columns written. A cached row that matches gives
     * no statement, a cached row that differs gives an UPDATE, and a missing one gives an INSERT
     * that the server's license count can block.
     */
    public void saveStatus(List<String> statements,
                           Connection databaseConnection,
                           DataCollectorServer server,
                           String methodName,
                           HashMap<String, String> keyValues,
                           HashMap<String, String> compareValues,
                           HashMap<String, String> initialValues,
                           HashMap<String, HashMap<String, String>> originalValues,
                           String status

    )
    {
        if (this.changed)
        {
            Boolean canSave = false;
            String query = null;

            // The key values are joined with commas and then escaped to form the lookup key into
            // originalValues.
            String keysString = "";
            for (String value : keyValues.values())
            {
                keysString += value + ",";
            }
            keysString = StringUtils.removeLastChar(keysString);
            HashMap<String, String> storedValues = null;
            if (originalValues != null)
            {
                storedValues = originalValues.get(StringUtils.escape(keysString));
            }
            if (storedValues != null)
            {
                // When compareValues match the cached row, canSave stays false and nothing is
                // queued or run.
                boolean isDifferent = !MapUtils.sameValues(compareValues, storedValues);
                if (isDifferent)
                {
                    canSave = true;
                    String settingsClause = "UPDATE tblMonitoringStatus SET ";
                    for (String key : initialValues.keySet())
                    {
                        settingsClause += key + " = " + initialValues.get(key) + ", ";
                    }
                    String keyClause = "";
                    // " AND " is added only between key terms, so two keys give "a = x AND b = y"
                    // with no trailing AND.
                    Integer index = 1;
                    for (String key : keyValues.keySet())
                    {
                        keyClause += key + " = " + keyValues.get(key);
                        if (index < keyValues.size())
                        {
                            keyClause += " AND ";
                            index++;
                        }
                    }

                    // settingsClause already ends with ", ", so the fixed columns follow directly.
                    // objectId must be non-null here and in the INSERT, or toString throws.
                    query = settingsClause +
                            "	nObjectId = " + objectId.toString() + "," +
                            "	strHashKey = '" + String.valueOf(getHashKey()).replace("'", "''") +"'," +
                            "	strMonitoringMethod = '" + String.valueOf(methodName).replace("'", "''") + "'" +
                            " WHERE " + keyClause;
                }
            }
            else
            {
                // Only the insert path adopts the passed status as this element's status; the
                // update path leaves it alone.
                this.status = status;
                canSave = true;
                String fieldsClause = "INSERT INTO tblMonitoringStatus (";
                for (String key : initialValues.keySet())
                {
                    fieldsClause += key + ", ";
                }
                String settingsClause = fieldsClause +
                        "	nObjectId, " +
                        "	strMonitoringMethod," +
                        "	strHashKey," +
                        "	strStatus," +
                        "	nCycle," +
                        "	nLastStatusChangeTime" +
                        ") VALUES ( ";

                // The keySet and values views of a HashMap that is not changed in between iterate
                // in the same order, which keeps each value lined up with the column named above.
                for (String value : initialValues.values())
                {
                    settingsClause += value + ", ";
                }


                query = settingsClause +
                        "	" + objectId.toString() + "," +
                        "	'" + String.valueOf(methodName).replace("'", "''") + "'," +
                        "	'" + String.valueOf(getHashKey()).replace("'", "''") + "'," +
                        "	'" + String.valueOf(status).replace("'", "''") + "'," +
                        "	0," +
                        "	-1 " +
                        ")";

                // check if number of mon elements exceed license limits
                if ((server.licenseCounter != -1) && (server.licenseCounter <= server.monitoringStatusCount))
                {
                    // A licenseCounter of -1 means no limit. Otherwise, once monitoringStatusCount
                    // reaches it, the method logs and returns before the INSERT is queued or run,
                    // and the count does not grow; with a limit of 100 and 100 counted, no row is
                    // added.
                    server.logger.severe("Error" + "::" +"Monitoring Elements license limits:" + server.licenseCounter + " was reached. " );
                    return;
                }


                // Raised only for inserts that pass the limit check, and before the statement is
                // queued or run.
                server.monitoringStatusCount++;
            }

            if (canSave)
            {
                if (statements != null)
                {
                    // The list's own lock keeps callers that share one list from adding to it at
                    // the same time.
                    synchronized (statements)
                    {
                        statements.add( query );
                    }
                }
                else
                {
                    SqlHelper.executeQuery( databaseConnection, query, SqlHelper.QueryKind.NonQuery );
                }
            }
        }
    }

    /**
     * Removes every status row with this objectId, whatever its hash key or monitoring method.
     */
    public void deleteStatus( Connection databaseConnection )
    {
        String query = "DELETE FROM TBLMONITORINGSTATUS WHERE nObjectId = " + objectId.toString();
        SqlHelper.executeQuery( databaseConnection, query, SqlHelper.QueryKind.NonQuery);
    }

    public abstract void poll(List<String> statements, Connection databaseConnection, DataCollectorServer server, HashMap<String,HashMap<String,String>> originalValues, String status);


    /**
     * Writes the ten settings in the order loadFromFields reads them, each followed by "###", the
     * last one included, for example "5###web###30###3###60###0###1440###grp###-1###UP###". Each
     * numeric setting must be non-null, or toString throws; a null name, conditionGroupName or
     * status is written as "null".
     */
    public String serialize()
    {
        StringBuffer result = new StringBuffer();

        result.append( objectId.toString() + "###");
        result.append( name + "###");
        result.append( timeout.toString() + "###");
        result.append( retryCount.toString() + "###");
        result.append( frequency.toString() + "###");
        result.append( startMonitoringTime.toString() + "###");
        result.append( stopMonitoringTime.toString() + "###");
        result.append( conditionGroupName + "###");
        result.append( dailyStatusChangeLimit.toString() + "###");
        result.append( status + "###");

        return result.toString();
    }

    /**
     * Input with fewer than ten fields is ignored. Bad numbers throw NumberFormatException before
     * any field is applied. Going through update means changed is set only for values that really
     * differ.
     */
    public void loadFromFields(String[] fields)
    {
        if (fields.length >= 10)
        {
            this.update(
                    Integer.parseInt(fields[0]),
                    fields[1],
                    Integer.parseInt(fields[2]),
                    Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[4]),
                    Integer.parseInt(fields[5]),
                    Integer.parseInt(fields[6]),
                    fields[7],
                    Integer.parseInt(fields[8]),
                    fields[9]

            );
        }
    }

    public abstract void handleMessage(String message);

    /**
     * Recording a poll time also resets pollCount to 0 and state to Idle.
     */
    public void setLastPollTime(Long time)
    {
        lastPollTime = time;
        pollCount = 0;
        state = "Idle";
    }

    /**
     * Adds one to the status changes counted for the day of lastPollTime. It writes the new
     * status, the backbone node value, cycle, the count and the change time to this element's row,
     * and returns the count. backboneFailureNode must be non-null, or toString throws.
     */
    public Integer updateDailyChangeCount(List<String> statements,
                                       Connection databaseConnection,
                                       String newStatus,
                                       Integer backboneFailureNode)
    {
        QueryResult results = null;

        Integer lastChange = (int)(this.lastPollTime / 1000);

        // A null count skips the database read, so this call returns 1.
        if (dailyChangeCount == null)
        {
            dailyChangeCount = 0;
            lastChangeTime = 0;
        }

        // load the stored counter once; reset it when the last change was on another day
        if (dailyChangeCount == -1)
        {
            results = SqlHelper.executeQuery( databaseConnection, "SELECT " +
                    "	nDailyStatusChangeCount," +
                    "	nLastStatusChangeTime FROM tblMonitoringStatus " +
                    " WHERE " + this.getWhereClause(), SqlHelper.QueryKind.Query );

            // With no stored row the count stays -1 and lastChangeTime keeps its value; the day
            // check below then resets the count to 0 unless both times fall on the same day.
            if (results.next())
            {
                dailyChangeCount = results.getInt( "nDailyStatusChangeCount" );
                lastChangeTime = results.getInt( "nLastStatusChangeTime" );
            }

            // Days come from integer division of epoch seconds by 86400. Times 172800 and 200000
            // are both day 2 and keep the count, while 259200 is day 3 and resets it to 0. A
            // lastChangeTime of -1 also divides to day 0.
            if ( ( (lastChange/(24*60*60)) != (lastChangeTime/(24*60*60))))
            {
                dailyChangeCount = 0;
            }
        }

        dailyChangeCount ++;

        String query = "UPDATE tblMonitoringStatus SET " +
                "	strStatus = '" + newStatus + "'," +
                "	nBackboneFailureNode = " + backboneFailureNode.toString() + "," +
                "	nCycle = " + cycle + "," +
                "	nDailyStatusChangeCount = " + dailyChangeCount.toString() + "," +
                "	nLastStatusChangeTime = " + lastChange.toString() +
                " WHERE " + this.getWhereClause();

        if (statements != null)
        {
            synchronized (statements)
            {
                statements.add( query );
            }
        }
        else
        {
            SqlHelper.executeQuery( databaseConnection, query, SqlHelper.QueryKind.NonQuery );
        }
        return dailyChangeCount;
    }

    /**
     * Sets nBackboneFailureNode to 1 for this element's row, the value that updateStatusBulk's
     * NotSignaled operation selects and resets to 0.
     */
    public void clearBackboneFailure( List<String> statements, Connection databaseConnection)
    {
        QueryResult results = null;
        String query = "UPDATE tblMonitoringStatus SET " +
                "	nBackboneFailureNode = 1 " +
                " WHERE " + this.getWhereClause();
        if (statements != null)
        {
            synchronized (statements)
            {
                statements.add( query );
            }
        }
        else
        {
            SqlHelper.executeQuery( databaseConnection, query, SqlHelper.QueryKind.NonQuery );
        }
    }

    /**
     * Runs at once on the connection, with no statements list, and finds the row by STRHASHKEY
     * equal to getHashKey rather than by getWhereClause. newCycle is parsed into cycle first, so a
     * non-numeric value throws before any write. cycle keeps the new value even if the update then
     * fails. SQLException is rethrown as ApplicationException code 2.
     */
    public void updateCycleSettings(Connection databaseConnection,
                                    String newCycle,
                                    String currentTime,
                                    String retryCount,
                                    String timeout,
                                    String frequency,
                                    String startTime,
                                    String stopTime)
    {
        QueryResult results = null;
        Integer currentTimestamp = (int)(System.currentTimeMillis() / 1000);
        cycle = Integer.parseInt(newCycle);

        // establish a backbone failure
        Integer backbone = 0;
        // The in-memory backboneFailure flag is written as 1 or 0.
        if ( this.backboneFailure)
            backbone = 1;

        String query = "UPDATE tblMonitoringStatus SET " +
                "	nCycle = " + cycle + "," +
                "   nLastStatusCheckTime = ?," +
                "   nRetryCount = ?," +
                "   nTimeoutSec = ?," +
                "   nFrequencyTimeout = ?," +
                "	nBackBoneFailureNode = " + backbone.toString() + "," +
                "   nLastUpdateTime = " + currentTimestamp.toString() + "," +
                "   strStartMonitoringTime = ?," +
                "   strStopMonitoringTime = ?" +
                " WHERE STRHASHKEY = ?";
        try (PreparedStatement statement = databaseConnection.prepareStatement( query ))
        {
            statement.setString( 1, currentTime );
            statement.setString( 2, retryCount );
            statement.setString( 3, timeout );
            statement.setString( 4, frequency );
            // String.valueOf turns a null start or stop time into the text "null", while a null
            // retryCount, timeout or frequency goes in as SQL NULL.
            statement.setString( 5, String.valueOf(startTime) );
            statement.setString( 6, String.valueOf(stopTime) );
            statement.setString( 7, String.valueOf(getHashKey()) );
            statement.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new ApplicationException( "MonitoringElement", 2, e.getMessage() );
        }
    }

    public String getExtraInfo()
    {
        // The base class has no extra info and returns null.
        return null;
    }

    /**
     * Returns an event XML string when newStatus differs from status, ignoring case, and null
     * otherwise. Both must be non-null, or compareToIgnoreCase throws. The comma-joined data
     * carries the old status before the new one.
     */
    public String changeStatus(String module, String newStatus, String note)
    {
        String eventMessage = null;

        if (status.compareToIgnoreCase(newStatus) != 0)
        {
            String commandName = "JILROY_ChangeStatus";
            // Epoch seconds, the same unit as the stored change times.
            Integer timestamp = (int)(System.currentTimeMillis() / 1000);

            String commandData = module + "," +
                            objectId.toString() + "," +
                            note + "," +
                            name + "," +
                            status + "," +
                            newStatus + "," +
                            lastPollTime.toString() + "," +
                            cycle.toString() + "," +
                            timestamp.toString();

            XmlEvent data = new XmlEvent(commandName, commandData);
            eventMessage = data.toXml();

            // Updated only after the message is built, so the event still carries the old status.
            status = newStatus;
        }
        return eventMessage;
    }

    /**
     * Matches operation to All, NotSignaled or Selected, ignoring case; any other value returns
     * without touching the database. content is the new status, and params is bound as the object
     * id only for Selected.
     */
    public static void updateStatusBulk(Connection databaseConnection,  String operation, String content, String params)
    {
        String query = "";
        boolean selected = false;

        if (operation.compareToIgnoreCase("All") == 0)
        {
            // 1. updates all status elements to the specified status
            query = "UPDATE " +
                    "TBLMONITORINGSTATUS SET " +
                    "	STRSTATUS = ?";
        }
        if (operation.compareToIgnoreCase("NotSignaled") == 0)
        {
            // 2. update monitoring objects flagged with a backbone failure and reset the flag
            query = "UPDATE TBLMONITORINGSTATUS SET " +
                    "	STRSTATUS = ?, " +
                    "	nBackBoneFailureNode = 0 " +
                    "WHERE nBackBoneFailureNode = 1 ";
        }
        if (operation.compareToIgnoreCase("Selected") == 0)
        {
            // 3. update selected monitoring objects
            query = "UPDATE TBLMONITORINGSTATUS SET " +
                    "	STRSTATUS = ? " +
                    "WHERE nObjectId = ?";
            selected = true;
        }

        if (query.length() == 0)
        {
            return;
        }

        try (PreparedStatement statement = databaseConnection.prepareStatement( query ))
        {
            statement.setString( 1, content );
            if (selected)
            {
                statement.setString( 2, params );
            }
            statement.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new ApplicationException( "MonitoringElement", 2, e.getMessage() );
        }
    }

    @Override
    public String toString()
    {
        // The hash key is the element's text form.
        return getHashKey();
    }




}
