package com.rj.networkdiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.repository.common.database.TestDatabase.value;

import com.garvetor.discovery.DiscoveryItem;
import com.garvetor.discovery.DiscoveryRules;
import com.garvetor.discovery.DiscoveryTestSupport;
import com.rj.checkit.discovery.network.Network;
import com.rj.checkit.discovery.network.NodeDiscovery;
import com.repository.common.database.ExecuteCommandsMain;
import com.repository.common.database.QueryResult;
import com.repository.common.database.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NetworkDiscoveryMain's run with conf/discovery/NetworkDiscovery.xml and conf/discovery/provisioning.csv
 * (an SNMP node, the snmpd of .ci/run on 127.0.0.1:1161, and an ICMP node, 127.0.0.1) against the test
 * database. start() and each device's discovery refuse behind the licence stand-in, so the test
 * does what they do from behind the checks.
 */
public class NetworkDiscoveryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ArrayList<String> nodes() throws Exception {
		ArrayList<String> rows = new ArrayList<String>();
		QueryResult result = TestDatabase.query("SELECT strIpAddr, strMonitoringMethod, strSysName, strName FROM tblObject WHERE strType = 'Node' AND strGroupingLevel1 = 'Lab' ORDER BY strIpAddr");
		while (result.next())
			rows.add(result.getString("strIpAddr") + "," + result.getString("strMonitoringMethod") + "," + (result.getString("strSysName") != null) + "," + result.getString("strName"));
		return rows;
	}

	@Test
	public void discoversTheProvisionedNodesIntoTblObjectAndDeletesUnprovisionedOnes() throws Exception {
		ExecuteCommandsMain.main(new String[] { TestDatabase.config(), "conf/discovery/repository.sql" });
		new File(tmp.getRoot(), "temp").mkdirs();
		File config = new File(tmp.getRoot(), "NetworkDiscovery.xml");
		Files.write(config.toPath(), new String(Files.readAllBytes(new File("conf/discovery/NetworkDiscovery.xml").toPath()))
				.replace("jdbc:hsqldb:hsql://127.0.0.1:9001/suite", TestDatabase.url()).replace("target/discovery", tmp.getRoot().getPath()).getBytes());
		// a Node row as the CheckIT cycle writes it, without a community: runDiscovery loads it too
		Network network = new Network();
		network.context.loadConfig(config.getPath());
		new NodeDiscovery("127.0.0.2", network, "Node").insertNodeRecord();
		File provisioning = new File(tmp.getRoot(), "provisioning.csv");
		Files.copy(new File("conf/discovery/provisioning.csv").toPath(), provisioning.toPath());

		NetworkDiscovery discovery = new NetworkDiscovery();
		discovery.loadConfig(config.getPath());
		// start() after its licence check
		discovery.provisioning = new ProvisioningLoader(provisioning.getPath(), discovery.maxPduSize, discovery.logger);
		discovery.provisioning.loadDevices();
		for (String name : new String[] { "SNMPNode", "ICMPNode" }) {
			DiscoveryRules rules = new DiscoveryRules(discovery.rootDir, discovery.configName, discovery.dbConnection, discovery.driverManagerName, discovery.discoveryRulesDir, name, discovery.logger);
			rules.initialize();
			rules.counter = -1;
			// start() keeps each rule's item for runDiscovery
			if (name.equals("SNMPNode")) discovery.snmpNode = rules.items.get(name); else discovery.icmpNode = rules.items.get(name);
			// runDiscovery's Add phase for each device after NetworkDiscoveryPrepareCommandForExecute
			for (DiscoveryDevice device : discovery.provisioning.devices.values())
				if (name.startsWith(device.monitoringMethod))
					DiscoveryTestSupport.run(rules.items.get(name), device.getProperties(), device.getObjects());
		}
		assertEquals("[127.0.0.1,ICMP,false,127.0.0.1, 127.0.0.1/1161,SNMP,true,null]", nodes().toString());

		// a Periodic run on the SNMP node and the CheckIT row, both due, from behind NetworkDiscoveryPrepareCommandForExecute:
		// each due node goes to its method's discoverer; the CheckIT row, with none, is passed over
		TestDatabase.execute("UPDATE tblObject SET nUpdateTime = 0 WHERE strType = 'Node' AND strIpAddr IN ('127.0.0.1/1161', '127.0.0.2')");
		long now = System.currentTimeMillis() / 1000;
		for (DiscoveryDevice node : discovery.loadNodes().values()) {
			DiscoveryItem discoverer = discovery.discovererOf(node);
			if (node.provisionId != null && node.provisionId + discovery.reDiscoverIntervalSec < now && discoverer != null)
				DiscoveryTestSupport.run(discoverer, node.getProperties(), node.getObjects());
		}
		assertEquals("0", value("SELECT nUpdateTime FROM tblObject WHERE strIpAddr = '127.0.0.2'"));
		assertTrue(Long.parseLong(value("SELECT nUpdateTime FROM tblObject WHERE strIpAddr = '127.0.0.1/1161'")) >= now);

		Files.write(provisioning.toPath(), "127.0.0.1/1161,SNMP,SNMP,0,rjlocal,none,1,300,1000,1,Gold,Lab\n".getBytes());
		discovery.provisioning = new ProvisioningLoader(provisioning.getPath(), discovery.maxPduSize, discovery.logger);
		discovery.provisioning.loadDevices();
		discovery.runDiscovery("DeleteNotInProvisioning");
		assertEquals("[127.0.0.1/1161,SNMP,true,null]", nodes().toString());
		discovery.release();
		assertTrue(TestDatabase.query("SELECT nLastDiscoveryTime FROM tblObjectLastMonitoringTime").next());
		TestDatabase.execute("DELETE FROM tblObject WHERE strGroupingLevel1 = 'Lab'");
	}
}
