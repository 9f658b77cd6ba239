package com.rj.rawsocket;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * ICMP echo over a raw socket of the RawSocketApiJni library, which is loaded here. Requests
 * carry this object's identifier and a sequence number; only echo replies with the same
 * identifier count as replies.
 */
public class Ping {

	static {
		System.loadLibrary("RawSocketApiJni");
		RawSocketApiJni.RockSawStartup();
	}

	static final int AF_INET = 2;
	static final int ICMP_ECHO_REPLY = 0;
	static final int ICMP_ECHO_REQUEST = 8;

	/**
	 * The ICMP echo message: an 8-byte header (type, code, checksum, identifier, sequence) and
	 * the data.
	 */
	static class EchoPacket extends PacketBuffer {
		EchoPacket(final int bufferSize) {
			super(bufferSize);
		}

		@Override
		public int getHeaderLength() {
			return 8;
		}
	}

	int socket;
	int identifier;
	int dataSize;
	byte[] receiveBuffer = new byte[65536];
	InetAddress replyAddress = null;

	public Ping(final int identifier, final int dataSize) throws IOException {
		this.identifier = identifier & 0xffff;
		this.dataSize = dataSize;
		socket = RawSocketApiJni.socket(AF_INET, RawSocketApiJni.getProtocolByName("icmp"));
		if (socket < 0)
			throw new IOException("Ping: cannot open a raw ICMP socket: " + errorMessage());
	}

	public void setBufferSizes(final Integer sendBufferSize, final Integer receiveBufferSize) {
		RawSocketApiJni.setSendBufferSize(socket, sendBufferSize);
		RawSocketApiJni.setReceiveBufferSize(socket, receiveBufferSize);
	}

	/**
	 * An echo request with this identifier, the low 16 bits of sequence, dataSize zero bytes and
	 * its checksum.
	 */
	public byte[] buildPacket(final int sequence) {
		EchoPacket packet = new EchoPacket(8 + dataSize);
		packet.setFirstByte(ICMP_ECHO_REQUEST);
		ByteCodec.writeInt((identifier << 16) | (sequence & 0xffff), packet.buffer, 4);
		packet.skip(dataSize);
		packet.checksum();
		return packet.buffer;
	}

	public void send(final InetAddress to, final byte[] packet) throws IOException {
		if (RawSocketApiJni.sendto(socket, packet, 0, packet.length, 0, to.getAddress()) < 0)
			throw new IOException("Ping: send to " + to.getHostAddress() + " failed: " + errorMessage());
	}

	public int getSocket() {
		return socket;
	}

	/**
	 * Reads one packet; call it when select reports the socket readable. For an echo reply of
	 * this identifier the reply address becomes its source and its sequence is returned; for any
	 * other packet (e.g. the requests themselves, seen on loopback) the reply address is from and
	 * -1 is returned. flags go to recvfrom.
	 */
	public int receive(final InetAddress from, final int flags) throws IOException {
		replyAddress = from;
		byte[] source = new byte[4];
		int length = RawSocketApiJni.recvfrom(socket, receiveBuffer, 0, receiveBuffer.length, flags, source);
		if (length < 0)
			throw new IOException("Ping: receive failed: " + errorMessage());

		// A raw socket hands over the IP header as well; the ICMP message follows it.
		int icmpStart = (receiveBuffer[0] & 0x0f) * 4;
		if (length >= icmpStart + 8 && receiveBuffer[icmpStart] == ICMP_ECHO_REPLY) {
			int idAndSequence = ByteCodec.readInt(receiveBuffer, icmpStart + 4);
			if ((idAndSequence >>> 16) == identifier) {
				replyAddress = InetAddress.getByAddress(Arrays.copyOfRange(receiveBuffer, 12, 16));
				return idAndSequence & 0xffff;
			}
		}
		return -1;
	}

	public InetAddress getReplyAddress() {
		return replyAddress;
	}

	/**
	 * Sends up to count echo requests to host, each waiting up to timeoutMs for its reply.
	 * Returns the number of the request that was answered (1 to count), or 0 if none was.
	 */
	public int ping(final InetAddress host, final int timeoutMs, final int count) throws IOException {
		for (int sequence = 1; sequence <= count; sequence++) {
			send(host, buildPacket(sequence));
			long deadline = System.currentTimeMillis() + timeoutMs;
			while (waitForPacket(deadline)) {
				if (receive(host, 0) == sequence && replyAddress.equals(host))
					return sequence;
			}
		}
		return 0;
	}

	/**
	 * Waits until a packet can be read (true) or the deadline, in epoch milliseconds, passes.
	 */
	boolean waitForPacket(final long deadline) {
		long remaining = deadline - System.currentTimeMillis();
		if (remaining <= 0)
			return false;
		Timeval wait = new Timeval();
		wait.setMillis((int) remaining);
		return RawSocketApiJni.select(socket, true, wait.seconds, wait.microseconds) > 0;
	}

	void close() {
		RawSocketApiJni.close(socket);
	}

	static String errorMessage() {
		StringBuffer message = new StringBuffer();
		RawSocketApiJni.getErrorMessage(message);
		return message.toString();
	}
}
