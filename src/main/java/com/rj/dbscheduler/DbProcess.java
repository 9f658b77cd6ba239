/*
 * Represents one job row in the TBLJOBS table and drives its life cycle: it inserts the row,
 * launches the command, watches the run and queues the next repeat. A job is built from explicit
 * values, from XML text or from a job id, and load() fills the fields from the row with that
 * NJOBID. add() inserts a pending row unless a matching one already exists. start() launches the
 * command, either by an in-process handler or as an operating system process, and stamps
 * NSTARTTIME. checkRunning() is then polled until it returns false, at which point reschedule()
 * stamps NSTOPTIME and may insert the next run. The static helpers bulk-load jobs from XML and
 * mark rows as killed or pending. The connection and jobId link every query to the same row.
 */
package com.rj.dbscheduler;

import com.prisator.IniDocumentLoader;
import com.prisator.BooleanConverter;
import com.prisator.ExceptionFormatter;
import com.prisator.TimeUtils;
import com.prisator.ApplicationException;
import com.rj.common.args.CommandLineParser;
import com.rj.common.args.CommandLine;
import com.rj.common.daemon.StreamPumper;
import com.rj.common.io.PathUtils;
import com.rj.common.io.FileTools;
import com.rj.common.logger.LogConfigurator;
import com.rj.common.snmp.TrapSender;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.SqlHelper.QueryKind;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Logger;

public class DbProcess 
{
	/**
	 * jobId stays 0 until add() or a constructor assigns it, and updateStatus() skips its update
	 * while it is 0; startTime and stopTime hold epoch seconds read by load() or set by
	 * reschedule().
	 */
	public Integer jobId = 0;
	public Integer startTime = null;
	public Integer stopTime = null;
	Connection connection;	
	/**
	 * Epoch seconds at which the job is due, as produced by System.currentTimeMillis() / 1000.
	 */
	Long scheduleTime;	
	String command;
	String jobName;
	String description;	
	/**
	 * A duration string given to TimeUtils.parseDuration; null, "null", "0" and "00:00:00" mean
	 * the job is not repeated, and "full_export_freq" means the interval comes from
	 * strRediscoveryTime in the document.
	 */
	String restartFrequency;
	/**
	 * The run window limits are only applied by reschedule() when both are non-empty and neither
	 * is the text "null".
	 */
	String runStartLimit;
	String runStopLimit;
	String jobCategory;
	Integer schedulerId;		
	Logger logger;
	/**
	 * Only start() sets this, and only for external commands, so internal jobs leave it null and
	 * checkRunning() treats them as already finished.
	 */
	Process process;	
	/**
	 * Configuration document that reschedule() reads strRediscoveryTime from.
	 */
	Document document;
	/**
	 * The pumpers read the child's stderr and stdout so that the child does not block once an
	 * unread pipe fills.
	 */
	StreamPumper errorThread = null;
	StreamPumper outputThread = null;	
	boolean deleteAfterRun = false;

	/**
	 * Leaves jobId at 0, so a row exists only after add() has run.
	 */
	public DbProcess(Connection connection, Document document, Long scheduleTime, String command, String jobName, 
			String description, String runStartLimit, String runStopLimit, String restartFrequency, String jobCategory, Integer schedulerId, Logger logger)
	{
		this.connection = connection;				
		this.document = document;				
		this.scheduleTime = scheduleTime;
		this.command = command;
		this.jobName = jobName;	
		this.description = description;	
		this.runStartLimit = runStartLimit;
		this.runStopLimit = runStopLimit;
		this.restartFrequency = restartFrequency;
		this.jobCategory = jobCategory;
		this.schedulerId = schedulerId;
		this.logger = logger;
	}
	
	public DbProcess(Connection connection, Document document, Long scheduleTime, String command, String jobName, 
			String description, String runStartLimit, String runStopLimit, String restartFrequency, String jobCategory, Integer schedulerId, boolean deleteAfterRun, Logger logger)
	{
		this.connection = connection;				
		this.document = document;				
		this.scheduleTime = scheduleTime;
		this.command = command;
		this.jobName = jobName;	
		this.description = description;	
		this.runStartLimit = runStartLimit;
		this.runStopLimit = runStopLimit;
		this.restartFrequency = restartFrequency;
		this.jobCategory = jobCategory;
		this.schedulerId = schedulerId;
		this.deleteAfterRun = deleteAfterRun;
		this.logger = logger;
	}
		
