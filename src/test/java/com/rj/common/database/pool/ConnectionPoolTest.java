package com.rj.common.database.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.TestDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

public class ConnectionPoolTest
	{
	@Test
	public void jdcTestQueriesThroughTheJdcUrl() throws Exception
		{
		TestDatabase.execute("DELETE FROM tblObject");
		TestDatabase.execute("INSERT INTO tblObject (nObjectId, strType, strName) VALUES (7, 'Node', 'router7')");
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		System.setIn(new ByteArrayInputStream("\n".getBytes()));
		try
			{
			JDCTest.main(new String[] { TestDatabase.DRIVER, TestDatabase.url(), "SA", "" });
			}
		finally
			{
			System.setOut(out);
			System.setIn(in);
			}
		assertFalse(printed.toString(), printed.toString().contains("Error:-"));
		assertEquals(2, printed.toString().split("router7", -1).length - 1);
		}

	@Test
	public void aClosedConnectionIsHandedOutAgainAndOtherUrlsAreLeftToOtherDrivers() throws Exception
		{
		ConnectionPool pool = new ConnectionPool(TestDatabase.DRIVER, TestDatabase.url(), "SA", "", 100, 60000, 2);
		try
			{
			Connection first = DriverManager.getConnection(ConnectionPool.POOL_URL);
			Connection second = pool.connect(ConnectionPool.POOL_URL, null);
			assertTrue(first != second);
			first.close();
			assertFalse(first.isClosed());
			assertSame(first, DriverManager.getConnection(ConnectionPool.POOL_URL));
			assertNull(pool.connect(TestDatabase.url(), null));
			// Above the pool's size the reaper drops an idle entry, and its database connection is closed
			Connection third = pool.connect(ConnectionPool.POOL_URL, null);
			pool.connect(ConnectionPool.POOL_URL, null);
			third.close();
			Connection dropped = third.unwrap(Connection.class);
			for (int i = 0; i < 50 && !dropped.isClosed(); i++)
				Thread.sleep(100);
			assertTrue(dropped.isClosed());
			}
		finally
			{
			pool.finalize();
			}
		}
	}
