/*
 * Loads class a by name and prints its class. It then creates it as an InternalJob and calls init
 * with a null list, printing any failure's stack trace.
 */
package com.rj.dbscheduler;

public class TestJavaInternalJob {

	public TestJavaInternalJob() 
	{
	}

	public static void main(String[] args) 
	{
		try
		{
			Class rtn=Class.forName("com.rj.dbscheduler.a");
			
			System.out.println(rtn.toString());
			InternalJob internalThread=(InternalJob) rtn.newInstance();
			System.out.println(internalThread.getClass().toString()); 
			
			internalThread.init(null);  
		
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}

	}

}
