/*
 * Maps text commands to job operations on the given connection: listing jobs, adding from XML,
 * deleting one job, killing or deleting a list of ids or a group by state, and restarting a list.
 * Names match case-insensitively. An unmatched name is logged and raised as ApplicationException
 * 11003. Replies are fixed text, except for the job-list XML.
 */
package com.rj.dbscheduler;

import com.prisator.ApplicationException;
import com.prisator.StringUtils;
import com.rj.common.tomcat.AbstractServerSideUtilities;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;

public class DbSchedulerServerSideUtilities extends  AbstractServerSideUtilities
{
	
	@Override
	public void afterConnect(Connection connection)
	{

	}


	@Override
	public String handleCommand(Connection connection, String command,String arguments)
	{
		String reply="Command not found.";
		Integer CommandFound=0;
		//--- Get Job List
		if(command.compareToIgnoreCase("GetJobList")==0)
		{
			CommandFound=1;

			// Builds its own scheduler from configFilePath with reset off, so running jobs are
			// untouched. The passed connection is not used for this command.
			DbScheduler scheduler=new DbScheduler();
			scheduler.resetJobs=false;
			scheduler.initialize(configFilePath);
			try
			{
				reply=scheduler.getJobList(arguments);
			}
			finally
			{
				// Runs even when listing throws, so the scheduler's connection and heartbeat are
				// closed.
				scheduler.shutdown();
			}
		}
		
		
		
		//--- Add Job
		if(command.compareToIgnoreCase("AddJob")==0)
		{
			CommandFound=1;

			DbProcess.addFromXml(connection, config,arguments,logger);
			reply="Add completed.";
		}
		
		

		//--- Delete Job
		if(command.compareToIgnoreCase("DeleteJob")==0)
		{
			CommandFound=1;

			DbProcess process=new DbProcess(connection, config,arguments,logger);
			process.delete();
			reply="Delete completed.";
		}

		//--- Delete/Kill Job List
		if(command.compareToIgnoreCase("KillJobList")==0||command.compareToIgnoreCase("DeleteJobList")==0)
		{
			CommandFound=1;
			
			Boolean deleteItem=false;
			if(command.compareToIgnoreCase("DeleteJobList")==0)
				deleteItem=true;
			
			// Entries that are not numeric are skipped, so "12,x,15" acts on 12 and 15.
			// KillJobList passes deleteItem false, and DeleteJobList passes true.
			String[] arrayjobId=arguments.split(",");
			Integer JobId=0;
			for(String jobId:arrayjobId)
			{
				if (StringUtils.isNumeric(jobId))
					JobId=Integer.parseInt(jobId);
				else
					continue;
				DbProcess.killJob(connection,JobId,deleteItem);
			}
			reply="Command was sent for Execution.";
		}
		
		
		//--- Delete/Kill Job Group
		if(command.compareToIgnoreCase("DeleteJobGroup")==0)
		{
			CommandFound=1;
			
			Document commandDoc=new Document(arguments);
			String requestType=commandDoc.getValue("RequestType", (String)null);
			String killDeleteType=commandDoc.getValue("KillDeleteType", (String)null);
			
			Boolean deleteActive=true;
			// Only "Kill Selected" turns deleteActive off; any other request type keeps it on.
			if(requestType.compareToIgnoreCase("Kill Selected")==0)
				deleteActive=false;
			
			DbProcess.killJobsByState(connection,killDeleteType,deleteActive);

			reply="Command was sent for Execution.";
		}
		
		
		
		

		
		//--- Restart Job List
		if(command.compareToIgnoreCase("RestartJobList")==0)
		{
			CommandFound=1;

			String[] arrayjobId=arguments.split(",");
			Integer jobId=0;
			for(String sdjobId:arrayjobId)
			{
				if (StringUtils.isNumeric(sdjobId))
					jobId=Integer.parseInt(sdjobId);
				else
					continue;
				
				// Each numeric id is reset in turn; the reply does not report per-id results.
				DbProcess.resetJob(connection,jobId);
			}
			 
			 
			
			reply="Command was sent for Execution.";
		}
		
		
//--------------------------------------------------------------
//--- Command was not found in this class.
//--------------------------------------------------------------
		if(CommandFound==0)
		{
			logger.info("Command:"+command+" not found.");
			throw new ApplicationException("DbSchedulerServerSideUtilities::Process",11003,"DbSchedulerServerSideUtilities:Command:"+command+" not found.");
		}
		
		return reply;
	}


}
