/*
 * Executes SQL statements that other threads place in a shared list, one at a time and in list
 * order, on this thread. Producers add strings to the list and may notify on it. The run method
 * takes each string from the head while holding the list's lock, then executes it outside the
 * lock. A connection is opened on first use and closed whenever the list is found empty. Calling
 * shutdown, or any failed command, ends the loop.
 */
package com.repository.common.database;

import com.prisator.ExceptionFormatter;
import com.prisator.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.logging.Logger;

public class SqlCommandThread extends Thread
	{
	final List<String> queue;
	volatile Boolean stopped = false;
	Logger logger;
	public SqlCommandThread(List<String> queue, Logger logger)
		{
		this.queue = queue;
		this.logger = logger;
		}
	@Override
	public void run()
		{
		String command = null;
		Connection connection = null;
		while (!stopped)
			{
			synchronized (queue)
				{
				//get job queue string
				while (!stopped && queue.isEmpty())
					{
					try
						{
						//release connection if pending
						if (connection != null)
							{
							connection.close();
							connection = null;
							}
						// The one-second timeout lets a shutdown be noticed even if nobody
						// notifies the list.
						queue.wait(1000);
						}
					catch (InterruptedException ex)
						{
						}
					catch (Throwable e)
						{
						ExceptionFormatter.logTrace(e, logger);

						}
					}
				if (!stopped)
					{
					command = queue.remove(0);
					}
				}
			if (!stopped)
				{
				try
					{
					if ((command != null) && !StringUtils.isBlank(command))
						{
						//If connection returns null create a new one
						if (connection == null)
							{
							connection = DriverManager.getConnection("jdbc:jdc:");
							}
						//execute SQL command
						System.out.println(toString() + " executing sql command." + command);
						SqlHelper.executeQuery(connection, command, SqlHelper.QueryKind.NonQuery);
						}
					}
				catch (Throwable e)
					{
					// Entries still in the list are left unrun.
					stopped = true;
					ExceptionFormatter.logTrace(e, logger);

					}
				}
			}
		if (connection != null)
			{
			try
				{
				connection.close();
				}
			catch (Throwable e)
				{
				ExceptionFormatter.logTrace(e, logger);
				}
			}
		}

	public void shutdown()
		{
		stopped = true;
		}
		
		
	}
