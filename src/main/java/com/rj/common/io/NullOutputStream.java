/*
 * Discards every byte written; flush and close do nothing, so it accepts writes even after close.
 */
package com.rj.common.io;

import java.io.OutputStream;


public class NullOutputStream extends OutputStream {

	@Override
	public void write(int b) {

	}

	@Override
	public void write(byte[] b) {

	}

	@Override
	public void write(byte[] b, int off, int len) {

	}

	@Override
	public void flush() {

	}

	@Override
	public void close() {

	}
}
