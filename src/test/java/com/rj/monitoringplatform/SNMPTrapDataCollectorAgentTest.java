package com.rj.monitoringplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rj.common.snmp.TrapReceiver;
import com.rj.common.snmp.TrapSender;
import com.rj.serveragent.DaemonTestSupport;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Behind the licence check, the trap agent receives a trap from this machine on its SnmpTrapPort, matches
 * it against the server's list (row 9211) and the server forwards it to the row's target 127.0.0.1:1163.
 */
public class SNMPTrapDataCollectorAgentTest {

	@Test(timeout = 30000)
	public void trapAgentForwardsMatchingTrap() throws Exception {
		int trapPort = DaemonTestSupport.freeUdpPort();
		String config = MonitoringServerSupport.copy("conf/monitoring/SnmpTrapAgent.xml",
				"<SnmpTrapPort>1162</SnmpTrapPort>", "<SnmpTrapPort>" + trapPort + "</SnmpTrapPort>");
		DatagramSocket forwarded = new DatagramSocket(new InetSocketAddress("127.0.0.1", 1163));
		forwarded.setSoTimeout(5000);

		DataCollectorServer server = MonitoringServerSupport.server();
		MonitoringServerSupport.loadRows();
		SNMPTrapDataCollectorAgent agent = new SNMPTrapDataCollectorAgent();
		agent.initialize(config);
		MonitoringServerSupport.sendFullList(server, agent, "SnmpTrap");
		new TrapSender(new String[] { "127.0.0.1", Integer.toString(trapPort), "rjlocal", "1.3.6.1.4.1.8072",
				"6", "17", "1.3.6.1.4.1.8072.9.1", "disk full" }).send();
		Thread.sleep(300);
		agent.checkResponses();
		agent.shutdown();
		assertEquals(1, agent.validEntries.size());
		assertTrue(agent.validEntries.get(0), agent.validEntries.get(0).contains("<TargetPort>1163</TargetPort>"));

		MonitoringServerSupport.processEvents(server, 3, agent.validEntries.get(0));
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		forwarded.receive(packet);
		forwarded.close();
		TrapReceiver trap = new TrapReceiver();
		trap.parseTrap(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()), null);
		assertEquals("rjlocal", trap.community);
		assertEquals(17, trap.pdu.getSpecificTrap());
		assertEquals("disk full", trap.pdu.getVariable(new org.snmp4j.smi.OID("1.3.6.1.4.1.8072.9.1")).toString());
	}

	@Test(timeout = 30000)
	public void variableFilterForwardsOnlyMatchingTrap() throws Exception {
		int trapPort = DaemonTestSupport.freeUdpPort();
		SNMPTrapDataCollectorAgent agent = new SNMPTrapDataCollectorAgent();
		agent.initialize(MonitoringServerSupport.copy("conf/monitoring/SnmpTrapAgent.xml",
				"<SnmpTrapPort>1162</SnmpTrapPort>", "<SnmpTrapPort>" + trapPort + "</SnmpTrapPort>"));
		// agent address, community, enterprise, generic and specific type, variable OID, operator and value, target, daily window, host
		agent.addMonitoredObject("*###rjlocal###1.3.6.1.4.1.8072###6###17###1.3.6.1.4.1.8072.9.1###EQ###disk full###Jilroy_forwardTrap:127.0.0.1:1163###-1###-1###localhost", true);
		for (String value : new String[] { "disk ok", "disk full" })
			new TrapSender(new String[] { "127.0.0.1", Integer.toString(trapPort), "rjlocal", "1.3.6.1.4.1.8072",
					"6", "17", "1.3.6.1.4.1.8072.9.1", value }).send();
		Thread.sleep(300);
		agent.checkResponses();
		agent.shutdown();
		assertEquals(agent.validEntries.toString(), 1, agent.validEntries.size());
	}
}
