package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Behind the licence check, the SNMP agent polls the loopback interface's status on the local snmpd and the server writes its status row. */
public class SNMPDataCollectorAgentTest {

	static final String HASH_KEY = "9111:127.0.0.1/1161:1.3.6.1.2.1.2.2.1.7.#1.3.6.1.2.1.2.2.1.8.:1";

	@Test
	public void snmpAgentReportsLoopbackInterfaceUp() throws Exception {
		DataCollectorServer server = MonitoringServerSupport.server();
		MonitoringServerSupport.loadRows();
		SNMPDataCollectorAgent agent = new SNMPDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("SNMPAgent.xml"));
		MonitoringServerSupport.sendFullList(server, agent, "SNMP");
		agent.sendPendingRequests();
		Thread.sleep(500);
		agent.checkResponses();
		assertEquals(1, agent.validEntries.size());
		assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).contains("SNMP,9111,127.0.0.1/1161,localhost lo,UNKNOWN,UP,"));
		MonitoringServerSupport.processEvents(server, 2, agent.validEntries.get(0));
		assertEquals("UP", MonitoringServerSupport.status(HASH_KEY));
	}

	@Test
	public void changedCommunityReachesTheAgentsRequests() throws Exception {
		DataCollectorServer server = MonitoringServerSupport.server();
		MonitoringServerSupport.loadRows();
		SNMPDataCollectorAgent agent = new SNMPDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("SNMPAgent.xml"));
		MonitoringServerSupport.setObjectColumn(9111, "strCommunity", "nosuchcommunity");
		try {
			MonitoringServerSupport.sendFullList(server, agent, "SNMP");
		} finally {
			MonitoringServerSupport.setObjectColumn(9111, "strCommunity", "rjlocal");
		}
		// the next list holds the corrected community
		MonitoringServerSupport.sendFullList(server, agent, "SNMP");
		MonitoringServerSupport.poll(agent);
		assertEquals(1, agent.validEntries.size());
		assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).contains(",UP,"));
	}
}
