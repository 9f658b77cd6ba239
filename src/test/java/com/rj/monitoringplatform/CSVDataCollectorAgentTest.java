package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

import com.repository.common.database.TestDatabase;

/** Behind the licence check, the CSV agent loads object 9401's CSV file into embedded Derby, runs its query and the server writes its status row. */
public class CSVDataCollectorAgentTest {

	/** Derby's CSVDB and derby.log go to a temporary folder instead of the working folder. */
	@BeforeClass
	public static void derbyHome() throws Exception {
		System.setProperty("derby.system.home", Files.createTempDirectory("derby").toString());
	}

	/** The server with conf/monitoring/rows.sql loaded; row 9401 reads a CSV file the test writes
	 * and is due again one second after a poll. */
	static DataCollectorServer server(File csv) throws Exception {
		DataCollectorServer server = MonitoringServerSupport.server();
		MonitoringServerSupport.loadRows();
		PreparedStatement statement = TestDatabase.connect().prepareStatement("UPDATE tblObject SET strDescription = ?, nMonitoringFrequencySec = 0 WHERE nObjectId = 9401");
		statement.setString(1, "file://" + csv.getAbsolutePath());
		statement.executeUpdate();
		statement.close();
		return server;
	}

	@Test
	public void csvQueryReportsUp() throws Exception {
		File csv = File.createTempFile("interfaces", ".csv");
		Files.write(csv.toPath(), "ifName,ifOperStatus\neth0,up\n".getBytes());
		DataCollectorServer server = server(csv);
		CSVDataCollectorAgent agent = new CSVDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("CSVAgent.xml"));
		MonitoringServerSupport.sendFullList(server, agent, "CSV");
		MonitoringServerSupport.poll(agent);
		assertEquals(1, agent.validEntries.size());
		assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).contains("CSV,9401,127.0.0.1,interface states,UNKNOWN,Up,"));
		MonitoringServerSupport.processEvents(server, 5, agent.validEntries.get(0));
		assertEquals("Up", MonitoringServerSupport.status("127.0.0.1:file://" + csv.getAbsolutePath() + ":InterfaceStates"));
	}

	@Test
	public void changedRowReportsChangedField() throws Exception {
		File csv = File.createTempFile("interfaces", ".csv");
		Files.write(csv.toPath(), "ifName,ifOperStatus\neth0,up\neth1,up\n".getBytes());
		DataCollectorServer server = server(csv);
		CSVDataCollectorAgent agent = new CSVDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("CSVAgent.xml"));
		MonitoringServerSupport.sendFullList(server, agent, "CSV");
		MonitoringServerSupport.poll(agent);
		Files.write(csv.toPath(), "ifName,ifOperStatus\neth0,up\neth1,down\n".getBytes());
		Thread.sleep(1100);
		MonitoringServerSupport.poll(agent);
		assertEquals(2, agent.validEntries.size());
		String event = agent.validEntries.get(1);
		assertTrue(event, event.contains("CSV,9401,127.0.0.1,interface states,Up,Changed,"));
		assertTrue(event, event.endsWith("<Line></Line><Line><Field>\t<Name>IFOPERSTATUS</Name>\t<Value><![CDATA[down]CLOSECDATA2]></Value>\t<PreviousValue><![CDATA[up]CLOSECDATA2]></PreviousValue></Field></Line>]]></Data></Event>\n"));
	}
}