	/**
	 * Missing values fall back to defaults: the schedule time becomes the current second, the name
	 * "JobName", the description empty, the frequency "00:00:00" and the scheduler id 1. The keys
	 * are looked up exactly as written here, not upper-cased.
	 */
	public DbProcess(Connection connection, Document document, Logger logger, String xmlText)
	{	
		this.connection = connection;		
		this.document = document;
		this.logger = logger;
		Document jobDocument = new Document(xmlText);
		Long scheduleTime = jobDocument.getLong("nJobScheduleTime",(Long)null);
		if (scheduleTime == null)
		{
			scheduleTime = System.currentTimeMillis() / 1000;			
		}
		
		String command = jobDocument.getValue("strJobCommandLine");
		String jobName = jobDocument.getValue("strJobName", "JobName");
		String description = jobDocument.getValue("strJobDescription", "");	
		String runStartLimit = jobDocument.getValue("strRunStartLimit", (String)null);
		String runStopLimit = jobDocument.getValue("strRunStopLimit", (String)null);
		String restartFrequency = jobDocument.getValue("strRestartFrequencyMin", "00:00:00");
		String jobCategory = jobDocument.getValue("strJobCategoryName", (String)null);
		Integer schedulerId = jobDocument.getInt("nSchedulerId", 1);			
		this.scheduleTime = scheduleTime;
		this.command = command;
		this.jobName = jobName;
		this.description = description;	
		this.runStartLimit = runStartLimit;
		this.runStopLimit = runStopLimit;
		this.restartFrequency = restartFrequency;
		this.jobCategory = jobCategory;
		this.schedulerId = schedulerId;		
	}
	
	/**
	 * Only the id and scheduler are known, so load() must run before start() or reschedule() can
	 * use the command and the limits.
	 */
	public DbProcess(Connection connection, Document document, Integer jobId, Integer schedulerId, Logger logger)
	{
		this.connection = connection;		
		this.document = document;
		this.jobId = jobId;	
		this.logger = logger;
		this.schedulerId=schedulerId;		
	}
	
	/**
	 * Only nJobId and nSchedulerId are read from the XML, and the remaining fields stay null until
	 * load() runs.
	 */
	public DbProcess(Connection connection, Document iniDocument, String xmlText, Logger logger)
	{
		this.connection = connection;		
		this.document = iniDocument;
		this.logger = logger;

		Document docjob = new Document(xmlText);
		Integer jobId = docjob.getInt("nJobId");			
		Integer schedulerId = docjob.getInt("nSchedulerId");	
		
		this.connection = connection;
		this.jobId = jobId; //<nJobId>	
		this.logger = logger;
		this.schedulerId = schedulerId; //<nSchedulerId>		
	}
	
