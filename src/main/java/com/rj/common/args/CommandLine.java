package com.rj.common.args;

import java.util.ArrayList;

/**
 *
 * 
 * The <code>CommandLine</code> object represents a command line. 
 *  it has broken it into an command and a list of parameters ArrayList<String>.
 *
 *  e.g TheCommand "First Parameter" 'Second parameter'
 *
 */
public class CommandLine {
	public String source = null;// the source command line: cmd -p -p -p
	public String command = null;// just the command: cmd
	public ArrayList<String> parameters=null; // just the parameters note that quotes and escapes have been handled: -p -p -p. 
												//Note that 'cmd -p -p -p' was parsed to command=cmd, parameter[0]=-p, parameter[1]=-p, parameter[2]=-p. 
	
	public CommandLine(){
		parameters=new ArrayList<String>();
	}
	
	/**
	 * Source must be set before parsing.
	 */
	public CommandLine(String source){
		this();
		this.source=source;
	}
	
	@Override
	public String toString(){
		// Parameters are joined with single spaces and not requoted, so one containing a space
		// splits differently if parsed again; a null command prints as null.
		String ret=command;
		
		for(String i:parameters){
			ret+=" "+i;
		}
		
		return(ret);
	}
}
