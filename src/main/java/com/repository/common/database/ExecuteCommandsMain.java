/*
 * Runs each line of a commands file as a separate non-query statement against the database given
 * by the first DataBase entry of an INI-style config. A failing line is logged and skipped, and
 * setup errors are logged through the same logger.
 */
package com.repository.common.database;

import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Logger;

// commands files
public class ExecuteCommandsMain {

	/**
	 * execute commands from a commands file
	 * 
	 * Format:DbConfig Config.xml CommandsFile
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		// Exactly two arguments are accepted; any other count only prints the format.
		if (args.length != 2) {
			System.out.println("Format:DbConfig Config.xml CommandsFile");
		} else {
			Logger logger = Logger.getLogger("common.sqlcommands.log");
			try {
				String strConfig = args[0];
				String strCommandsFile = args[1];

				Document config = IniDocumentLoader.loadIniDocument(strConfig);

				// Open Connectin
				List<XmlElement> dbInfoList = config.findElements("DataBase");
				XmlElement objDbInfo = dbInfoList.get(0);
				Document objDbDoc = objDbInfo.toDocument(config);

				// The connection is opened in try-with-resources, so it is closed even if reading
				// the file or the loop throws.
				try (Connection conn = SqlHelper.openConnectionFromDocument(objDbDoc)) {

				// load commands...
				String[] lines = FileTools.readTrimmedLines(strCommandsFile);
				for (Integer ii = 0; ii < lines.length; ii++) {
					String strCommand = lines[ii];
					// Every line except empty ones and those starting with # is sent as one
					// statement.
					if (strCommand.length() > 0 && strCommand.substring(0, 1).compareTo("#") != 0) {
						try {
							SqlHelper.executeQuery(conn, strCommand,
									SqlHelper.QueryKind.NonQuery);
						} catch (Throwable ex) {
							// Catching Throwable per line lets the loop go on to the next command.
							ExceptionFormatter.logTrace(ex, logger);
						}
					}
				}
				}
				// Logged once the loop finishes, even if some lines failed and were skipped.
				logger.info("DbConfig:: completed successfully");

			} catch (Throwable ex) {
				ExceptionFormatter.logTrace(ex, logger);
			}
		}
	}
}
