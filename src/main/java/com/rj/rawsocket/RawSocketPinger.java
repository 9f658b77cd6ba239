package com.rj.rawsocket;

import com.prisator.NetAddressUtilities;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Pings many hosts over one Ping socket and returns those that answered.
 */
public class RawSocketPinger {

	static final int DATA_SIZE = 56;

	/**
	 * Sends an echo request to every address, sendDelayMs apart, and collects replies until
	 * timeoutMs after the last send; addresses that have not answered are tried again, up to
	 * retries more times. In slow mode each address is pinged in turn, its reply awaited before
	 * the next. An address that cannot be sent to counts as not answering. Returns the addresses
	 * that answered, in the order given.
	 */
	public ArrayList<String> pingList(ArrayList<String> addresses, Integer timeoutMs, Integer sendDelayMs,
			Integer retries, Boolean slowMode) throws IOException {
		HashMap<InetAddress, String> targets = new HashMap<InetAddress, String>();
		for (String address : addresses) {
			targets.put(InetAddress.getByName(address), address);
		}
		HashSet<String> answered = new HashSet<String>();

		// The low bits of the process id tell this program's replies from other pingers'.
		Ping ping = new Ping((int) ProcessHandle.current().pid(), DATA_SIZE);
		try {
			for (int sequence = 1; sequence <= retries + 1 && answered.size() < targets.size(); sequence++) {
				for (InetAddress target : targets.keySet()) {
					if (answered.contains(targets.get(target)))
						continue;
					if (slowMode) {
						if (ping.ping(target, timeoutMs, 1) > 0)
							answered.add(targets.get(target));
					} else {
						try {
							ping.send(target, ping.buildPacket(sequence));
						} catch (IOException e) {
							// e.g. no route: no reply can come
						}
						collectReplies(ping, System.currentTimeMillis() + sendDelayMs, targets, answered);
					}
				}
				if (!slowMode)
					collectReplies(ping, System.currentTimeMillis() + timeoutMs, targets, answered);
			}
		} finally {
			ping.close();
		}

		ArrayList<String> result = new ArrayList<String>();
		for (String address : addresses) {
			if (answered.contains(address))
				result.add(address);
		}
		return result;
	}

	/**
	 * pingList over the addresses of a comma list of ranges such as 10.1.2.* or 10.0.1-2.1-20.
	 */
	public ArrayList<String> pingRange(String ipRanges, Integer timeoutMs, Integer sendDelayMs, Integer retries,
			Boolean slowMode) throws IOException {
		return pingList(NetAddressUtilities.createIpRanges(ipRanges), timeoutMs, sendDelayMs, retries, slowMode);
	}

	void collectReplies(Ping ping, long deadline, HashMap<InetAddress, String> targets, HashSet<String> answered)
			throws IOException {
		while (answered.size() < targets.size() && ping.waitForPacket(deadline)) {
			if (ping.receive(null, 0) >= 0 && targets.containsKey(ping.getReplyAddress()))
				answered.add(targets.get(ping.getReplyAddress()));
		}
	}
}
