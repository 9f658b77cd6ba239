package com.repository.common.database;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;

import org.hsqldb.server.Server;

/**
 * The suite's database for the tests: an HSQLDB server in this JVM on a free 127.0.0.1 port (SQL
 * Server syntax, in memory), a copy of conf/database.xml pointing at it, and the schema and rows
 * of conf/ loaded with CreateTables and ExecuteCommandsMain, as the README does.
 */
public class TestDatabase
	{
	public static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";
	private static String url;
	private static String config;
	private static Connection connection;

	public static synchronized String url() throws Exception
		{
		if (url == null)
			{
			ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			int port = socket.getLocalPort();
			socket.close();
			Server server = new Server();
			server.setAddress("127.0.0.1");
			server.setPort(port);
			server.setDatabaseName(0, "suite");
			server.setDatabasePath(0, "mem:suite;sql.syntax_mss=true");
			server.setSilent(true);
			server.setLogWriter(null);
			server.start();
			url = "jdbc:hsqldb:hsql://127.0.0.1:" + port + "/suite";
			config = writeConfig(File.createTempFile("database", ".xml"), new File("conf/tables").getAbsolutePath());
			CreateTables.main(new String[] { config, "BOTH" });
			ExecuteCommandsMain.main(new String[] { config, "conf/sql/rows.sql" });
			}
		return url;
		}

	/** conf/database.xml with the test server's URL and the given TablesPath. */
	public static String writeConfig(File file, String tablesPath) throws Exception
		{
		String xml = new String(java.nio.file.Files.readAllBytes(new File("conf/database.xml").toPath()))
				.replace("jdbc:hsqldb:hsql://127.0.0.1:9001/suite", url)
				.replace("conf/tables", tablesPath);
		FileOutputStream out = new FileOutputStream(file);
		out.write(xml.getBytes());
		out.close();
		return file.getPath();
		}

	public static synchronized String config() throws Exception
		{
		url();
		return config;
		}

	public static synchronized Connection connect() throws Exception
		{
		if (connection == null)
			{
			connection = SqlHelper.openConnection(DRIVER, url(), "SA", "");
			}
		return connection;
		}

	public static QueryResult query(String sql) throws Exception
		{
		return SqlHelper.executeQuery(connect(), sql, SqlHelper.QueryKind.Query);
		}

	/** The first column of the query's first row, or null when it has none. */
	public static String value(String sql) throws Exception
		{
		QueryResult result = query(sql);
		return result.next() ? result.getStringAt(1) : null;
		}

	public static void execute(String sql) throws Exception
		{
		SqlHelper.executeQuery(connect(), sql, SqlHelper.QueryKind.NonQuery);
		}
	}
