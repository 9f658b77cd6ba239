package com.rj.checkit;

import static com.rj.common.tomcat.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.QueryResult;
import com.repository.common.database.TestDatabase;

import java.sql.Connection;

import org.junit.Test;

/** The CheckIT servlet's commands (discovery cycle, nodes and subnets to discover, Layer-2 lists), behind the licence check. */
public class CheckITServerSideUtilitiesTest {

	private static String value(String sql) throws Exception {
		QueryResult result = TestDatabase.query(sql);
		return result.next() ? result.getStringAt(1) : null;
	}

	@Test
	public void discoveryCycleNodesAndLayer2Lists() throws Exception {
		CheckITServerSideUtilities servlet = new CheckITServerSideUtilities();
		Connection con = connect(servlet);
		TestDatabase.execute("DELETE FROM tblJobs WHERE strDescription LIKE 'GUI Launched:%'");
		TestDatabase.execute("DELETE FROM tblIpsToDiscover");
		// The GUI sends the community Base64-encoded; it is stored as the discovery reads it
		String result = servlet.handleCommand(con, "DiscoverNode", "<Data><strNode>127.0.0.1</strNode><strCommunity>" + base64("rjlocal") + "</strCommunity></Data>");
		assertTrue(result, result.startsWith("GUI Launched:Run Discovery Cycle"));
		assertEquals("rjlocal", value("SELECT strAdditionalCommunity FROM tblIpsToDiscover WHERE strIpAddr = '127.0.0.1'"));
		assertTrue(value("SELECT strCommand FROM tblJobs WHERE strDescription = 'GUI Launched:Run Discovery Cycle'").endsWith(root.getAbsolutePath() + "/bin/discoverycycle"));
		servlet.handleCommand(con, "DiscoverSubnet", "<Data><strSubnet>127.0.1.0</strSubnet><strCommunity>" + base64("rjlocal") + "</strCommunity></Data>");
		assertEquals("254", value("SELECT COUNT(*) FROM tblIpsToDiscover WHERE strIpAddr LIKE '127.0.1.%'"));
		assertTrue(servlet.handleCommand(con, "Run Discovery Cycle", "").contains("Job is already waiting for execution"));

		// Layer-2 lists from discovered nodes, edited and deleted
		TestDatabase.execute("DELETE FROM tblObject WHERE nObjectId = 9101");
		TestDatabase.execute("DELETE FROM tblLayer2Routers WHERE strIpAddr IN ('127.0.0.5', '127.0.0.6')");
		TestDatabase.execute("INSERT INTO tblObject (nObjectId, strType, strName, strIpAddr, strCommunity) VALUES (9101, 'Node', 'router5', '127.0.0.5', 'rjlocal')");
		assertEquals("Node was added to routers table.", servlet.handleCommand(con, "Layer2 Add to Routers list", parameters("NODE_OBJECTID", "9101")));
		String id = value("SELECT nId FROM tblLayer2Routers WHERE nObjectId = 9101");
		assertEquals("router5", value("SELECT strNickName FROM tblLayer2Routers WHERE nId = " + id));
		servlet.handleCommand(con, "Update Layer2 Router", parameters("nId", id, "nObjectId", "9101", "strIpAddr", "127.0.0.5", "strNickName", "core", "strDescription", "d", "strLocation", "lab"));
		assertEquals("core", value("SELECT strNickName FROM tblLayer2Routers WHERE nId = " + id));
		servlet.handleCommand(con, "Add Layer2 Router", parameters("nObjectId", "0", "strIpAddr", "127.0.0.6", "strNickName", "edge", "strDescription", "d", "strLocation", "lab"));
		assertTrue(servlet.handleCommand(con, "Add Layer2 Router", parameters("nObjectId", "0", "strIpAddr", "127.0.0.6", "strNickName", "x", "strDescription", "d", "strLocation", "lab"))
				.contains("already exist"));
		servlet.handleCommand(con, "Delete selected Layer2 Router", "<Data><Id>" + id + "</Id></Data>");
		assertEquals(null, value("SELECT nId FROM tblLayer2Routers WHERE nId = " + id));
		con.close();
	}
}