	/** Doubles single quotes so that a value can be placed inside a SQL string literal. */
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * If no row matches jobId, every field keeps its previous value; a null category read from the
	 * row becomes "Default".
	 */
	public void load()
	{
		String strexp = "SELECT " +
			"\tSTRCOMMAND, " +
			"\tSTRNAME, " +
			"\tSTRDESCRIPTION, " +
			"\tSTRRUNSTARTLIMIT, " +
			"\tSTRRUNSTOPLIMIT, " +
			"\tSTRRESTARTFREQUENCYMIN, " +
			"\tSTRJOBCATEGORY, " +
			"\tNSCHEDULERID, " +
			"\tNSCHEDULETIME, " +
			"\tNSTARTTIME, " +
			"\tNSTOPTIME " +
			"FROM TBLJOBS WHERE " +
			"\tNJOBID = " + jobId;		
	
		QueryResult rs = SqlHelper.executeQuery(connection, strexp, QueryKind.Query);		
		
		if (rs.next())
		{								
			// Column names are upper-cased to match the names in the SELECT list.
			this.command = rs.getString("strCommand".toUpperCase());				
			this.jobName = rs.getString("strName".toUpperCase());	
			this.description = rs.getString("strDescription".toUpperCase());	
			this.runStartLimit = rs.getString("strRunStartLimit".toUpperCase());	
			this.runStopLimit = rs.getString("strRunStopLimit".toUpperCase());
			this.restartFrequency = rs.getString("strRestartFrequencyMin".toUpperCase());	
			this.jobCategory = rs.getString("strJobCategory".toUpperCase());
			this.schedulerId = rs.getInt("nSchedulerId".toUpperCase());
			this.scheduleTime = rs.getLong("nScheduleTime".toUpperCase());
			this.startTime = rs.getInt("nStartTime".toUpperCase());		
			this.stopTime = rs.getInt("nStopTime".toUpperCase());		
			if (this.jobCategory == null)
			{
				this.jobCategory = "Default";
			}
		}
	}
	/**
	 * Defaults are applied to the fields themselves before the checks, so the object keeps them
	 * after the call. A missing or empty command throws ApplicationException before any query
	 * runs, and a duplicate is only logged, leaving jobId unchanged.
	 */
	public void add()
	{
		logger.info("Info::DbScheduler::AddJob for strCommand=" + command + ", " +
			"strName=" + jobName + ", " +
			"strDescription=" + description + " , " +	
			"strJobCategory=" + jobCategory + ", " +
			"nScheduleTime=" + scheduleTime + " start");

		if (schedulerId == null)
		{
			schedulerId = 1;
		}
		
		if ((jobCategory == null) || (jobCategory.length() == 0))
		{
			jobCategory = "Default";
		}
		
		if (restartFrequency == null)
		{
			restartFrequency = "00:00:00";
		}
				
		if ((command == null) || (command.length() == 0))
		{
			throw new ApplicationException("DbScheduler", 1, "Info::DbScheduler::AddJob failed!\nJob:" + jobName + " has no Command");
		}
			
		// A duplicate is a row with the same command and category that has not started, is due no
		// later than this one and does not repeat. Example: a pending row due at 1000 blocks a new
		// job due at 1200, but does not block one due at 900.
		String strexp = "SELECT " +
			"\tNSCHEDULERID FROM TBLJOBS " +
			"WHERE " +
			"\tSTRCOMMAND = '" + escapeSql(this.command) + "' AND " +
			"\tSTRJOBCATEGORY = '" + escapeSql(this.jobCategory) + "' AND " +
			"\tNSTARTTIME IS NULL AND " +
			"\tNSCHEDULETIME <= " + scheduleTime + " AND " +
			"\t( " +
			"\t\tSTRRESTARTFREQUENCYMIN IS NULL OR " +
			"\t\tSTRRESTARTFREQUENCYMIN = '00:00:00' OR " +
			"\t\tSTRRESTARTFREQUENCYMIN = 'full_export_freq'  " +
			"\t)\t";
						
		QueryResult rs = SqlHelper.executeQuery(connection, strexp, QueryKind.Query);		

		if (rs.next())
		{			
			logger.info("Info::DbScheduler::AddJob failed!\nFound a duplicate entry for Job:" + jobName);	
		}
		else
		{
			// The id is taken before the INSERT so that jobId names the new row once the call
			// returns.
			this.jobId = SqlHelper.nextUniqueId(connection);
			
			// escapeSql returns null for a null field, and string concatenation then writes the
			// text 'null', which is why reschedule() compares the limits and the frequency against
			// "null".
			strexp = "INSERT INTO TBLJOBS ( " +
				"\tNSCHEDULERID, " +
				"\tNJOBID, " +
				"\tNSCHEDULETIME, " +
				"\tSTRCOMMAND, " +
				"\tSTRNAME, " +
				"\tSTRDESCRIPTION, " +
				"\tSTRRUNSTARTLIMIT, " +
				"\tSTRRUNSTOPLIMIT, " +
				"\tSTRRESTARTFREQUENCYMIN, " +
				"\tSTRJOBCATEGORY " +
				") VALUES ( " +
				"\t" + schedulerId + ", " +
				"\t" + jobId + ", " +
				"\t" + scheduleTime + ", " +
				"\t'" + escapeSql(command) + "', " +
				"\t'" + escapeSql(jobName) + "', " +
				"\t'" + escapeSql(description) + "', " +
				"\t'" + escapeSql(runStartLimit) + "', " +
				"\t'" + escapeSql(runStopLimit) + "', " +
				"\t'" + escapeSql(restartFrequency) + "', " +
				"\t'" + escapeSql(jobCategory) + "' " + ")";					
				
			SqlHelper.executeQuery(connection, strexp, QueryKind.NonQuery);
			
			logger.info("Info::DbScheduler::AddJob completed.");			
		}
	}
	
	public void delete()
	{
		// Removes the row regardless of its state.
		String strexp = "DELETE FROM TBLJOBS WHERE NJOBID = " + jobId;			
		SqlHelper.executeQuery(connection, strexp, QueryKind.NonQuery);
		logger.info("Info::DbScheduler::Delete Job:" + jobId + " completed.");		 
	}
	
