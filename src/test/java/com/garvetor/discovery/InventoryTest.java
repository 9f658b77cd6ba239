package com.garvetor.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.QueryResult;
import com.repository.common.database.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Inventory with conf/discovery/Inventory.xml and the rules of conf/discovery/rules against the test
 * database. The licence stand-in refuses, so the runs of single rules start behind its checks.
 */
public class InventoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Logger logger = Logger.getLogger("inventory.test");

	String config() throws Exception {
		String xml = new String(Files.readAllBytes(new File("conf/discovery/Inventory.xml").toPath()))
				.replace("jdbc:hsqldb:hsql://127.0.0.1:9001/suite", TestDatabase.url())
				.replace("target/discovery", tmp.getRoot().getPath());
		File file = new File(tmp.getRoot(), "Inventory.xml");
		Files.write(file.toPath(), xml.getBytes());
		return file.getPath();
	}

	// Loads the rules for one item as Inventory does, then runs it past the licence gate and line limit
	DiscoveryItem run(String itemName, String... parameters) throws Exception {
		DiscoveryRules rules = new DiscoveryRules(tmp.getRoot().getPath(), config(), TestDatabase.connect(), "HSQLDB", "conf/discovery/rules", itemName, logger);
		rules.initialize();
		rules.counter = -1;
		DiscoveryItem item = rules.items.get(itemName);
		HashMap<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < parameters.length; i += 2)
			values.put(parameters[i], parameters[i + 1]);
		item.parameters = item.addSystemParameters(values);
		if (item instanceof DiscoveryTable) {
			((DiscoveryTable)item).rowsByKey = new HashMap<String, HashMap<String, String>>();
			((DiscoveryTable)item).discoverRows();
		} else
			((DiscoveryLineItem)item).discoverLine();
		return item;
	}

	ArrayList<ArrayList<String>> rows(String sql) throws Exception {
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		QueryResult result = TestDatabase.query(sql);
		while (result.next()) {
			ArrayList<String> row = new ArrayList<String>();
			for (int i = 1; i <= result.getColumnCount(); i++)
				row.add(result.getStringAt(i));
			rows.add(row);
		}
		return rows;
	}

	@Test
	public void inventoryRefusesWithoutALicence() throws Exception {
		int before = rows("SELECT * FROM tblInventoryHosts").size();
		final ArrayList<String> messages = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { messages.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger("").addHandler(handler);
		try {
			Inventory.main(new String[] { config(), "InventoryHost" });
		} finally {
			Logger.getLogger("").removeHandler(handler);
		}
		assertTrue(messages.toString(), messages.toString().contains("Invalid License file"));
		assertEquals(before, rows("SELECT * FROM tblInventoryHosts").size());
	}

	@Test
	public void lineItemInsertsThenUpdatesOnlyAChangedRow() throws Exception {
		run("InventoryHost", "strHost", "alpha", "strVersion", "1");
		ArrayList<ArrayList<String>> first = rows("SELECT strVersion, nSeen FROM tblInventoryHosts WHERE strHost = 'alpha'");
		assertEquals(1, first.size());
		assertEquals("1", first.get(0).get(0));
		Thread.sleep(1100);
		run("InventoryHost", "strHost", "alpha", "strVersion", "1");
		assertEquals(first, rows("SELECT strVersion, nSeen FROM tblInventoryHosts WHERE strHost = 'alpha'"));
		run("InventoryHost", "strHost", "alpha", "strVersion", "2");
		ArrayList<ArrayList<String>> changed = rows("SELECT strVersion, nSeen FROM tblInventoryHosts WHERE strHost = 'alpha'");
		assertEquals("2", changed.get(0).get(0));
		assertNotEquals(first.get(0).get(1), changed.get(0).get(1));
	}

	@Test
	public void tableItemsWriteOneRowPerKeyAndUpdateChangedRows() throws Exception {
		File csv = tmp.newFile("hosts.csv");
		Files.write(csv.toPath(), "strName,strVersion\nalpha,1\nbeta,2\n".getBytes());
		run("CsvHosts", "strCsvFile", csv.getPath());
		assertEquals("[[alpha, 1], [beta, 2]]", rows("SELECT strName, strVersion FROM tblCsvHosts ORDER BY strName").toString());
		Files.write(csv.toPath(), "strName,strVersion\nalpha,1\nbeta,3\n".getBytes());
		run("CsvHosts", "strCsvFile", csv.getPath());
		assertEquals("[[alpha, 1], [beta, 3]]", rows("SELECT strName, strVersion FROM tblCsvHosts ORDER BY strName").toString());

		run("SqlHosts");
		assertEquals("[[alpha, 1], [beta, 3]]", rows("SELECT strName, strVersion FROM tblSqlHosts ORDER BY strName").toString());

		File files = tmp.newFolder("files");
		Files.write(new File(files, "a.txt").toPath(), "12345".getBytes());
		run("FileList", "strFileDir", files.getPath());
		assertEquals("[[a.txt, 5]]", rows("SELECT strName, nSize FROM tblFiles").toString());

		run("AutoIds", "strCsvFile", csv.getPath());
		ArrayList<ArrayList<String>> ids = rows("SELECT strName, nId FROM tblAutoIds ORDER BY strName");
		assertEquals(2, ids.size());
		assertNotEquals(ids.get(0).get(1), ids.get(1).get(1));
		run("AutoIds", "strCsvFile", csv.getPath());
		assertEquals(ids, rows("SELECT strName, nId FROM tblAutoIds ORDER BY strName"));

		run("CommandOutput", "strIpAddr", "127.0.0.1", "strWord", "hello");
		assertEquals("hello", rows("SELECT strOutput FROM tblCommandOutput").get(0).get(0).trim());
	}

	@Test
	public void windowsItemsReadTheComBridge() throws Exception {
		run("RegistryHost", "strIpAddr", "127.0.0.1");
		assertEquals("[[2.1, 8080, Agents]]", rows("SELECT strVersion, strPort, strFirstSubKey FROM tblRegistryHosts").toString());
		run("WmiDisks", "strIpAddr", "127.0.0.1");
		assertEquals("[[C:, 53687091200], [D:, 107374182400]]", rows("SELECT strDeviceID, strFreeSpace FROM tblWmiDisks ORDER BY strDeviceID").toString());
	}

	// needs the snmpd of .ci/run on 127.0.0.1:1161, community rjlocal
	@Test
	public void networkItemsReachTheLocalPeers() throws Exception {
		run("SnmpHost", "strIpAddr", "127.0.0.1", "strCommunity", "rjlocal", "NSNMPGETPORTID", "1161");
		assertEquals(1, rows("SELECT strSysName FROM tblSnmpHosts WHERE strSysName IS NOT NULL AND strSysName <> ''").size());
		run("SnmpInterfaces", "strIpAddr", "127.0.0.1", "strCommunity", "rjlocal", "NSNMPGETPORTID", "1161");
		assertTrue(rows("SELECT strIfDescr FROM tblSnmpInterfaces").toString().contains("lo"));

		File csv = tmp.newFile("agents.csv");
		Files.write(csv.toPath(), "strAgent\n127.0.0.1/1161\n".getBytes());
		run("SnmpAgents", "strCsvFile", csv.getPath(), "strCommunityList", "public,rjlocal");
		ArrayList<ArrayList<String>> agents = rows("SELECT strCommunity, strSysName FROM tblSnmpAgents");
		assertEquals("rjlocal", agents.get(0).get(0));
		assertEquals(rows("SELECT strSysName FROM tblSnmpHosts").get(0).get(0), agents.get(0).get(1));

		java.net.ServerSocket open = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		run("IcmpHosts", "strIpRange", "127.0.0.1", "strPorts", open.getLocalPort() + "," + (open.getLocalPort() + 1));
		open.close();
		assertEquals("[[127.0.0.1, 1, " + open.getLocalPort() + "]]", rows("SELECT strIpAddr, nResponds, strOpenPorts FROM tblIcmpHosts").toString());
	}
}
