package com.rj.checkit.discovery.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvetor.discovery.DiscoveryRules;
import com.garvetor.discovery.DiscoveryTestSupport;
import com.prisator.NetAddressUtilities;
import com.repository.common.database.ExecuteCommandsMain;
import com.repository.common.database.QueryResult;
import com.repository.common.database.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CheckIT discovery cycle with conf/discovery/NetworkDiscovery.xml: an address queued in
 * tblIpsToDiscover (as the DiscoverNode command queues it) is discovered into tblObject as a node
 * with its interfaces and addresses. Network.loadConfig and processNode refuse behind the licence
 * stand-in, so the test runs their steps from behind the checks.
 */
public class NetworkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void discoversTheQueuedAddressIntoNodeInterfacesAndAddresses() throws Exception {
		ExecuteCommandsMain.main(new String[] { TestDatabase.config(), "conf/discovery/repository.sql" });
		new File(tmp.getRoot(), "temp").mkdirs();
		File config = new File(tmp.getRoot(), "NetworkDiscovery.xml");
		Files.write(config.toPath(), new String(Files.readAllBytes(new File("conf/discovery/NetworkDiscovery.xml").toPath()))
				.replace("jdbc:hsqldb:hsql://127.0.0.1:9001/suite", TestDatabase.url()).replace("target/discovery", tmp.getRoot().getPath()).getBytes());
		Network network = new Network();
		network.context.loadConfig(config.getPath());
		network.nodeLicenseLimit = -1;
		// a local node stored earlier in the suite would count as discovered already
		TestDatabase.execute("DELETE FROM tblObject WHERE nParentObjectId IN (SELECT nObjectId FROM tblObject WHERE nIsLocalHost = 1)");
		TestDatabase.execute("DELETE FROM tblObject WHERE nIsLocalHost = 1 OR (strIpAddr = '127.0.0.1' AND strType <> 'Node')");
		TestDatabase.execute("INSERT INTO tblIpsToDiscover (strIpAddr, strAdditionalCommunity) VALUES ('127.0.0.1', 'null')");

		HashMap<String, String> queued = network.loadIpsToDiscover();
		assertTrue(queued.containsKey("127.0.0.1"));
		assertFalse(TestDatabase.query("SELECT * FROM tblIpsToDiscover").next());
		NodeDiscovery node = new NodeDiscovery("127.0.0.1", network, "Node");
		Integer now = (int)(System.currentTimeMillis() / 1000);
		// The subnets of this machine's other addresses count as scanned already: the test sends
		// nothing beyond 127.0.0.1
		HashMap<String, Integer> scannedSubnets = new HashMap<String, Integer>();
		for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(iface.getInetAddresses()))
				if (NetAddressUtilities.isValidIpAddress(address.getHostAddress()))
					scannedSubnets.put(NetAddressUtilities.networkAddress(address.getHostAddress(), "255.255.255.0"), 1);
		assertTrue(network.discoverNode(node, queued.get("127.0.0.1"), now, scannedSubnets, new HashMap<String, String>(), new HashMap<String, Integer>(), null));

		// the node's Interface rows and Address rows hang off the node; an address names its interface by nIfIndex
		QueryResult address = TestDatabase.query("SELECT i.strType FROM tblObject a, tblObject i WHERE a.strType = 'Address' AND a.strIpAddr = '127.0.0.1' AND a.nParentObjectId = "
				+ node.objectId + " AND i.nParentObjectId = a.nParentObjectId AND i.nIfIndex = a.nIfIndex");
		assertTrue(address.next());
		assertEquals("Interface", address.getString("strType"));
		QueryResult row = TestDatabase.query("SELECT strType FROM tblObject WHERE nObjectId = " + node.objectId);
		assertTrue(row.next());
		assertEquals("Node", row.getString("strType"));
		TestDatabase.execute("DELETE FROM tblObject WHERE nObjectId = " + node.objectId + " OR nParentObjectId = " + node.objectId);

		// over SNMP (the snmpd on 127.0.0.1:1161, on the port as the Layer-2 rediscovery gives it; the node's own other
		// addresses are probed too), then the export step's items Node.xml, Interface.xml and Address.xml on the node's
		// rows, from behind DiscoveryLineItem's licence check
		node = new NodeDiscovery("127.0.0.1", network, "Node");
		assertTrue(network.discoverNode(node, "rjlocal", now, scannedSubnets, new HashMap<String, String>(), new HashMap<String, Integer>(), 1161));
		for (String type : new String[] { "Node", "Interface", "Address" }) {
			DiscoveryRules rules = new DiscoveryRules(network.context.rootDir, network.context.configName, network.context.dbConnection, network.context.driverManagerName, network.context.discoveryRulesDir, type + ".xml", network.context.logger);
			rules.initialize();
			QueryResult rows = TestDatabase.query("SELECT * FROM tblObject WHERE strType = '" + type + "' AND " + (type.equals("Node") ? "nObjectId" : "nParentObjectId") + " = " + node.objectId);
			while (rows.next())
				DiscoveryTestSupport.run(rules.items.get(type + ".xml"), rows.getRowAsMap(), null);
		}
		network.updateChildren(network.context.dbConnection, "Node", node.objectId, now);
		String sysName = TestDatabase.value("SELECT strSysName FROM tblObject WHERE nObjectId = " + node.objectId);
		assertFalse(sysName == null || sysName.isEmpty());
		assertEquals(sysName, TestDatabase.value("SELECT strName FROM tblObject WHERE nObjectId = " + node.objectId));
		TestDatabase.execute("DELETE FROM tblObject WHERE nObjectId = " + node.objectId + " OR nParentObjectId = " + node.objectId);
	}
}
