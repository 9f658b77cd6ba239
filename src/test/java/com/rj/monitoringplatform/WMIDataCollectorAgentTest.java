package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Behind the licence check, the WMI agent runs row 9701's query on 127.0.0.1 through the COM bridge (the jawin stand-in, stubs/jawin-data.xml) and the server writes the status row. */
public class WMIDataCollectorAgentTest {

	@Test
	public void wmiAgentQueriesLocalDisksUp() throws Exception {
		DataCollectorServer server = MonitoringServerSupport.server();
		MonitoringServerSupport.loadRows();
		WMIDataCollectorAgent agent = new WMIDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("WMIAgent.xml"));
		MonitoringServerSupport.sendFullList(server, agent, "WMI");
		MonitoringServerSupport.poll(agent);
		assertEquals(1, agent.validEntries.size());
		assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).contains("WMI,9701,127.0.0.1,local disks,UNKNOWN,Up,"));
		WMIMonitoredElement element = (WMIMonitoredElement)agent.monitoredObjects.get("127.0.0.1:LocalDisks");
		assertEquals("[[DeviceID, FreeSpace], [C:, 53687091200], [D:, 107374182400]]", element.currentRows.toString());
		MonitoringServerSupport.processEvents(server, 8, agent.validEntries.get(0));
		assertEquals("Up", MonitoringServerSupport.status("127.0.0.1:LocalDisks"));
	}
}
