/*
 * Plain record of one scheduled job that is read from and written to the tblJobs table: fromRecord
 * builds a Job from a result row using the same column names that insertJob writes. isDuplicate
 * and containsCommand match jobs by command text, ignoring case.
 */
package com.prisator;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

public class Job {
    public Integer schedulerId;
    public Integer jobId;
    public Integer scheduleTime;
    public String name;
    public String command;
    public String description;
    public String restartFrequencyMin;
    public String jobCategory;
 
    public Job(Integer schedulerId, Integer jobId, Integer scheduleTime, String name, String command, String description, String restartFrequencyMin, String jobCategory) {
        this.schedulerId = schedulerId;
        this.jobId = jobId;
        this.scheduleTime = scheduleTime;
        this.name = name;
        this.command = command;
        this.description = description;
        this.restartFrequencyMin = restartFrequencyMin;
        this.jobCategory = jobCategory;
    }

    /**
     * schedulerId, jobId and scheduleTime must be non-null, since toString is called on them,
     * while a null string field is written as the quoted text null. A name such as O'Neil becomes
     * 'O''Neil' in the statement.
     */
    public void insertJob(Connection connection, Logger logger) {
        SqlHelper.executeQuery(connection, "INSERT INTO tblJobs (\tnSchedulerId,\tnJobId, \tnScheduleTime,\tstrName, \tstrCommand, \tstrDescription,\tstrRestartFrequencyMin,\tstrJobCategory) VALUES (\t" + schedulerId.toString() + "," + "\t" + jobId.toString() + ", " + "\t" + scheduleTime.toString() + "," + "\t'" + escapeSql(name) + "', " + "\t'" + escapeSql(command) + "', " + "\t'" + escapeSql(description) + "', " + "\t'" + escapeSql(restartFrequencyMin) + "', " + "\t'" + escapeSql(jobCategory) + "'" + ")", SqlHelper.QueryKind.NonQuery);
        logger.info("DbJob:: Added Job: Id=" + jobId + " Command:" + command);
    }

    // Doubles single quotes so a value cannot break out of its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Scans the whole list and returns true if any job has the same command ignoring case, so a
     * list holding this job itself also matches, and an empty list gives false. A comparison that
     * throws, as with a null command, is ignored and counts as no match.
     */
    public boolean isDuplicate(ArrayList<Job> jobList) {
        Boolean result = false;
        for (Job job : jobList) {
            try {
                if ((job.command.compareToIgnoreCase(command) == 0)) {
                    result = true;
                };
            } catch (Exception e) {
            }
        };
        return result;
    }

    public static Job fromRecord(QueryResult result) {
        return new Job(result.getInt("nSchedulerId"), result.getInt("nJobId"), result.getInt("nScheduleTime"), result.getString("strName"), result.getString("strCommand"), result.getString("strDescription"), result.getString("strRestartFrequencyMin"), result.getString("strJobCategory"));
    }

    /**
     * Same test as isDuplicate, but against a given command string.
     */
    public static boolean containsCommand(ArrayList<Job> jobs, String commandStr) {
        Boolean result = false;
        for (Job job : jobs) {
            try {
                if ((job.command.compareToIgnoreCase(commandStr) == 0)) {
                    result = true;
                };
            } catch (Exception e) {
            }
        };
        return result;
    }
}
