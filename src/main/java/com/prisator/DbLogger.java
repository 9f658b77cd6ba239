/*
 * Writes log rows into tblLog with an INSERT statement built from strings and run through
 * SqlHelper as a non-query; an instance only stores a logger, name and limit.
 */
package com.prisator;

import com.repository.common.database.SqlHelper;

import java.sql.Connection;
import java.util.logging.Logger;

public class DbLogger {
	Logger logger = null;
	String name="";
	
	Integer limit=10000;
	public DbLogger(Logger logger,String name, Integer limit){
		this.logger = logger;
		this.name =name;
		this.limit=limit;
	}
	public static void logRecord(Connection connection,EventLogEntry eventEntry)
	{
	}
	public static void insertLog(Connection connection, String severity, String loggerType, String loggerName, String title, String message) {
		// nDate holds whole seconds since the epoch, narrowed to int.
		Integer timestamp = (int)(System.currentTimeMillis()/1000);
		String filteredMessage = StringUtils.replace(message, "'", "\"");
		filteredMessage = StringUtils.replace(filteredMessage, ",", ";");
		// The four text values go through escapeQuotes; a null one comes back null, and string
		// concatenation then writes it as 'null' inside the quotes.
		SqlHelper.executeQuery(connection,
		"INSERT INTO tblLog"+" ( nDate,strType,strSevirity,strName,strSubName,strMessage) VALUES ("+
			timestamp.toString()+","+
			"'"+escapeQuotes(loggerType)+"',"+
			"'"+escapeQuotes(severity)+"',"+
			"'"+escapeQuotes(loggerName)+"',"+
			"'"+escapeQuotes(title)+"',"+
			"'"+filteredMessage+"'"+
			")", SqlHelper.QueryKind.NonQuery);
	}
	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
