/*
 * Command-line tool that kills, deletes or restarts the jobs whose ids follow the config path and
 * action. It borrows a scheduler, with startup reset off, for its connection, config, id and
 * logger. For each numeric id it loads the job, reads its start and stop times, and applies the
 * action. It will not delete or restart a job that has started and not stopped.
 */
package com.rj.dbscheduler;

import com.prisator.StringUtils;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

public class DbSchedulerUtilitiesMain 
{
	
	private static void printUsage()
	{
		System.out.println("Format:DbSchedulerUtilitiesMain Config.xml Action jobid [jobid ...] \n\tWhere: Command= kill | delete | restart");
		return;
	}

	public static void main(String[] arg) 
	{
	//--- Check Parameters.
		if (arg.length<3)
			printUsage();
		else
		{
			String configFilePath="";
			String command="";
			
			try
			{
				configFilePath=arg[0];
				command=arg[1];
				
				DbScheduler scheduler=new DbScheduler();
				scheduler.resetJobs=false;
				scheduler.initialize(configFilePath);
			
				String jobIdString="";
				Integer jobId=0;
				Integer argIndex=2;
				DbProcess process=null;
				while(argIndex<arg.length)
				{
					jobIdString=arg[argIndex];
					
					if (StringUtils.isNumeric(jobIdString))
					{
						jobId=Integer.parseInt(jobIdString);

						// Bound to this scheduler's id.
						process=new DbProcess(scheduler.connection,scheduler.config,jobId,scheduler.schedulerId,scheduler.logger);
						process.load();
					
						String query="SELECT NSTARTTIME, NSTOPTIME FROM TBLJOBS WHERE NJOBID="+jobId;
						QueryResult jobStatus=SqlHelper.executeQuery(scheduler.connection,query,SqlHelper.QueryKind.Query);
						
						// Ids with no row print "not found". An unrecognized action does nothing
						// and prints nothing for each id.
						if (jobStatus.next())
						{
							Integer startTime=jobStatus.getInt("nStartTime".toUpperCase());
							Integer StopTime=jobStatus.getInt("nStopTime".toUpperCase());
							
							if(command.compareToIgnoreCase("Kill")==0)
							{
								// The row is kept (delete flag false), and the status text records
								// that the user reset it.
								DbProcess.killJob(scheduler.connection,jobId,false);
								process.updateStatus("Reset by User Request");
								System.out.println("Job:"+jobId+" was reset.");
							}
							
							if(command.compareToIgnoreCase("Delete")==0)
							{
								// Deletes a job that never started (start null or 0) or one that
								// has finished (stop above 0). A job that has started but not
								// stopped is refused.
								if(startTime!=null && startTime!=0)
								{
									if(StopTime!=null && StopTime>0)
									{
										process.delete();
										System.out.println("Job:"+jobId+" was deleted.");
									}
									else
										System.out.println("Job:"+jobId+" is Currently running. It can not be deleted, try killing it first.");
								}
								else
								{
									process.delete();
									System.out.println("Job:"+jobId+" was deleted.");
								}
							}
							
							

							if(command.compareToIgnoreCase("Restart")==0)
							{
								// With a null start time nothing is done or printed. Otherwise a
								// job with no stop time is refused as running.
								if(startTime!=null && startTime>=0)
								{
									if(StopTime==null || StopTime==0)
										System.out.println("Job:"+jobId+" is Currently running. It can not be started, try killing it first.");
									else if(process.start())
										System.out.println("Job:"+jobId+" has started.");
									else
										System.out.println("Job:"+jobId+" failed to start.");
								}
							}
							
						}
						else
							System.out.println("Job:"+jobId+" was not found.");
					}
					else
						System.out.println("Invalid JobId supplied:"+jobIdString);
					// Advances past invalid ids too, so each argument is handled once.
					argIndex++;
				}
			}
			catch(Exception ex)
			{
				System.out.println("Failed to generate report. "+ ex.getMessage());
			}
		
		}
	}

}
