/*
 * Detects a backbone failure for one monitoring method by counting the rows in TBLMONITORINGSTATUS
 * that went DOWN within a recent time window and comparing that count with configured thresholds.
 * loadAll builds one checker per BackBoneFailureEntry element, keyed by its Type. Callers then
 * invoke checkBackboneFailure repeatedly, and the inBackboneFailure flag carries state between
 * calls. Entering a failure schedules a StatusChangeJob that runs the configured command with
 * start. Clearing one schedules the same command with stop and also resets NBACKBONEFAILURENODE
 * for the method's rows.
 */
package com.rj.monitoringplatform;

import com.prisator.JobScheduler;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

public class BackBoneFailureChecker
{
    Logger logger = null;
    Connection connection = null;
    /**
     * Set the first time the count reaches majorThreshold, and reset only by clearBackboneFailure;
     * while it is set, the lower minorThreshold is enough to keep reporting a failure.
     */
    Boolean inBackboneFailure = false;

    String monitoringMethod = null;
    Integer windowTimeSizeSec = null;
    Integer startServiceTimeoutSec = null;
    Integer minorThreshold = null;
    Integer majorThreshold = null;
    Integer recoveryCount = null;
    String backboneFailureChangeStatusCommand = null;

    public BackBoneFailureChecker()
    {
    }

    public BackBoneFailureChecker(Document doc, Connection connection, Logger logger)
    {
        this.logger = logger;
        this.connection = connection;

        monitoringMethod = doc.getValue("Type", (String)null);
        windowTimeSizeSec = doc.getInt("WindowTimeSizeSec", 180);
        startServiceTimeoutSec = doc.getInt("StartServiceTimeoutSec", 300);

        minorThreshold = doc.getInt("MinorThreshhold", 1000);
        majorThreshold = doc.getInt("MajorThreshhold", 1000);
        recoveryCount = doc.getInt("RecoveryCount", 800);

        backboneFailureChangeStatusCommand = doc.getValue("Backbone_failure_change_status_command", (String)null);

        // This runs on every construction, so loading resets the method's flagged rows before any
        // check. When a command is configured, it also schedules the command's stop job.
        clearBackboneFailure();
    }

    public String checkBackboneFailure()
    {
        String message = "NoBackBoneFailure";

        // Times are in epoch seconds. With the default 180-second window and nowSec 1000000, only
        // rows whose last change is after 999820 are counted.
        Integer nowSec = (int) (System.currentTimeMillis() / 1000);
        Integer windowStart = nowSec - windowTimeSizeSec;

        String sql = "SELECT COUNT(*) FROM TBLMONITORINGSTATUS WHERE "
                + " strMonitoringMethod = '" + quoteLiteral(monitoringMethod) + "' AND "
                + " strStatus = 'DOWN' AND "
                + " nLastStatusChangeTime > " + windowStart;

        QueryResult result = SqlHelper.executeQuery(connection, sql, SqlHelper.QueryKind.Query);

        if (result.next())
        {
            Integer failureNodes = result.getIntAt(1);

            // Recovery has its own lower bound. With the defaults 1000/1000/800, a failure entered
            // at 1200 stays set at 900; it is cleared, with a stop job, only once the count drops
            // below 800.
            if (inBackboneFailure && failureNodes < recoveryCount)
            {
                clearBackboneFailure();
            }

            // Outside a failure, a count from minorThreshold up to but excluding majorThreshold
            // gives PossibleBackBoneFailure. Inside one, any count at or above minorThreshold
            // keeps reporting BackBoneFailure. A count under minorThreshold returns
            // NoBackBoneFailure even while the flag is still set.
            if (failureNodes >= minorThreshold)
            {
                if (inBackboneFailure || failureNodes >= majorThreshold)
                {
                    message = "BackBoneFailure";

                    if (!inBackboneFailure)
                    {
                        // The flag is set as the start job is queued, so later calls in the same
                        // failure queue no further start jobs.
                        inBackboneFailure = true;

                        if (backboneFailureChangeStatusCommand != null && backboneFailureChangeStatusCommand.length() > 0)
                        {
                            String cmd = backboneFailureChangeStatusCommand + " start";

                            JobScheduler.addJob(connection, logger, nowSec, "StatusChangeJob", cmd, "Status Change Job", 0, "Default", 1, true, null, null);
                        }
                    }
                }
                else
                {
                    message = "PossibleBackBoneFailure";
                }
            }
        }

        return message;
    }

    public void clearBackboneFailure()
    {
        String sql = " UPDATE TBLMONITORINGSTATUS SET "
                + "\tNBACKBONEFAILURENODE = 0 "
                + " WHERE "
                + "\tstrMonitoringMethod = '" + quoteLiteral(monitoringMethod) + "' AND "
                + "\tNBACKBONEFAILURENODE = 1 ";

        SqlHelper.executeQuery(connection, sql, SqlHelper.QueryKind.NonQuery);

        if (backboneFailureChangeStatusCommand != null && backboneFailureChangeStatusCommand.length() > 0)
        {
            String cmd = backboneFailureChangeStatusCommand + " stop";
            Integer nowSec = (int) (System.currentTimeMillis() / 1000);

            JobScheduler.addJob(connection, logger, nowSec, "StatusChangeJob", cmd, "Status Change Job", 0, "Default", 1, true, null, null);
        }

        inBackboneFailure = false;
    }

    private static String quoteLiteral(String value)
    {
        // Doubles single quotes so the value stays inside its SQL string literal, e.g. it's
        // becomes it''s. Null comes back as null and is concatenated as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    public static HashMap<String, BackBoneFailureChecker> loadAll(Document doc, Connection connection, Logger logger)
    {
        HashMap<String, BackBoneFailureChecker> items = new HashMap<>();

        for (XmlElement xe : doc.findElements("BackBoneFailureEntry"))
        {
            Document child = xe.toDocument(doc);
            BackBoneFailureChecker checker = new BackBoneFailureChecker(child, connection, logger);

            // A later entry with the same Type replaces the earlier checker in the map, although
            // the earlier one's constructor has already run its clear.
            items.put(checker.monitoringMethod, checker);
        }

        return items;
    }
}
