/*
 * Prints the job report once through a scheduler with startup reset turned off, then shuts it
 * down. Failures are printed, not rethrown.
 */
package com.rj.dbscheduler;

public class DbSchedulerReport 
{
	public static void main(String[] arg) 
	{
		
		if (arg.length==0)
		{
			System.out.println("Format:DbSchedulerReport Config.xml");
			System.exit(1);
		}
		String configFilePath=arg[0];
		try
		{
			DbScheduler scheduler=new DbScheduler();
			scheduler.resetJobs=false;
			scheduler.initialize(configFilePath);
			scheduler.printReport();
			scheduler.shutdown();
			
		}
		catch(Exception ex)
		{
			System.out.println("Failed to generate report. "+ ex.getMessage());
		}

	}

}
