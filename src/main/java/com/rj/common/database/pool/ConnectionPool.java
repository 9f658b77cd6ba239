package com.rj.common.database.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Properties;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * JDBC driver for the jdbc:jdc: URL. It loads the real driver, registers itself with
 * DriverManager and hands out connections from a ConnectionPool2.
 */
public class ConnectionPool implements Driver
	{

	public static final String POOL_URL = "jdbc:jdc:";

	private ConnectionPool2 pool;

	@SneakyThrows
	public ConnectionPool(String driver, String url, String user, String password,
			Integer reapDelayMs, Integer staleTimeoutMs, Integer poolSize)
		{
		Class.forName(driver);
		pool = new ConnectionPool2(url, user, password, reapDelayMs, staleTimeoutMs, poolSize);
		DriverManager.registerDriver(this);
		}

	@Override
	public Connection connect(String url, Properties info)
		{
		if (!acceptsURL(url))
			{
			return null;
			}
		return pool.getConnection();
		}

	@Override
	public boolean acceptsURL(String url)
		{
		return url.startsWith(POOL_URL);
		}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
		{
		return new DriverPropertyInfo[0];
		}

	@Override
	public int getMajorVersion()
		{
		return 1;
		}

	@Override
	public int getMinorVersion()
		{
		return 0;
		}

	@Override
	public boolean jdbcCompliant()
		{
		return false;
		}

	@Override
	public Logger getParentLogger()
		{
		return Logger.getLogger(ConnectionPool.class.getName());
		}

	/**
	 * Deregisters the driver and empties the pool. A second call finds the pool already gone.
	 */
	@SneakyThrows
	@Override
	public void finalize()
		{
		DriverManager.deregisterDriver(this);
		if (pool != null)
			{
			pool.finalize();
			pool = null;
			}
		}

	}
