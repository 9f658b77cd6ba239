package com.garvetor.discovery;

import static com.rj.common.tomcat.ServerTestSupport.parameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.repository.common.database.TestDatabase;
import com.rj.common.tomcat.ServerTestSupport;
import com.rj.networkdiscovery.NetworkDiscoveryServerSideUtilities;
import com.rj.networkdiscoverygui.GuiStandIn;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RemoteInventory for two sites against the centre's NetworkDiscoveryServerSideUtilities on
 * 127.0.0.1 (GuiStandIn: its handleCommand behind the licence check, on the test database).
 */
public class RemoteInventoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fetchesTheRulesRunsThemIntoItsDatabaseAndUploadsItToTheCentre() throws Exception {
		GuiStandIn centre = new GuiStandIn();
		centre.behind.addAll(Arrays.asList("LoadRemoteDiscoveryRules", "UploadRemoteDiscoveryResults"));
		NetworkDiscoveryServerSideUtilities servlet = new NetworkDiscoveryServerSideUtilities();
		Connection con = ServerTestSupport.connect(servlet);
		File root = tmp.getRoot();
		new File(root, "conf/tables").mkdirs();
		new File(root, "temp").mkdirs();
		for (String table : new String[] { "tblUniqueCounter", "tblDiscoveryItems", "tblRepositoryTables" })
			Files.copy(new File("conf/tables/" + table).toPath(), new File(root, "conf/tables/" + table).toPath());
		File connectionInfo = new File(root, "RemoteConnection.ini");
		Files.write(connectionInfo.toPath(), new String(Files.readAllBytes(new File("conf/discovery/RemoteConnection.ini").toPath()))
				.replace("127.0.0.1:8080", "127.0.0.1:" + centre.server.getAddress().getPort()).getBytes());
		File config = new File(root, "RemoteInventory.xml");
		Files.write(config.toPath(), new String(Files.readAllBytes(new File("conf/discovery/RemoteInventory.xml").toPath()))
				.replace("<RootDir>.</RootDir>", "<RootDir>" + root + "</RootDir>").replace("target/discovery", root.getPath())
				.replace("conf/discovery/RemoteConnection.ini", connectionInfo.getPath()).getBytes());
		try {
			// site7 uploads twice: its second upload replaces its rows
			for (String site : new String[] { "site7", "site7", "site8" }) {
				// the site registered with the shipped remote rules, its database emptied before each run
				TestDatabase.execute("DELETE FROM tblRemoteDiscoveryRulesLocations WHERE strSiteId = '" + site + "'");
				servlet.handleCommand(con, "Add To Remote Discovery Management Table", parameters("SITE", site,
						"DISCOVERY_RULES_DIRECTORY", new File("conf/discovery/remoterules").getAbsolutePath(), "DELETE_BEFORE_RUN", "1"));
				RemoteInventory remote = new RemoteInventory(config.getPath(), site, null);
				remote.initialize();
				assertTrue(new File(root, "doc/remotediscoveryrules/RemoteDiscoveryRoot").exists());

				// runDiscovery refuses behind the licence stand-in: the rules run from behind its checks
				DiscoveryRules rules = new DiscoveryRules(remote.rootDir, remote.configPath, remote.connection, "HSQL", remote.ruleDirectory, remote.rootRuleName, remote.logger);
				rules.initialize();
				rules.counter = -1;
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("SiteId", site);
				DiscoveryTestSupport.run(rules.items.get("RemoteDiscoveryRoot"), parameters, null);

				remote.uploadResults();
				remote.closeConnection();
				assertEquals("", centre.last("UploadRemoteDiscoveryResults")[4]);
			}
		} finally {
			centre.server.stop(0);
			con.close();
		}
		assertEquals("1", TestDatabase.value("SELECT COUNT(*) FROM tblRemoteSites WHERE strSiteId = 'site7'"));
		assertEquals("1", TestDatabase.value("SELECT COUNT(*) FROM tblRemoteSites WHERE strSiteId = 'site8'"));
	}
}
