package com.repository.common.database;

import com.prisator.ApplicationException;
import com.prisator.IniDocumentLoader;
import com.rj.common.database.pool.ConnectionPool;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/*
 * class SQLWorkerThreads
 *
 * runs queued SQL commands on a set of worker threads
 */
public class SQLWorkerThreads
{

	/**
	 * Num of worker threads
	 */
	Integer m_nThreadCount;

	/**
	 * Config params
	 */
	Document m_config;

	/**
	 * list of commands to execute
	 */
	final List<String> m_commands;


	/**
	 * One slot per worker, allocated in start once the thread count is known.
	 */
	SqlCommandThread[] m_workers = null;

	/**
	 * Limits recovery rounds that found at least one dead worker. Once the limit is reached, the
	 * next restartDeadWorkers call that finds a dead worker throws.
	 */
	Integer m_nMaxRecoveries = 3;
	Integer m_nCurRecoveries = 0;

	public ConnectionPool m_pool = null;

	public Connection m_connection = null;

	public String m_strDescription;
	Logger m_logger;




	/**
	 * start
	 *
	 * start executing the action
	 *
	 */
	public void start() throws InterruptedException
	{
		//prepare the pool:
		createPool();
		// All slots start empty, so the following call starts every worker.
		m_workers = new SqlCommandThread[m_nThreadCount];
		restartDeadWorkers();
	}

	private void createPool()
	{
		String strDriverManager = m_config.getValue("strDriverManager");
		String strDriverName = m_config.getValue("strDriverName");
		String strDriverUser = m_config.getValue("strDriverUser");
		String strDriverPassword = m_config.getValue("strDriverPassword", "");
		Integer nReapDelayMs = m_config.getInt("ReapDelayMs", 10000);
		Integer nTimeoutMs = m_config.getInt("StaleTimeoutMs", 1000);
		// The pool holds one connection per worker thread. The reap delay defaults to 10000 ms,
		// the stale timeout to 1000 ms and the password to empty.
		m_pool = new ConnectionPool(strDriverName,strDriverManager, strDriverUser, strDriverPassword , nReapDelayMs,  nTimeoutMs, m_nThreadCount);
	}

	/**
	 * restartDeadWorkers
	 *
	 * recover worker threads
	 */
	public void restartDeadWorkers() throws InterruptedException
	{
		Boolean bIncRecoverCount = false;
		if (m_nCurRecoveries < m_nMaxRecoveries || !anyDeadWorker())
		{
			for (Integer ii =0 ; ii < m_nThreadCount; ii++)
			{
				SqlCommandThread obj = m_workers[ii];
				Boolean bCreateNew = true;
				if (obj != null)
				{
					if (!obj.isAlive())
					{
						// The thread has already ended, so join returns at once. It is then
						// replaced.
						obj.join();
						bCreateNew = false;
						bIncRecoverCount = true;
					}
				}
				else
				{
					bCreateNew = false;
				}

				// A false flag means the slot needs a thread: either it is empty, or its thread
				// has ended. Live workers are left running.
				if( !bCreateNew )
				{
					m_workers[ii] = new SqlCommandThread(m_commands, m_logger);
					m_workers[ii].start();
				}

			}

			// Counts rounds, not threads. Three dead workers found in one call add only one.
			if (bIncRecoverCount)
			{
				m_nCurRecoveries++;
			}
		}
		else
		{
			throw new ApplicationException("SQLWorkerThreads", 1, "Recovery count for the threads reached its limit.");
		}

	}

	private boolean anyDeadWorker()
	{
		for (SqlCommandThread obj : m_workers)
		{
			if (obj != null && !obj.isAlive()) return true;
		}
		return false;
	}


	/**
	 * shutdown
	 *
	 * stop all worker threads
	 */
	public void shutdown() throws InterruptedException
	{

		//stop working...
		stopWorkers();

		// Called after the workers are stopped, so they no longer hold pool connections while it
		// is torn down.
		if (m_pool != null)
		{
			m_pool.finalize();
		}

		return;
	}

	/**
	 * stopWorkers
	 *
	 * stop all the worker threads
	 */
	private void stopWorkers() throws InterruptedException
	{
		if (m_workers == null)
		{
			return;
		}
		// Stop is requested on all workers before joining any, so they wind down together. Each
		// join waits at most 5 seconds, so some may still be running afterwards.
		for (Integer ii =0 ; ii < m_nThreadCount; ii++)
		{
			SqlCommandThread obj = m_workers[ii];
			if (obj != null)
			{
				obj.shutdown();
			}
		}

		//wait for each thread to finish
		for (Integer ii =0 ; ii < m_nThreadCount; ii++)
		{
			SqlCommandThread obj = m_workers[ii];
			if (obj != null)
			{
				obj.join(5000);
			}
		}

	}


	/**
	 * SQLWorkerThreads
	 *
	 * construct object from XML media
	 */
	public SQLWorkerThreads(Integer nThreadCount,Document config, List<String> commands,
			Logger logger)
	{
		m_nThreadCount = nThreadCount;
		m_config =  config;
		// The list is shared with every worker. Workers and callers coordinate through it, and
		// main fills it while holding its lock.
		m_commands = commands;

		m_logger = logger;

	}


	private static boolean isQueueEmpty(List<String> list)
	{
		synchronized(list)
		{
			return list.isEmpty();
		}
	}

	/**
	 * main
	 *
	 * test for the Generic SQL worker threads:
	 * queues 1000 insert commands and runs them on the worker threads.
	 *
	 * @param args
	 */
	public static void main(String[] args) throws InterruptedException
	{
		SQLWorkerThreads th = null;
		LinkedList<String> commands = new LinkedList<String>();


		try
		{

			if (args.length  < 1)
			{
				System.out.println("usage: SQLWorkerThreads config.xml");
			}
			else
			{
				String strConfig = args[0];

				 commands = new LinkedList<String>();

				Document config = IniDocumentLoader.loadIniDocument(strConfig);
				List<XmlElement>dbInfoList = config.findElements("DataBase");
				XmlElement objDbInfo = dbInfoList.get(0);
				Document objDbDoc = objDbInfo.toDocument(config);

				//load commands...

				synchronized(commands)
				{
					for (Integer ii =0; ii < 1000; ii++)
					{
						// Inserts ids 0, -1, … -999, one per command.
						commands.addLast("INSERT INTO tblObject (nObjectId) Values(-"+ii.toString()+")");
					}

				}


				Integer nThreadCount = 1;

				//execute & wait commands
				System.out.println("Start time:" + new Date(System.currentTimeMillis()).toString());


				// Only the resolved DataBase document is passed, because createPool reads its
				// driver keys from it.
				th = new SQLWorkerThreads(nThreadCount,objDbDoc, commands,null);
				th.start();

				// Polls once a second until the queue drains, replacing dead workers each time.
				// Reaching the recovery limit throws and ends the test.
				while (!isQueueEmpty(commands) )
				{
					Thread.sleep(1000);
					th.restartDeadWorkers();
				}

				System.out.println("End time:" + new Date(System.currentTimeMillis()).toString());

				th.shutdown();
				th = null;


				System.out.println("SQLWorkerThreads:: test completed.");

			}

		} catch(Exception ex)
		{
			ex.printStackTrace(System.err);
		}

		if (th != null)
		{
			th.shutdown();
		}


	}

}
