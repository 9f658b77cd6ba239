/*
 * Opens JDBC connections, builds and runs SQL text, and lets SQL queries run over delimited text
 * by loading it into a temporary table. Connection helpers read the driver class, JDBC URL, user
 * and password from a configuration Document and all end in openConnection. Queries run through
 * executeStatement: QueryKind.Query commands must pass validateSelectQuery and come back wrapped
 * in a QueryResult, while NonQuery commands are executed and closed. Text from a file or an HTTP
 * URL is split into rows by loadDelimitedRows, loaded into a generated table by createTempTable
 * and insertRows, queried by replacing #TEMPTABLE# in the caller's SQL, and then dropped. Unique
 * ids come from tblUniqueCounter in blocks of BATCH_SIZE, held in static state shared by every
 * caller of nextUniqueId.
 */
package com.repository.common.database;

import com.prisator.ApplicationException;
import com.prisator.StringUtils;
import com.rj.common.apache.abstraction.SimpleHTTPClient;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;

import lombok.SneakyThrows;

import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlHelper {
	/**
	 * Tells executeStatement whether to validate the command as a SELECT and return its rows
	 * (Query) or only execute it and return null (NonQuery).
	 */
	public enum QueryKind {
		Query, NonQuery;

		/**
		 * Enum.valueOf needs the exact constant name, so "Query" parses but "query" or an unknown
		 * word throws IllegalArgumentException.
		 */
		public static QueryKind parseKind(final String strValue) {
			return Enum.valueOf(QueryKind.class, strValue);
		}
	}

	/**
	 * Number of ids reserved from tblUniqueCounter by one database round trip in nextUniqueId.
	 */
	public static final int BATCH_SIZE = 100;
	/**
	 * Ids of the reserved block, handed out in order by nextUniqueId; shared by all connections in
	 * the process.
	 */
	static int[] arrBatchIds = new int[SqlHelper.BATCH_SIZE];
	/**
	 * Index of the next id to hand out from arrBatchIds; starting at BATCH_SIZE marks the block as
	 * used up, so the first nextUniqueId call loads a block.
	 */
	static int nBatchPosition = SqlHelper.BATCH_SIZE;

	@SneakyThrows
	public static Connection openConnection(final String strDriverName, final String strJDBCUrl, final String strUserName, final String strPassword) {
		Connection connection = null;
		// Loading the driver class by name registers it with DriverManager before the connection
		// is requested. Any checked exception is rethrown unchanged through @SneakyThrows.
		Class.forName(strDriverName);
		connection = DriverManager.getConnection(strJDBCUrl, strUserName, strPassword);
		// Auto-commit is switched on, so every statement run by the helpers below is committed as
		// soon as it executes.
		connection.setAutoCommit(true);

		return connection;
	}

	public static Connection validateOrReconnect(final Connection connection, final Document config) {
		Connection localConnection = connection;
		Boolean blnSuccess = false;
		try {
			// A cheap probe: if the connection cannot read tblUniqueCounter, it counts as broken.
			// Any exception, including the ApplicationException that executeQuery wraps errors in,
			// leads to a reconnect.
			executeQuery(localConnection, "select * from tblUniqueCounter", QueryKind.Query);
			blnSuccess = true;
		} catch (final Exception ex) {
			localConnection = null;
		}

		//If an error occured create a new connection
		if (blnSuccess == false) {
			// If config is null, a broken connection comes back as null instead of being reopened.
			if (config != null) {
				localConnection = openConnectionFromDocument(config);
			}
		}
		return localConnection;
	}

	public static Connection openConnectionFromDocument(final Document config) {
		// The password key defaults to an empty string. The other keys are passed as the Document
		// returns them.
		return openConnection(config.getValue("strDriverName"), config.getValue("strDriverManager"), config.getValue("strDriverUser"), config.getValue("strDriverPassword", ""));
	}

	public static Connection openConnectionWithRetry(final Document config, final int nRetry, final int nSleepSeconds) throws InterruptedException {
		Connection connection = null;
		int localRetry = 0;
		Boolean blnSuccess = false;
		// Loops until a connection opens. With nRetry = 3 and nSleepSeconds = 2 it makes up to
		// four attempts with a 2 s pause after each of the first three failures, and rethrows the
		// error of the fourth.
		while (blnSuccess == false) {
			try {
				connection = openConnectionFromDocument(config);
				blnSuccess = true;
			} catch (final Exception ex) {
				localRetry += 1;
				if (localRetry > nRetry) {
					throw ex;
				}
				Thread.sleep(nSleepSeconds * 1000L);
			}
		}
		return connection;

	}

	public static Connection openConnectionWithoutDatabaseName(final String strDriverName, final String strJDBCUrl, final String strUser, final String strPassword) {
		String strJDBCUrlLocal = strJDBCUrl;
		// Positions are found in an upper-cased copy so the key matches case-insensitively, and
		// the cut is then made at the same positions in the URL as given.
		final String strJDBCUrlUpper = new String(strJDBCUrl.toUpperCase());
		if (strJDBCUrlUpper.indexOf("DATABASENAME=") > -1) {
			final int nStartPosition = strJDBCUrlUpper.indexOf("DATABASENAME=");
			int nEndPosition = strJDBCUrlUpper.indexOf(";", nStartPosition);
			if (nEndPosition == -1) {
				nEndPosition = strJDBCUrlUpper.length();
			}
			strJDBCUrlLocal = strJDBCUrlLocal.substring(0, nStartPosition) + strJDBCUrlLocal.substring(nEndPosition);
		}
		// A second pass removes a "database=" key the same way. "DATABASENAME=" does not contain
		// "DATABASE=", so the two checks do not match the same text.
		if (strJDBCUrlUpper.indexOf("DATABASE=") > -1) {
			final int nStartPosition = strJDBCUrlUpper.indexOf("DATABASE=");
			int nEndPosition = strJDBCUrlUpper.indexOf(";", nStartPosition);
			if (nEndPosition == -1) {
				nEndPosition = strJDBCUrlUpper.length();
			}
			strJDBCUrlLocal = strJDBCUrlLocal.substring(0, nStartPosition) + strJDBCUrlLocal.substring(nEndPosition);
		}
		return openConnection(strDriverName, strJDBCUrlLocal, strUser, strPassword);
	}

	public static Connection openConnectionWithoutDatabaseNameFromDocument(final Document config) {
		return openConnectionWithoutDatabaseName(config.getValue("strDriverName"), config.getValue("strDriverManager"), config.getValue("strDriverUser"), config.getValue("strDriverPassword", ""));
	}

	public static Connection openCreateDatabaseConnection(final Document config) {
		Connection connection = null;
		final String strDriverName = config.getValue("strDriverName");
		// ";create=true" is appended before the database key is stripped, so the option reaches
		// the driver on a URL with no database name.
		final String strDriverManager = config.getValue("strDriverManager") + ";create=true";
		final String strDriverUser = config.getValue("strDriverUser");
		final String strDriverPassword = config.getValue("strDriverPassword", "");
		connection = openConnectionWithoutDatabaseName(strDriverName, strDriverManager, strDriverUser, strDriverPassword);
		return connection;
	}

	/**
	 * Rewrites generic column types in DDL text for one product, as named by detectProduct. An
	 * empty or unknown product leaves the text unchanged. Each pattern ends in a space, so a type
	 * name is rewritten only when a space follows it. replaceAll is case-sensitive, which is why
	 * both spellings are listed.
	 */
	public static String adaptColumnTypes(final String strSqlCommand, final String strDatabaseProductName) {
		String strSqlCommandLocal = strSqlCommand;

		if (strDatabaseProductName.compareToIgnoreCase("Microsoft") == 0) {
			// Lower-case varchar is first raised to VARCHAR so that the next line turns both
			// spellings into varchar(2000).
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("varchar ", "VARCHAR ");
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("VARCHAR ", "varchar(2000) ");
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("text ", "varchar(2000) ");
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("TEXT ", "varchar(2000) ");
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("STRING ", "varchar(2000) ");
		}

		if (strDatabaseProductName.compareToIgnoreCase("PGSQL") == 0) {
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("varchar ", "text ");
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("VARCHAR ", "text ");
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("STRING ", "varchar(2000) ");
			// Here " NULL" is removed, so the upper-cased "VARCHAR NULL" written by
			// createTempTable becomes "text ". The upper-case form is the only one matched.
			strSqlCommandLocal = strSqlCommandLocal.replaceAll(" NULL", " ");
		}

		// For these products "VARCHAR NULL" ends up as "varchar(2000) ", and "INT NULL" as "INT ",
		// because the " NULL" removal runs after the type rewrite.
		if ((strDatabaseProductName.compareToIgnoreCase("ORACLE") == 0) || (strDatabaseProductName.compareToIgnoreCase("DERBY") == 0) || (strDatabaseProductName.compareToIgnoreCase("HSQL") == 0)) {
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("varchar ", "VARCHAR ");
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("VARCHAR ", "varchar(2000) ");
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("text ", "varchar(2000) ");
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("TEXT ", "varchar(2000) ");
			strSqlCommandLocal = strSqlCommandLocal.replaceAll("STRING ", "varchar(2000) ");
			strSqlCommandLocal = strSqlCommandLocal.replaceAll(" NULL", " ");
		}

		return strSqlCommandLocal;
	}

	public static String detectProductFromDocument(final Document config) {
		// The product is guessed from the JDBC URL text held under strDriverManager.
		return detectProduct(config.getValue("strDriverManager"));
	}

	public static String detectProduct(final String strDriverManager) {
		String strDatabaseName = "";
		String temp = strDriverManager.toUpperCase();
		// The checks run in sequence and a later match overwrites an earlier one. A URL containing
		// both "ODBC" and "HSQL" gives "HSQL". A URL matching none of them gives "", which
		// adaptColumnTypes treats as no rewrite.
		if (temp.indexOf("MICROSOFT") > -1 || temp.toUpperCase().indexOf("ODBC") > -1) strDatabaseName = "MICROSOFT";
		if (temp.indexOf("ORACLE") > -1) strDatabaseName = "ORACLE";
		if (temp.indexOf("POSTGRESQL") > -1) strDatabaseName = "PGSQL";
		if (temp.indexOf("DERBY") > -1) strDatabaseName = "DERBY";
		if (temp.indexOf("HSQL") > -1) strDatabaseName = "HSQL";

		return strDatabaseName;
	}

	/**
	 * Synchronized on the class because the block in arrBatchIds and nBatchPosition is shared.
	 * Only one database read and update happens per BATCH_SIZE calls.
	 */
	@SneakyThrows
	public static synchronized int nextUniqueId(final Connection connection) {
		// The block is refilled only when every reserved id has been handed out.
		if (SqlHelper.nBatchPosition == SqlHelper.BATCH_SIZE) {
			int nCurrentBatchCounter = 1;

			PreparedStatement pstmt = null;
			pstmt = connection.prepareStatement("SELECT nUniqueCounter FROM tblUniqueCounter ".toUpperCase());

			ResultSet resultSet = null;
			resultSet = pstmt.executeQuery();
			// The stored counter is the first id of the new block. If the table has no row, a row
			// holding 1 is inserted and the block starts at 1.
			if (resultSet.next()) {
				nCurrentBatchCounter = resultSet.getInt("nUniqueCounter");
			} else {
				pstmt.close();
				pstmt = connection.prepareStatement("INSERT INTO tblUniqueCounter (nUniqueCounter) VALUES (".toUpperCase() + nCurrentBatchCounter + ") ");
				pstmt.execute();
			}
			//
			// After the query all remaing resources must be released
			//
			try {
				resultSet.close();
			} catch (final Exception ex) {
			}
			resultSet = null;
			pstmt.close();
			pstmt = null;

			// Fills the block with consecutive ids. From a stored value of 500 the block holds
			// 500..599 and the counter advances to 600.
			for (int i = 0; i < SqlHelper.BATCH_SIZE; i++) {
				SqlHelper.arrBatchIds[i] = nCurrentBatchCounter;
				nCurrentBatchCounter++;
			}

			// Writing the advanced counter back reserves the whole block, so the next refill (on
			// this or another process reading the table) starts at 600.
			pstmt = connection.prepareStatement("UPDATE tblUniqueCounter SET nUniqueCounter = ".toUpperCase() + nCurrentBatchCounter);
			pstmt.execute();
			pstmt.close();
			pstmt = null;
			SqlHelper.nBatchPosition = 0;
		}

		// Each call hands out the next id of the block. The 101st call after a refill loads a new
		// block.
		final int nOut = SqlHelper.arrBatchIds[SqlHelper.nBatchPosition];
		SqlHelper.nBatchPosition++;
		return nOut;
	}

	public static synchronized int resetUniqueCounter(final Connection connection) throws SQLException {
		PreparedStatement pstmt = null;
		// Only the stored counter is reset. A block already loaded into arrBatchIds keeps being
		// handed out until it is used up, and only then does the next refill start from 1.
		pstmt = connection.prepareStatement("UPDATE tblUniqueCounter SET nUniqueCounter = 1");
		pstmt.execute();
		pstmt.close();
		return 1;
	}

	/**
	 * Values are written as given, so the caller supplies SQL literals, with quotes if needed. A
	 * null value is written as null. The order of the assignments follows the HashMap's iteration
	 * order. With {a→"1"}, table t and where "id=2", the result is "UPDATE t SET a = 1 WHERE
	 * id=2". A null or blank strWHERE adds no WHERE clause.
	 */
	public static String buildUpdateSql(final String strTableName, final HashMap<String, String> mapRecord, final String strWHERE) {
		String strSqlCommand = "";
		String strTempLocal = "UPDATE " + strTableName + " SET ";
		strSqlCommand = strTempLocal;
		final Iterator it = mapRecord.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry pair = (Map.Entry) it.next();
			strTempLocal = strSqlCommand.concat((String) pair.getKey() + " = ");
			if (pair.getValue() == null) {
				strSqlCommand = strTempLocal.concat("null");
			} else {
				strSqlCommand = strTempLocal.concat((String) pair.getValue());
			}
			if (it.hasNext()) {
				strSqlCommand = strSqlCommand.concat(", ");
			}
		}
		if (strWHERE != null && !StringUtils.isBlank(strWHERE)) {
			strTempLocal = " WHERE " + strWHERE;
			strSqlCommand = strSqlCommand.concat(strTempLocal);
		}
		return strSqlCommand;
	}

	/**
	 * Column names and values are taken from two separate iterations over the same unmodified map.
	 * Both iterations run in the same order, so the n-th column lines up with the n-th value.
	 * Values are inserted as given, with null written as null.
	 */
	public static String buildInsertSql(final String strTableName, final HashMap<String, String> mapRecord) {
		String strSqlCommand = "";
		String strTempLocal = "INSERT INTO " + strTableName + " (";
		strSqlCommand = strTempLocal;
		Iterator it = mapRecord.entrySet().iterator();
		while (it.hasNext()) {
			strTempLocal = strSqlCommand;
			final Map.Entry pair = (Map.Entry) it.next();
			strTempLocal = strTempLocal.concat((String) pair.getKey());
			strSqlCommand = strTempLocal;
			if (it.hasNext()) {
				strTempLocal = strSqlCommand;
				strTempLocal = strTempLocal.concat(", ");
				strSqlCommand = strTempLocal;
			}
		}
		strTempLocal = strSqlCommand;
		strTempLocal = strTempLocal.concat(") VALUES ( ");
		strSqlCommand = strTempLocal;
		it = mapRecord.entrySet().iterator();
		while (it.hasNext()) {
			strTempLocal = strSqlCommand;
			final Map.Entry pair = (Map.Entry) it.next();
			if (pair.getValue() == null) {
				strTempLocal = strTempLocal.concat("null");
			} else {
				strTempLocal = strTempLocal.concat((String) pair.getValue());
			}
			strSqlCommand = strTempLocal;
			if (it.hasNext()) {
				strTempLocal = strSqlCommand;
				strTempLocal = strTempLocal.concat(", ");
				strSqlCommand = strTempLocal;
			}
		}
		strTempLocal = strSqlCommand;
		strTempLocal = strTempLocal.concat(") ");
		strSqlCommand = strTempLocal;
		return strSqlCommand;
	}

	/**
	 * Joins "key = 'value'" pairs with AND. Single quotes in values are doubled, so
	 * {name→"O'Neil"} gives "name = 'O''Neil'". A null value gives "name IS null ". An empty map
	 * gives "".
	 */
	public static String buildWhereClause(final HashMap<String, String> mapWHERE) {
		String strWHERE = "";
		String strTempLocal = "";
		final Iterator it = mapWHERE.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry pair = (Map.Entry) it.next();
			strTempLocal = strWHERE;
			strTempLocal = strTempLocal.concat((String) pair.getKey());
			strWHERE = strTempLocal;
			if (pair.getValue() == null) {
				strTempLocal = strWHERE.concat(" IS null ");
				strWHERE = strTempLocal;
			} else {
				String strValue = (String) pair.getValue();
				strValue = strValue.replaceAll("'", "''");
				strTempLocal = strWHERE.concat(" = '" + strValue + "'");
				strWHERE = strTempLocal;
			}

			if (it.hasNext()) {
				strTempLocal = strWHERE;
				strTempLocal = strTempLocal.concat(" AND ");
				strWHERE = strTempLocal;
			}
		}
		return strWHERE;
	}

	/**
	 * Reads every remaining row of the result set, taking each column as a string through
	 * getString (1-based), so SQL NULL becomes a Java null in the list. The cursor ends past the
	 * last row.
	 */
	public static ArrayList<ArrayList<String>> readRows(final ResultSet resultSet, final Logger jwsoLog) throws SQLException {
		final ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		// process data
		int nRowsCounter = 0;
		while (resultSet.next()) {
			final ArrayList<String> rowValues = new ArrayList<String>();
			for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
				final String strFieldValue = resultSet.getString(i);
				rowValues.add(strFieldValue);
			}
			rows.add(rowValues);
			nRowsCounter++;
		}
		return rows;
	}

	public static void logRows(final ArrayList<ArrayList<String>> rows, final Logger jwsoLog) {
		try {
			int nLine = 0;
			// Logs the row count, then one line per row and one line per field, with 0-based row
			// and field numbers.
			jwsoLog.info("Line count:" + rows.size());
			while (nLine < rows.size()) {
				final ArrayList<String> rowValues = rows.get(nLine);
				jwsoLog.info("Content of Line:" + nLine + " Fields count:" + rowValues.size());
				for (int i = 0; i < rowValues.size(); i++) {
					jwsoLog.info("\tField:" + i + "=" + rowValues.get(i));
				}

				nLine++;
			}
		} catch (final Exception ex) {
			// Any failure is logged and then rethrown to the caller.
			jwsoLog.info(ex.toString());
			throw ex;
		}
	}

	public static void createTempTable(final Connection connection, final String strTempTableName, final int nColumnsCount, final String strProductName, final ArrayList<ArrayList<String>> rows, final boolean blnFirstRowIsHeaders) throws SQLException {
		PreparedStatement pstmt = null;
		// Drop temp table if exists
		try {
			pstmt = connection.prepareStatement("DROP TABLE " + strTempTableName);
			pstmt.execute();
			pstmt.close();
			pstmt = null;
		} catch (final Exception ex) {
			// TODO LOSE ALL ERRORS
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		}
		// Create temp table
		String strTable = "CREATE TABLE " + strTempTableName + "( ";
		Integer nColumn = 1;
		while (nColumn <= nColumnsCount) {
			if (blnFirstRowIsHeaders) {
				// Row 0 provides the column names. A name that is null, blank, the word "null", or
				// not made only of word characters is replaced by F followed by its 1-based
				// position, as insertRows does too, so both produce the same column list.
				String strColumnName = rows.get(0).get(nColumn - 1);
				if (strColumnName == null || strColumnName.length() == 0 || strColumnName.compareToIgnoreCase("null") == 0 || StringUtils.isBlank(strColumnName) || !strColumnName.matches("\\w+")) {
					strColumnName = "F" + nColumn.toString();
				}
				strTable = strTable.concat(" " + strColumnName);
				String strTempColumnDefinition = " varchar NULL";
				// The type is chosen from the name's prefix: a name starting with "n" becomes int,
				// one starting with "dbl" becomes double, and any other name becomes varchar.
				// Column "nAge" becomes int, while the generated "F2" stays varchar.
				if (strColumnName.indexOf("n") == 0) {
					strTempColumnDefinition = " int null";
				}
				if (strColumnName.indexOf("dbl") == 0) {
					strTempColumnDefinition = " double null";
				}

				strTable = strTable.concat(strTempColumnDefinition);
			} else {
				strTable = strTable.concat(" F" + nColumn + " varchar NULL");
			}
			if (nColumn < nColumnsCount) {
				strTable = strTable.concat(",");
			}
			nColumn++;
		}
		strTable = strTable.concat(" ) ");
		// The whole statement is upper-cased before adaptColumnTypes runs, so its upper-case
		// patterns match. This also upper-cases the table and column names.
		strTable = adaptColumnTypes(strTable.toUpperCase(), strProductName);
		pstmt = connection.prepareStatement(strTable);
		pstmt.execute();
		pstmt.close();
		pstmt = null;
	}

	public static void dropTable(final Connection connection, final String strTempTableName) {
		// Delegates to dropTableQuietly, so a failed drop is ignored here as well.
		SqlHelper.dropTableQuietly(connection, strTempTableName);
	}

	@SneakyThrows
	public static void dropTableQuietly(final Connection connection, final String strTempTableName) {
		PreparedStatement pstmt = null;
		try {
			String strSQLCommand = "DROP TABLE " + strTempTableName;
			pstmt = connection.prepareStatement(strSQLCommand);
			pstmt.execute();
			pstmt.close();
			pstmt = null;
		} catch (final Exception ex) {
			// TODO LOSE ALL ERRORS
			if (pstmt != null) {
				pstmt.close();
			}
		}
	}

	public static void trimTableRows(final Connection connection, final String tableName, final String idFieldName, final Integer maximumRows) {
		Integer counter = 0;
		// Reads the row count first and trims only when it is above maximumRows.
		final QueryResult q = SqlHelper.executeQuery(connection, "SELECT COUNT(*) FROM " + tableName, QueryKind.Query);
		if (q.next()) {
			final Integer rowCount = q.getIntAt(1);
			if (rowCount > maximumRows) {
				// Number of rows to remove. With 120 rows and maximumRows 100 it is 20, and the 20
				// rows with the lowest ids are selected using the TOP syntax.
				final Integer idIndex = rowCount - maximumRows;
				String prev = null;
				String tempId = "";
				final QueryResult ids = SqlHelper.executeQuery(connection, "SELECT TOP " + idIndex + " " + idFieldName + " FROM " + tableName + " ORDER BY " + idFieldName + " ASC", QueryKind.Query);
				// The loop also stops after maximumRows ids have been read.
				while (ids.next() && counter < maximumRows) {
					tempId = ids.getStringAt(1);
					// Consecutive equal ids are deleted once, because one DELETE by id removes
					// every row with that id. The id is written into the statement without quotes.
					if (tempId != null && (prev == null || tempId.compareTo(prev) != 0)) {
						SqlHelper.executeQuery(connection, "DELETE FROM " + tableName + " WHERE " + idFieldName + " = " + tempId, QueryKind.NonQuery);
						prev = tempId;
					}
					counter++;
				}
			}
		}
	}

	public static void deleteAllRows(final Connection connection, final String strTempTableName) throws SQLException {
		PreparedStatement pstmt = null;

		try {
			String strSQLCommand = "DELETE FROM " + strTempTableName;
			pstmt = connection.prepareStatement(strSQLCommand);
			pstmt.execute();
			pstmt.close();
			pstmt = null;
		} catch (final Exception ex) {
			// Release the statement and report the error
			if (pstmt != null) {
				pstmt.close();
			}
			throw ex;
		}
	}

	public static void insertRows(final Connection connection, final String strTempTableName, final int nColumnsCount, final ArrayList<ArrayList<String>> rows, final boolean blnFirstRowIsHeaders) throws SQLException {
		// insert rows data
		for (int i = 0; i < rows.size(); i++) {
			// With a header row, index 0 is skipped by advancing i, so data rows start at index 1.
			if (blnFirstRowIsHeaders && i == 0) {
				i++;
			}
			if (i < rows.size()) {
				final ArrayList<String> rowValues = rows.get(i);
				final StringBuilder strSQLCommand = new StringBuilder();
				strSQLCommand.append("INSERT INTO " + strTempTableName + " (");
				// Column names are derived with the same rules as createTempTable, so the INSERT
				// names the columns that method created.
				for (int k = 1; k <= nColumnsCount; k++) {
					String strColumnName = "";
					if (blnFirstRowIsHeaders) {
						strColumnName = rows.get(0).get(k - 1);
						if (strColumnName == null || strColumnName.length() == 0 || strColumnName.compareToIgnoreCase("null") == 0 || StringUtils.isBlank(strColumnName) || !strColumnName.matches("\\w+")) {
							strColumnName = "F" + k;
						}
						strSQLCommand.append(" " + strColumnName);
					} else {
						strSQLCommand.append(" F" + k);
					}
					if (k < nColumnsCount) {
						strSQLCommand.append(",");
					}
				}
				strSQLCommand.append(") VALUES ( ");
				// Columns beyond the length of the row get null. With nColumnsCount 3 and a row of
				// two values, the third column is null. A Java null value is also written as null,
				// not as a quoted string.
				for (int k = 1; k <= nColumnsCount; k++) {
					if (k <= rowValues.size()) {
						if (rowValues.get(k - 1) != null) {
							String strValue = rowValues.get(k - 1);
							// escapeValue removes every single quote before the value is wrapped
							// in quotes.
							strValue = SqlHelper.escapeValue(strValue);
							strSQLCommand.append("'" + strValue + "'");
						} else {
							strSQLCommand.append("null");
						}
					} else {
						strSQLCommand.append("null");
					}
					if (k < nColumnsCount) {
						strSQLCommand.append(",");
					}
				}
				strSQLCommand.append(") ");

				// Execute SqlCommand
				final PreparedStatement pstmt = connection.prepareStatement(strSQLCommand.toString());
				pstmt.execute();
				pstmt.close();
			}
		}
	}

	public static ArrayList<ArrayList<String>> queryWithTempTable(final Connection connection, final String strSqlQuery, final ArrayList<ArrayList<String>> rowsIn, final boolean firstRowHasHeaders) {
		// Defaults: load every row, use a generated table name, create and fill the table, and
		// drop it afterwards.
		return SqlHelper.queryWithTempTableRows(connection, strSqlQuery, rowsIn, firstRowHasHeaders, true, null, true, false);
	}

	public static ArrayList<ArrayList<String>> queryWithTempTableRows(final Connection connection, final String strSqlQuery, final ArrayList<ArrayList<String>> rowsIn, final boolean blnFirstRowIsHeaders, final boolean blnLoadAllRows, final String strTempTableName, final boolean blnDropTempTable, final boolean blnTempTableExists) {
		return SqlHelper.queryWithTempTableResult(connection, strSqlQuery, rowsIn, blnFirstRowIsHeaders, blnLoadAllRows, strTempTableName, blnDropTempTable, blnTempTableExists).getRows();
	}

	@SneakyThrows
	public static QueryResult queryWithTempTableResult(final Connection connection, final String strSqlQuery, final ArrayList<ArrayList<String>> rowsIn, final boolean blnFirstRowIsHeaders, final boolean blnLoadAllRows, final String strTempTableNameIn, final boolean blnDropTempTable, final boolean blnTempTableExists) {
		String strTempTableName = strTempTableNameIn;
		QueryResult result;
		if (strTempTableName == null) {
			// Without a given name the table is named from the current time in milliseconds, such
			// as tblTemp_ followed by that number.
			final Long nMiliseconds = Calendar.getInstance().getTime().getTime();
			strTempTableName = ("tblTemp_" + nMiliseconds.toString());
		}
		try {
			if (blnTempTableExists == false) {
				// The column count comes from the first row, so rows longer than it are cut off
				// and shorter ones are filled with null. The product is detected from the driver's
				// product name, not from a URL.
				SqlHelper.createTempTable(connection, strTempTableName, rowsIn.get(0).size(), SqlHelper.detectProduct(connection.getMetaData().getDatabaseProductName()), rowsIn, blnFirstRowIsHeaders);
				SqlHelper.insertRows(connection, strTempTableName, rowsIn.get(0).size(), rowsIn, blnFirstRowIsHeaders);
			}
			// Every #TEMPTABLE# in the caller's SQL is replaced with the real table name. The
			// query then runs as QueryKind.Query, so it must pass validateSelectQuery.
			final String strSqlCommandLocal = strSqlQuery.replace("#TEMPTABLE#", strTempTableName);
			result = SqlHelper.executeStatement(connection, strSqlCommandLocal, QueryKind.Query, blnLoadAllRows);
		} catch (final Exception ex) {
			// When a drop is requested, the table is also dropped on failure before the error is
			// rethrown.
			if (blnDropTempTable) {
				SqlHelper.dropTableQuietly(connection, strTempTableName);
			}
			throw ex;
		}
		if (blnDropTempTable) {
			SqlHelper.dropTableQuietly(connection, strTempTableName);
		}
		return result;
	}

	public static void createDatabaseFromDocument(final Document config, final String strDatabaseName) throws SQLException {
		SqlHelper.createDatabaseNamed(config.getValue("strDriverName"), config.getValue("strDriverManager"), config.getValue("strDriverUser"), config.getValue("strDriverPassword", ""), strDatabaseName);
	}

	public static void createDatabaseNamed(final String strDriverName, final String strDriverManager, final String strDriverUser, final String strDriverPassword, final String strDatabaseName) throws SQLException {
		// Connects without a database name, because the database being created cannot be part of
		// the URL yet.
		Connection connection = SqlHelper.openConnectionWithoutDatabaseName(strDriverName, strDriverManager, strDriverUser, strDriverPassword);

		// Drop the database if it exists, then create it
		PreparedStatement pstmt = null;
		// Drops any existing database of that name first. Errors are ignored, so a missing
		// database is not a problem.
		try {
			pstmt = connection.prepareStatement("DROP DATABASE " + strDatabaseName);
			pstmt.execute();
			pstmt.close();
			pstmt = null;
		} catch (final Exception ex) {
			// TODO LOSE ALL ERRORS SHOULD BE BAD
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		}
		// TODO:NEXT STUFF SHOULD USE THE REST OF THE SUPPLIED STRING IN CONNECTION RATHER THEN DRIVERNAME-MANAGER
		try {
			pstmt = connection.prepareStatement("CREATE DATABASE " + strDatabaseName);
			pstmt.execute();
			pstmt.close();
			connection.close();
			connection = null;
		} catch (final Exception ex) {
			// TODO LOSE ALL ERRORS SHOULD BE BAD
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
			// The connection is closed either way. Only an error whose text contains "already
			// exists." is ignored; any other error is rethrown.
			if (ex.toString().indexOf("already exists.") == -1) {
				throw ex;
			}
		}
	}

	public static void createTableWithColumns(final Connection connection, final String strTableName, final String databaseProductName, final String strColumns) {
		// The table name and the column definitions are upper-cased together, so the definitions
		// must use the upper-case forms adaptColumnTypes matches, such as "VARCHAR ".
		String strCreateTableSql = ("CREATE TABLE " + strTableName + "(" + strColumns + ")").toUpperCase();
		strCreateTableSql = SqlHelper.adaptColumnTypes(strCreateTableSql, databaseProductName);
		SqlHelper.executeQuery(connection, strCreateTableSql, QueryKind.NonQuery);
	}

	public static void renameTable(final Connection connection, final String strCurrentTableName, final String strNewTableName, final String databaseProductName) throws SQLException {
		PreparedStatement pstmt = null;
		String strRenameTableRoutine = "";
		// Microsoft uses the sp_rename procedure, and the other known products use ALTER TABLE …
		// RENAME TO. For an unknown product the statement text stays empty. Any error from
		// preparing or running it is ignored.
		if (databaseProductName.compareToIgnoreCase("Microsoft") == 0) {
			strRenameTableRoutine = "EXEC sp_rename '" + strCurrentTableName + "', '" + strNewTableName + "'";
		}
		if (databaseProductName.compareToIgnoreCase("PGSQL") == 0 || databaseProductName.compareToIgnoreCase("HSQL") == 0 || databaseProductName.compareToIgnoreCase("DERBY") == 0 || databaseProductName.compareToIgnoreCase("ORACLE") == 0) {
			strRenameTableRoutine = "ALTER TABLE " + strCurrentTableName + " RENAME TO " + strNewTableName;
		}
		try {
			pstmt = connection.prepareStatement(strRenameTableRoutine);
			pstmt.execute();
			pstmt.close();
			pstmt = null;
		} catch (final Exception ex) {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		}
	}

	public static QueryResult executeQuery(final Connection connection, final String strQuery, final QueryKind queryKind) {
		// Always asks QueryResult to load the rows at once.
		return SqlHelper.executeStatement(connection, strQuery, queryKind, true);
	}

	public static QueryResult executeStatement(final Connection connection, String strQuery, final QueryKind queryKind, final boolean prefetchRows) {
		PreparedStatement statament = null;
		QueryResult queryResult = null;
		try {
			// The command is passed through StringUtils.cleanSql before it is prepared, and the
			// cleaned text is what runs and what appears in an error message.
			strQuery = StringUtils.cleanSql(strQuery);
			statament = connection.prepareStatement(strQuery);
			// A Query is checked only after the statement is prepared, so a rejected command still
			// goes through the catch block, which closes the statement. The open statement then
			// belongs to the returned QueryResult.
			if (queryKind == QueryKind.Query) {
				SqlHelper.validateSelectQuery(strQuery);
				statament.execute();
				queryResult = new QueryResult(statament);
				queryResult.load(prefetchRows);
			} else {
				// A NonQuery is executed and closed, and the method returns null. No SELECT check
				// is made, so semicolon-joined batches from appendBatchCommand can run here.
				statament.execute();
				statament.close();
				statament = null;
			}
		} catch (final Exception ex) {
			if (statament != null) {
				try {
					statament.close();
				} catch (final Exception e) {
				}
			}
			// Every failure, including a rejection by validateSelectQuery, is wrapped in an
			// ApplicationException with code 1 that carries the command text and the original
			// cause.
			throw new ApplicationException(1, "ERROR::SQL::Failed to execute command:\n" + strQuery + "\nCause::" + ex.toString(), ex);
		}
		return queryResult;
	}

	public static void validateSelectQuery(final String selectQuery) {
		final String command = StringUtils.cleanSql(selectQuery);
		// The cleaned command must start with "select", in any case.
		if (!command.toLowerCase().startsWith("select")) {
			throw new ApplicationException("validateQuery", 112001, "ERROR::SQL::You are allowed to execute 'Select' queries only. \nCommand:" + command);
		}

		final Pattern pattern = Pattern.compile(";", Pattern.CASE_INSENSITIVE);
		final Matcher m = pattern.matcher(command);
		final int end = 0;
		String strPart = "";
		// end stays 0, so each check looks at everything from the start of the command to the
		// current ';'. An even number of quotes before it means the ';' is outside a string
		// literal, and the command is rejected. In "select 'a;b'" one quote comes first, so it
		// passes. In "select 1; select 2" none do, so it fails.
		while (m.find()) {
			strPart = command.substring(end, m.start());
			if (StringUtils.countOccurrences(strPart, "'") % 2 == 0) {
				throw new ApplicationException("validateQuery", 112002, "ERROR::SQL::Query concatenation is not allowed.Execute one query at the time. \nCommand:" + command);
			}
		}
	}

	public static String escapeValue(final String strSuppliedValue) {
		// Every single quote is first removed from the value, so "O'Neil" becomes "ONeil" before
		// StringUtils.escapeQuotes is applied.
		return StringUtils.escapeQuotes(strSuppliedValue.replaceAll("'", ""));
	}

	public static String substituteParameters(String strQuery, final HashMap<String, String> mapParameters) {
		String strParameterName = null;
		String strEffectiveParameterName = "";
		String strTemp = "";
		Integer nThisParameterPosition = 0;
		Integer nNextParameterPosition = 0;
		Boolean blnAddTrailingQuote = false;
		// StringUtils.findPlaceholder returns the next placeholder token at or after a position,
		// or null when none is left. The map key is that token without its first and last
		// characters.
		strParameterName = StringUtils.findPlaceholder(strQuery, nNextParameterPosition);
		while (strParameterName != null) {
			nThisParameterPosition = strQuery.indexOf(strParameterName, nNextParameterPosition);
			strEffectiveParameterName = strParameterName.substring(1, strParameterName.length() - 1);
			// TODO check this part:Null value OK
			if (mapParameters.containsKey(strEffectiveParameterName)) {
				// Replace parameter with supplied value
				final String strParameterReplacement = mapParameters.get(strEffectiveParameterName);
				strTemp = strQuery.substring(0, nThisParameterPosition);
				// For a null value, a quote right before the token is removed, and a quote right
				// after it is skipped. An operator close before the token is then rewritten. In "x
				// = 'T'", where T is the token, the prefix "x = '" becomes "x = ", '=' sits two
				// characters from its end, which is below 3, and the result is "x  is null".
				if (strParameterReplacement == null) {
					blnAddTrailingQuote = false;
					if (strTemp.length() > 0 && strTemp.substring(strTemp.length() - 1).compareTo("'") == 0) {
						strTemp = StringUtils.removeLastChar(strTemp);
						if (strQuery.length() > nThisParameterPosition + strParameterName.length() && strQuery.substring(nThisParameterPosition + strParameterName.length(), nThisParameterPosition + strParameterName.length() + 1).compareTo("'") == 0) {
							blnAddTrailingQuote = true;
						}
					}

					// A "!=" within the last three characters becomes " is not", so "a != T" gives
					// "a is not null".
					if (strTemp.length() - strTemp.lastIndexOf("!=") < 4) {
						strTemp = strTemp.substring(0, strTemp.lastIndexOf("!=")) + " is not";
					}

					if (strTemp.length() - strTemp.lastIndexOf("=") < 3) {
						strTemp = strTemp.substring(0, strTemp.lastIndexOf("=")) + " is ";
					}

					strQuery = strTemp + "null" + strQuery.substring(nThisParameterPosition + strParameterName.length() + (blnAddTrailingQuote ? 1 : 0));
				} else {
					strQuery = strTemp + strParameterReplacement + strQuery.substring(nThisParameterPosition + strParameterName.length());
				}
				// The search restarts one character after the replaced position, so the new text
				// is scanned again for placeholders. A token with no map entry is skipped and left
				// in the query as it is.
				nNextParameterPosition = nThisParameterPosition + 1;
			} else {
				nNextParameterPosition = nThisParameterPosition + strParameterName.length() + 1;
			}
			strParameterName = StringUtils.findPlaceholder(strQuery, nNextParameterPosition);
		}
		return strQuery;
	}

	/**
	 * Collects commands into one string joined by ';', up to nMaxLength characters, and returns
	 * the new batch for the caller to pass back in on the next call. With a limit of 100, a
	 * pending 60-character batch and a 45-character command, 105 > 99, so the batch runs and the
	 * command starts a new one.
	 */
	public static String appendBatchCommand(final Connection connection, String strBatch, final String strCommand, final Integer nMaxLength) {
		if (strCommand != null && strCommand.length() != 0) {
			if (strBatch == null) {
				strBatch = "";
			}
			// Flush the pending batch when the new command would not fit
			if (strBatch.length() + strCommand.length() > nMaxLength - 1) {
				SqlHelper.executeQuery(connection, strBatch, QueryKind.NonQuery);
				strBatch = strCommand;
			} else if (strBatch != null && strBatch.compareTo("") != 0) {
				strBatch = strBatch + ";" + strCommand;
			} else {
				strBatch = strCommand;
			}
		} else if (strBatch != null && strBatch.compareTo("") != 0) {
			// An empty command executes what is left in the batch
			SqlHelper.executeQuery(connection, strBatch, QueryKind.NonQuery);
			strBatch = null;
		}
		return strBatch;
	}

	@SneakyThrows
	public static QueryResult loadCsvFromSource(final Connection connection, final String strSource, final String strUserName, final String strPassword, final String strSqlQuery, final String strDelimiter, final Boolean blnFirstRowIsHeaders, final Logger jwsoLog) {
		QueryResult result = null;
		String strResponseBody = "";

		if ((strSource == null) || (strSource.length() == 0)) {
			throw new ApplicationException("No URL was given for Process CSV based SQL Command");
		} else if (strSource.toUpperCase().indexOf("file://".toUpperCase()) == 0) {
			final String strFileName = strSource.substring("file://".length());
			jwsoLog.info("Processing File::" + strFileName);
			strResponseBody = FileTools.readString(strFileName);
		} else if (new URI(strSource).getScheme().compareToIgnoreCase("HTTP") == 0) {
			final URL url = new URL(strSource);
			final String host = url.getHost();
			Integer port = url.getPort();

			if (port == -1) {
				port = 80;
			}

			final SimpleHTTPClient client = new SimpleHTTPClient(host, port);
			if (strUserName != null) {
				client.setAuthentication(SimpleHTTPClient.AuthPolicy.BASIC, strUserName, strPassword, "");
			}

			jwsoLog.info("Processing URL::" + strSource);
			strResponseBody = client.fetchString(strSource);
		}

		// An empty body still gives one row holding one empty value, so a one-column table is
		// created and the query still runs.
		result = SqlHelper.loadDelimitedRows(connection, strResponseBody, strSqlQuery, strDelimiter, blnFirstRowIsHeaders, jwsoLog);
		return result;
	}

	public static QueryResult loadDelimitedRows(final Connection connection, String strResponseBody, final String strSqlQuery, final String strDelimiter, final Boolean blnFirstRowIsHeaders, final Logger jwsoLog) {
		QueryResult result = null;

		if (strResponseBody == null) {
			strResponseBody = "";
		}

		/*
		 * Take care of delimiter
		 */
		String delim = "";

		// Without a delimiter a fixed marker string is used, so a line is split only where that
		// exact marker appears.
		if ((strDelimiter == null) || (strDelimiter.length() == 0)) {
			delim = "@JILROY@";
		} else {
			delim = strDelimiter;
		}

		// This array list will hold all rows of the supplied responce
		final ArrayList<ArrayList<String>> rowsIn = new ArrayList<ArrayList<String>>();

		// for each row rowValues is used to store array of values
		ArrayList<String> rowValues = new ArrayList<String>();
		// Lines are split on '\n' only, so a '\r' from CRLF text stays at the end of the last
		// value of each line.
		final String[] strRowsValues = strResponseBody.split("\n");
		for (int nLine = 0; nLine < strRowsValues.length; nLine++) {
			// Pattern.quote makes the delimiter match literally. String.split drops trailing empty
			// values, so "a,b,," gives two values, and insertRows fills the missing columns with
			// null.
			final String[] tempValues = strRowsValues[nLine].split(Pattern.quote(delim));
			rowValues = new ArrayList<String>();
			for (int k = 0; k < tempValues.length; k++) {
				String strValue = tempValues[k];
				// One pair of surrounding double quotes is removed: "\"abc\"" becomes abc. A lone
				// '"' is kept because its length is 1.
				if (strValue.length() > 1 && strValue.indexOf('"') == 0 && strValue.lastIndexOf('"') == strValue.length() - 1) {
					strValue = strValue.substring(1, strValue.length() - 1);
				}
				rowValues.add(strValue);
			}
			rowsIn.add(rowValues);
		}
		if (rowsIn.size() > 0) {
			// The rows are always loaded into a new, generated table, all result rows are loaded,
			// and the table is dropped afterwards.
			final Boolean blnIsTempTablePreparedAndLoaded = false;
			final Boolean blnTempTableShouldBeDropped = true;
			final Boolean blnAllRowsShouldBeLoaded = true;
			result = SqlHelper.queryWithTempTableResult(connection, strSqlQuery, rowsIn, blnFirstRowIsHeaders, blnAllRowsShouldBeLoaded, null, blnTempTableShouldBeDropped, blnIsTempTablePreparedAndLoaded);
		}

		return result;
	}

	public static HashMap<String, Integer> getColumnTypes(final Connection connection, final String tableName) {
		// WHERE 1=0 returns no rows but still gives the result's column metadata, which
		// QueryResult reports through getColumnIndexes.
		final String strSELECT = "SELECT * FROM " + tableName + " WHERE 1=0";
		final QueryResult queryResult = SqlHelper.executeQuery(connection, strSELECT, QueryKind.Query);
		return queryResult.getColumnIndexes();
	}

	public static String addColumnSql(final String productName, final String tableName, final String columnDefinition) {
		String sql = "";
		// Only Derby and HSQL are supported. Any other product throws instead of returning SQL.
		// The definition then goes through adaptColumnTypes, so "c STRING " becomes "c
		// varchar(2000) ".
		if ((productName.compareToIgnoreCase("DERBY") == 0)||(productName.compareToIgnoreCase("HSQL") == 0)) {
			sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnDefinition;
		}
		if (sql.length() == 0) {
			throw new ApplicationException(1, "ERROR::SQL::Support in this database for 'Alter Add command' was not added.");
		}
		sql = SqlHelper.adaptColumnTypes(sql, productName);
		return sql;
	}

	public static String dropColumnSql(final String productName, final String tableName, final String columnName) {
		String sql = "";
		// Same product rule as addColumnSql; no type rewrite is needed here.
		if ((productName.compareToIgnoreCase("DERBY") == 0)||(productName.compareToIgnoreCase("HSQL") == 0)) {
			sql = "ALTER TABLE " + tableName + " DROP COLUMN " + columnName;
		}
		if (sql.length() == 0) {
			throw new ApplicationException(1, "ERROR::SQL::Support in this database for 'Alter DROP command' was not added.");
		}
		return sql;
	}

	public static String alterColumnSql(final String productName, final String tableName, final String columnName, final String type) {
		String dataType = "";
		String sql = "";
		// Only Derby is supported. A type of "String", in any case, maps to varchar(2000), and any
		// other type name maps to integer.
		if (productName.compareToIgnoreCase("DERBY") == 0) {
			dataType = "integer";
			if (type.compareToIgnoreCase("String") == 0) {
				dataType = "varchar(2000)";
			}
			sql = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " " + dataType;
			sql = SqlHelper.adaptColumnTypes(sql, productName);

		}
		if (sql.length() == 0) {
			throw new ApplicationException(1, "ERROR::SQL::Support in this database for 'Alter Add command' was not added.");
		}

		return sql;
	}

	public static HashMap<String, HashMap<String, String>> getTableMap(final Connection connection, final String strProductsTableName, final String strKeyFieldName, final String strFields, final String strFilter) {
		final HashMap<String, HashMap<String, String>> hmOut = new HashMap<String, HashMap<String, String>>();
		// strFilter is appended right after the table name, so it must be empty or start with a
		// space, as in " WHERE x=1".
		final QueryResult queryResult = SqlHelper.executeQuery(connection, "SELECT " + strFields + " FROM " + strProductsTableName + strFilter, QueryKind.Query);
		while (queryResult.next()) {
			final HashMap<String, String> record = queryResult.getRowAsMap();
			// Rows are keyed by the string value of strKeyFieldName. If two rows share a key, the
			// later one replaces the earlier.
			final String strKeyValue = queryResult.getString(strKeyFieldName);
			hmOut.put(strKeyValue, record);
		}
		return hmOut;
	}

	public static Integer countRows(final Connection connection, final String strTableName, final String strWhere) {
		Integer nCount = 0;
		// " WHERE " is always added, so strWhere must be a condition; "1=1" counts every row.
		final QueryResult queryResult = SqlHelper.executeQuery(connection, "SELECT COUNT(*) FROM " + strTableName + " WHERE " + strWhere, QueryKind.Query);
		if (queryResult.next()) {
			nCount = queryResult.getIntAt(1);
		}
		return nCount;
	}

	public static ArrayList<String> listNewTables(final Connection connection, final HashMap<String, Integer> mapTables) throws SQLException {

		final ArrayList<String> outList = new ArrayList<>();
		// Pull only the tables that our dba added and db metadata
		final DatabaseMetaData dbmd = connection.getMetaData();
		// All catalogs, schemas and types are listed. Only entries of type TABLE are kept, mapped
		// from name to schema. A name that appears in two schemas keeps the schema that was listed
		// last.
		final ResultSet rs = dbmd.getTables(null, null, null, null);
		final HashMap<String, String> mapTableNames = new HashMap<>();
		String strSchema;
		String strTableName;
		while (rs.next()) {
			strSchema = rs.getString("TABLE_SCHEM");
			strTableName = rs.getString("TABLE_NAME");
			if (rs.getString("TABLE_TYPE").compareToIgnoreCase("TABLE") == 0) {
				mapTableNames.put(strTableName, strSchema);
			}

		}
		rs.close();

		String strDbaSchema = null;
		for (String tableName : mapTableNames.keySet()) {
			// The schema holding tblUniqueCounter, matched in any case, is taken as the
			// application's own schema.
			if (tableName.compareToIgnoreCase("TBLUNIQUECOUNTER") == 0) {
				strDbaSchema = mapTableNames.get(tableName);
			}
		}

		for (String tableName : mapTableNames.keySet()) {
			// Keeps only tables in that schema, or tables with no schema when the counter table
			// was not found. A table is reported when its upper-cased name is not a key of
			// mapTables, so the keys there must be upper case.
			if (strDbaSchema == null ? mapTableNames.get(tableName) == null : strDbaSchema.equalsIgnoreCase(mapTableNames.get(tableName))) {
				if (mapTables.containsKey(tableName.toUpperCase()) == false) {
					outList.add(tableName);
				}
			}
		}
		return outList;
	}

	public static void copyTable(final Connection connection, final String strFromTable, final Connection destinationConnection, final String strToTable) throws SQLException {
		QueryResult queryResult = SqlHelper.executeQuery(connection, "SELECT * FROM " + strFromTable, QueryKind.Query);
		while (queryResult.next()) {
			// Each source row becomes one INSERT on the destination connection, listing every
			// source column by name. The destination table must have columns with the same names.
			String insertCommand = "INSERT INTO " + strToTable + "(";
			Integer nColumnCount = queryResult.getMetaData().getColumnCount();
			Integer nFieldsIterator = 1;
			while (nFieldsIterator <= nColumnCount) {
				final String strFieldValue = queryResult.getMetaData().getColumnName(nFieldsIterator);
				insertCommand += strFieldValue + ",";
				nFieldsIterator++;
			}
			insertCommand = StringUtils.removeLastChar(insertCommand) + ") VALUES (";
			nFieldsIterator = 1;
			while (nFieldsIterator <= nColumnCount) {
				final String strFieldValue = queryResult.getString(queryResult.getMetaData().getColumnName(nFieldsIterator));
				// Nulls and columns of type Integer are written without quotes. A null is added
				// through string concatenation and so appears as the word null. Other values are
				// quoted after StringUtils.escapeQuotes.
				if (strFieldValue == null || queryResult.getMetaData().getColumnTypeName(nFieldsIterator).compareToIgnoreCase("Integer") == 0) {
					insertCommand += strFieldValue + ",";
				} else {
					insertCommand += "'" + StringUtils.escapeQuotes(strFieldValue) + "'" + ",";
				}
				nFieldsIterator++;
			}
			insertCommand = StringUtils.removeLastChar(insertCommand) + ")";

			SqlHelper.executeQuery(destinationConnection, insertCommand, QueryKind.NonQuery);
		}
	}

	public static boolean columnExists(final Connection connection, final String strTableName, final String strColumn) throws SQLException {
		// the names as the database stores unquoted ones (HSQLDB: upper case)
		final DatabaseMetaData dbmd = connection.getMetaData();
		// Names are upper-cased when the database stores unquoted identifiers in upper case, so
		// that "tblX"/"colY" match the stored TBLX/COLY. Any matching metadata row counts as the
		// column existing.
		final boolean blnUpperCase = dbmd.storesUpperCaseIdentifiers();
		final ResultSet result = dbmd.getColumns(null, null, blnUpperCase ? strTableName.toUpperCase() : strTableName, blnUpperCase ? strColumn.toUpperCase() : strColumn);
		Boolean blnColumnExists = false;

		if (result.next()) {
			blnColumnExists = true;
		}

		return blnColumnExists;
	}

	public static Boolean tableExists(final Connection connection, final String tableName) {
		Boolean blnTableExists = false;
		final String strSQLCommand = "SELECT count(*) FROM " + tableName;
		try {
			// SELECT count(*) always returns one row when it succeeds, so the answer is true
			// exactly when the query runs. Any error, including a missing table, gives false.
			if (SqlHelper.executeQuery(connection, strSQLCommand, QueryKind.Query).next()) {
				blnTableExists = true;
			}
		} catch (final Exception ex) {
			// TODO lose all errores
		}
		return blnTableExists;
	}

	public static Boolean rowExists(final Connection connection, final String tableName, final HashMap<String, String> conditions) {
		Boolean blnRowExists = false;
		String columnName = null;
		String conditionValue = "";
		String strWhere = "";
		Integer nCondition = 1;
		// Conditions are joined with AND and written as given, so string values must already carry
		// their quotes. The selected column is the last key in the map's iteration order.
		for (final String key : conditions.keySet()) {
			conditionValue = conditions.get(key);
			columnName = key;
			strWhere += key + " = " + conditionValue;
			if (nCondition < conditions.size()) {
				strWhere += " AND ";
				nCondition++;
			}
		}
		final String select = "SELECT " + columnName + " FROM " + tableName + " WHERE " + strWhere;
		if (SqlHelper.executeQuery(connection, select, QueryKind.Query).next()) {
			blnRowExists = true;
		}

		return blnRowExists;
	}

	/**
	 * Maps the words Less Than, Less Equal, Greater Than, Greater Equal and Equals, in any case,
	 * to SQL operators. Any other text, or null, is returned unchanged, so "<>" stays "<>".
	 */
	public static String toSqlOperator(final String strOptionalOperator) {
		String sqlOperator = strOptionalOperator;
		if (strOptionalOperator != null) {
			if (strOptionalOperator.compareToIgnoreCase("Less Than") == 0) {
				sqlOperator = "<";
			}
			if (strOptionalOperator.compareToIgnoreCase("Less Equal") == 0) {
				sqlOperator = "<=";
			}
			if (strOptionalOperator.compareToIgnoreCase("Greater Than") == 0) {
				sqlOperator = ">";
			}
			if (strOptionalOperator.compareToIgnoreCase("Greater Equal") == 0) {
				sqlOperator = ">=";
			}
			if (strOptionalOperator.compareToIgnoreCase("Equals") == 0) {
				sqlOperator = "=";
			}
		}
		return sqlOperator;
	}
}
