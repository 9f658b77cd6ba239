package com.rj.common.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/*
 * Needs the local snmpd that .ci/run starts: 127.0.0.1:1161, community rjlocal (conf/snmpd.conf)
 */
public class SnmpPollerTest {

	@Test
	public void pollAllReturnsTheTargetsThatAnswered() throws Exception {
		ArrayList<SnmpTarget> targets = new ArrayList<SnmpTarget>();
		for (String community : new String[] { "wrong", "rjlocal" }) {
			SnmpTarget target = new SnmpTarget("127.0.0.1/1161", community, 1, 65535, 1, 500);
			target.setRequestOid("1.3.6.1.2.1.1.2.0");
			targets.add(target);
		}
		SnmpPoller poller = new SnmpPoller(targets);
		ArrayList<SnmpTarget> answered = poller.pollAll(targets, 100);
		poller.close();

		assertEquals(1, answered.size());
		assertEquals("rjlocal", answered.get(0).community);
		assertTrue(answered.get(0).results.get("1.3.6.1.2.1.1.2.0").startsWith("1.3.6.1.4.1."));
	}
}
