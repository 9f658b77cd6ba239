/*
 * Declares the native entry points for raw sockets. socket returns an integer id that the other
 * socket calls take, and most calls return an int result.
 */
package com.rj.rawsocket;

public class RawSocketApiJni {
	
	// initialization, and startup
	public static native int RockSawStartup();
	public static native void RockSawShutdown();
	/**
	 * The message text is written into the caller's StringBuffer.
	 */
	public static native void getErrorMessage(StringBuffer buf);
	
	public static native int socket(int family, int protocol);
	public static final native int getProtocolByName(String s);
	
	public static native int bind(int sockId, byte[] name);
	public static native int close(int sockId);
	
	public static native boolean isErrorEAGAIN();
	
	public static native int setIPHeaderInclude(int sockId, boolean val);
	public static native int getIPHeaderInclude(int sockId);
	
	public static native int setSendBufferSize(int sockId, int val);
	public static native int getSendBufferSize(int sockId);
	public static native int setReceiveBufferSize(int sockId, int val);
	public static native int getReceiveBufferSize(int sockId);
	
	/**
	 * The wait is passed as separate seconds and microseconds, the same split that Timeval holds.
	 */
	public static native int select(int sockId, boolean readLoop, int secs, int usecs);
	
	/**
	 * The offset and maxBytes bound the region of the receive buffer to fill, and the sender
	 * address goes into the sockAddrIn byte array.
	 */
	public static native int recvfrom(int sockId, byte[] receiveBuffer, int offset, int maxBytes, int nothing, byte[] sockAddrIn);
	public static native int sendto(int sockId, byte[] dgram, int offset, int length, int nothing, byte[] sockAddrIn);
}
