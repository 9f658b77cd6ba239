/*
 * Holds a category's name, process limit and live processes keyed by job id. runningCount moves by
 * one on each addProcess and removeProcess. A limit of -1 means unlimited.
 */
package com.rj.dbscheduler;

import java.util.HashMap;

public class JobCategory
{
	public JobCategory(String initCategoryname,Integer initialMaxProcessCount)
	{
		name=initCategoryname;
		maxProcessCount=initialMaxProcessCount;
		processes=new HashMap<Integer,DbProcess>();
	}
	
	public void addProcess(DbProcess process)
	{
		processes.put(process.jobId, process);
		runningCount+=1;
	}

	public void removeProcess(DbProcess process)
	{
		processes.remove(process.jobId);
		process.process=null;
		runningCount-=1;
	}

	
	String name=null;
	Integer runningCount=0;
	Integer maxProcessCount=-1;
	HashMap<Integer,DbProcess> processes=null;
}
