/*
 * Creates a database login with the given password and grants it CONNECT and RESOURCE. If the
 * account already exists, it is kept and granted again, so repeated runs succeed.
 */
package com.repository.common.database;

import java.sql.Connection;

public class DatabaseUser 
{
	public static void createUser(Connection connection, String userName, String password)
	{
        if(userName == null || !userName.matches("[A-Za-z][A-Za-z0-9_$#]*"))
        {
            throw new IllegalArgumentException("Invalid user name");
        }
        // The password is wrapped in double quotes in the statement, so a quote inside it is
        // refused.
        if(String.valueOf(password).indexOf('"') != -1)
        {
            throw new IllegalArgumentException("Invalid password");
        }
        String sql = "CREATE USER " +userName+" IDENTIFIED BY \""+password+"\"";
		
		try
		{
	        SqlHelper.executeQuery(connection, sql, SqlHelper.QueryKind.NonQuery);
		}
		catch(Exception ex)
		{
			String stx = ex.toString();
			if(stx.indexOf("conflicts with another user or role name")==-1)
			{
				throw ex;
			}
		}
		
        SqlHelper.executeQuery(connection, "GRANT CONNECT,RESOURCE TO "+userName, SqlHelper.QueryKind.NonQuery);
	}
}
