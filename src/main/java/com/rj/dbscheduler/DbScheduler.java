/*
 * Runs a polling job scheduler over the TBLJOBS table. configure opens the connection from the
 * config's DataBase element, optionally clears flagged and half-run jobs, loads the category
 * limits and starts a heartbeat lock. Each processPending pass deletes flagged jobs, drops stopped
 * processes from their categories, then starts due jobs within each category's limit, sleeps ten
 * seconds and beats the heartbeat when it is due. The categories map is keyed by upper-cased name
 * and holds the live processes; it is shared by these steps and by stop. printReport and
 * getJobList read the same table for the tools.
 */
package com.rj.dbscheduler;

import com.prisator.ExceptionFormatter;
import com.prisator.JobScheduler;
import com.prisator.StringUtils;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.io.FileTools;
import com.rj.common.runner.HeartbeatLock;
import com.rj.common.xmlparser.Document;
import com.rj.serveragent.AgentBase;
import com.rj.serveragent.TargetPeer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

public class DbScheduler  extends AgentBase
{
	Boolean Active=false;
	//--- The report, the job list and the command-line tools clear this: the jobs of a running scheduler are left alone.
	public Boolean resetJobs=true;
	/**
	 * Public so the command-line tools can run their own queries through a scheduler they have
	 * initialized.
	 */
	public Connection connection=null;
	
	/**
	 * When null, loadCategories creates a single unlimited Default category instead of reading a
	 * file.
	 */
	String categoriesFile=null;
	/**
	 * Defaults to 1; scheduleDueJobs only picks rows whose NSCHEDULERID equals it.
	 */
	Integer schedulerId;
	HeartbeatLock keepAliveRunner=null;
	String keepAliveFile=null;
	/**
	 * Epoch seconds of the last beat; starting at 0 makes the first pass beat at once.
	 */
	Integer lastKeepAlive=0;
	/**
	 * Seconds, default 180; processPending beats once half of it has passed since the last beat.
	 */
	Integer keepAliveTimeout=null;
	HashMap<String,JobCategory> categories=null;
	


// =======================================================
// Configure
// =======================================================

