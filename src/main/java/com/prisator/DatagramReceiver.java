package com.prisator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * Receives UDP datagrams on a port of all local addresses. receive() fills buffer with the next
 * datagram (its bytes run from 0 to the buffer's position) and returns it; in non-blocking mode it
 * returns null when nothing is waiting.
 */
public class DatagramReceiver {
	Integer port;
	Integer bufferSize;
	Boolean blocking;
	DatagramChannel channel = null;
	public ByteBuffer buffer;

	public DatagramReceiver(Integer port, Integer bufferSize, boolean blocking) {
		this.port = port;
		this.bufferSize = bufferSize;
		this.blocking = blocking;
		this.buffer = ByteBuffer.allocate(bufferSize);
	}

	public void bind() throws IOException {
		channel = DatagramChannel.open();
		channel.socket().setReceiveBufferSize(bufferSize);
		InetAddress bindAddress = InetAddress.getByName("0.0.0.0");
		SocketAddress socketAddress = new InetSocketAddress(bindAddress, port);
		channel.socket().setReuseAddress(true);
		channel.socket().bind(socketAddress);
		channel.configureBlocking(blocking);
	}

	public ByteBuffer receive() throws IOException {
		buffer.clear();
		SocketAddress senderAddr = channel.receive(buffer);
		return (senderAddr != null) ? buffer : null;
	}

	public void close() throws IOException {
		channel.close();
	}
}
