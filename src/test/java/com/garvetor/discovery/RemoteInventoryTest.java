package com.garvetor.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prisator.Base64Codec;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.compression.CompressionUilities;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RemoteInventory against a small HTTP centre on 127.0.0.1 that answers LoadRemoteDiscoveryRules
 * and UploadRemoteDiscoveryResults as NetworkDiscoveryServerSideUtilities does.
 */
public class RemoteInventoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ArrayList<Document> uploads = new ArrayList<Document>();

	HttpServer centre() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/jilroy/NetworkDiscoveryServerSideUtilities", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes());
			Document request = new Document(URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8"));
			String result = "";
			try {
				if (request.getValue("strCommand").equals("LoadRemoteDiscoveryRules")) {
					String zip = CompressionUilities.zipDirectory("conf/discovery/remoterules", tmp.getRoot().getPath());
					result = "<![CDATA[<Data>\n<nIsToDeleteCurrentDatabase>1</nIsToDeleteCurrentDatabase><RootDiscoveryRuleName>RemoteDiscoveryRoot</RootDiscoveryRuleName><Zip>"
							+ Base64Codec.encode(FileTools.readBytes(zip)) + "</Zip></Data>\n]]>";
				} else
					uploads.add(new Document(request.getValue("strData")));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			byte[] reply = ("<Root><ReturnCode>0</ReturnCode>\n<Result>" + result + "</Result></Root>").getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void fetchesTheRulesRunsThemIntoItsDatabaseAndUploadsIt() throws Exception {
		HttpServer server = centre();
		File root = tmp.getRoot();
		new File(root, "conf/tables").mkdirs();
		new File(root, "temp").mkdirs();
		for (String table : new String[] { "tblUniqueCounter", "tblDiscoveryItems", "tblRepositoryTables" })
			Files.copy(new File("conf/tables/" + table).toPath(), new File(root, "conf/tables/" + table).toPath());
		File connectionInfo = new File(root, "RemoteConnection.ini");
		Files.write(connectionInfo.toPath(), new String(Files.readAllBytes(new File("conf/discovery/RemoteConnection.ini").toPath()))
				.replace("127.0.0.1:8080", "127.0.0.1:" + server.getAddress().getPort()).getBytes());
		File config = new File(root, "RemoteInventory.xml");
		Files.write(config.toPath(), new String(Files.readAllBytes(new File("conf/discovery/RemoteInventory.xml").toPath()))
				.replace("<RootDir>.</RootDir>", "<RootDir>" + root + "</RootDir>").replace("target/discovery", root.getPath())
				.replace("conf/discovery/RemoteConnection.ini", connectionInfo.getPath()).getBytes());
		try {
			RemoteInventory remote = new RemoteInventory(config.getPath(), "site7", null);
			remote.initialize();
			assertTrue(new File(root, "doc/remotediscoveryrules/RemoteDiscoveryRoot").exists());

			// runDiscovery refuses behind the licence stand-in: the rules run from behind its checks
			DiscoveryRules rules = new DiscoveryRules(remote.rootDir, remote.configPath, remote.connection, "HSQL", remote.ruleDirectory, remote.rootRuleName, remote.logger);
			rules.initialize();
			rules.counter = -1;
			DiscoveryLineItem item = (DiscoveryLineItem)rules.items.get("RemoteDiscoveryRoot");
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("SiteId", "site7");
			DiscoveryTestSupport.run(item, parameters, null);

			remote.uploadResults();
			remote.closeConnection();
		} finally {
			server.stop(0);
		}
		assertEquals(1, uploads.size());
		assertEquals("site7", uploads.get(0).getValue("SiteId"));
		assertEquals("TBLREMOTESITES", uploads.get(0).getValue("TablesListCSV"));
		File zip = tmp.newFile("upload.zip");
		Files.write(zip.toPath(), Base64Codec.decode(uploads.get(0).getValue("Zip")));
		File unzipped = tmp.newFolder("upload");
		CompressionUilities.unzip(zip.getPath(), unzipped.getPath());
		// the zip was made while the site's database was open: its lock file came along
		new File(unzipped, "acmeRemoteDiscovery.lck").delete();
		Connection uploaded = SqlHelper.openConnection("org.hsqldb.jdbcDriver", "jdbc:hsqldb:" + unzipped + "/acmeRemoteDiscovery", "sa", "");
		QueryResult rows = SqlHelper.executeQuery(uploaded, "SELECT strSiteId FROM tblRemoteSites", SqlHelper.QueryKind.Query);
		assertTrue(rows.next());
		assertEquals("site7", rows.getString("strSiteId"));
		uploaded.close();
	}
}
