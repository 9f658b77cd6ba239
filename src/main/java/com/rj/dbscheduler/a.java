package com.rj.dbscheduler;

import java.util.ArrayList;

// Loaded by name through reflection.
public class a extends InternalJob
{
	@Override
	public void init(ArrayList<String> arguments)
	{
		 System.out.println("In Init");
	}

	
	
}
