package com.rj.rawsocket;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/*
 * Needs the RawSocketApiJni library on java.library.path, root (raw sockets), and the rule .ci/run
 * sets that drops echo requests to 127.0.0.99, the loopback address that never answers.
 */
public class RawSocketPingerTest {

	@Test
	public void pingHostsLeavesOutTheAddressThatDoesNotAnswer() throws Exception {
		ArrayList<String> hosts = new ArrayList<String>(Arrays.asList("127.0.0.1", "127.0.0.99", "127.0.0.2"));
		assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), new IcmpPinger().pingHosts(hosts, 500, 10, 1, false));
	}

	@Test
	public void scanFindsTheAnsweringAddressesOfARange() throws Exception {
		assertEquals(Arrays.asList("127.0.0.97", "127.0.0.98", "127.0.0.100"),
				new HostScanner().scan("127.0.0.97-100", 500, 10, 0, Boolean.FALSE));
		// Slow mode pings one address at a time
		assertEquals(Arrays.asList("127.0.0.98"), new RawSocketPinger().pingRange("127.0.0.98-99", 500, 10, 1, true));
	}
}
