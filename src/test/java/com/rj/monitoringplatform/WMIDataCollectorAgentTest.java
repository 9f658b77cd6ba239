package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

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

	@Test
	public void changedDiskReportsChangedField() throws Exception {
		DataCollectorServer server = MonitoringServerSupport.server();
		MonitoringServerSupport.loadRows();
		TestDatabase.execute("UPDATE tblObject SET nMonitoringFrequencySec = 0 WHERE nObjectId = 9701");
		WMIDataCollectorAgent agent = new WMIDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("WMIAgent.xml"));
		MonitoringServerSupport.sendFullList(server, agent, "WMI");
		MonitoringServerSupport.poll(agent);
		// the stand-in's answers with drive D: filling up
		File data = File.createTempFile("jawin-data", ".xml");
		Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get("stubs/jawin-data.xml"))).replace("FreeSpace=\"107374182400\"", "FreeSpace=\"1024\"").getBytes());
		System.setProperty("jawin.data", data.getPath());
		try {
			Thread.sleep(1100);
			MonitoringServerSupport.poll(agent);
		} finally {
			System.clearProperty("jawin.data");
		}
		String event = agent.validEntries.get(agent.validEntries.size() - 1);
		assertTrue(event, event.contains("WMI,9701,127.0.0.1,local disks,Up,Changed,"));
		assertTrue(event, event.contains("<Name>FreeSpace</Name>\t<Value><![CDATA[1024]"));
		assertTrue(event, event.contains("<PreviousValue><![CDATA[107374182400]"));
	}
}
