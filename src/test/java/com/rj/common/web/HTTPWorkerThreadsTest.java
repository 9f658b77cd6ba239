package com.rj.common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HTTPWorkerThreads' test run: an HttpRequestWorker takes the queued request and posts it through
 * SimpleHTTPClient to ServerURL + ServletPath, with the credentials around the request.
 */
public class HTTPWorkerThreadsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void queuedRequestIsPostedToServlet() throws Exception {
		LocalServlet servlet = new LocalServlet();
		HTTPWorkerThreads.main(new String[] { servlet.writeConfig(folder.newFile("config.xml"), "ServletPath", "/jilroy/MonitoringPlatformServerSideUtilities") });
		servlet.stop();
		assertEquals(1, servlet.requests.size());
		String request = servlet.requests.get(0);
		assertTrue(request, request.startsWith("/jilroy/MonitoringPlatformServerSideUtilities <Credentials><User>Internal_DemoUser</User><Password>PASSWORD_PLACEHOLDER</Password>"));
		assertTrue(request, request.contains("<strCommand>SetState</strCommand>"));
		assertTrue(request, request.contains("<strData><![CDATA[") && request.contains("<strMapId>1:48660162-0948-47be-9c52-12d645d6149a</strMapId>"));
	}
}
