/*
 * Returns the fixed version string that Daemon logs at startup, plus a hint text.
 */
package com.rj.common.daemon;

public class DaemonInfo {
	static public String getVersion(){
		return("1.01");
	}
	
	static public String getPermissionHint(){
		return("Remove & create the wd file, to handle permission issues.");
	}
}
