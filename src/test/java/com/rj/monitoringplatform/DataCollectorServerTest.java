package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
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
		agent.sendMonitoredList();
		assertEquals(1, agent.validEntries.size());
		assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).contains("ICMP,9001,127.0.0.1,localhost,UNKNOWN,UP,"));
		MonitoringServerSupport.processEvents(server, 1, agent.validEntries.get(0));
		assertEquals("UP", MonitoringServerSupport.status("9001"));
	}

	@Test
	public void deltaAddFileElementsReachTheAgent() throws Exception {
		File root = Files.createTempDirectory("root").toFile();
		File add = new File(root, "conf/monitoringupdate/Add.1");
		add.getParentFile().mkdirs();
		Files.write(add.toPath(), "nObjectId,strIpAddr,strName,nMonitoringFrequencySec,nStart,nStop,nTimeoutMsec,nRetries\n9002,127.0.0.2,loopback2,30,-1,-1,2000,2\n9003,127.0.0.3,loopback3,30,-1,-1,2000,2\n".getBytes());
		DataCollectorServer server = MonitoringServerSupport.server(MonitoringServerSupport.copy(MonitoringServerSupport.config(), "<RootDir>./</RootDir>", "<RootDir>" + root + "</RootDir>"));
		MonitoringServerSupport.loadRows();
		ICMPDataCollectorAgent agent = new ICMPDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("ICMPAgent.xml"));
		MonitoringServerSupport.sendFullList(server, agent, "ICMP");
		String delta = server.getMonitoredList(1, "DELTA", "ICMP");
		agent.onMessage(null, "<Root><strCommand>getMonitoredList</strCommand><strData><![CDATA[" + delta + "]]></strData></Root>");
		assertTrue(agent.monitoredObjects.keySet().toString(), agent.monitoredObjects.keySet().containsAll(List.of("127.0.0.1", "127.0.0.2", "127.0.0.3")));
		assertTrue(new File(root, "conf/monitoringupdate/Add.1.old").exists());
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
