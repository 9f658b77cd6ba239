package com.rj.networkdiscovery;

import static com.rj.common.tomcat.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.repository.common.database.TestDatabase.value;

import com.prisator.IniDocumentLoader;
import com.repository.common.database.TestDatabase;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.sql.Connection;
import java.util.List;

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

		// A field's SQL and a registry path are saved as XML text that reads back as it was given
		servlet.handleCommand(con, "NewDiscoveryItem", "Root:SavedFields");
		servlet.handleCommand(con, "NewDiscoveryFieldItem", "SavedFields:strHost");
		servlet.handleCommand(con, "NewDiscoveryFieldItem", "SavedFields:strKey");
		File file = new File(root, "conf/discoveryrules/SavedFields");
		// a field is named by its id: the item's strId comes first, then its fields'
		List<XmlElement> ids = new Document(file).findElements("strId");
		servlet.handleCommand(con, "SaveDiscoveryRulesProperties", parameters("strMethod", "SQL", "strTableField", "strHost", "strCommand",
				"SELECT strHost FROM tblHosts WHERE nPort &lt; 1024").replace("<Data>", "<Data><ItemName>SavedFields:" + ids.get(1).getText() + "</ItemName>"));
		servlet.handleCommand(con, "SaveDiscoveryRulesProperties", parameters("strMethod", "Registry", "strTableField", "strKey", "strPath",
				"Software\\R&amp;D").replace("<Data>", "<Data><ItemName>SavedFields:" + ids.get(2).getText() + "</ItemName>"));
		Document saved = new Document(file);
		assertEquals("SELECT strHost FROM tblHosts WHERE nPort < 1024", saved.findElements("strCommand").get(0).getText());
		assertEquals("Software\\R&D", saved.findElements("strPath").get(0).getText());
		servlet.handleCommand(con, "DeleteDiscoveryRulesItem", "SavedFields");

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
