package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The monitoring coordinator refuses to start without a licence; behind it, the ICMP agent polls the server's list and the server writes the status row. */
public class DataCollectorServerTest {

	@Test
	public void refusesWithoutLicence() throws Exception {
		try {
			new DataCollectorServer().initialize(MonitoringServerSupport.config());
			fail("started without a licence");
		} catch (Exception e) {
			assertTrue(e.toString(), e.getMessage().contains("Invalid License file"));
		}
	}

	@Test
	public void icmpAgentReportsLoopbackUp() throws Exception {
		DataCollectorServer server = MonitoringServerSupport.server();
		MonitoringServerSupport.loadRows();
		ICMPDataCollectorAgent agent = new ICMPDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("ICMPAgent.xml"));
		MonitoringServerSupport.sendFullList(server, agent, "ICMP");
		agent.sendPendingRequests();
		Thread.sleep(300);
		agent.sendMonitoredList();
		assertEquals(1, agent.validEntries.size());
		assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).contains("ICMP,9001,127.0.0.1,localhost,UNKNOWN,UP,"));
		MonitoringServerSupport.processEvents(server, 1, agent.validEntries.get(0));
		assertEquals("UP", MonitoringServerSupport.status("9001"));
	}
}
