/*
 * Deletes rows whose time column, holding epoch seconds, is older than now minus the given number
 * of seconds, and then prints that cutoff as a date. The table and field names are put straight
 * into the SQL text. The connection comes from the first DataBase entry of the config and is
 * closed in finally.
 */
package com.repository.common.database;

import com.prisator.IniDocumentLoader;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * This class run as standalone
 * utility, do time based delete on a given table and field.
 * 
 * Format:SQLTableTimeBasedDelete Config.xml strTableName strTimeFieldName
 * nTimeout_in_sec
 */
public class SQLTableTimeBasedDelete {

	public static void main(String[] args) {
		if (args.length != 4) {
			System.out
					.println("Format:SQLTableTimeBasedDelete Config.xml strTableName strTimeFieldName nTimeout_in_sec");
		} else {

			String strConfig = args[0];
			String strTableName = args[1];
			String strTimeFieldName = args[2];
			// Parsed before the try, so a non-numeric timeout throws NumberFormatException out of
			// main rather than being printed by the catch.
			Integer nTimeout = Integer.parseInt(args[3]);

			try {
				Document config = IniDocumentLoader
						.loadIniDocument(strConfig);

				List<XmlElement> dbInfoList = config.findElements("DataBase");
				XmlElement objDbInfo = dbInfoList.get(0);
				Document objDbDoc = objDbInfo.toDocument(config);

				// Open Connectin
				Connection conn = SqlHelper
						.openConnectionFromDocument(objDbDoc);

				// calc the expire date:
				nTimeout = Integer.valueOf((int) (System.currentTimeMillis() / 1000L))
						- nTimeout;

				// With now at 1000000 seconds and a timeout of 3600, the query is DELETE FROM t
				// WHERE f < 996400; rows exactly at the cutoff remain.
				String strQuery = "DELETE FROM " + strTableName + " WHERE "
						+ strTimeFieldName + " < " + nTimeout.toString();
				try {
					SqlHelper.executeQuery(conn, strQuery, SqlHelper.QueryKind.NonQuery);
				} finally {
					conn.close();
				}
				conn = null;
				 
				Calendar objCal = new GregorianCalendar();
				// Converts the cutoff from seconds back to milliseconds for the Calendar, which
				// prints it in the default time zone.
				objCal.setTimeInMillis(Long.parseLong(nTimeout.toString()) * 1000);
				System.out
						.println("SQL table time based delete was preformed for all records that had a time prior to:"
								+ objCal.getTime().toString());

			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}
	}

}
