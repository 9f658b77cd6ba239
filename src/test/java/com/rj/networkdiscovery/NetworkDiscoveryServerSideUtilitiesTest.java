package com.rj.networkdiscovery;

import static com.rj.common.tomcat.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.repository.common.database.TestDatabase.value;

import com.prisator.IniDocumentLoader;
import com.repository.common.database.TestDatabase;

import java.sql.Connection;

import org.junit.Test;

/** The NetworkDiscovery servlet's commands (rules tree, discovery jobs, remote sites), behind the licence check. */
public class NetworkDiscoveryServerSideUtilitiesTest {

	@Test
	public void rulesTreeJobsAndRemoteSites() throws Exception {
		NetworkDiscoveryServerSideUtilities servlet = new NetworkDiscoveryServerSideUtilities();
		Connection con = connect(servlet);
		assertTrue(servlet.handleCommand(con, "GetDiscoveryRulesChild", "Root").contains("IcmpHosts"));
		// Common's commands reach the parent servlet
		assertEquals("The System is responsive", servlet.handleCommand(con, "isResponsive", ""));

		// Copy and paste (command:target item:type:source item:name:new name) of a field and of a condition
		servlet.handleCommand(con, "NewDiscoveryCondition", "SnmpSysName:SameHost");
		servlet.handleCommand(con, "PasteDiscoveryRulesItem", "CopyDiscoveryRulesEntry:SnmpSysName:FieldItem:SnmpSysName:strSysName:strSysName2");
		servlet.handleCommand(con, "PasteDiscoveryRulesItem", "CopyDiscoveryRulesEntry:SnmpSysName:DiscoveryCondition:SnmpSysName:SameHost:SameHost2");
		String children = servlet.handleCommand(con, "GetDiscoveryRulesChild", "SnmpSysName");
		for (String name : new String[] { "strSysName", "strSysName2", "SameHost", "SameHost2" })
			assertTrue(children, children.contains("<Name>" + name + "</Name>"));

		// A discovery job is queued once; a second request finds it waiting
		TestDatabase.execute("DELETE FROM tblJobs WHERE strDescription LIKE 'GUI Launched:%'");
		servlet.handleCommand(con, "Run Discovery", "");
		assertTrue(value("SELECT strCommand FROM tblJobs WHERE strDescription = 'GUI Launched:Run Discovery'").endsWith("bin/discovernet ALL " + root.getAbsolutePath() + "/conf/provisioning.csv"));
		assertTrue(servlet.handleCommand(con, "Run Arp Provisioning and Discovery", "").contains("Job is already waiting for execution"));
		// so is a waiting job of the last discovery command when the first never ran
		TestDatabase.execute("DELETE FROM tblJobs WHERE strDescription LIKE 'GUI Launched:%'");
		servlet.handleCommand(con, "Add Arp Info to Provision File", "");
		assertTrue(servlet.handleCommand(con, "Run Discovery", "").contains("Job is already waiting for execution"));

		// Remote discovery sites arrive under SITE
		TestDatabase.execute("DELETE FROM tblRemoteDiscoveryRulesLocations WHERE strSiteId = 'branch1'");
		servlet.handleCommand(con, "Add To Remote Discovery Management Table", parameters("SITE", "branch1", "DESCRIPTION", "Branch office", "ROOT_DISCOVERY_RULE", "IcmpHosts"));
		servlet.handleCommand(con, "Update Remote Discovery Management Table", parameters("SITE", "branch1", "DESCRIPTION", "Branch 1", "DELETE_BEFORE_RUN", "1"));
		assertEquals("Branch 1", value("SELECT strDescription FROM tblRemoteDiscoveryRulesLocations WHERE strSiteId = 'branch1'"));
		try {
			servlet.handleCommand(con, "Add To Remote Discovery Management Table", parameters("DESCRIPTION", "no site"));
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("No Site name was given"));
		}

		// With the shipped RootDir (conf/../: the project folder, where the servlets start) the rules are zipped into its temp/
		servlet.rootDir = IniDocumentLoader.loadIniDocument("conf/server/ServerConfig.xml").getValue("RootDir");
		assertTrue(servlet.handleCommand(con, "LoadRemoteDiscoveryRules", "no such site").contains("<Zip>"));
		con.close();
	}
}
