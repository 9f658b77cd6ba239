package com.garvetor.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.repository.common.database.QueryResult;
import com.repository.common.database.TestDatabase;
import com.rj.common.ssh.AutomatedSSHClientTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.apache.sshd.server.SshServer;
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
		DiscoveryTestSupport.run(item, values, null);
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

	// the same loaded item run twice, as a daemon does: a pass whose CSV file is missing must not keep its substituted URL
	@Test
	public void aFailedPassLeavesTheFieldTemplatesForTheNextPass() throws Exception {
		DiscoveryRules rules = new DiscoveryRules(tmp.getRoot().getPath(), config(), TestDatabase.connect(), "HSQLDB", "conf/discovery/rules", "CsvHosts", logger);
		rules.initialize();
		rules.counter = -1;
		TestDatabase.execute("DELETE FROM tblCsvHosts WHERE strName = 'gamma'");
		DiscoveryItem item = rules.items.get("CsvHosts");
		HashMap<String, String> missing = new HashMap<String, String>();
		missing.put("strCsvFile", new File(tmp.getRoot(), "missing.csv").getPath());
		DiscoveryTestSupport.run(item, missing, null);
		File csv = tmp.newFile("gamma.csv");
		Files.write(csv.toPath(), "strName,strVersion\ngamma,5\n".getBytes());
		HashMap<String, String> present = new HashMap<String, String>();
		present.put("strCsvFile", csv.getPath());
		DiscoveryTestSupport.run(item, present, null);
		assertEquals("[[5]]", rows("SELECT strVersion FROM tblCsvHosts WHERE strName = 'gamma'").toString());
	}

	@Test
	public void systemCommandGetsEachArgumentApart() throws Exception {
		// "echo -n hello" is echo with the option -n and the word hello, not with the one argument "-n hello"
		run("CommandOutput", "strIpAddr", "127.0.0.1", "strWord", "-n hello");
		assertEquals("hello", rows("SELECT strOutput FROM tblCommandOutput WHERE strHost = '127.0.0.1'").get(0).get(0).trim());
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
		// nothing answers on 127.0.0.1/1: it finds no community and gets no sysName, the agent keeps its own
		Files.write(csv.toPath(), "strAgent\n127.0.0.1/1161\n127.0.0.1/1\n".getBytes());
		run("SnmpAgents", "strCsvFile", csv.getPath(), "strCommunityList", "public,rjlocal");
		ArrayList<ArrayList<String>> agents = rows("SELECT strCommunity, strSysName FROM tblSnmpAgents ORDER BY strAgent DESC");
		assertEquals("rjlocal", agents.get(0).get(0));
		assertEquals(rows("SELECT strSysName FROM tblSnmpHosts").get(0).get(0), agents.get(0).get(1));
		assertEquals("[, ]", agents.get(1).toString());

		java.net.ServerSocket open = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		run("IcmpHosts", "strIpRange", "127.0.0.1", "strPorts", open.getLocalPort() + "," + (open.getLocalPort() + 1));
		open.close();
		assertEquals("[[127.0.0.1, 1, " + open.getLocalPort() + "]]", rows("SELECT strIpAddr, nResponds, strOpenPorts FROM tblIcmpHosts").toString());
	}
	// FTP, POP3 and LDAP servers started here on 127.0.0.1
	@Test
	public void serviceItemsReadLocalServers() throws Exception {
		FakeFtpServer ftp = new FakeFtpServer();
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("rjuser", "rjpass", "/data"));
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new FileEntry("/data/report-1.txt", "ftp content"));
		ftp.setFileSystem(files);
		ftp.start();
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
		mail.start();
		mail.setUser("rj@localhost", "rjuser", "rjpass").deliver(GreenMailUtil.createTextEmail("rj@localhost", "centre@localhost", "status report", "all quiet", mail.getPop3().getServerSetup()));
		InMemoryDirectoryServerConfig ldapConfig = new InMemoryDirectoryServerConfig("dc=rj,dc=local");
		ldapConfig.addAdditionalBindCredentials("cn=admin", "rjpass");
		ldapConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(ldapConfig);
		ldap.add("dn: dc=rj,dc=local", "objectClass: domain", "dc: rj");
		ldap.add("dn: uid=alice,dc=rj,dc=local", "objectClass: account", "uid: alice");
		ldap.startListening();
		new File(tmp.getRoot(), "temp").mkdirs();
		try {
			run("FtpFile", "strHostName", "127.0.0.1", "nPort", "" + ftp.getServerControlPort(), "strUser", "rjuser", "strPassword", "rjpass", "strDirectory", "/data", "strSearchPattern", "report");
			assertEquals("ftp content", rows("SELECT strContent FROM tblFtpFiles").get(0).get(0));
			run("Pop3Message", "strHostName", "127.0.0.1", "nPort", "" + mail.getPop3().getPort(), "strUser", "rjuser", "strPassword", "rjpass", "strSearchPattern", "status");
			assertEquals("all quiet", rows("SELECT strBody FROM tblPop3Messages").get(0).get(0).trim());
			run("LdapEntries", "strHostName", "127.0.0.1", "nPort", "" + ldap.getListenPort(), "strUser", "cn=admin", "strPassword", "rjpass", "strSource", "dc=rj,dc=local", "strFilter", "(uid=alice)");
			assertTrue(rows("SELECT strEntries FROM tblLdapEntries").get(0).get(0).startsWith("uid=alice"));
		} finally {
			ftp.stop();
			mail.stop();
			ldap.shutDown(true);
		}
	}

	// an SSH server (Apache MINA sshd) started here on 127.0.0.1
	@Test
	public void sshItemRunsItsScript() throws Exception {
		SshServer sshd = AutomatedSSHClientTest.startSshd();
		try {
			run("SshOutput", "strHostName", "127.0.0.1", "nPort", "" + sshd.getPort(), "strUserPassword", "rjuser,rjpass");
			assertTrue(rows("SELECT strOutput FROM tblSshOutput").get(0).get(0).contains("out-42"));
		} finally {
			sshd.stop(true);
		}
	}
	// needs the telnetd of .ci/run on 127.0.0.1:23 (user rjtelnet, ci-protocols)
	@Test
	public void telnetItemRunsItsScript() throws Exception {
		run("TelnetOutput", "strHostName", "127.0.0.1", "nPort", "23", "strUserPassword", "rjtelnet,rjtelnet-pw");
		assertTrue(rows("SELECT strOutput FROM tblTelnetOutput").get(0).get(0).contains("out-42"));
	}
}
