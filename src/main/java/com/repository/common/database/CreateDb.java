package com.repository.common.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * this utility creates a database based on the parameters 
 * found in the config.xml.
 * It uses connection string parameters from the <Database> entry.
 * 
 * Usage:
 * 	CreateDb config.xml 
 */
public class CreateDb
{
	/**
	 * Main function
	 */
	public static void main(String[] args) throws SQLException
	{
		Connection conn = null;
		String strDriver =null;
		String strUrl = null;
		String strUser = null;
		String strPassword = null;
		String strDatabaseName = null;
		String strDriverManager =null;
		
		try
		{
			// Four positional arguments are required: driver, URL, user and password. A fifth,
			// optional one names the database to create.
			if (args.length < 4)
			{
				System.out.println(usage());
				return;
			}

			strDriver = args[0];
			strUrl = args[1];
			strUser  = args[2];
			strPassword= args[3];
			strDriverManager = strUrl;
			// An empty name is passed on when no fifth argument is given.
			strDatabaseName = "";
			if (args.length > 4 )
			{
				strDatabaseName = args[4];
			}

			
			/* Derby and HSQLDB create the database when opening a connection with create=true */
			if(strUrl.toUpperCase().contains("DERBY") || strUrl.toUpperCase().contains("HSQL"))
			{
					// Any URL containing "derby" or "hsql", in any case, takes this path. Opening with
					// create=true is itself the create step, so the connection is closed at once.
					conn = SqlHelper.openConnection(strDriver, strUrl+";create=true", strUser, strPassword);
					conn.close();
					conn =null;
			}
			else
			{
				// Other products get the database created by name through SqlHelper.
				SqlHelper.createDatabaseNamed(strDriver, strUrl, strUser, strPassword, strDatabaseName);
			}

			System.out.println("CreateDb:: completed. DriverManager:" + strDriverManager);

		} catch(Exception ex)
		{
			ex.printStackTrace(System.err);
		}

		if (conn != null)
		{
			conn.close();
			conn = null;
		}

	}
	
	/**
	 * display the function usage
	 */
	public static String usage()
	{
		return  
		 "this utility creates a database based on the parameters found in the config.xml.\n"+ 
		"It uses connection string parameters from the <Database> entry.\n"+ 
		"\n"+
		"Usage:\n"+
		"\tCreateDb config.xml\n";
		 
	}

}
