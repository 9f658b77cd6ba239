/*
 * A background thread that reads a stream line by line until it ends. It can echo each line to
 * standard output and append it to a caller-supplied list. Daemon passes Vectors so that its main
 * loop can drain lines while the thread adds them. A read error ends the thread silently.
 */
package com.rj.common.daemon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractList;

public class StreamPumper extends Thread {
    private InputStream stream;
    private AbstractList lines;
    private boolean echo = false;

    public StreamPumper(InputStream stream, boolean echo) {
	this.stream = stream;
	this.echo = echo;
    }
    StreamPumper(InputStream stream) {
	this.stream = stream;
    }
    public StreamPumper(InputStream stream,AbstractList lines) {
	this.stream = stream;
	this.lines = lines;
    }
    public AbstractList getLines(){
    	return(this.lines);
    }
    @Override
    public void run() {
	try {
	    BufferedReader br = new BufferedReader(new InputStreamReader(stream));
	    String line = null;
	    while ( (line = br.readLine()) != null) {
		if (echo) { System.out.println(line); }
		if (this.lines != null){this.lines.add(line);}
	    }
	}
	catch (IOException ie) {				
	    /*ignore */ 
	}
    }
}
