package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.sql.PreparedStatement;

import org.junit.Test;

import com.repository.common.database.QueryResult;
import com.repository.common.database.TestDatabase;

/** Behind the licence check, the SQL agent runs object 9301's query on the suite's own database and the server writes its status row. */
public class SQLDataCollectorAgentTest {

	static final String HASH_KEY = "127.0.0.1:org.hsqldb.jdbc.JDBCDriver:jdbc:hsqldb:hsql://@IP_ADDR@:@PORT@/suite:SA:ObjectCount";

	/** The server with conf/monitoring/rows.sql loaded; row 9301's port (9001 as shipped) is the test database's,
	 * and it is due again one second after a poll. */
	static DataCollectorServer server() throws Exception {
		DataCollectorServer server = MonitoringServerSupport.server();
		MonitoringServerSupport.loadRows();
		PreparedStatement statement = TestDatabase.connect().prepareStatement("UPDATE tblObject SET nSnmpGetPortId = ?, nMonitoringFrequencySec = 0 WHERE nObjectId = 9301");
		statement.setInt(1, URI.create(TestDatabase.url().substring("jdbc:hsqldb:".length())).getPort());
		statement.executeUpdate();
		statement.close();
		return server;
	}

	@Test
	public void queryOnSuiteDatabaseReportsUp() throws Exception {
		DataCollectorServer server = server();
		SQLDataCollectorAgent agent = new SQLDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("SQLAgent.xml"));
		MonitoringServerSupport.sendFullList(server, agent, "SQL");
		MonitoringServerSupport.poll(agent);
		assertEquals(0, (int) agent.activeRequests);
		assertEquals(1, agent.validEntries.size());
		assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).contains("SQL,9301,127.0.0.1,suite database,UNKNOWN,Up,"));
		MonitoringServerSupport.processEvents(server, 4, agent.validEntries.get(0));
		assertEquals("Up", MonitoringServerSupport.status(HASH_KEY));
	}

	@Test
	public void failingQueryReportsDown() throws Exception {
		DataCollectorServer server = server();
		MonitoringServerSupport.setObjectColumn(9301, "strGroupingLevel1", "SELECT COUNT(*) FROM tblNoSuchTable");
		try {
			SQLDataCollectorAgent agent = new SQLDataCollectorAgent();
			agent.initialize(MonitoringServerSupport.agentConfig("SQLAgent.xml"));
			MonitoringServerSupport.sendFullList(server, agent, "SQL");
			MonitoringServerSupport.poll(agent);
			assertEquals(1, agent.validEntries.size());
			// the status before is the one stored by an earlier poll, if any
			assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).matches("(?s).*SQL,9301,127\\.0\\.0\\.1,suite database,\\w+,Down,.*"));
		} finally {
			MonitoringServerSupport.setObjectColumn(9301, "strGroupingLevel1", "SELECT COUNT(*) FROM tblObject");
		}
	}

	@Test
	public void changedResultReportsChangedFields() throws Exception {
		DataCollectorServer server = server();
		SQLDataCollectorAgent agent = new SQLDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("SQLAgent.xml"));
		MonitoringServerSupport.sendFullList(server, agent, "SQL");
		MonitoringServerSupport.poll(agent);
		QueryResult before = TestDatabase.query("SELECT COUNT(*) FROM tblObject");
		before.next();
		int count = before.getIntAt(1);
		TestDatabase.execute("INSERT INTO tblObject (nObjectId, strMonitoringMethod) VALUES (9399, 'None')");
		try {
			Thread.sleep(1100);
			MonitoringServerSupport.poll(agent);
		} finally {
			TestDatabase.execute("DELETE FROM tblObject WHERE nObjectId = 9399");
		}
		String event = agent.validEntries.get(agent.validEntries.size() - 1);
		assertTrue(event, event.contains("SQL,9301,127.0.0.1,suite database,Up,Changed,"));
		assertTrue(event, event.contains("<Value><![CDATA[" + (count + 1) + "]"));
		assertTrue(event, event.contains("<PreviousValue><![CDATA[" + count + "]"));
	}
}