	public void updateStatus(String strStatus)
	{
		// A jobId of 0 means no row is known, so no update is sent.
		if (jobId != 0)
		{
			String strexp = "UPDATE TBLJOBS SET " +
					"\tSTRSTATUS = '" + escapeSql(strStatus) + "' " +
					"WHERE " +
					"\tNJOBID = " + jobId;
	
			SqlHelper.executeQuery(connection, strexp, QueryKind.NonQuery);
		}
	}
	
	/**
	 * The existing NSTARTTIME is kept. The current time is used only when the row is missing or its
	 * NSTARTTIME is null, and NSTOPTIME is always the current time.
	 */
	public void updateStatusAndTimes(String strStatus)
	{						
		// Epoch seconds, the same unit as the stored times.
		Long nTimeNow = System.currentTimeMillis() / 1000;
		Long nStartTime = nTimeNow;
		
		String strSql = "SELECT NSTARTTIME FROM TBLJOBS WHERE NJOBID=" + jobId;	
		
		QueryResult rs = SqlHelper.executeQuery(connection, strSql, QueryKind.Query);				
		
		if (rs.next() == true)
		{
			// A null column keeps the current time as the start, so the row never ends up with a
			// stop time but no start time.
			Integer nStoredStart = rs.getInt("nStartTime".toUpperCase());
			if (nStoredStart != null)
			{
				nStartTime = nStoredStart.longValue();
			}
		}
		
		String strexp = "UPDATE TBLJOBS SET " +
				"\tSTRSTATUS = '" + escapeSql(strStatus) + "', " +
				"\tNSTARTTIME = " + nStartTime + ", " +
				"\tNSTOPTIME = " + nTimeNow + " " +
				"WHERE " +
				"\tNJOBID = " + jobId;

		SqlHelper.executeQuery(connection, strexp, QueryKind.NonQuery);		
	}
	
	/**
	 * Returns false only when launching throws, and in that case the row is deleted, so no
	 * reschedule follows. Internal commands stamp both of their times in runInternal, so the
	 * NSTARTTIME update here is only made for external processes.
	 */
	public boolean start()
	{
		boolean bStarted = true;
		Boolean internal = false;
		
		String command = this.command;
		// Only the first occurrence of the placeholder is replaced; for example, "run @JobId@"
		// with jobId 42 becomes "run 42".
		Integer nIndex = command.indexOf("@JobId@");
		
		if (nIndex.intValue() > -1)
		{
			command =  command.substring(0, nIndex) + jobId.toString() + command.substring(nIndex + "@JobId@".length());			
		}
		
		command = PathUtils.normalizePath(command);
		command = PathUtils.toBatchScriptPath(command);
				
		logger.info("DbScheduler:: Start Job:" + jobName + " with command:" + command);
		
		try
		{			
			// Internal handlers run synchronously on this thread before the call returns.
			internal = runInternal(command);
			
			if (internal == false)
			{	
				this.process = Runtime.getRuntime().exec(command);
				// The pumpers start right after exec so that output is drained from the first
				// moment the process runs.
				errorThread = new StreamPumper(process.getErrorStream(), false);
				outputThread = new StreamPumper(process.getInputStream(), false);				
				errorThread.start();
				outputThread.start();
			}
			
		} 
		catch (Exception ex) 
		{
			bStarted = false;
			
			logger.info("DbScheduler:: Start Job:" + jobName + " with command:" + command + " failed. Reason:" + ex.toString());			
							
			// Deleting the row also stops checkRunning() from seeing a live job for this id.
			this.delete();			
		}	
		
		if ((bStarted == true) && (internal == false))
		{			
			Long nTimeNow = System.currentTimeMillis() / 1000;			
			
			String strexp = "UPDATE TBLJOBS SET " +					
					"\tNSTARTTIME = " + nTimeNow + " " +				
					"WHERE " +					
					"\tNJOBID = " + jobId;

			SqlHelper.executeQuery(connection, strexp, QueryKind.NonQuery);	
		}
							
		return bStarted;
	}
	
