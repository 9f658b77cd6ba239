package com.rj.rawsocket;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds the hosts of address ranges that answer a ping; the engine is RawSocketPinger's.
 */
public class HostScanner extends RawSocketPinger {

	public ArrayList<String> scan(String ipRanges, Integer timeoutMs, Integer sendDelayMs, Integer retries,
			Boolean slowMode) throws IOException {
		return pingRange(ipRanges, timeoutMs, sendDelayMs, retries, slowMode);
	}
}
