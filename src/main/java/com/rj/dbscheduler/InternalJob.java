/*
 * Base for jobs that run as threads, with a running flag and an argument-list initializer.
 */
package com.rj.dbscheduler;

import java.util.ArrayList;

public abstract class InternalJob extends Thread
{
	Boolean running=false;
	public void setRunning(Boolean run)
	{
		this.running=run;
	}

	
	public abstract void init(ArrayList<String> arguments);
	
}
