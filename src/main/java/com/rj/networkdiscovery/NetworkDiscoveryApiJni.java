/*
 * Declares four static native entry points into the "NetworkDiscoveryApiJni" library, which is
 * loaded once when the class is initialized; if the library cannot be found, the first use throws
 * UnsatisfiedLinkError.
 */
package com.rj.networkdiscovery;

public class NetworkDiscoveryApiJni {
	
	   static {
	        System.loadLibrary( "NetworkDiscoveryApiJni" );
	    }

	
	public native static int NetworkDiscoverycheckLicenseFile(String cpLicenseFilename, String cpApplicationName);
	
	public native static int NetworkDiscoveryPrepareCommandForExecute();
	
	public native static int NetworkDiscoveryRunCommandWithData();
	
	public native static int NetworkDiscoveryCalculateCommandValidity();
	
}
