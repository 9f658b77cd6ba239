package com.rj.common.tomcat;

import com.prisator.Base64Codec;
import com.repository.common.database.TestDatabase;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.Collections;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlets' config for the tests: conf/server/ServerConfig.xml with the test database
 * (TestDatabase) and a temporary RootDir holding copies of conf/tables, conf/viewgenerators,
 * conf/discoveryrules, conf/discovery, conf/initgui/panels (sent by DownloadGUIFiles), the provisioning and
 * IP-include files, and temp/ (and the web templates beside it); bin/ and target/ link to the project's, so
 * the launchers of the queued jobs run from it.
 */
public class ServerTestSupport {
	public static File root;
	static String[] configs = new String[2];

	/** The config file; with checkCredentials false, isCheckCredentials is 0. */
	public static synchronized String config(boolean checkCredentials) throws Exception {
		int index = checkCredentials ? 1 : 0;
		if (configs[index] == null) {
			if (root == null) {
				// WebCommon reads its templates from tomcat/jilroy beside RootDir
				root = new File(Files.createTempDirectory("server").toFile(), "root");
				copyTree(new File("conf/tomcat").toPath(), new File(root.getParentFile(), "tomcat").toPath());
				for (String dir : new String[] { "tables", "viewgenerators", "discoveryrules", "discovery", "initgui/panels" })
					copyTree(new File("conf/" + dir).toPath(), new File(root, "conf/" + dir).toPath());
				write(new File(root, "conf/discovery/NetworkDiscovery.xml"), read("conf/discovery/NetworkDiscovery.xml")
						.replace("jdbc:hsqldb:hsql://127.0.0.1:9001/suite", TestDatabase.url()).replace("target/discovery", root + "/temp"));
				for (String dir : new String[] { "bin", "target" })
					Files.createSymbolicLink(new File(root, dir).toPath(), new File(dir).getAbsoluteFile().toPath());
				Files.copy(new File("conf/provisioning.csv").toPath(), new File(root, "conf/provisioning.csv").toPath());
				Files.copy(new File("conf/IpIncludeListFile.txt").toPath(), new File(root, "conf/IpIncludeListFile.txt").toPath());
				new File(root, "temp").mkdirs();
			}
			String rootDir = root.getAbsolutePath() + "/";
			File ini = new File(root, "ServerConfig" + index + ".ini");
			write(ini, read("conf/server/ServerConfig.ini").replace("isCheckCredentials=1", "isCheckCredentials=" + index)
					+ "RootDir=" + rootDir + "\n");
			String xml = read("conf/server/ServerConfig.xml")
					.replace("conf/server/ServerConfig.ini", ini.getPath())
					.replace("jdbc:hsqldb:hsql://127.0.0.1:9001/suite", TestDatabase.url())
					.replace("target/serverside.log", rootDir + "temp/serverside.log")
					.replace("<strDiscoveryRulesDir>conf/discoveryrules", "<strDiscoveryRulesDir>" + rootDir + "conf/discoveryrules")
					.replace("<RRDDbDirPath>target/daemons/rrd", "<RRDDbDirPath>" + rootDir + "temp/rrd")
					.replace("<Directory>conf/initgui/menus</Directory>", "<Directory>" + rootDir + "conf/viewgenerators</Directory>")
					.replace("<Directory>conf/initgui/panels", "<Directory>" + rootDir + "conf/initgui/panels");
			File config = new File(root, "ServerConfig" + index + ".xml");
			write(config, xml);
			configs[index] = config.getPath();
		}
		return configs[index];
	}

	/** Loads the config without credential checks into the servlet and opens its connection. */
	public static Connection connect(AbstractServerSideUtilities servlet) throws Exception {
		AbstractServerSideUtilities.config = null;
		return servlet.initialize(config(false));
	}

	/** Posts RequestXML to the servlet's doPost as the container would; returns the response. */
	public static String post(AbstractServerSideUtilities servlet, String configPath, String requestXml) throws Exception {
		return call(servlet, configPath, requestXml, null);
	}

	/** A GET with the given cookies (WebCommon's report pages); returns the page. */
	public static String get(AbstractServerSideUtilities servlet, String configPath, javax.servlet.http.Cookie... cookies) throws Exception {
		return call(servlet, configPath, null, cookies);
	}

	static String call(AbstractServerSideUtilities servlet, String configPath, String requestXml, javax.servlet.http.Cookie[] cookies) throws Exception {
		AbstractServerSideUtilities.config = null;
		ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> method.getName().equals("getInitParameter") ? configPath : null);
		ServletConfig servletConfig = (ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(), new Class<?>[] { ServletConfig.class },
				(proxy, method, args) -> method.getName().equals("getServletContext") ? context
						: method.getName().equals("getInitParameterNames") ? Collections.emptyEnumeration() : null);
		servlet.init(servletConfig);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getParameter") && "RequestXML".equals(args[0]) ? requestXml
						: method.getName().equals("getCookies") ? cookies
						: method.getName().equals("getMethod") ? (cookies == null ? "POST" : "GET") : null);
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> method.getName().equals("getWriter") ? writer : null);
		servlet.service((javax.servlet.ServletRequest) request, (javax.servlet.ServletResponse) response);
		writer.flush();
		AbstractServerSideUtilities.config = null;
		return out.toString();
	}

	/** A request as the GUIs send it, as user admin. */
	public static String request(String command, String data) {
		return "<Credentials><User>admin</User><Password>ISMvKXpXpadDiUoOSoAfww==</Password><Root><strCommand>" + command
				+ "</strCommand><strData>" + data + "</strData></Root></Credentials>";
	}

	public static String parameters(String... keysAndValues) {
		StringBuilder xml = new StringBuilder("<Data>");
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			xml.append("<Parameter><Key>" + keysAndValues[i] + "</Key><Value>" + keysAndValues[i + 1] + "</Value></Parameter>");
		return xml.append("</Data>").toString();
	}

	public static String base64(String text) {
		return Base64Codec.encode(text.getBytes()).replace("\n", "");
	}

	public static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	public static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	static void copyTree(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
