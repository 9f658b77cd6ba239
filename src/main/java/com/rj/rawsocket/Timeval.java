/*
 * Holds a time span split into whole seconds and leftover microseconds.
 */
package com.rj.rawsocket;

public class Timeval {
    int seconds;
    int microseconds = 0;
    
    Timeval() {
    	seconds = 0;
    }
    
    void setMillis(int millis) {
    	// For example, 2500 ms gives 2 seconds and 500000 microseconds.
    	seconds = millis/1000;
		if(seconds > 0) {
			millis -= seconds*1000;
		}
	    microseconds = millis*1000;
    }
    
    int getMillis() {
    	return (seconds*1000) + (microseconds/1000);
    }
    
    boolean isZero() {
    	return (seconds == 0) && (microseconds == 0);
    }
}
