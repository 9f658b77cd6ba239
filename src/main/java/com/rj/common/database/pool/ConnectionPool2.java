/*
 * Lends out PooledConnection wrappers around connections opened with the stored url, user and
 * password. getConnection scans the list in order and returns the first wrapper whose acquire
 * succeeds. When none does, it opens, acquires and appends a new one, so the list can grow past
 * maxSize. A borrower's close only marks its wrapper free again. The ConnectionReaper started by
 * the constructor calls reapIdle every reapInterval milliseconds to trim the list.
 */
package com.rj.common.database.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * Pool of PooledConnection wrappers. Entries leave only through removeConnection, which also
 * closes the physical connection.
 */
public class ConnectionPool2
	{

	private Vector connections;
	private String url, user, password;
	private long idleTimeout;
	private int maxSize;
	private ConnectionReaper reaper;

	public ConnectionPool2(String url, String user, String password, int reapInterval,
			int idleTimeout, int maxSize)
		{
		this.url = url;
		this.user = user;
		this.password = password;
		this.idleTimeout = idleTimeout;
		this.maxSize = maxSize;

		// maxSize is only the starting capacity here.
		connections = new Vector(this.maxSize);

		reaper = new ConnectionReaper(this, reapInterval);
		reaper.start();

		}

	@Override
	public void finalize()
		{
		// Stop the ConnectionReaper thread 
		reaper.shutdown();
		// The reaper returns when interrupted, even mid-sleep, instead of waiting out the
		// interval.
		reaper.interrupt();
		reaper = null;

		// Empty the pool 
		Enumeration allConnections = ((Vector) connections.clone()).elements();

		while (allConnections != null && allConnections.hasMoreElements())
			{
			PooledConnection p = (PooledConnection) allConnections.nextElement();
			try
				{
				p.close();
				}
			catch (Exception ex)
				{
				}
			removeConnection(p);    // Take it out of the pool
			}
		// reapIdle checks for this null, so a later reaper pass does nothing.
		connections = null;
		}

	public synchronized void reapIdle()
		{
		// With idleTimeout 60000 at time 1000000, wrappers last acquired before 940000 count as
		// stale.
		long stale = System.currentTimeMillis() - this.idleTimeout;
		if (connections != null)
			{
			Enumeration allConnections = ((Vector) connections.clone()).elements();

			while (allConnections != null && allConnections.hasMoreElements())
				{
				PooledConnection p = (PooledConnection) allConnections.nextElement();
				if (p.isInUse() && stale > p.getLastUsed() && !p.ping())
					{
					removeConnection(p);
					}
				else
					{
					// The size is read afresh each pass, so free wrappers are dropped only until
					// the list is back to maxSize.
					if (!p.isInUse() && connections.size() > maxSize)
						{
						removeConnection(p);
						}

					}
				}
			}
		}

	public synchronized void closeAll()
		{
		// Enumerate a copy so that removing entries does not skip any
		Enumeration allConnections = ((Vector) connections.clone()).elements();

		while (allConnections != null && allConnections.hasMoreElements())
			{
			PooledConnection p = (PooledConnection) allConnections.nextElement();
			removeConnection(p); // Take it out of the pool
			}
		}

	private synchronized void removeConnection(PooledConnection pconn)
		{
		connections.removeElement(pconn);
		try
			{
			// The entry is already out of the list, so a failed close is ignored.
			pconn.getConnection().close();
			}
		catch (Exception ex)
			{
			}
		}

	@SneakyThrows
	public synchronized Connection getConnection()
		{
		for (int i = 0; i < connections.size(); i++)
			{
			PooledConnection pc = (PooledConnection) connections.elementAt(i);
			if (pc.acquire())
				{
				return pc;
				}
			}

		Connection c = DriverManager.getConnection(url, user, password);

		PooledConnection pc = new PooledConnection(c, this);
		pc.acquire();
		connections.addElement(pc);

		return pc;
		}

	/**
	    Grant the connection its freedom, er, release it. 
	*/
	public synchronized void releaseConnection(PooledConnection pconn)
		{
		pconn.release();
		}

	}
