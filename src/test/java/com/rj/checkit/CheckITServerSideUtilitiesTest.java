package com.rj.checkit;

import static com.rj.common.tomcat.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.repository.common.database.TestDatabase.value;

import com.repository.common.database.TestDatabase;
import com.rj.checkit.discovery.network.Network;
import com.rj.checkit.discovery.network.NodeDiscovery;
import com.rj.layer2monitor.Layer2Router;
import com.rj.layer2monitor.Layer2Switch;

import java.sql.Connection;

import org.junit.Test;

/** The CheckIT servlet's commands (discovery cycle, nodes and subnets to discover, Layer-2 lists), behind the licence check. */
public class CheckITServerSideUtilitiesTest {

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

	/** The command refuses at the licence check of the discovery it starts (Network.loadConfig). */
	private static void assertRefused(CheckITServerSideUtilities servlet, Connection con, String command, String data) {
		try {
			servlet.handleCommand(con, command, data);
			fail(command);
		} catch (Exception e) {
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Invalid License file"));
		}
	}

	/** Layer-2 switch from a node and router by IP, rediscovered over SNMP (snmpd on 127.0.0.1:1161, community rjlocal), and deleted. */
	@Test
	public void layer2SwitchAddRediscoverAndDelete() throws Exception {
		CheckITServerSideUtilities servlet = new CheckITServerSideUtilities();
		Connection con = connect(servlet);
		TestDatabase.execute("DELETE FROM tblObject WHERE nParentObjectId IN (SELECT nObjectId FROM tblObject WHERE nIsLocalHost = 1 OR strIpAddr = '127.0.0.1')");
		TestDatabase.execute("DELETE FROM tblObject WHERE nIsLocalHost = 1 OR strIpAddr = '127.0.0.1'");
		TestDatabase.execute("DELETE FROM tblLayer2Switches WHERE strIpAddr = '127.0.0.1'");
		servlet.handleCommand(con, "Layer2_save_configuration_file", parameters("nDefaultSnmpGetPort", "1161", "strSwitchBridgeIndexOID", "1.3.6.1.2.1.17.4.3.1.2"));
		TestDatabase.execute("INSERT INTO tblObject (nObjectId, strType, strName, strIpAddr, strCommunity, nIsLocalHost, nUpdateTime) VALUES (9201, 'Node', 'switch1', '127.0.0.1', 'rjlocal', 1, 0)");
		TestDatabase.execute("INSERT INTO tblObject (nObjectId, strType, strName, nIfIndex, nParentObjectId) VALUES (9202, 'Interface', 'gone', 999, 9201)");
		assertEquals("Node was added to switches table.", servlet.handleCommand(con, "Layer2 Add to Switches list", parameters("NODE_OBJECTID", "9201")));
		String id = value("SELECT nId FROM tblLayer2Switches WHERE nObjectId = 9201");
		assertEquals("switch1 rjlocal 1161", value("SELECT strNickName + ' ' + strCommunity + ' ' + CAST(nDefaultSnmpGetPort AS VARCHAR(8)) FROM tblLayer2Switches WHERE nId = " + id));
		assertEquals("9202", value("SELECT nObjectId FROM tblLayer2SwitchInterfaces WHERE nSwitchId = " + id));

		// Rediscover: the servlet refuses at the licence check; behind it, what the command runs
		assertRefused(servlet, con, "Layer2 Rediscover selected switch", parameters("ID", id));
		Network network = new Network();
		network.context.loadConfig(config(false));
		Layer2Switch switchData = new Layer2Switch(Integer.valueOf(id), null);
		switchData.load(con);
		NodeDiscovery node = new NodeDiscovery(switchData.ipAddress, network, null);
		node.discover((int)(System.currentTimeMillis() / 1000), null, null, switchData.community, switchData.snmpPort, null);
		switchData.syncInterfaces(node.objectId, Integer.valueOf(id), con);
		// the agent's interfaces (ifIndex 1: lo) replace the stale one in tblObject and in the switch's interface list
		String lo = value("SELECT nObjectId FROM tblObject WHERE strType = 'Interface' AND nIfIndex = 1 AND nParentObjectId = 9201");
		assertEquals(null, value("SELECT nObjectId FROM tblObject WHERE nObjectId = 9202"));
		assertEquals(null, value("SELECT nId FROM tblLayer2SwitchInterfaces WHERE nObjectId = 9202"));
		assertEquals("1", value("SELECT strIfIndex FROM tblLayer2SwitchInterfaces WHERE nSwitchId = " + id + " AND nObjectId = " + lo));
		assertEquals("1161", value("SELECT nSnmpGetPortId FROM tblObject WHERE nObjectId = 9201"));

		// Rediscover selected Node: behind the check the node is probed on its stored port and community
		assertRefused(servlet, con, "Rediscover selected Node", parameters("NODE_IP", "127.0.0.1"));
		TestDatabase.execute("DELETE FROM tblObject WHERE nObjectId = " + lo);
		TestDatabase.execute("UPDATE tblObject SET nUpdateTime = 0 WHERE nObjectId = 9201");
		new NodeDiscovery("127.0.0.1", network, null).discover((int)(System.currentTimeMillis() / 1000), null, null, null, null, null);
		assertEquals("1", value("SELECT COUNT(*) FROM tblObject WHERE strType = 'Interface' AND nIfIndex = 1 AND nParentObjectId = 9201"));

		// Rediscover selected router: a router entered by IP is tied to the discovered node
		TestDatabase.execute("DELETE FROM tblLayer2Routers WHERE strIpAddr = '127.0.0.1'");
		servlet.handleCommand(con, "Add Layer2 Router", parameters("nObjectId", "0", "strIpAddr", "127.0.0.1", "strNickName", "r", "strDescription", "d", "strLocation", "lab"));
		String routerId = value("SELECT nId FROM tblLayer2Routers WHERE strIpAddr = '127.0.0.1'");
		assertRefused(servlet, con, "Layer2 Rediscover selected router", parameters("ID", routerId));
		Layer2Router routerData = new Layer2Router(Integer.valueOf(routerId), null);
		routerData.load(con);
		node = new NodeDiscovery(routerData.ipAddress, network, null);
		node.discover((int)(System.currentTimeMillis() / 1000), null, null, routerData.community, routerData.snmpPort, null);
		routerData.create(node.objectId, node.ipAddress, con);
		assertEquals("9201 switch1", value("SELECT CAST(nObjectId AS VARCHAR(8)) + ' ' + strNickName FROM tblLayer2Routers WHERE nId = " + routerId));
		servlet.handleCommand(con, "Delete selected Layer2 Router", "<Data><Id>" + routerId + "</Id></Data>");
		network.context.release();

		servlet.handleCommand(con, "Delete selected Layer2 Switch", "<Data><Id>" + id + "</Id></Data>");
		assertEquals("0", value("SELECT COUNT(*) FROM tblLayer2Switches WHERE nId = " + id));
		assertEquals("0", value("SELECT COUNT(*) FROM tblLayer2SwitchInterfaces WHERE nSwitchId = " + id));
		TestDatabase.execute("DELETE FROM tblObject WHERE nObjectId = 9201 OR nParentObjectId = 9201");
		con.close();
	}
}