	/**
	 * Returns true when the command names a recognised internal keyword, even if the work then
	 * fails. Errors are logged, not thrown. Both times are stamped with the same second, so the
	 * row reads as ended at once.
	 */
	public Boolean runInternal(String command)
	{
		Boolean jobStarted = false;
		CommandLine cmdline = null;
		
		CommandLineParser parser = new CommandLineParser();
		cmdline = new CommandLine(command);
		parser.parse(cmdline);
		
		// The keyword comparisons ignore case, and a command that matches neither keyword falls
		// through and returns false.
		if (cmdline.command.compareToIgnoreCase("snmptrap") == 0)
		{
			jobStarted = true;
			
			try
			{
				// Every parsed parameter after the keyword is passed on as a trap argument.
				TrapSender sender = new TrapSender(cmdline.parameters.toArray(new String[0]));
				
				sender.send();
			}
			catch (Exception ex)
			{
				logger.severe("DbProcess::snmptrap::send trap failed. Reason:" + ex.toString());
			}
		}
		
		if (cmdline.command.compareToIgnoreCase("javainternaljob") == 0)
		{
			jobStarted = true;
			
			// Needs at least a class name and a mode. Only "InLine" is run, which requires the
			// class to have a no-argument constructor and to implement InternalJob. init receives
			// the whole parameter list, class name and mode included.
			if (cmdline.parameters.size() > 1)
			{
				try
				{					
					String jobClassName = cmdline.parameters.get(0);
					String mode = cmdline.parameters.get(1);															
					
					if (mode.compareToIgnoreCase("InLine") == 0)
					{	
						Class<?> jobClass = Class.forName(jobClassName); 
						InternalJob job = (InternalJob)jobClass.newInstance();
						job.init(cmdline.parameters);
						job.start();
					}
					else
					{
						logger.severe("Java Internal Job run mode selected is not supported. RunMode:" + mode + " Command:" + command);
					}
				}
				catch(Throwable t)
				{
					logger.severe("Java Internal Job failed due to invalid parameters.");
					
					ExceptionFormatter.logTrace(t, logger);
				}
			}
			else
			{
				logger.severe("Java Internal Job failed due to invalid parameters. Command:" + command);
			}
		}	
		
		if (jobStarted)
		{
			Long nTimeNow = System.currentTimeMillis() / 1000;			
			
			String strexp = "UPDATE TBLJOBS SET " +					
					"\tNSTARTTIME = " + nTimeNow + ", " +		
					"\tNSTOPTIME = " + nTimeNow + " " +		
					"WHERE " +					
					"\tNJOBID = " + jobId;

			SqlHelper.executeQuery(connection, strexp, QueryKind.NonQuery);
		}
		
		return jobStarted;
	}
	
