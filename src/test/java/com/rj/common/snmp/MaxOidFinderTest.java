package com.rj.common.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

public class MaxOidFinderTest {

	@Test
	public void highestOidComparesNumericallyNotAsText() {
		HashMap<String, String> oids = new HashMap<String, String>();
		oids.put("1.3.6.1.2.1.2.2.1.2.9", "eth0");
		oids.put("1.3.6.1.2.1.2.2.1.2.10", "eth1");
		oids.put("1.3.6.1.2.1.2.2.1.2.2", "lo");
		assertEquals("1.3.6.1.2.1.2.2.1.2.10", MaxOidFinder.highestOid(oids));
		assertNull(MaxOidFinder.highestOid(new HashMap<String, String>()));
	}
}
