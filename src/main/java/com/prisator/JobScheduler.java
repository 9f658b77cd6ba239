package com.prisator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

/**
 * Simple class to add the new jobs by the scheduler to the database jobList
 *
 */
public class JobScheduler {

  /**
   * Adds a Job to scheduler DB List
   *
   * @param connection database connection object
   * @param logger output debug logger
   * @param date date when schedule is to begin
   * @param applicationName name of the application which performs the job
   * @param command command to run
   * @param jobDescription Description of a job
   * @param restartFreq restart frequency in minutes
   * @param category category of an added job
   * @param schedulerId id of a scheduler on which job should be run
   * @param checkDuplicates true if we need to check for duplicates
   * @param jobs list of jobs already in the scheduler
   * @param sqlBatch SQL batch to execute. If it is not null, the SQL
   * operation is appended to it, if it is null, executes SQL instantly.
   * @return jobId (possibly null)
   */
  public static Integer addJob(
          Connection connection,
          Logger logger,
          Integer date,
          String applicationName,
          String command,
          String jobDescription,
          Integer restartFreq,
          String category,
          Integer schedulerId,
          Boolean checkDuplicates,
          ArrayList<Job> jobs,
          List<String> sqlBatch) {

    Boolean duplicate = false;
    Integer jobId = null;

    logger.info("Adding Job with Description:"
            + jobDescription
            + " Command:"
            + command
            + " Category:"
            + category);

    if (checkDuplicates) {
      if (jobs != null) {
        duplicate = Job.containsCommand(jobs, command);
      }
      if (duplicate) {
        duplicate = false;
        String qry = "SELECT "
                + "	nSchedulerId "
                + " FROM tblJobs "
                + " WHERE "
                + "	strCommand = '"
                + quoteSql(command)
                + "' AND "
                + "	strJobCategory = '"
                + quoteSql(category)
                + "' AND "
                + "	nStopTime IS NULL AND "
                + "	nScheduleTime <= "
                + date
                + " AND "
                + "	( "
                + "		strRestartFrequencyMin IS NULL OR "
                + "		strRestartFrequencyMin = '0' "
                + "	)";
        
        QueryResult res = SqlHelper.executeQuery(connection, qry, SqlHelper.QueryKind.Query);
        if (res.next()) {
          duplicate = true;
        }
      }
      if (duplicate) {
        logger.severe("Duplicate Job was found for:"
                + command);
      }
    } //if (checkDuplicates)
    if (!duplicate) {

      jobId = SqlHelper.nextUniqueId(connection);
      String sql = "INSERT INTO tblJobs (\tnSchedulerId,"
              + "	nJobId, "
              + "	nScheduleTime,"
              + "	strName, "
              + "	strCommand, "
              + "	strDescription,"
              + "	strRestartFrequencyMin,"
              + "	strJobCategory"
              + ") VALUES ("
              + "	"
              + schedulerId.toString()
              + ","
              + "	"
              + jobId.toString()
              + ", "
              + "	"
              + date.toString()
              + ","
              + "	'"
              + quoteSql(applicationName)
              + "', "
              + "	'"
              + quoteSql(command)
              + "', "
              + "	'"
              + quoteSql(jobDescription)
              + "', "
              + "	'"
              + restartFreq.toString()
              + "', "
              + "	'"
              + quoteSql(category)
              + "'"
              + ")";
      if (sqlBatch != null) {
        synchronized (sqlBatch) {
          sqlBatch.add(sql);
        }
      } else {
        SqlHelper.executeQuery(connection, sql, SqlHelper.QueryKind.NonQuery);
      }
      if (jobs != null) {
        jobs.add(
                new Job(
                schedulerId,
                jobId,
                date,
                applicationName,
                command,
                jobDescription,
                restartFreq.toString(),
                category));
      }
      logger.info("DbScheduler:: Added Job: Id="
              + jobId
              + " Command:"
              + sql);
    }
    return jobId;
  }

  /**
   * Doubles single quotes so the value can be placed in a SQL string literal
   * @param value input text
   * @return text with quotes doubled, or null if input is null
   */
  private static String quoteSql(String value) {
    return value == null ? null : StringUtils.replace(value, "'", "''");
  }

  /**
   * Lists jobs from server as an XML formatted string.
   * @param connection database connection object
   * @param whereClause optional WHERE condition for the generated query
   * @return XML list of the jobs
   */
  public static String listJobsXml(Connection connection, String whereClause) {
    String ret = "";
    String qry = "SELECT "
            + "	NSCHEDULERID, "
            + "	NJOBID, "
            + "	NSCHEDULETIME, "
            + "	STRCOMMAND, "
            + "	STRNAME, "
            + "	STRDESCRIPTION, "
            + "	STRRESTARTFREQUENCYMIN, "
            + "	STRJOBCATEGORY, "
            + "	NSTARTTIME, "
            + "	NSTOPTIME, "
            + "	STRSTATUS "
            + "FROM TBLJOBS ";
    if (whereClause != null && whereClause.length()>0) {
      qry += "WHERE "+whereClause;
    }
        
    QueryResult rs = SqlHelper.executeQuery(connection, qry, SqlHelper.QueryKind.Query);
    
    ret = ret + "<JobList>\n";
    while (rs.next()) {
      Integer nSchedulerId = rs.getInt("nSchedulerId".toUpperCase());
      Integer nJobId = rs.getInt("nJobId".toUpperCase());
      Integer nScheduleTime = rs.getInt("nScheduleTime".toUpperCase());
      String strCommand = rs.getString("strCommand".toUpperCase());
      String strName = rs.getString("strName".toUpperCase());
      String strDescription = rs.getString("STRDESCRIPTION".toUpperCase());
      String strRestartFrequencyMin = rs.getString("strRestartFrequencyMin".toUpperCase());
      String strJobCategory = rs.getString("strJobCategory".toUpperCase());
      Integer nStartTime = rs.getInt("nStartTime".toUpperCase());
      Integer nStopTime = rs.getInt("nStopTime".toUpperCase());
      String strStatus = rs.getString("strStatus".toUpperCase());

      ret = ret + "<JobEntry>\n"
              + "	<nSchedulerId>" + nSchedulerId.toString() + "</nSchedulerId>\n"
              + "	<nJobId>" + nJobId.toString() + "</nJobId>\n"
              + "	<nScheduleTime>" + nScheduleTime.toString() + "</nScheduleTime>\n"
              + "	<strCommand><![CDATA[" + strCommand + "]]></strCommand>\n"
              + "	<strName><![CDATA[" + strName + "]]></strName>\n"
              + "	<strDescription><![CDATA[" + strDescription + "]]></strDescription>\n"
              + "	<strRestartFrequencyMin>" + strRestartFrequencyMin
              + "</strRestartFrequencyMin>\n"
              + "	<nSchedulerId>" + nSchedulerId.toString() + "</nSchedulerId>\n"
              + "	<strJobCategory>" + strJobCategory + "</strJobCategory>\n"
              + "	<nStartTime>" + nStartTime + "</nStartTime>\n"
              + "	<nStopTime>" + nStopTime + "</nStopTime>\n"
              + "	<strStatus>" + strStatus + "</strStatus>\n"
              + "</JobEntry>\n";
    }
    ret = ret + "</JobList>\n";
    return ret;
  }
}
