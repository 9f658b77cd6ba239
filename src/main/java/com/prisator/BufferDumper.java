package com.prisator;

import java.nio.ByteBuffer;

/**
 * Hex dump of the bytes of a ByteBuffer from 0 up to its position: 16 bytes a line, with the
 * offset in front and the printable characters behind.
 */
public class BufferDumper {

	public static String dump(ByteBuffer buffer) {
		byte[] data = buffer.array();
		int length = buffer.position();
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < length; line += 16) {
			StringBuilder text = new StringBuilder();
			sb.append(String.format("%04x  ", line));
			for (int i = line; i < line + 16; i++) {
				if (i < length) {
					sb.append(String.format("%02x ", data[i] & 0xff));
					text.append((data[i] >= 0x20 && data[i] < 0x7f) ? (char) data[i] : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(" ").append(text).append("\n");
		}
		return sb.toString();
	}
}