	@Override
	public void configure() throws IOException
	{
		try 
		{
			loadPeerList();
			
			// Only the first DataBase element is used; get(0) throws if the config has none.
			Document dbConnectionString=config.findElements("DataBase").get(0).toDocument(config);

			connection=SqlHelper.openConnectionFromDocument(dbConnectionString);
			categoriesFile=config.getValue("DbSchedulerJobCategoriesFile",(String)null);
			
			schedulerId=config.getInt("SchedulerId",1);
			
			
			if(resetJobs)
			{
				// At startup every flagged row goes, even one that looks started but not stopped,
				// which deleteFinishedJobs would keep.
				SqlHelper.executeQuery(connection,"DELETE FROM TBLJOBS WHERE \tFDELETE = 1 ",SqlHelper.QueryKind.NonQuery);
			
				//--- Reset jobs left running by a previous run.
				SqlHelper.executeQuery(connection,"UPDATE TBLJOBS SET \tNSTARTTIME = NULL WHERE \tNSTARTTIME IS NOT NULL AND \tNSTOPTIME IS NULL ",SqlHelper.QueryKind.NonQuery);
			}

			// Must exist before loadCategories, which puts into it.
			categories=new HashMap<String,JobCategory>();
			
			loadCategories();
			keepAliveFile=config.getValue("DbSchedulerKeepAliveFile",(String)null);
			keepAliveTimeout=config.getInt("KeepAliveTimeout",180);
			
			// The lock is started here, after the categories are loaded, so beats in
			// processPending have a running lock to refresh.
			keepAliveRunner=new HeartbeatLock(keepAliveFile,keepAliveTimeout);
			keepAliveRunner.start();
			pidFile.touch();
	
			logger.info("DbScheduler::Initialization completed.");
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
	}	

	
	
	@Override
	public void stop() throws SQLException
	{
		//--- Terminate any active processes
		if(categories!=null)
		{
			JobCategory category;
			DbProcess process;
			
			// Only processes with a live handle are destroyed; the handle is nulled afterwards so
			// it is not destroyed twice.
			for(Object tempObject:categories.values())
			{
				category=(JobCategory) tempObject;
				if(category.processes!=null)
				{
					for(Object tempProcess:category.processes.values())
					{
						process=(DbProcess) tempProcess;
						if(process.process!=null)
						{
							process.process.destroy();
							process.process=null;
						}
					}
				}
			}
		}
		
		
		if(connection!=null)
			connection.close();
	}
	

	
	/**
	 * Each line is "name,count" with exactly two fields; lines starting with # are skipped. Only
	 * the count is trimmed before parsing. For example, "Reports, 3" adds key REPORTS with limit
	 * 3. A repeated name replaces the earlier entry.
	 */
	public void loadCategories()
	{
		JobCategory category=null;
		//--- Open Categories
		if(categoriesFile!=null)
		{
			String lines[]=FileTools.readTrimmedLines(categoriesFile);
			String fields[];
			for(int ai=0;ai<lines.length;ai++) //---- for each category
			{
				fields=lines[ai].split(",");
				if(fields.length==2 && lines[ai].substring(0,1).compareTo("#")!=0)
				{
					category=new JobCategory(fields[0],Integer.parseInt(StringUtils.trim(fields[1])));
					categories.put(category.name.toUpperCase(), category);
					logger.info("DbScheduler::Added category:"+category.name +" MaxProcessCount:"+category.maxProcessCount);
				}
			}	
		}
		else //---- Create a default category when no category file is provided.
		{
			// A limit of -1 means no limit in scheduleDueJobs; due jobs naming any other category
			// are deleted there.
			category=new JobCategory("Default",-1);
			categories.put(category.name.toUpperCase(), category);
			logger.info("DbScheduler::Added default category:"+category.name +" MaxProcessCount:"+category.maxProcessCount);
		}
	}
	
	
	@Override
	public void onMessage(TargetPeer peer,String msg)
	{
		handleMessage(peer,new Document(msg));
	}
	
	
	@Override
	public void processPending() throws IOException, InterruptedException 
	{
		Integer retryFrequency=180;
		
		// ------- Clean up old Jobs --------
		deleteFinishedJobs();
		// ------- Remove stopped processes ---------
		removeStoppedProcesses();
		// Stopped processes are removed before scheduling, so their freed slots count toward this
		// pass's limits.
		onIdle();
		// ------- Schedule Pending Jobs ------
		scheduleDueJobs();
		
		// Sets the polling period. With the default 180-second timeout, a beat falls due after 90
		// seconds, so roughly every ninth or tenth pass.
		Thread.sleep(10000);
		
		//--- Send Keep Alive.
		Integer currentTime=(int)(System.currentTimeMillis()/ 1000L);
		if(currentTime-lastKeepAlive	>=(keepAliveTimeout/2))
		{
			keepAliveRunner.beat();
			lastKeepAlive=currentTime;
		}
	}
	
	
	//=== Delete Jobs Marked for Deletion.
	private void deleteFinishedJobs()
	{
		// Keeps a flagged row that has started but not stopped, so a running job is removed only
		// after it stops.
		SqlHelper.executeQuery(
				connection,
				("DELETE FROM TBLJOBS WHERE \tFDELETE = 1 AND \t( \t\t( NSTARTTIME IS NULL AND NSTOPTIME IS NULL ) OR \t\t( NSTOPTIME IS NOT NULL ) \t)").toUpperCase(),
			SqlHelper.QueryKind.NonQuery);
	}
	
	
	/**
	 * removeProcess lowers the category's runningCount and clears the handle for each process
	 * whose checkRunning is false.
	 */
	public void removeStoppedProcesses()
	{
		JobCategory category;
		DbProcess process;

		for(Object tempObject:categories.values())
		{
			category=(JobCategory) tempObject;
			try 
			{
				// Iterate over a copy so that processes can be removed while looping.
				for(Object tempProcess:new ArrayList<Object>(category.processes.values()))
				{
					process=(DbProcess) tempProcess;

					if(!process.checkRunning()) // Job's process has stopped.
					{
						category.removeProcess(process);
					}
				}
			}
			catch (Exception e) 
			{
			}
		}
	}
	
	public void onIdle()
	{
		
	}
	
	
	

	/**
	 * Picks this scheduler's unstarted jobs whose schedule time is strictly before now, in epoch
	 * seconds. A skipped job keeps a null NSTARTTIME, so it is picked again on a later pass.
	 * runningCount rises inside the loop, so a limit also holds within one pass. For example, with
	 * limit 2 and one job running, only the first of three due jobs is started.
	 */
	public void scheduleDueJobs()
	{
		Long currentTime=System.currentTimeMillis()/1000L;
		
		String sql="SELECT \tNJOBID FROM TBLJOBS WHERE \tNSCHEDULETIME < "+currentTime.toString()+" AND \tNSTARTTIME IS NULL AND \tNSCHEDULERID = " +schedulerId;
		QueryResult nextJobItems=SqlHelper.executeQuery(connection,sql.toUpperCase(),SqlHelper.QueryKind.Query);
	
		DbProcess process;
		
		while(nextJobItems.next())
		{	
			Integer nextJobId=nextJobItems.getInt("nJobId".toUpperCase());
			process=new DbProcess(connection,config,nextJobId,schedulerId,logger);
			process.load();
			// Category names are compared upper-cased, matching the keys stored by loadCategories.
			JobCategory category=categories.get(process.jobCategory.toUpperCase());
			if(category==null)
			{
				logger.info("Deleting a job because Job category:"+process.jobCategory.toUpperCase()+" is not defined.");
				process.delete(); //-- Delete an invalid job.
				continue;
			}
			//--- if maxProcessCount is not -1 it is specified.
			else if((category.maxProcessCount!=-1) && (category.runningCount>=category.maxProcessCount))
				continue;
			//--- Start the process
			if(process.start())
			{
				// A job that started but has already exited is not counted against its category.
				if(process.checkRunning())
				{
					category.addProcess(process); //--- Add to list of processes
				}
			}
		}
	}
		
public String getJobList(String criteria)
{
	return JobScheduler.listJobsXml(connection,criteria);
}
	

public Logger getLogger()
{
	return logger; 
}




/**
 * Each column entry gives the database column, the title and the padded width.
 */
public void printReport()
{
String[][] columns =	{
												{"NSCHEDULERID","SID","3"},
												{"NJOBID","ID","4"},
												{"STRNAME","Name","10"},
												{"STRRESTARTFREQUENCYMIN","Frequency","9"},
												{"STRJOBCATEGORY","Category","10"},
												{"NSCHEDULETIME","Schedule Time","22"},
												{"NSTARTTIME","Start Time","22"},
												{"NSTOPTIME","Stop Time","22"},
												{"STRSTATUS","Status","5"}
									};
									
	String temp="";									
	for( String[] field :columns)
	{
		temp+=field[0]+",";
	}
	
	// Drops the trailing comma left by the loop above.
	String queryColumns=temp.substring(0,temp.length()-1);

	String query="SELECT " + queryColumns + " FROM TBLJOBS ";
	QueryResult mergedData=null;
	mergedData=SqlHelper.executeQuery(connection,query,SqlHelper.QueryKind.Query);
	String columnTitles="";
	int columnWidth=0;
	int totalWidth=0;
	for( String[] field :columns)
	{
		columnWidth=Integer.parseInt(field[2]);
		totalWidth+=columnWidth;
			temp=StringUtils.pad(field[1],columnWidth," ");
			columnTitles+=temp+"  ";
	}
	// The underline spans every width plus two separator characters per column: 107 + 9×2 = 125.
	columnWidth=totalWidth+columns.length*2;
	columnTitles="\n\n"+columnTitles+"\n";
	columnTitles+=StringUtils.pad("",columnWidth,"=")+"\n";
 	
	String strValue="";
	String reportBody="";
	while(mergedData.next())
	{
		mergedData.getRows();
		String rowString="";
		
		for(int colcount=0; colcount<columns.length;colcount++)
		{
			strValue=mergedData.getString(columns[colcount][0]);	
			if(strValue==null)
				strValue="";

	//---- Convert time to DateTimeString.
			if(!strValue.equals("") && columns[colcount][0].endsWith("TIME"))
			{
								// Columns ending in TIME hold epoch seconds; they are multiplied
								// by 1000 for Date and shown in the default locale format.
								Date date = new Date(Long.parseLong(strValue) * 1000);
								strValue= DateFormat.getDateTimeInstance(DateFormat.SHORT,  DateFormat.MEDIUM).format(date);
			}
			columnWidth=Integer.parseInt(columns[colcount][2]);
			temp=StringUtils.pad(strValue,columnWidth," ");
			rowString+=temp+"| ";
		}
		reportBody=reportBody+rowString+ "\n";	
	}
	columnTitles=columnTitles+reportBody;
	
	// The whole table goes out as one log message.
	logger.info(columnTitles);
	return;
}


public static void main(String[] arg)
{
	if(arg.length<1)
		System.out.println("Format:DbScheduler Config.xml ");
	else
	{
		// Used only until initialize succeeds; after that the scheduler's own logger takes over.
		Logger logger=Logger.getLogger("dbscheduler.log");
		DbScheduler scheduler=new DbScheduler();
		
		try
		{
			scheduler.initialize(arg[0]);
			
			logger=scheduler.logger;
			// runLoop returns before shutdown is called; any Throwable from either is logged
			// through the current logger.
			scheduler.runLoop();
	
			scheduler.shutdown();
			logger.info("DbScheduler:: completed successfully");
		}
		catch(Throwable ex)
		{
			ExceptionFormatter.logTrace(ex,logger);
		}
	}
}



}
