package com.rj.monitoringplatform;

import com.repository.common.database.ExecuteCommandsMain;
import com.repository.common.database.QueryResult;
import com.repository.common.database.TestDatabase;
import com.rj.serveragent.DaemonTestSupport;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.PreparedStatement;

/**
 * The monitoring tests' coordinator: conf/monitoring/DataCollectorServer.xml on the test database and
 * a free port. server() starts it as the program does; the start stops at the licence check, and the
 * test goes on behind it: the rest of configure() and the event handling behind onMessage's check.
 */
public class MonitoringServerSupport {

	/** A copy of the file pointing at the test database, writing to a temporary folder, with the given (old, new) replacements. */
	public static String copy(String path, String... replacements) throws Exception {
		File dir = Files.createTempDirectory("monitoring").toFile();
		String text = new String(Files.readAllBytes(new File(path).toPath()))
				.replace("jdbc:hsqldb:hsql://127.0.0.1:9001/suite", TestDatabase.url())
				.replace("target/monitoring/", dir.getPath() + "/");
		for (int i = 0; i < replacements.length; i += 2) {
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		File file = new File(dir, new File(path).getName());
		Files.write(file.toPath(), text.getBytes());
		return file.getPath();
	}

	/** A copy of the shipped server config pointing at the test database, a free port and a temporary folder. */
	public static String config() throws Exception {
		return copy("conf/monitoring/DataCollectorServer.xml", "<BindPort>9520</BindPort>", "<BindPort>" + DaemonTestSupport.freeBindPort() + "</BindPort>");
	}

	/** A copy of the agent config conf/monitoring/NAME writing its files to a temporary folder. */
	public static String agentConfig(String name) throws Exception {
		return copy("conf/monitoring/" + name);
	}

	private static boolean rowsLoaded;

	/** The monitored objects of conf/monitoring/rows.sql, loaded once as the README does. */
	public static synchronized void loadRows() throws Exception {
		if (!rowsLoaded) {
			ExecuteCommandsMain.main(new String[] { TestDatabase.config(), "conf/monitoring/rows.sql" });
			rowsLoaded = true;
		}
	}

	/** Sets one column of a tblObject row. */
	public static void setObjectColumn(int objectId, String column, Object value) throws Exception {
		PreparedStatement statement = TestDatabase.connect().prepareStatement("UPDATE tblObject SET " + column + " = ? WHERE nObjectId = ?");
		statement.setObject(1, value);
		statement.setInt(2, objectId);
		statement.executeUpdate();
		statement.close();
	}

	/** The agent's list as the server answers its "getMonitoredList FULL", handed to the agent as its onMessage does. */
	public static void sendFullList(DataCollectorServer server, MonitoringAgent agent, String type) throws Exception {
		String list = server.getMonitoredList(agent.childId, "FULL", type);
		agent.onMessage(null, "<Root><strCommand>getMonitoredList</strCommand><strData><![CDATA[" + list + "]]></strData></Root>");
	}

	/** One pass of the agent's loop: the due elements go to the worker threads, their results come back as events. */
	static void poll(MonitoringAgent agent) throws Exception {
		agent.sendPendingRequests();
		for (int i = 0; i < 50 && agent.monitoredObjects.values().stream().anyMatch(e -> e.state.equals("WaitReply")); i++) {
			Thread.sleep(100);
			agent.checkResponses();
		}
	}

	/** tblMonitoringStatus.strStatus of the element's hash key, once the SQL worker threads have written it (null if never). */
	public static String status(String hashKey) throws Exception {
		for (int i = 0; i < 50; i++) {
			QueryResult result = TestDatabase.query("SELECT strStatus FROM tblMonitoringStatus WHERE strHashKey = '" + hashKey + "'");
			if (result.next() && !"UNKNOWN".equals(result.getString("strStatus"))) {
				return result.getString("strStatus");
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** The query's value once the SQL worker threads give the expected one, else the last value read. */
	public static String waitFor(String query, String expected) throws Exception {
		String value = null;
		for (int i = 0; i < 50 && !expected.equals(value = TestDatabase.value(query)); i++) {
			Thread.sleep(100);
		}
		return value;
	}

	/** The coordinator configured behind the licence check, with no licensed row limit. */
	public static DataCollectorServer server() throws Exception {
		return server(config());
	}

	/** The coordinator of the given config (a changed copy of config()) configured behind the licence check. */
	public static DataCollectorServer server(String config) throws Exception {
		DataCollectorServer server = new DataCollectorServer();
		try {
			server.initialize(config);
		} catch (Exception e) {
			if (!String.valueOf(e.getMessage()).contains("Invalid License file")) {
				throw e;
			}
		}
		server.configureMonitoring(server.config.findElements("DataBase").get(0).toDocument(server.config),
				server.config.getValue("DiscoveryConfigFileLocation"));
		server.licenseCounter = -1;
		return server;
	}

	/** The agent's events as onMessage hands them on behind its licence check ("processEvents"). */
	public static void processEvents(DataCollectorServer server, int agentId, String events) throws Exception {
		Method method = DataCollectorServer.class.getDeclaredMethod("processEvents", MonitoringConfig.class, String.class);
		method.setAccessible(true);
		method.invoke(server, server.agentsById.get(agentId), events);
	}
}
