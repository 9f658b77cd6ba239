package com.rj.rawsocket;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Pings a list of hosts; the engine is RawSocketPinger's.
 */
public class IcmpPinger extends RawSocketPinger {

	public ArrayList<String> pingHosts(ArrayList<String> addresses, Integer timeoutMs, Integer sendDelayMs,
			Integer retries, Boolean slowMode) throws IOException {
		return pingList(addresses, timeoutMs, sendDelayMs, retries, slowMode);
	}
}
