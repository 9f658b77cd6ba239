package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.repository.common.database.TestDatabase;
import com.rj.rawsocket.Ping;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.Test;

/** The monitoring coordinator refuses to start without a licence; behind it, the ICMP agent's polling. */
public class DataCollectorServerTest {

	@Test
	public void refusesWithoutLicence() throws Exception {
		File dir = Files.createTempDirectory("monitoring").toFile();
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		String xml = new String(Files.readAllBytes(new File("conf/monitoring/DataCollectorServer.xml").toPath()))
				.replace("jdbc:hsqldb:hsql://127.0.0.1:9001/suite", TestDatabase.url())
				.replace("<BindPort>9520</BindPort>", "<BindPort>" + port + "</BindPort>")
				.replace("target/monitoring/", dir.getPath() + "/");
		File config = new File(dir, "DataCollectorServer.xml");
		FileOutputStream out = new FileOutputStream(config);
		out.write(xml.getBytes());
		out.close();
		try {
			new DataCollectorServer().initialize(config.getPath());
			fail("started without a licence");
		} catch (Exception e) {
			assertTrue(e.toString(), e.getMessage().contains("Invalid License file"));
		}
	}

	@Test
	public void icmpAgentReportsLoopbackUp() throws Exception {
		ICMPDataCollectorAgent agent = new ICMPDataCollectorAgent();
		agent.logger = Logger.getLogger("montest");
		agent.sendOnlyChanges = true;
		agent.ping = new Ping(1, 1);
		// objectId, name, timeout, retries, threshold, failure limit, cycle limit, host, max retries, status, note, last status, interval
		agent.addMonitoredObject("901###loopback###3###3###0###1###1###127.0.0.1###3###DOWN###127.0.0.1###0###1", true);
		MonitoringElement element = agent.monitoredObjects.get("127.0.0.1");
		element.state = "PendingReply";
		element.startTime = System.currentTimeMillis();
		agent.pendingReply.add(element);
		agent.activeRequests = 1;
		agent.sendRequest(element);
		Thread.sleep(200);
		agent.sendMonitoredList();
		assertEquals("Idle", element.state);
		assertEquals(0, agent.pendingReply.size());
		assertEquals(1, agent.validEntries.size());
		assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).contains("ICMP,901,127.0.0.1,loopback,DOWN,UP,"));
	}
}
