/*
 * Dispatches on a run mode given on the command line, after the config file, with an instructions
 * file as the third argument. The instructions lines are read and a connection is opened from the
 * first DataBase entry. ExecSQL runs each line as a statement, while Table2CSV and CSV2Table take
 * the first four lines as table, CSV file, separator and replacement string and hand them to
 * TableTransfer. bFound lets exactly one mode run and marks an unknown mode. The connection is
 * closed in finally.
 */
package com.repository.common.database;

import com.prisator.IniDocumentLoader;
import com.prisator.StringUtils;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/*
*
*  the program execute sql commands, export/import tables to/from CSV files 
 */
public class SQLUtilitiesMain {

	public static void main(String[] args) throws SQLException {
		// Cleared when the argument count is wrong, so the try body does nothing and finally finds
		// no connection to close.
		Boolean bTrue = true;
		Boolean bFound = false;
		Connection objCon = null;
		String strConfig;
		String strRunMode;
		String strInstructions;
		String[] params;
		String strDriver;

		if (args.length != 3) {
			printUsage();
			bTrue = false;
		}

		try {

			if (bTrue) {
				strConfig = args[0];
				strRunMode = args[1];
				strInstructions = args[2];
				// The instructions file is read before the config is loaded and before any
				// connection is opened.
				params = FileTools.readTrimmedLines(strInstructions);

				Document config = IniDocumentLoader
						.loadIniDocument(strConfig);

				// Open Connectin
				List<XmlElement> dbInfoList = config.findElements("DataBase");
				XmlElement objDbInfo = dbInfoList.get(0);
				Document objDbDoc = objDbInfo.toDocument(config);
				strDriver = objDbDoc.getValue("strDriverManager");

				SqlHelper.detectProduct(strDriver);

				objCon = SqlHelper.openConnectionFromDocument(objDbDoc);


				// exec sql command
				if (strRunMode.compareToIgnoreCase("ExecSQL") == 0) {
					bFound = true;
					execSql(objCon, params);
				}

				// do export table to CSV file
				if (!bFound
						&& strRunMode.compareToIgnoreCase("Table2CSV") == 0) {
					bFound = true;
					// Fewer than four instruction lines prints an error and the usage; lines
					// beyond the fourth are ignored.
					if (params.length < 4) {
						bTrue = false;
						System.out
								.println("Error::Invalid number of Paramerters passed.");
						printUsage();
					} else {
						// The four lines are passed in file order: table name, CSV file name,
						// separator, replacement string.
						TableTransfer.exportTable(objCon, params[0], params[1], params[2],
								params[3]);
					}
				}

				// do import table from a CSV file
				if (!bFound
						&& strRunMode.compareToIgnoreCase("CSV2Table") == 0) {
					bFound = true;
					if (params.length < 4) {
						bTrue = false;
						System.out
								.println("Error::Invalid number of Paramerters passed.");
						printUsage();
					} else {
						TableTransfer.importTable(objCon, params[0], params[1], params[2],
								params[3]);
					}
				}

				// Reached only when the mode matched none of ExecSQL, Table2CSV or CSV2Table,
				// ignoring case.
				if (!bFound) {
					System.out.println("Error:: RunMode not found:"
							+ strRunMode);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		} finally {
			if (objCon != null) {
				objCon.close();
				objCon = null;
			}
		}

	}

	/**
	 * exec the sql commands in the file
	 * 
	 * @param objCon
	 * @param params
	 */
	public static void execSql(Connection objCon, String[] params) {
		// Each instruction line is one statement; there is no catch here, so if executeQuery
		// throws, the loop stops and main's catch prints the trace.
		for (String strSql : params) {
			// isBlank is tested first, so substring(0, 1) is never called on an empty line; lines
			// starting with # are skipped.
			if ( StringUtils.isBlank(strSql) ||
				strSql.substring(0, 1).compareTo("#") == 0)
				continue;

			SqlHelper.executeQuery(objCon, strSql, SqlHelper.QueryKind.NonQuery);
		}
	}

	/**
	 * print program usage
	 */
	public static void printUsage() {
		// The usage names two arguments, but main requires exactly three: config, run mode and
		// instructions file.
		System.out
				.println("usage: SQLUtilities config.xml runmode  \n"
						+ "when RunMode= ExecSQL - additional parameter: commands file.\n"
						+ "\t\texec sql commands found in single line found in input file.\n"
						+ "when RunMode= Table2CSV - additional parameters: Instructions.file \n"
						+ " instructions file structrue is:\tline1:TableName \n"
						+ "\t\t\t\t\t\t\t\t\tline2:CSVFileName \n"
						+ "\t\t\t\t\t\t\t\t\tline3:SeperatorString\n"
						+ "\t\t\t\t\t\t\t\t\tline4:ReplaceSeperatorString.\n"
						+ "\t\tThe program exports the content of a given table to CSV file. "
						+ "If seperator found in table field then replace it with the replace string\n"
						+ "when RunMode= CSV2Table - additional parameters: Instructions.file\n"
						+ " instructions file structrue is:\tline1:TableName \n"
						+ "\t\t\t\t\t\t\t\t\tline2:CSVFileName \n"
						+ "\t\t\t\t\t\t\t\t\tline3:SeperatorString\n"
						+ "\t\t\t\t\t\t\t\t\tline4:ReplaceSeperatorString\n"
						+ "\t\tThe program imports table from a CSV file.\n");
	}

}
