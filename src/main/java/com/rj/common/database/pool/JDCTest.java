/*
 * Manual check of connections opened through the jdbc:jdc: URL, the same one SqlCommandThread
 * uses. It opens ten connections, waits for input and opens four more. It then runs a query on
 * tblobject twice through one statement and prints the STRNAME value of each first row. The
 * finally block closes the first result set, the statement and the last connection, each in its
 * own try so one failure does not skip the rest.
 */
package com.rj.common.database.pool;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JDCTest
	{

	public JDCTest()
		{
		super();
		}

	/**
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException
		{
		java.sql.Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		java.sql.Connection connection1 = null;
		// The pool is built here, but every connection below comes from DriverManager. The
		// arguments name the database: driver url user password.
		ConnectionPool connectionPool = new ConnectionPool(
				args[0],
				args[1],
				args[2], args[3], 10000, 200, 5);

		java.sql.Connection connection0 = null;
		String query = "SELECT * FROM tblobject";
		int i = 0;
		try
			{
			while (i < 10)
				{
				connection0 = openConnection();
				System.out.println(connection0);
				i = i + 1;
				}

			// Blocks until a byte can be read from standard input, pausing between the two rounds.
			System.in.read();

			openConnection();

			connection = openConnection();
			System.out.println(connection);
			connection1 = openConnection();
			System.out.println(connection1);

			connection = openConnection();
			System.out.println(connection);

			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
			// If tblobject is empty there is no current row, so getString throws and the catch
			// prints the error.
			resultSet.next();
			String cs = resultSet.getString("STRNAME");
			System.out.println(cs);

			// Under JDBC, executing again on the same statement closes resultSet; closing it again
			// later is allowed.
			ResultSet resultSet1 = statement.executeQuery(query);
			resultSet1.next();
			String cs1 = resultSet1.getString("STRNAME");
			System.out.println(cs1);

			}
		catch (SQLException E)
			{
			System.out.println("Error:- " + E);
			}
		finally
			{
			try
				{
				if (null != resultSet)
					{
					resultSet.close();
					}
				}
			catch (Exception e)
				{
				System.out.println("Closing Resultset" + e);
				}

			try
				{
				if (null != statement)
					{
					statement.close();
					}
				}
			catch (Exception e)
				{
				System.out.println("Closing statement" + e);
				}

			try
				{
				if (null != connection)
					{
					connection.close();
					}
				}
			catch (Exception e)
				{
				System.out.println("Closing connection" + e);
				}
			}
		connectionPool.finalize();

		return;
		}

	public static Connection openConnection() throws SQLException
		{
		return DriverManager.getConnection("jdbc:jdc:");
		}

	}
