/*
 * Adds header-aware positions to Packet: headerStart marks where this header begins, and the
 * payload starts getHeaderLength bytes after it. The payload runs to the end position Packet
 * keeps.
 */
package com.rj.rawsocket;

public abstract class PacketBuffer extends Packet
{

	public static final int KIND_REQUEST = 0;
	public static final int KIND_REPLY = 1;
	public static final int KIND_ERROR = 2;

	public static final int FIELD_SIZE_4 = 4;
	public static final int FIELD_SIZE_6 = 6;
	public static final int FIELD_SIZE_8 = 8;

	public static final int FLAG_NONE = 0;
	
	/**
	 * This is kept equal to the offset whenever setOffset or setData runs.
	 */
	int headerStart;

	public PacketBuffer(final int bufferSize) {
		super(bufferSize);
		headerStart = 0;
	}

	public PacketBuffer(final PacketBuffer p) {
		super(p.getBufferSize());
		copyFrom(p);
		headerStart = p.headerStart;
	}

	public abstract int getHeaderLength();

	@Override
	public void setOffset(final int index) {
		super.setOffset(index);
		headerStart = getOffset();
	}

	public final int getDataOffset() {
		// For example, a headerStart of 14 and a header length of 20 put the data at 34.
		return headerStart + getHeaderLength();
	}

	public final void skip(int numBytes) {
		if (numBytes < 0)
			numBytes = 0;
		// The end is set relative to the data start rather than moved from the current end, and a
		// negative count means an empty payload.
		setEnd(getDataOffset() + numBytes);
	}

	public final int getRemaining() {
		return getEnd() - getDataOffset();
	}

	public final int getLength() {
		return getEnd() - headerStart;
	}

	public final void append(final PacketBuffer p) {
		// The array grows only when p's array is longer, and only the bytes before this packet's
		// data offset are kept.
		if (buffer.length < p.buffer.length) {
			byte[] newBuf = new byte[p.buffer.length];
			System.arraycopy(buffer, 0, newBuf, 0, getDataOffset());
			buffer = newBuf;
		}

		final int dataLength = p.getRemaining();
		// p's payload is written at this packet's data offset, and the end is then placed just
		// after it.
		System.arraycopy(p.buffer, p.getDataOffset(), buffer, getDataOffset(), dataLength);

		skip(dataLength);
	}

	@Override
	public void setData(final byte[] buf) {
		super.setData(buf);
		headerStart = getOffset();
	}

	public final void setFirstByte(final int first) {
		buffer[headerStart + 0] = (byte) (first & 0xff);
	}

	public final int getFirstByte() {
		return buffer[headerStart + 0] & 0xff;
	}

	public final void setSecondByte(final int second) {
		buffer[headerStart + 1] = (byte) (second & 0xff);
	}

	public final int getSecondByte() {
		return buffer[headerStart + 1] & 0xff;
	}

	public final int getShort() {
		// This reads the header bytes at positions 2 and 3 as one unsigned 16-bit value.
		return ((buffer[headerStart + 2] & 0xff) << 8) | (buffer[headerStart + 2 + 1] & 0xff);
	}

	public final int computeChecksum(final boolean includeHeader) {
		return calculateChecksum(headerStart, headerStart + 2, getEnd(), 0, includeHeader);
	}

	public final int checksum() {
		return computeChecksum(true);
	}
}
