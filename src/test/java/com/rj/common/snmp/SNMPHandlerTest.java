package com.rj.common.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/*
 * Needs the local snmpd that .ci/run starts: 127.0.0.1:1161, community rjlocal (conf/snmpd.conf)
 */
public class SNMPHandlerTest {

	static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";

	SNMPHandler open(String community, Integer version) {
		SNMPHandler handler = new SNMPHandler("127.0.0.1", 1161, community, version, 500, 0, 65535, null);
		handler.open();
		return handler;
	}

	@Test
	public void getAndWalkTheLocalAgent() throws Exception {
		SNMPHandler handler = open("rjlocal", 2);

		ArrayList<ArrayList<String>> rows = handler.get(SYS_NAME, false);
		assertEquals(1, rows.size());
		assertEquals(Arrays.asList(SYS_NAME, java.net.InetAddress.getLocalHost().getHostName(), ""), rows.get(0));
		assertEquals(0, handler.get("1.3.6.1.2.1.1.99.0", false).size());

		// ipAdEntIfIndex: the value is the ifIndex, the index the address
		HashMap<String, String> ifIndexByAddress = new HashMap<String, String>();
		for (ArrayList<String> row : handler.walk("1.3.6.1.2.1.4.20.1.2", false)) {
			assertEquals("1.3.6.1.2.1.4.20.1.2." + row.get(2), row.get(0));
			ifIndexByAddress.put(row.get(2), row.get(1));
		}
		assertEquals("1", ifIndexByAddress.get("127.0.0.1"));

		// ifIndex: the highest OID is the last one walked
		HashMap<String, String> values = new HashMap<String, String>();
		ArrayList<ArrayList<String>> ifRows = handler.walk("1.3.6.1.2.1.2.2.1.1", false);
		for (ArrayList<String> row : ifRows) {
			values.put(row.get(0), row.get(1));
		}
		assertTrue(ifRows.size() > 0);
		assertEquals(ifRows.get(ifRows.size() - 1).get(0), MaxOidFinder.highestOid(values));

		// The response PDU printed holds the value get returned
		PDU pdu = new PDU();
		pdu.add(new VariableBinding(new OID(SYS_NAME)));
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed));
		try {
			PduPrinter.print(handler.session.snmp.send(pdu, handler.useCommunity()).getResponse());
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains(SYS_NAME + " = " + rows.get(0).get(1)));
	}

	@Test
	public void findWorkingCommunitySkipsTheWrongOnes() {
		SNMPHandler handler = open("public", 1);
		assertTrue(handler.findWorkingCommunity(new ArrayList<String>(Arrays.asList("wrong", "rjlocal", "other"))));
		assertEquals("rjlocal", handler.community);
		assertEquals(1, handler.walk("1.3.6.1.2.1.1.5", false).size());

		handler = open("public", 1);
		assertFalse(handler.findWorkingCommunity(new ArrayList<String>(Arrays.asList("wrong"))));
		assertEquals("public", handler.community);
		assertEquals(0, handler.walk("1.3.6.1.2.1.1", false).size());
	}

	@Test
	public void valueToStringShowsBinaryOctetsAsHex() {
		VariableBinding mac = new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.6.2"),
				new OctetString(new byte[] { 0x00, 0x16, 0x3e, 0x2a, 0x01, (byte) 0xff }));
		assertEquals("0x00163e2a01ff", SNMPHandler.valueToString(mac, true));
		assertEquals("00:16:3e:2a:01:ff", SNMPHandler.valueToString(mac, false));
		VariableBinding text = new VariableBinding(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("host-1"));
		assertEquals("host-1", SNMPHandler.valueToString(text, true));
	}
}
