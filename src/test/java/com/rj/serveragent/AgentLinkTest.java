package com.rj.serveragent;

import static org.junit.Assert.assertTrue;

import com.rj.common.io.FileTools;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The samples of conf/samples (ServerSample Listener, AgentSample Connector) on a free port: the agent
 * sends the session key, the server answers ConnectedMessage and each side gets the other's echo.
 */
public class AgentLinkTest {
	@Test
	public void agentAndServerExchangeMessages() throws Exception {
		String port = String.valueOf(DaemonTestSupport.freeBindPort());
		File dir = Files.createTempDirectory("agentlink").toFile();
		new File("target/samples").mkdirs();
		FileTools.writeString(dir + "/AgentSamplePeers.csv", FileTools.readString("conf/samples/AgentSamplePeers.csv").replace("9516", port));
		FileTools.writeString(dir + "/ServerSample.xml", FileTools.readString("conf/samples/ServerSample.xml").replace("9516", port));
		FileTools.writeString(dir + "/AgentSample.xml", FileTools.readString("conf/samples/AgentSample.xml")
				.replace("conf/samples/AgentSamplePeers.csv", dir + "/AgentSamplePeers.csv"));

		final List<String> serverGot = new CopyOnWriteArrayList<String>();
		final List<String> agentGot = new CopyOnWriteArrayList<String>();
		ServerSample server = new ServerSample()
		{
			@Override
			public void onMessage(TargetPeer peer, String msg)
			{
				serverGot.add(msg);
				super.onMessage(peer, msg);
			}
		};
		AgentSample agent = new AgentSample()
		{
			@Override
			public void onMessage(TargetPeer peer, String msg)
			{
				agentGot.add(msg);
				super.onMessage(peer, msg);
			}
		};
		server.initialize(dir + "/ServerSample.xml");
		agent.initialize(dir + "/AgentSample.xml");
		Thread serverLoop = new Thread(server::runLoop);
		Thread agentLoop = new Thread(agent::runLoop);
		serverLoop.setDaemon(true);
		agentLoop.setDaemon(true);
		serverLoop.start();
		agentLoop.start();
		try {
			for (int i = 0; i < 100 && serverGot.isEmpty(); i++) {
				Thread.sleep(100);
			}
			// the server's ConnectedMessage reached the agent, the agent's echo of it reached the server
			assertTrue(agentGot.toString(), agentGot.size() > 0 && agentGot.get(0).indexOf("<ProcessName>ServerSample</ProcessName>") > 0);
			assertTrue(serverGot.toString(), serverGot.size() > 0 && serverGot.get(0).startsWith("The Agent Received:<Root>"));
		} finally {
			// both loops end after three failed passes
			server.selector.close();
			agent.selector.close();
			serverLoop.join(5000);
			agentLoop.join(5000);
		}
	}
}
