package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.TestDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Behind the licence check, the DiscoveryField agent re-evaluates the SnmpSysName rule's strSysName field on the snmpd of 127.0.0.1:1161 and the server writes the status row. */
public class DiscoveryFieldDataCollectorAgentTest {
	static final String KEY = "9601:127.0.0.1:SnmpSysName:strSysName:localsnmp";

	@Test
	public void sysNameFieldReportsUp() throws Exception {
		DataCollectorServer server = MonitoringServerSupport.server();
		MonitoringServerSupport.loadRows();
		// the shipped filter with the test database in place of the suite's
		File filter = File.createTempFile("DiscoveryField", ".sql");
		Files.write(filter.toPath(), new String(Files.readAllBytes(new File("conf/monitoring/filters/DiscoveryField.sql").toPath()))
				.replace("jdbc:hsqldb:hsql://127.0.0.1:9001/suite", TestDatabase.url()).getBytes());
		server.agentsById.get(7).sqlFilteringFile = filter.getPath();
		DiscoveryFieldDataCollectorAgent agent = new DiscoveryFieldDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("DiscoveryFieldAgent.xml"));
		MonitoringServerSupport.sendFullList(server, agent, "DiscoveryField");
		MonitoringServerSupport.poll(agent);
		assertEquals(1, agent.validEntries.size());
		assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).contains("DiscoveryField,9601,null,127.0.0.1,UNKNOWN,Up,"));
		MonitoringServerSupport.processEvents(server, 7, agent.validEntries.get(0));
		assertEquals("Up", MonitoringServerSupport.status(KEY));
	}
}
