package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rj.common.web.LocalServlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HTTPOrderedWorkerThreads' test run: a StatusUpdateThread drains the queued entries into one
 * SetStateByColorSource request to ServerURL + ServletPath.
 */
public class HTTPOrderedWorkerThreadsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void queuedEntriesArePostedAsOneRequest() throws Exception {
		LocalServlet servlet = new LocalServlet();
		HTTPOrderedWorkerThreads.main(new String[] { servlet.writeConfig(folder.newFile("config.xml"), "ServletPath", "/jilroy/MonitoringPlatformServerSideUtilities") });
		servlet.stop();
		assertEquals(1, servlet.requests.size());
		String request = servlet.requests.get(0);
		assertTrue(request, request.startsWith("/jilroy/MonitoringPlatformServerSideUtilities <Credentials><User>internal_test_user</User>"));
		assertTrue(request, request.contains("<strCommand>SetStateByColorSource</strCommand>"));
		assertTrue(request, request.contains("<strData><![CDATA[<Entries><Entry>\n\t<strMapId>1:48660162-0948-47be-9c52-12d645d6149a</strMapId>"));
	}
}
