/*
 * Runs as a thread that reads a text stream line by line and discards every line until the end of
 * the stream; an I/O error ends the loop and prints the stack trace.
 */
package com.rj.common.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamDrainer extends Thread {
	InputStream stream;
	String name;

	public StreamDrainer(InputStream stream, String name) {
		this.stream = stream;
		this.name = name;
	}

	// reads and discards the stream until its end
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(stream);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null)
				;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
