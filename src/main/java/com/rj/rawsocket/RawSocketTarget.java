/*
 * Holds a host name, its resolved address and per-target send state.
 */
package com.rj.rawsocket;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RawSocketTarget {
	
	public RawSocketTarget(String hname) throws UnknownHostException {
		hostName = hname;
		// The name is resolved at construction, so an unknown host throws before any object
		// exists.
		address = InetAddress.getByName(hname);
	}

	String hostName = null;
	InetAddress address = null;
	Integer port = 0;
	byte[] data = null;
	String status = "Idle";
	Boolean enabled = false;
	Long lastSeen = null;
}
