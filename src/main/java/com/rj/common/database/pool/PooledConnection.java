/*
 * Wraps one physical JDBC connection so ConnectionPool2 can lend it out and take it back when the
 * borrower closes it. The pool claims a wrapper through acquire, which pings the database and
 * stamps the time. Close routes to the pool's releaseConnection, which clears the in-use flag
 * while the physical connection stays open. Apart from these, the methods forward to the wrapped
 * connection. The pool's reapIdle reads the flag and the time through isInUse and getLastUsed to
 * choose wrappers to drop, and removeConnection closes the physical connection through
 * getConnection.
 */
package com.rj.common.database.pool;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class PooledConnection implements Connection
	{

	/**
	 * Owner that close reports back to.
	 */
	private ConnectionPool2 pool;
	private Connection connection;
	/**
	 * Set only by acquire and cleared only by release.
	 */
	private boolean inUse;
	/**
	 * Milliseconds of the last successful acquire, 0 until the first one; it is not updated on
	 * release.
	 */
	private long lastUsed;

	/**
	 * Starts free; ConnectionPool2.getConnection calls acquire right after building it, which
	 * pings it for the first time.
	 */
	public PooledConnection(Connection connection, ConnectionPool2 pool)
		{
		this.connection = connection;
		this.pool = pool;
		this.inUse = false;
		this.lastUsed = 0;
		}

	/**
	 * Each Connection method in this class except close passes the call and its result straight
	 * through to the wrapped connection.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
		{
		return connection.unwrap(iface);
		}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
		{
		return connection.isWrapperFor(iface);
		}

	@Override
	public Clob createClob() throws SQLException
		{
		return connection.createClob();
		}

	@Override
	public Blob createBlob() throws SQLException
		{
		return connection.createBlob();
		}

	@Override
	public NClob createNClob() throws SQLException
		{
		return connection.createNClob();
		}

	@Override
	public SQLXML createSQLXML() throws SQLException
		{
		return connection.createSQLXML();
		}

	@Override
	public String getClientInfo(String name) throws SQLException
		{
		return connection.getClientInfo(name);
		}

	@Override
	public Properties getClientInfo() throws SQLException
		{
		return connection.getClientInfo();
		}

	@Override
	public boolean isValid(int timeout) throws SQLException
		{
		return connection.isValid(timeout);
		}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException
		{
		connection.setClientInfo(name, value);

		}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException
		{
		connection.setClientInfo(properties);

		}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
		{
		return connection.createArrayOf(typeName, elements);
		}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
		{
		return connection.createStruct(typeName, attributes);
		}

	/**
	 * Synchronized on the wrapper so two callers cannot both find it free and claim it; a wrapper
	 * already in use is refused without a ping.
	 */
	public synchronized boolean acquire()
		{
		if (!inUse)
			{
			// Test the connection before deciding whether to
			// return this connection
			if (ping())
				{
				inUse = true;
				// Stamped at checkout rather than at release, so a long borrow looks stale to
				// reapIdle even while it is active.
				lastUsed = System.currentTimeMillis();
				return true;
				}
			}
		return false;
		}

	/**
	 * Success means only that the query ran; its rows are never read. Any exception, such as an
	 * unreachable database or a missing tbluniquecounter table, returns false, so each successful
	 * acquire depends on that query working.
	 */
	public boolean ping()
		{
		try (Statement s = connection.createStatement())
			{
			ResultSet rs = s.executeQuery("select 1 from tbluniquecounter");
			// Closing the statement also closes its result set under JDBC, and repeat closes are
			// allowed, so these explicit closes do not clash with the automatic one.
			s.close();
			rs.close();
			return true;
			}
		catch (Exception e)
			{
			return false;
			}
		}

	public boolean isInUse()
		{
		return inUse;
		}

	public long getLastUsed()
		{
		return lastUsed;
		}

// Hand this connection back to the pool instead of closing the real one
	@Override
	public void close()
		{
		// The pool method is synchronized on the pool, so this waits while getConnection or
		// reapIdle runs; calling it twice only clears the flag again.
		pool.releaseConnection(this);
		}

// Release this PooledConnection back to the pool 
	protected void release()
		{
		// Leaves lastUsed and the physical connection untouched, so the wrapper stays listed and
		// ready for the next acquire.
		inUse = false;
		}

// Access to the real Connection 
	protected Connection getConnection()
		{
		// ConnectionPool2.removeConnection closes what this returns.
		return connection;
		}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException
		{
		return connection.prepareStatement(sql);
		}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
		{
		return connection.prepareStatement(sql, columnNames);
		}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
		{
		return connection.prepareStatement(sql, columnIndexes);
		}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException
		{
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
		{
		return connection.prepareStatement(sql, autoGeneratedKeys);
		}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
		{
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
		}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException
		{
		return connection.prepareCall(sql);
		}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
		{
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
		}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException
		{
		return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		}

	@Override
	public Statement createStatement() throws SQLException
		{
		return connection.createStatement();
		}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
		{
		return connection.createStatement(resultSetType, resultSetConcurrency);
		}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
		{
		return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
		}

	@Override
	public String nativeSQL(String sql) throws SQLException
		{
		return connection.nativeSQL(sql);
		}

	/**
	 * Release resets none of autocommit, read-only, catalog, schema, holdability or isolation, so
	 * settings made through these methods stay in effect for the next borrower.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException
		{
		connection.setAutoCommit(autoCommit);
		}

	@Override
	public boolean getAutoCommit() throws SQLException
		{
		return connection.getAutoCommit();
		}

	@Override
	public void commit() throws SQLException
		{
		connection.commit();
		}

	@Override
	public void rollback() throws SQLException
		{
		connection.rollback();
		}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException
		{
		connection.rollback(savepoint);
		}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
		{
		connection.releaseSavepoint(savepoint);
		}

	/**
	 * Since close only releases the wrapper, this keeps reporting the physical connection's state
	 * after a borrower has closed it.
	 */
	@Override
	public boolean isClosed() throws SQLException
		{
		return connection.isClosed();
		}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException
		{
		return connection.getMetaData();
		}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException
		{
		connection.setReadOnly(readOnly);
		}

	@Override
	public boolean isReadOnly() throws SQLException
		{
		return connection.isReadOnly();
		}

	@Override
	public void setCatalog(String catalog) throws SQLException
		{
		connection.setCatalog(catalog);
		}

	@Override
	public String getCatalog() throws SQLException
		{
		return connection.getCatalog();
		}

	@Override
	public int getHoldability() throws SQLException
		{
		return connection.getHoldability();
		}

	@Override
	public void setHoldability(int holdability) throws SQLException
		{
		connection.setHoldability(holdability);

		}

	@Override
	public Savepoint setSavepoint() throws SQLException
		{
		return connection.setSavepoint();
		}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException
		{
		return connection.setSavepoint(name);
		}

	@Override
	public void setTransactionIsolation(int level) throws SQLException
		{
		connection.setTransactionIsolation(level);
		}

	@Override
	public int getTransactionIsolation() throws SQLException
		{
		return connection.getTransactionIsolation();
		}

	@Override
	public SQLWarning getWarnings() throws SQLException
		{
		return connection.getWarnings();
		}

	@Override
	public void clearWarnings() throws SQLException
		{
		connection.clearWarnings();
		}

	@Override
	public Map getTypeMap() throws SQLException
		{
		return connection.getTypeMap();
		}

	/**
	 * The map is applied to the shared physical connection, so it outlasts this borrow like the
	 * settings above.
	 */
	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
		{
		connection.setTypeMap(map);
		}

	@Override
	public void setSchema(String schema) throws SQLException
		{
		connection.setSchema(schema);
		}

	@Override
	public String getSchema() throws SQLException
		{
		return connection.getSchema();
		}

	/**
	 * The wrapper stays in the pool's list after an abort; once its ping fails, acquire refuses
	 * it.
	 */
	@Override
	public void abort(Executor executor) throws SQLException
		{
		connection.abort(executor);
		}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
		{
		connection.setNetworkTimeout(executor, milliseconds);
		}

	@Override
	public int getNetworkTimeout() throws SQLException
		{
		return connection.getNetworkTimeout();
		}

	}
