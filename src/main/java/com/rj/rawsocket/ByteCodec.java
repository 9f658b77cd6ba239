/*
 * Reads and writes 32-bit and 64-bit integers in big-endian order at a byte offset, and formats
 * four bytes or an int as a dotted IPv4 address. No bounds are checked, so a short array throws
 * ArrayIndexOutOfBoundsException.
 */
package com.rj.rawsocket;

/**
 * Helper functions for byte encoding/decoding.
 * 
 */
public final class ByteCodec {
	private ByteCodec() {
	}

	public static final int readInt(final byte[] buf, final int offset) {
		// Masking each byte with 0xff stops sign extension, so bytes 0x01 0x02 0x03 0x04 give
		// 0x01020304, which is 16909060.
		return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16) | ((buf[offset + 2] & 0xff) << 8)
				| (buf[offset + 3] & 0xff);
	}

	public static final int readInt(final byte[] buf) {
		return readInt(buf, 0);
	}

	public static final long readLong(final byte[] buf, final int offset) {
		// Each byte is widened to long before shifting, because an int shift by 56 would be taken
		// modulo 32.
		return ((((long) buf[offset]) & 0xff) << 56) | ((((long) buf[offset + 1]) & 0xff) << 48)
				| ((((long) buf[offset + 2]) & 0xff) << 40) | ((((long) buf[offset + 3]) & 0xff) << 32)
				| ((((long) buf[offset + 4]) & 0xff) << 24) | ((((long) buf[offset + 5]) & 0xff) << 16)
				| ((((long) buf[offset + 6]) & 0xff) << 8) | ((((long) buf[offset + 7]) & 0xff));
	}

	public static final long readLong(final byte[] buf) {
		return readLong(buf, 0);
	}

	/**
	 * The offset parameter is a local copy, so the caller's index is not advanced.
	 */
	public static final void appendIpAddress(final StringBuffer buf, final byte[] addr, int offset) {
		// Masking turns the signed byte -64 back into 192, so bytes 192 168 0 1 print as
		// 192.168.0.1.
		buf.append(addr[offset++] & 0xff);
		buf.append(".");
		buf.append(addr[offset++] & 0xff);
		buf.append(".");
		buf.append(addr[offset++] & 0xff);
		buf.append(".");
		buf.append(addr[offset++] & 0xff);
	}

	public static final void appendIpAddress(final StringBuffer buf, final byte[] addr) {
		appendIpAddress(buf, addr, 0);
	}

	public static final void appendIpAddress(final StringBuffer buf, int addrInt) {
		// The most significant byte is printed first, matching readInt.
		buf.append(0xff & (addrInt >>> 24));
		buf.append(".");
		buf.append(0xff & (addrInt >>> 16));
		buf.append(".");
		buf.append(0xff & (addrInt >>> 8));
		buf.append(".");
		buf.append(0xff & (addrInt));
	}

	/**
	 * This is the inverse of readInt, with the most significant byte stored first.
	 */
	public static final void writeInt(final int intVal, final byte[] buf, final int offset) {
		buf[offset] = (byte) (0xff & (intVal >>> 24));
		buf[offset + 1] = (byte) (0xff & (intVal >>> 16));
		buf[offset + 2] = (byte) (0xff & (intVal >>> 8));
		buf[offset + 3] = (byte) (0xff & intVal);
	}

	public static final void writeInt(final int intVal, final byte[] buf) {
		writeInt(intVal, buf, 0);
	}

	public static final void writeLong(final long longVal, final byte[] buf, final int offset) {
		buf[offset] = (byte) (0xffL & (longVal >>> 56));
		buf[offset + 1] = (byte) (0xffL & (longVal >>> 48));
		buf[offset + 2] = (byte) (0xffL & (longVal >>> 40));
		buf[offset + 3] = (byte) (0xffL & (longVal >>> 32));
		buf[offset + 4] = (byte) (0xffL & (longVal >>> 24));
		buf[offset + 5] = (byte) (0xffL & (longVal >>> 16));
		buf[offset + 6] = (byte) (0xffL & (longVal >>> 8));
		buf[offset + 7] = (byte) (0xffL & longVal);
	}

	public static final void writeLong(final long longVal, final byte[] buf) {
		writeLong(longVal, buf, 0);
	}
}
