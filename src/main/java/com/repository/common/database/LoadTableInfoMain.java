/*
 * Loads a delimited text file into a table. Each line that is neither empty nor starts with # is
 * split on the separator, and each field is quoted after escapeQuotes. The fields are then sent as
 * an INSERT with no column list, so the field count and order must match the table's columns. The
 * first failure ends the load and is logged, and the connection is closed in finally.
 */
package com.repository.common.database;

import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.prisator.StringUtils;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Logger;

public class LoadTableInfoMain {

	/**
	 * loads the lines of an input file as rows into a table
	 * 
	 * Format:LoadTableInfo Config.xml TableName InputFile Seperator
	 */
	public static void main(String[] args) {

		if (args.length != 4) {
			System.out
					.println("Format:LoadTableInfo Config.xml TableName InputFile Seperator");
		} else {
			Logger logger = Logger.getLogger("common.sqlcommands.log");
			try {
				String strConfig = args[0];
				String strTableName = args[1];
				String strInputFile = args[2];
				String strSeperator = args[3];

				Document config = IniDocumentLoader.loadIniDocument(strConfig);

				// Open Connectin
				List<XmlElement> dbInfoList = config.findElements("DataBase");
				XmlElement objDbInfo = dbInfoList.get(0);
				Document objDbDoc = objDbInfo.toDocument(config);

				Connection objCon = SqlHelper
						.openConnectionFromDocument(objDbDoc);
				try {

				// load data...
				String[] lines = FileTools.readTrimmedLines(strInputFile);
				for (int ii = 0; ii < lines.length; ii++) {
					String strLine = lines[ii];
					if (strLine.length() > 0 && strLine.substring(0, 1).compareTo("#") != 0) {
						// String.split takes a regular expression, so a separator such as | or .
						// must be given escaped, as \\|; trailing empty fields are dropped, so
						// a,b,, yields two values.
						String[] strFields = strLine.split(strSeperator);
						String strCommand = "INSERT INTO " + strTableName
								+ " VALUES ( ";
						String strSep = " ";
						for (Integer cc = 0; cc < strFields.length; cc++) {
							String strField = strFields[cc];
							// For fields 1 and x and table T this builds INSERT INTO T VALUES (
							// '1', 'x' ) with every value as a quoted literal.
							strCommand += strSep + "'"
									+ StringUtils.escapeQuotes(strField) + "'";
							strSep = ", ";
						}
						strCommand += " ) ";
						if (strCommand.substring(0, 1).compareTo("#") != 0) {
							SqlHelper.executeQuery(objCon, strCommand,
									SqlHelper.QueryKind.NonQuery);
						}
					}
				}
				} finally {
					// Closes the connection whether the loop completes or throws; the exception
					// still reaches the outer catch.
					objCon.close();
				}

				logger.info("LoadTableInfo:: completed successfully");

			} catch (Throwable ex) {
				ExceptionFormatter.logTrace(ex, logger);
			}
		}

	}

}
