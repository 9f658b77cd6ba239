package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.TestDatabase;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.junit.Test;

/** Behind the licence check, the HTTP agent reads row 9501's page (its URL template filled in to a page served on 127.0.0.1 with Basic auth), picks the value with its pattern, finds nothing on a closed port, and the server writes the status rows (Up, Down). */
public class HTTPDataCollectorAgentTest {

	@Test
	public void httpAgentReadsLocalPageUp() throws Exception {
		HttpServer page = versionPage();
		try {
			DataCollectorServer server = MonitoringServerSupport.server();
			String url = pointRowAt(page, "GET", "");
			TestDatabase.execute("INSERT INTO tblObject (nObjectId, strType, strName, strDescription, strIpAddr, nSnmpGetPortId, strGroupingLevel1, strServiceLevel, strMonitoringMethod, strGroupingLevel3, strGroupingLevel4)"
					+ " VALUES (9502, 'Service', 'closed page', 'http://127.0.0.1:8766/version', '127.0.0.1', 8766, 'GET', 'MonitorAndLog', 'HTTP', 'Version [0-9.]+', 'ClosedPage')");
			HTTPDataCollectorAgent agent = polledAgent(server);
			assertEquals(2, agent.validEntries.size());
			String events = String.join("\n", agent.validEntries);
			assertTrue(events, events.contains("HTTP,9501,127.0.0.1,version page,UNKNOWN,Up,"));
			assertTrue(events, events.contains("HTTP,9502,127.0.0.1,closed page,UNKNOWN,Down,"));
			String hashKey = "127.0.0.1:" + url + ":VersionPage";
			assertEquals("Version 2.5", ((HTTPMonitoredElement)agent.monitoredObjects.get(hashKey)).lastValue);
			for (String event : agent.validEntries) {
				MonitoringServerSupport.processEvents(server, 6, event);
			}
			assertEquals("Up", MonitoringServerSupport.status(hashKey));
			assertEquals("Down", MonitoringServerSupport.status("127.0.0.1:http://127.0.0.1:8766/version:ClosedPage"));
		} finally {
			page.stop(0);
		}
	}

	@Test
	public void postMethodRecordsThePostResponse() throws Exception {
		HttpServer page = versionPage();
		try {
			DataCollectorServer server = MonitoringServerSupport.server();
			String url = pointRowAt(page, "POST", "probe=1");
			HTTPDataCollectorAgent agent = polledAgent(server);
			// the value is taken from the answer to the POST, sent with the element's credentials
			assertEquals("Version 3.0", ((HTTPMonitoredElement)agent.monitoredObjects.get("127.0.0.1:" + url + ":VersionPage")).lastValue);
		} finally {
			TestDatabase.execute("UPDATE tblObject SET strGroupingLevel1 = 'GET', strGroupingLevel2 = '' WHERE nObjectId = 9501");
			page.stop(0);
		}
	}

	/** A page on 127.0.0.1 behind Basic auth (monitor:secret) that answers a POST otherwise than a GET. */
	private static HttpServer versionPage() throws Exception {
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/version", exchange -> {
			boolean authorized = ("Basic " + Base64.getEncoder().encodeToString("monitor:secret".getBytes()))
					.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.getRequestBody().readAllBytes();
			byte[] body = ("POST".equals(exchange.getRequestMethod()) ? "Version 3.0 posted" : "<html><body>Version 2.5 running</body></html>").getBytes();
			exchange.sendResponseHeaders(authorized ? 200 : 401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		return page;
	}

	/** Row 9501 reads the page with the method and data given, as the only other row 9502 is gone; returns its URL template. */
	private static String pointRowAt(HttpServer page, String method, String data) throws Exception {
		MonitoringServerSupport.loadRows();
		String url = "http://@IP_ADDR@:@PORT@/version";
		PreparedStatement update = TestDatabase.connect().prepareStatement("UPDATE tblObject SET strDescription = ?, nSnmpGetPortId = ?, strGroupingLevel1 = ?, strGroupingLevel2 = ? WHERE nObjectId = ?");
		update.setString(1, url);
		update.setInt(2, page.getAddress().getPort());
		update.setString(3, method);
		update.setString(4, data);
		update.setInt(5, 9501);
		update.executeUpdate();
		update.close();
		TestDatabase.execute("DELETE FROM tblObject WHERE nObjectId = 9502");
		return url;
	}

	/** The HTTP agent with the server's full list, after one poll. */
	private static HTTPDataCollectorAgent polledAgent(DataCollectorServer server) throws Exception {
		HTTPDataCollectorAgent agent = new HTTPDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.agentConfig("HTTPAgent.xml"));
		MonitoringServerSupport.sendFullList(server, agent, "HTTP");
		MonitoringServerSupport.poll(agent);
		return agent;
	}
}
