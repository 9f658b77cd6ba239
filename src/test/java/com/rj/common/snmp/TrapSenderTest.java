package com.rj.common.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prisator.DatagramReceiver;
import com.rj.serveragent.DaemonTestSupport;

import java.nio.ByteBuffer;

import org.junit.Test;

public class TrapSenderTest {

	@Test(timeout = 10000)
	public void trapSentIsReceivedAndDescribed() throws Exception {
		int port = DaemonTestSupport.freeUdpPort();
		DatagramReceiver receiver = new DatagramReceiver(port, 100000, true);
		receiver.bind();

		new TrapSender(new String[] { "127.0.0.1", Integer.toString(port), "rjtraps", "1.3.6.1.4.1.8072",
				"6", "17", "1.3.6.1.4.1.8072.9.1", "disk full" }).send();
		ByteBuffer packet = receiver.receive();
		receiver.close();

		TrapReceiver trap = new TrapReceiver();
		trap.parseTrap(packet, null);
		assertEquals(Integer.valueOf(0), trap.version);
		assertEquals("rjtraps", trap.community);
		assertEquals(17, trap.pdu.getSpecificTrap());
		assertEquals("disk full", trap.pdu.getVariable(new org.snmp4j.smi.OID("1.3.6.1.4.1.8072.9.1")).toString());
		String description = trap.describeTrap(packet);
		assertTrue(description, description.contains("SNMP Version = 1  Community = rjtraps"));
	}
}
