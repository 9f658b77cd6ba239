package com.rj.serveragent;

import static org.junit.Assert.assertEquals;

import com.prisator.Md5Hasher;
import com.prisator.StringUtils;
import com.rj.common.io.FileTools;
import com.rj.common.tomcat.CommonServerSideUtilities;
import com.rj.common.tomcat.ServerTestSupport;
import com.rj.common.xmlparser.Document;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.Test;

/** The wrapper of conf/samples/Wrapper.xml: it restarts a child that ends, and fetches changed files from the servlet. */
public class ProcessWrapperTest {

	/** conf/samples/Wrapper.xml with RootDir dir, the given child command, retry count and ServerURL, and extra elements. */
	static String config(File dir, String command, int retries, String serverUrl, String elements) throws Exception {
		new File("target/samples").mkdirs();
		String xml = FileTools.readString("conf/samples/Wrapper.xml")
				.replaceAll("<strAgentCommand>.*</strAgentCommand>", "<strAgentCommand>" + command + "</strAgentCommand>")
				.replace("<WrapperRetryCount>3<", "<WrapperRetryCount>" + retries + "<")
				.replace("<RootDir>.</RootDir>", "<RootDir>" + dir + "</RootDir>")
				.replace("http://127.0.0.1:8080", serverUrl)
				.replace("</Wrapper>", elements + "</Wrapper>");
		FileTools.writeString(dir + "/Wrapper.xml", xml);
		return dir + "/Wrapper.xml";
	}

	@Test(timeout = 30000)
	public void childThatEndsIsStartedAgain() throws Exception {
		File dir = Files.createTempDirectory("wrapper").toFile();
		FileTools.writeString(dir + "/child.sh", "echo started >> " + dir + "/starts.txt\n");
		ProcessWrapper wrapper = new ProcessWrapper();
		wrapper.configure(config(dir, "sh " + dir + "/child.sh", 1, "http://127.0.0.1:8080", ""), "RunAgent", "CommandLine");
		wrapper.monitor();
		// the first start and one restart (WrapperRetryCount 1), 5 s apart
		assertEquals("started\nstarted\n", FileTools.readString(dir + "/starts.txt"));
	}

	@Test
	public void changedFileIsFetchedFromTheServlet() throws Exception {
		// the servlet's handleCommand behind its licence check, answering in doPost's format
		CommonServerSideUtilities servlet = new CommonServerSideUtilities();
		Connection con = ServerTestSupport.connect(servlet);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
			Document request = new Document(URLDecoder.decode(body.substring(body.indexOf("RequestXML=") + 11), "ISO-8859-1"));
			String result = servlet.handleCommand(con, request.getValue("strCommand"), request.getValue("strData"));
			byte[] reply = ("<root>\n<ReturnCode>0</ReturnCode>\n<Result>" + result + "</Result>\n</root>\n").getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		http.start();
		try {
			File dir = Files.createTempDirectory("wrapper").toFile();
			new File(dir, "conf").mkdirs();
			FileTools.writeString(dir + "/conf/provisioning.csv", "old copy\n");
			ProcessWrapper wrapper = new ProcessWrapper();
			wrapper.configure(config(dir, "true", 0, "http://127.0.0.1:" + http.getAddress().getPort(),
					"<FilesToLoad><File>conf/provisioning.csv</File></FilesToLoad>"), "RunAgent", "CommandLine");
			wrapper.syncFiles();
			assertEquals(md5(ServerTestSupport.root + "/conf/provisioning.csv"), md5(dir + "/conf/provisioning.csv"));
		} finally {
			http.stop(0);
			con.close();
		}
	}

	static String md5(String path) {
		return StringUtils.toHexString(Md5Hasher.digest(FileTools.readBytes(path)));
	}
}
