package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.TestDatabase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.junit.Test;

/** Behind the licence check, the HTTP agent reads row 9501's page (here served on 127.0.0.1 with Basic auth), picks the value with its pattern, and the server writes the status row. */
public class HTTPDataCollectorAgentTest {

	@Test
	public void httpAgentReadsLocalPageUp() throws Exception {
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/version", exchange -> {
			boolean authorized = ("Basic " + Base64.getEncoder().encodeToString("monitor:secret".getBytes()))
					.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = "<html><body>Version 2.5 running</body></html>".getBytes();
			exchange.sendResponseHeaders(authorized ? 200 : 401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		try {
			DataCollectorServer server = MonitoringServerSupport.server();
			MonitoringServerSupport.loadRows();
			String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/version";
			PreparedStatement update = TestDatabase.connect().prepareStatement("UPDATE tblObject SET strDescription = ? WHERE nObjectId = ?");
			update.setString(1, url);
			update.setInt(2, 9501);
			update.executeUpdate();
			update.close();
			HTTPDataCollectorAgent agent = new HTTPDataCollectorAgent();
			agent.initialize(MonitoringServerSupport.agentConfig("HTTPAgent.xml"));
			MonitoringServerSupport.sendFullList(server, agent, "HTTP");
			MonitoringServerSupport.poll(agent);
			assertEquals(1, agent.validEntries.size());
			assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).contains("HTTP,9501,127.0.0.1,version page,UNKNOWN,Up,"));
			String hashKey = "127.0.0.1:" + url + ":VersionPage";
			assertEquals("Version 2.5", ((HTTPMonitoredElement)agent.monitoredObjects.get(hashKey)).lastValue);
			MonitoringServerSupport.processEvents(server, 6, agent.validEntries.get(0));
			assertEquals("Up", MonitoringServerSupport.status(hashKey));
		} finally {
			page.stop(0);
		}
	}
}
