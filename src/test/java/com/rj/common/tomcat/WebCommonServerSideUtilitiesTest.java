package com.rj.common.tomcat;

import static com.rj.common.tomcat.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.TestDatabase;

import java.sql.Connection;

import javax.servlet.http.Cookie;

import org.junit.Test;

/** WebCommon's report pages over GET (templates conf/tomcat/jilroy, report forms of PanelsPath). */
public class WebCommonServerSideUtilitiesTest {

	@Test
	public void reportPageOfTheRequestCookie() throws Exception {
		TestDatabase.execute("DELETE FROM tblJobs WHERE strName = 'webjob'");
		TestDatabase.execute("INSERT INTO tblJobs (nJobId, strName, strDescription) VALUES (424242, 'webjob', 'GUI Launched:Run Discovery')");
		WebCommonServerSideUtilities servlet = new WebCommonServerSideUtilities();
		Cookie login = new Cookie("jilroy_login", "user:admin&pwd:ISMvKXpXpadDiUoOSoAfww==");
		String page = get(servlet, config(true), login, new Cookie("jilroy_request", "request_type:JobStatusReport%2CDiscovery+Jobs+Status&linelimit:10"));
		assertTrue(page, page.contains("<title>Discovery Jobs Status</title>") && page.contains("<p>Role: administrator</p>"));
		assertTrue(page, page.contains("424242,webjob,GUI Launched:Run Discovery"));
		// A wrong password gets no page
		assertTrue(get(servlet, config(true), new Cookie("jilroy_login", "user:admin&pwd:wrong")).contains("Invalid credentials supplied"));
		// The servlet answers no POST command
		Connection con = connect(servlet);
		assertEquals("Command not found.", servlet.handleCommand(con, "isResponsive", ""));
		con.close();
	}
}