	public void reschedule()
	{		  	  			  
		// The current epoch second becomes both the stored stop time and the base for the next
		// run.
		Integer nTimeNow = (int)(System.currentTimeMillis() / 1000);
		
		// nHourDiff is the hour from Calendar's default time zone minus TimeUtils.currentHour(),
		// and it shifts both window limits by whole hours.
		Integer nGmtHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Integer nServerHour = TimeUtils.currentHour();
		Integer nHourDiff = nGmtHour - nServerHour;
		
		stopTime = nTimeNow;			
				
		String strexp = "UPDATE TBLJOBS SET " +						
				"\tNSTOPTIME = " + nTimeNow + " " +									
				"WHERE  " +						
				"\tNJOBID = " + jobId;			   

		SqlHelper.executeQuery(connection, strexp, QueryKind.NonQuery);
		
		logger.info("DbScheduler:: Job:" + jobName + " JobId:" + jobId + " ended.");
		
		// Any of these values means the job does not repeat, so only the stop time is recorded.
		if ((this.restartFrequency !=null) && (this.restartFrequency.compareTo("null") != 0) && (this.restartFrequency.compareToIgnoreCase("0")!=0) &&
				(this.restartFrequency.compareToIgnoreCase("00:00:00") != 0))
		{				
			String rescheduleFrequency = this.restartFrequency;
			
			if (this.restartFrequency.compareToIgnoreCase("full_export_freq") == 0)
			{
				// With this marker the interval comes from configuration, and a missing
				// strRediscoveryTime stops the repeat.
				rescheduleFrequency = document.getValue("strRediscoveryTime", (String)null);
			}						
			
			if ((rescheduleFrequency != null) && (rescheduleFrequency.compareToIgnoreCase("00:00:00") != 0))
			{							
				Integer nResScheduleIntervalSec = TimeUtils.parseDuration(rescheduleFrequency);				
				// Next run = stop time + interval; for example, a stop at 5000 with an interval
				// that parses to 600 gives 5600.
				long nResheduleTime = stopTime + nResScheduleIntervalSec;															
				
				if ((this.runStartLimit != null) && (this.runStopLimit != null) &&
					(this.runStartLimit.compareTo("null") != 0) && (this.runStopLimit.compareTo("null") != 0) &&
					(this.runStartLimit.length()>0) && (this.runStopLimit.length()>0))
				{
					// With nHourDiff 0 and limits that parse to 28800 and 64800, a candidate at
					// today + 68400 lies past the stop and moves to today + 28800 + 86400, the
					// start of the next day's window.
					Integer nStartTimeUTC = TimeUtils.todayStart() + TimeUtils.parseDuration(this.runStartLimit) - 3600*nHourDiff;
					Integer nStopTimeUTC = TimeUtils.todayStart() + TimeUtils.parseDuration(this.runStopLimit) - 3600*nHourDiff;
					
					// A start later than the stop means the window crosses midnight, so the stop
					// is moved to the next day; limits parsing to 79200 and 7200 give a window
					// from today + 79200 to today + 93600.
					if (nStartTimeUTC > nStopTimeUTC)
					{
						nStopTimeUTC += 86400;
					}
					
					if (nResheduleTime < nStartTimeUTC)
					{
						nResheduleTime = nStartTimeUTC;
					}
					
					if (nResheduleTime > nStopTimeUTC)
					{
						nResheduleTime = nStartTimeUTC + 86400;
					}
				}
				
				// The repeat is a separate row built from this job's fields, so add()'s duplicate
				// check applies to it and this object's jobId stays the same.
				DbProcess dbproc = new DbProcess(this.connection, this.document, nResheduleTime, this.command, this.jobName, this.description, 
						this.runStartLimit, this.runStopLimit, this.restartFrequency, this.jobCategory, this.schedulerId, this.logger);							
					
				dbproc.add();	
				
				logger.info("DbScheduler:: Reschedule Job:" + jobName + " JobId:" + dbproc.jobId);							
			}					
		}		
	}
	
	/**
	 * Returns true while the process is alive and its row exists with no positive NSTOPTIME. A
	 * positive stop time, as set by killJob, is treated as a kill request, and a missing row also
	 * destroys the process. On a false result the job is rescheduled and may be deleted.
	 */
	public boolean checkRunning()
	{
		boolean bres = true;
		
		if (this.process == null)
		{
			bres = false;
		}
		else
		{
			Integer val = null;
			
			try
			{
				// exitValue throws IllegalThreadStateException while the process is still running,
				// so reaching the next line means it has exited.
				val = this.process.exitValue();
				
				bres = false;
			}
			catch (java.lang.IllegalThreadStateException e)
			{				
			}
		}
		
		if (bres)
		{
			String strSql = "SELECT NSTOPTIME FROM TBLJOBS WHERE NJOBID=" + jobId;	
	
			QueryResult rs = SqlHelper.executeQuery(connection, strSql, QueryKind.Query);				
			
			if (rs.next() == true)
			{
				// This local shadows the stopTime field, so the field is not changed here.
				Integer stopTime = rs.getInt("nStopTime".toUpperCase());
				
				if (stopTime != null)				
				{
					if (stopTime > 0)
					{
						logger.info("A request to kill process:" + this.jobId + " was received.");
						
						this.process.destroy();
						bres = false;
					}
				}
			}
			else
			{
				this.process.destroy();
				bres = false;
			}
		}
		
		if (bres == false)
		{	
			// Every call that reaches here runs reschedule() again, stamping NSTOPTIME and
			// possibly adding another repeat row.
			this.reschedule();
			
			String strSql = "SELECT FDELETE FROM TBLJOBS WHERE NJOBID=" + jobId;	
			
			QueryResult rs = SqlHelper.executeQuery(connection, strSql, QueryKind.Query);
			
			if (rs.next() == true)
			{
				Integer fDelete = rs.getInt("fDelete".toUpperCase());
									
				// FDELETE is set to 1 by killJob when deletion is requested.
				if (BooleanConverter.isNonZero(fDelete))
				{
					this.delete();
				}
			}	
		}
		
		return bres;
	}
	
