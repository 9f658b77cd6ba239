package com.rj.common.web;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The HTTP peer of the request senders' tests: a server on 127.0.0.1 in place of the suite's servlets. It
 * keeps the path and the RequestXML form value of each POST and answers in the servlets' reply format.
 */
public class LocalServlet {
	public HttpServer server;
	public List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public LocalServlet() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
			requests.add(exchange.getRequestURI().getPath() + " " + URLDecoder.decode(body.substring(body.indexOf("RequestXML=") + 11), "ISO-8859-1"));
			byte[] reply = "<Root><ReturnCode>0</ReturnCode><Result>Done</Result></Root>".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	/** Writes a program config naming this server as ServerURL and the servlet path under the given key. */
	public String writeConfig(File file, String pathKey, String servletPath) throws IOException {
		File ini = new File(file.getPath() + ".ini");
		Files.write(ini.toPath(), "# no INIFILE values\n".getBytes());
		Files.write(file.toPath(), ("<Config><IniFile>" + ini.getPath() + "</IniFile><ServerURL>http://127.0.0.1:" + server.getAddress().getPort() + "</ServerURL><" + pathKey + ">" + servletPath + "</" + pathKey + "></Config>").getBytes());
		return file.getPath();
	}

	public void stop() {
		server.stop(0);
	}
}
