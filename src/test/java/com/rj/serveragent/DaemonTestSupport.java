package com.rj.serveragent;

import com.repository.common.database.CreateTables;
import com.repository.common.database.SqlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.sql.Connection;

/**
 * Config files and an in-memory database (the tables of conf/tables) for the daemon tests.
 */
public class DaemonTestSupport {
	public static final String DB_URL = "jdbc:hsqldb:mem:daemonstest";

	/** Writes an AgentBase config with a console logger, the test database and the given elements. */
	public static String writeConfig(File dir, String processName, String elements) throws IOException {
		String xml = "<Config><IniFile>conf/daemons/daemons.ini</IniFile>"
				+ "<LoggerName>daemontest.log</LoggerName><Verbose>INFO</Verbose>"
				+ "<daemontest.log><Log><LogEntry><name>daemontest.log</name><logging_level>INFO</logging_level>"
				+ "<HandlerEntry><name>Handler1</name></HandlerEntry></LogEntry>"
				+ "<Handler1><type>Handler</type></Handler1></Log></daemontest.log>"
				+ "<RootDir>" + dir + "</RootDir><ChildId>1</ChildId><ProcessName>" + processName + "</ProcessName>"
				+ "<SelectTimeoutMs>50</SelectTimeoutMs>"
				+ "<ChildKeepAliveFile>" + new File(dir, processName + ".alive") + "</ChildKeepAliveFile>"
				+ "<DataBase><strDriverName>org.hsqldb.jdbc.JDBCDriver</strDriverName><strDriverManager>" + DB_URL
				+ "</strDriverManager><strDriverUser>SA</strDriverUser></DataBase>"
				+ elements + "</Config>";
		File file = new File(dir, processName + ".xml");
		FileOutputStream out = new FileOutputStream(file);
		out.write(xml.getBytes());
		out.close();
		return file.getPath();
	}

	/** A connection to the test database; the tables of conf/tables are created on first use. */
	public static Connection database() {
		Connection connection = SqlHelper.openConnection("org.hsqldb.jdbc.JDBCDriver", DB_URL, "SA", "");
		if (!SqlHelper.tableExists(connection, "tblJobs")) {
			for (File tables : new File("conf/tables").listFiles()) {
				CreateTables.createTables(connection, DB_URL, tables);
			}
		}
		return connection;
	}

	public static int freeUdpPort() throws IOException {
		DatagramSocket socket = new DatagramSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** A free BindPort: AgentBase binds it for TCP and for UDP, so the port must be free for both. */
	public static int freeBindPort() throws IOException {
		while (true) {
			try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(tcp.getLocalPort())) {
				return udp.getLocalPort();
			} catch (BindException e) {
				// the UDP port of that number is taken: another pick
			}
		}
	}

	/** Appends one record as LoggingDaemon writes it: the length line, then the text. */
	public static void appendLogRecord(File logFile, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(logFile, true);
		out.write((text.length() + "\n" + text).getBytes());
		out.close();
	}
}