	/**
	 * Keys are upper-cased before lookup. The due time is the current second plus the parsed
	 * strDelayTime, with "00:00:00" as the default delay. The category defaults to "Default" and
	 * the scheduler id to 1.
	 */
	public static void addFromDocument(Document dbDoc, Connection connection, Document configDocument, Logger logger)		
	{		
		Integer nDelaySec = TimeUtils.parseDuration(dbDoc.getValue("strDelayTime", "00:00:00"));		
		Long nDateTime = System.currentTimeMillis() / 1000 + nDelaySec;		
		String strCommand = dbDoc.getValue("strJobCommandLine".toUpperCase());
		String strName = dbDoc.getValue("strJobName".toUpperCase(), "Job Name");
		String strDescription = dbDoc.getValue("strJobDescription".toUpperCase(), "");
		String strRunStartLimit = dbDoc.getValue("strRunStartLimit".toUpperCase(), (String)null);
		String strRunStopLimit = dbDoc.getValue("strRunStopLimit".toUpperCase(), (String)null);
		String strRestartFrequencyMin = dbDoc.getValue("strRestartFrequencyMin".toUpperCase(),"00:00:00");
		String strJobCategoryName = dbDoc.getValue("strJobCategoryName".toUpperCase(), "Default");
		Integer nSchedulerId = dbDoc.getInt("nSchedulerId".toUpperCase(), 1);		
		
		DbProcess dbproc = new DbProcess(connection, configDocument, nDateTime,	strCommand, strName,  strDescription, 
			strRunStartLimit, strRunStopLimit, strRestartFrequencyMin, strJobCategoryName, nSchedulerId, logger);
		
		dbproc.add();
	}
	
	/**
	 * Each JobEntry element becomes its own document. An exception from add(), such as a missing
	 * command, leaves the loop, so later entries are not added.
	 */
	public static void addFromXml(Connection connection, Document configDocument, String jobsXml, Logger logger)
	{
		Document doc = new Document(jobsXml);
		
		List<XmlElement> elements = doc.findElements("JobEntry");
		
		for (XmlElement scheduledJobElement : elements)
		{
			Document dbDoc = scheduledJobElement.toDocument(doc);	
		
			addFromDocument(dbDoc, connection, configDocument, logger);				
		}
	}
	
	public static void addFromFile(String fileName, Connection connection, Document configDocument, Logger logger)
	{			
		String text = FileTools.readString(fileName);		
		addFromXml(connection, configDocument, text, logger);
	}
	
	/**
	 * Builds one JobEntry in the shape that addFromXml reads. Only the command, name and
	 * description are wrapped in CDATA, and the other values are inserted as they are. A null
	 * nSchedulerId throws when toString is called on it.
	 */
	public static String buildJobXml(String delay, String strJobCommandLine, String strJobName,
			String strJobDescription, String strRunStartLimit, String strRunStopLimit, String strRestartFrequencyMin,
			String strJobCategoryName, Integer nSchedulerId)
	{
		String text = "<JobEntry>\n" +
					  	"\t<strDelayTime>" + delay + "</strDelayTime>\n" +
					  	"\t<strJobCommandLine><![CDATA[" + strJobCommandLine + "]]></strJobCommandLine>\n" +
				  		"\t<strJobName><![CDATA[" + strJobName + "]]></strJobName>\n" +
				  		"\t<strJobDescription><![CDATA[" + strJobDescription + "]]></strJobDescription>\n" +
				  		"\t<strRunStartLimit>" + strRunStartLimit + "</strRunStartLimit>\n" +
				  		"\t<strRunStopLimit>" + strRunStopLimit + "</strRunStopLimit>\n" +
				  		"\t<strRestartFrequencyMin>" + strRestartFrequencyMin + "</strRestartFrequencyMin>\n" +
				  		"\t<strJobCategoryName>" + strJobCategoryName + "</strJobCategoryName>\n" +			
				  		"\t<nSchedulerId>" + nSchedulerId.toString() + "</nSchedulerId>\n" +
				  		"</JobEntry>";
		return text;
	}
	
