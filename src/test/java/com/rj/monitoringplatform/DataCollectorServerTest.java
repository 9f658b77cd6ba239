package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rj.common.web.LocalServlet;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** The monitoring coordinator refuses to start without a licence; behind it, the ICMP agent polls the server's list and the server writes the status row, an Add delta file's elements reach the agent, and status posts carry the configured user. */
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
		agent.checkResponses();
		assertEquals(1, agent.validEntries.size());
		assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).contains("ICMP,9001,127.0.0.1,localhost,UNKNOWN,UP,"));
		MonitoringServerSupport.processEvents(server, 1, agent.validEntries.get(0));
		assertEquals("UP", MonitoringServerSupport.status("9001"));
	}

	@Test
	public void deltaFilesReachTheAgentOnce() throws Exception {
		File root = Files.createTempDirectory("root").toFile();
		File dir = new File(root, "conf/monitoringupdate");
		dir.mkdirs();
		String header = "nObjectId,strIpAddr,strName,nMonitoringFrequencySec,nStart,nStop,nTimeoutMsec,nRetries\n";
		Files.write(new File(dir, "Add.1").toPath(), (header + "9002,127.0.0.2,loopback2,30,-1,-1,2000,2\n9003,127.0.0.3,loopback3,30,-1,-1,2000,2\n").getBytes());
		// agent 11's file is left for agent 11
		Files.write(new File(dir, "Add.11").toPath(), (header + "9011,127.0.0.11,loopback11,30,-1,-1,2000,2\n").getBytes());
		DataCollectorServer server = MonitoringServerSupport.server(MonitoringServerSupport.copy(MonitoringServerSupport.config(), "<RootDir>./</RootDir>", "<RootDir>" + root + "</RootDir>"));
		MonitoringServerSupport.loadRows();
		ICMPDataCollectorAgent agent = new ICMPDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("ICMPAgent.xml"));
		MonitoringServerSupport.sendFullList(server, agent, "ICMP");
		delta(server, agent);
		assertTrue(agent.monitoredObjects.keySet().toString(), agent.monitoredObjects.keySet().containsAll(List.of("127.0.0.1", "127.0.0.2", "127.0.0.3")));
		assertEquals("1", MonitoringServerSupport.waitFor("SELECT COUNT(*) FROM tblMonitoringStatus WHERE strHashKey = '9003'", "1"));
		// Update: a new name and a new address reach the agent and the status row
		Files.write(new File(dir, "Update.1").toPath(), (header + "9002,127.0.0.2,lab2,60,-1,-1,2000,2\n9003,127.0.0.5,loopback5,30,-1,-1,2000,2\n").getBytes());
		delta(server, agent);
		assertEquals("lab2", agent.monitoredObjects.get("127.0.0.2").name);
		assertTrue(agent.monitoredObjects.keySet().toString(), agent.monitoredObjects.containsKey("127.0.0.5"));
		assertEquals("127.0.0.5", MonitoringServerSupport.waitFor("SELECT strIpAddr FROM tblMonitoringStatus WHERE strHashKey = '9003'", "127.0.0.5"));
		// Delete: the next deleted list takes both from the agent, and their status rows go
		Files.write(new File(dir, "Delete.1").toPath(), (header + "9002,127.0.0.2,lab2,60,-1,-1,2000,2\n9003,127.0.0.5,loopback5,30,-1,-1,2000,2\n").getBytes());
		delta(server, agent);
		delta(server, agent);
		assertFalse(agent.monitoredObjects.keySet().toString(), agent.monitoredObjects.containsKey("127.0.0.2") || agent.monitoredObjects.containsKey("127.0.0.5"));
		assertEquals("0", MonitoringServerSupport.waitFor("SELECT COUNT(*) FROM tblMonitoringStatus WHERE nObjectId IN (9002, 9003)", "0"));
		assertEquals(List.of("Add.1.old", "Add.11", "Delete.1.old", "Update.1.old"), List.of(dir.list()).stream().sorted().toList());
	}

	@Test
	public void csvFilterCommandLoadsTheFileIntoATable() throws Exception {
		DataCollectorServer server = MonitoringServerSupport.server();
		File dir = Files.createTempDirectory("csv").toFile();
		File csv = new File(dir, "hosts.csv");
		Files.write(csv.toPath(), "strName,Host Name\nhost1,lab\n".getBytes());
		File filter = new File(dir, "filter.sql");
		Files.write(filter.toPath(), ("$LoadCsvToDatabase:" + csv + ",tblCsvFilterTest,Comma,1;").getBytes());
		server.agentsById.get(1).sqlFilteringFile = filter.getPath();
		server.getMonitoredList(1, "FULL", "ICMP");
		// a header that is not a plain name gets a numbered column, as a blank one does
		assertEquals("lab", MonitoringServerSupport.waitFor("SELECT F2 FROM tblCsvFilterTest WHERE strName = 'host1'", "lab"));
	}

	/** The agent's minute request: the delta list, then the deleted list, each handed to the agent. */
	private static void delta(DataCollectorServer server, ICMPDataCollectorAgent agent) throws Exception {
		agent.onMessage(null, "<Root><strCommand>getMonitoredList</strCommand><strData><![CDATA[" + server.getMonitoredList(1, "DELTA", "ICMP") + "]]></strData></Root>");
		agent.onMessage(null, "<Root><strCommand>getDeletedMonitoredList</strCommand><strData><![CDATA[" + server.agentsById.get(1).flushItems(server.databaseConnection) + "]]></strData></Root>");
	}

	@Test
	public void statusPostsCarryTheConfiguredUser() throws Exception {
		LocalServlet servlet = new LocalServlet();
		DataCollectorServer server = MonitoringServerSupport.server(MonitoringServerSupport.copy(MonitoringServerSupport.config(),
				"<IsUpdateChangeStatusInDb>0<", "<IsUpdateChangeStatusInDb>1<", "http://127.0.0.1:8080", "http://127.0.0.1:" + servlet.server.getAddress().getPort()));
		MonitoringServerSupport.loadRows();
		server.getMonitoredList(1, "FULL", "ICMP");
		for (int i = 0; i < 50 && servlet.requests.isEmpty(); i++) {
			Thread.sleep(100);
		}
		servlet.stop();
		assertEquals(1, servlet.requests.size());
		assertTrue(servlet.requests.get(0), servlet.requests.get(0).startsWith("/jilroy/CommonServerSideUtilities <Credentials><User>admin</User><Password>ISMvKXpXpadDiUoOSoAfww==</Password><Root>"));
	}
}
