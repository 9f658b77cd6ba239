package com.rj.rawsocket;

/**
 * A packet held in a byte buffer: the packet starts at the offset and ends before the end index.
 */
public abstract class Packet {

	byte[] buffer;
	int offset;
	int end;

	public Packet(final int bufferSize) {
		buffer = new byte[bufferSize];
		offset = 0;
		end = 0;
	}

	public int getBufferSize() {
		return buffer.length;
	}

	/**
	 * Copies p's bytes, offset and end; the buffer grows when p's is larger.
	 */
	public void copyFrom(final Packet p) {
		if (buffer.length < p.buffer.length)
			buffer = new byte[p.buffer.length];
		System.arraycopy(p.buffer, 0, buffer, 0, p.buffer.length);
		offset = p.offset;
		end = p.end;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(final int index) {
		offset = index;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(final int index) {
		end = index;
	}

	/**
	 * The packet becomes the whole of buf, which is used, not copied.
	 */
	public void setData(final byte[] buf) {
		buffer = buf;
		offset = 0;
		end = buf.length;
	}

	/**
	 * Internet checksum (RFC 1071) of the bytes from start to end, with the two checksum bytes at
	 * checksumOffset counted as zero, plus virtualHeaderTotal (a pseudo-header sum, 0 for ICMP).
	 * With update the result is stored at checksumOffset, big-endian.
	 */
	public int calculateChecksum(final int start, final int checksumOffset, final int end,
			final int virtualHeaderTotal, final boolean update) {
		int total = virtualHeaderTotal;
		for (int i = start; i < end; i += 2) {
			if (i == checksumOffset)
				continue;
			// An odd last byte is padded with a zero byte.
			int low = (i + 1 < end) ? (buffer[i + 1] & 0xff) : 0;
			total += ((buffer[i] & 0xff) << 8) | low;
		}
		while ((total >>> 16) != 0)
			total = (total & 0xffff) + (total >>> 16);
		total = ~total & 0xffff;

		if (update) {
			buffer[checksumOffset] = (byte) (total >>> 8);
			buffer[checksumOffset + 1] = (byte) (total & 0xff);
		}
		return total;
	}
}