	/**
	 * Fills in only the missing start and stop times, so a running process finds a positive
	 * NSTOPTIME in checkRunning() and is destroyed, while a pending row stops being pending.
	 * Nothing happens when no row matches.
	 */
	public static void killJob(Connection connection, Integer nJobId, Boolean fDelete)
	{
		QueryResult rs = SqlHelper.executeQuery(connection, "SELECT NSTARTTIME, NSTOPTIME FROM TBLJOBS WHERE NJOBID=" + nJobId, QueryKind.Query);
		String strSet = "";
		
		if (rs.next())
		{		
			Integer nStartTime = rs.getInt("nStartTime".toUpperCase());
			Integer nStopTime = rs.getInt("nStopTime".toUpperCase());											
			Long nTimeNow = System.currentTimeMillis() / 1000;
			String strexp = "UPDATE tblJobs SET ";
			
			if ((nStartTime == null) || (nStartTime == 0))
			{
				strSet += "nStartTime =" + nTimeNow.toString() + ",";
			}
			
			if ((nStopTime == null) || (nStopTime == 0))
			{
				strSet += "nStopTime =" + nTimeNow.toString() + ",";
			}

			if (fDelete)
			{
				strSet += "fDelete = 1 ,";
			}
			
			strSet += "strStatus = 'Killed by User Request'";
		
			strexp += strSet + " WHERE nJobId = " + nJobId.toString();
			
			SqlHelper.executeQuery(connection, strexp, QueryKind.NonQuery);
		}	
	}
	
	public static void killJobsByState(Connection connection, String strState, Boolean fDelete)
	{
		// "All" keeps the filter empty so that every row is killed, and any unrecognised state
		// also leaves it empty.
		String strWhere = "";
		
		if (strState.compareToIgnoreCase("All") == 0)
		{				
		}
		
		if (strState.compareToIgnoreCase("Ended") == 0)
		{				
			// The states are defined only by which of the two time columns are null.
			strWhere = " WHERE NSTARTTIME IS NOT NULL AND NSTOPTIME IS NOT NULL";
		}
		
		if (strState.compareToIgnoreCase("Pending") == 0)
		{				
			strWhere = " WHERE NSTARTTIME IS NULL AND NSTOPTIME IS NULL";
		}
		
		if (strState.compareToIgnoreCase("Running") == 0)
		{				
			strWhere = " WHERE NSTARTTIME IS NOT NULL AND NSTOPTIME IS NULL";
		}
		
		String strql = "SELECT NJOBID FROM TBLJOBS " + strWhere;
		QueryResult rs = SqlHelper.executeQuery(connection, strql, QueryKind.Query);		
							
		while (rs.next() == true)						
		{						
			Integer nJobId = rs.getInt("nJobId".toUpperCase());		  	
			killJob(connection, nJobId, fDelete);
		}
	}
	
	/**
	 * Only a row that has ended is changed, and clearing both times makes it pending again.
	 */
	public static void resetJob(Connection connection, Integer nJobId)
	{
		String strSql = "UPDATE TBLJOBS SET " +
			"\tNSTARTTIME = NULL, " +						
			"\tNSTOPTIME = NULL " + 									 
			" WHERE " + 						
			"\t\tNJOBID=" + nJobId + " AND " + 						
			"\t\tNSTOPTIME IS NOT NULL";			   
			  
		SqlHelper.executeQuery(connection, strSql, QueryKind.NonQuery);		
	}
	
	public static void main(String[] args) 
	{		
		// Expects the configuration file and the job file, in that order.
		if (args.length != 2)
		{
			System.out.println("Format:LoadProcessTable Config.xml ProcessConfig.xml ");
		}
		else
		{
			Logger logger = Logger.getLogger("loaddb.log");
			
			try
			{	
				String confFileName = args[0];
				String exceptionFileName = args[1];						
				Document confdoc = IniDocumentLoader.loadIniDocument(confFileName);										
				// get(0) throws when the element is missing, and the catch below logs it.
				Document loggerConfigDocument = confdoc.findElements("loaddb.log").get(0).toDocument(confdoc);
				
				String cfglevel = confdoc.getValue("MappingVerbose", "FINEST");										
				
				new LogConfigurator(loggerConfigDocument);								
				
				// The logger is fetched again after LogConfigurator has run, so the level is set
				// on the configured logger.
				logger = Logger.getLogger("loaddb.log");				
				LogConfigurator.setLevelRecursive(logger, cfglevel);
				
				// The connection settings come from the first DataBase element in the
				// configuration.
				Connection connection = SqlHelper.openConnectionFromDocument(confdoc.findElements("DataBase").get(0).toDocument(confdoc));
			
				DbProcess.addFromFile(exceptionFileName, connection, confdoc, logger);
				
				connection.close();
				
				logger.info("LoadProcessTable::Load Process table completed successfully");
			}
			catch (Throwable ex)
			{
				ExceptionFormatter.logTrace(ex, logger);				
			}
		}		
	}

}
