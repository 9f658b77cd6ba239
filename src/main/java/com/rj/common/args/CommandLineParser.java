/*
 * Splits a command line string into a command and its parameters with a character-driven state
 * machine. parse repeatedly dispatches on a state name to one of four scan methods. Each scan
 * method consumes one character (two for an escape) at the shared position, grows the shared token
 * buffer and returns the next state. Finished tokens are appended to the CommandLine's parameter
 * list, and the first one is finally moved into command. Whitespace, commas and semicolons
 * separate tokens, and single or double quotes group text that contains them.
 */
package com.rj.common.args;

import com.rj.common.io.FileTools;

import java.io.File;

public class CommandLineParser {
	/**
	 * Index of the next character of parsed.source to read; shared by all scan methods and reset
	 * to 0 by parse.
	 */
	Integer position = 0; 
	CommandLine parsed =null;
	/**
	 * Text of the parameter being collected; null between parameters, so parse can tell whether
	 * the input ended inside one.
	 */
	StringBuffer token=null;
	
	public CommandLineParser() {
		
	}
		
	// Splits the source into the command and its parameters with a small state machine.
	public void parse(CommandLine command){
		parsed = command;
		position=0;
		String state = "inWhiteSpace";
		
		// Example: source cp "a b" c yields parameters cp, a b and c; cp is then moved into
		// command, leaving a b and c.
		while(position < parsed.source.length()){
			Boolean forwarded=false;
			
			// States are compared ignoring case, so the mixed spellings returned by the scan
			// methods, such as inParameterRegular, still match.
			if(forwarded == false && state.compareToIgnoreCase("inWhiteSpace") == 0 ){
				state = this.scanWhitespace();
				forwarded = true;
			}
			
			if(forwarded == false && state.compareToIgnoreCase("InParameterApostroph") == 0 ){
				state = this.scanSingleQuoted();
				forwarded = true;   
			}
			
			if(forwarded == false && state.compareToIgnoreCase("InParameterDoubleApostroph") == 0 ){
				state = this.scanDoubleQuoted();
				forwarded = true;   
			}
			
			if(forwarded == false && state.compareToIgnoreCase("InParameterRegular") == 0 ){
				state = this.scanRegular();
				forwarded = true;
			}
		}
		
		if(token != null){// parsing ends in unfinished parameter...
			parsed.parameters.add(token.toString());
			token = null; // cleanup
		}
		
		// When source holds only separators no token is ever made and command stays null.
		if(parsed.parameters.size() > 0){
			parsed.command = parsed.parameters.remove(0);
		}
	}

	private String scanWhitespace() {
		String ret=null;
		Boolean forwarded=false;
		// A quote starts a new empty token and is not stored itself; any other non-separator
		// character starts a regular token containing it.
		char ch = parsed.source.charAt(position);
		position++;
		
		if(forwarded == false && (Character.isSpaceChar(ch) || Character.isWhitespace(ch) || ch == ',' || ch == ';' ) ){
			forwarded=true;
			ret="inWhiteSpace";
		}
		
		if(forwarded == false && ch == '\''){
			forwarded=true;
			ret="InParameterApostroph";
			token=new StringBuffer();
		}
		
		if(forwarded == false && ch == '"'){
			forwarded=true;
			ret="InParameterDoubleApostroph";
			token=new StringBuffer();
		}
		
		if(forwarded==false){
			Boolean parameter=true;
			ret="inParameterRegular";
			token = new StringBuffer();
			token.append(ch);
		}
		
		return(ret);
	}

	private String scanSingleQuoted() {
		String ret=null;
		Boolean forwarded=false;
		char ch = parsed.source.charAt(position);
		position++;
		
		// A backslash makes the next character literal, even a quote; a backslash that is the last
		// character of source is kept as an ordinary character.
		if(forwarded == false && ch == '\\'){
			if(position < parsed.source.length()){
				ch = parsed.source.charAt(position);
				token.append(ch);
				position++;
				forwarded=true;
				ret="InParameterApostroph";
			}
		}
		
		if(forwarded == false  && ( ch == '\'')){
			forwarded=true;
			ret="inWhiteSpace";
			// An empty pair of quotes still adds an empty parameter.
			parsed.parameters.add(token.toString());
			token = null;
		}
		
		if(forwarded==false){
			Boolean parameter=true;
			ret="InParameterApostroph";
			token.append(ch);
		}
		
		return(ret);
	}
	
	private String scanDoubleQuoted() {
		String ret=null;
		Boolean forwarded=false;
		char ch = parsed.source.charAt(position);
		position++;
		
		if(forwarded == false && ch == '\\'){
			if(position < parsed.source.length()){
				ch = parsed.source.charAt(position);
				token.append(ch);
				position++;
				forwarded=true;
				ret="InParameterDoubleApostroph";
			}
		}
		
		if(forwarded == false  && ( ch == '"')){
			forwarded=true;
			ret="inWhiteSpace";
			parsed.parameters.add(token.toString());
			token = null;
		}
		
		if(forwarded==false){
			Boolean parameter=true;
			ret="InParameterDoubleApostroph";
			token.append(ch);
		}
		
		return(ret);
	}
	
	private String scanRegular(){
		String ret=null;
		Boolean forwarded=false;
		char ch = parsed.source.charAt(position);
		position++;
		
		if(forwarded == false && File.pathSeparator.compareTo(";") != 0 && ch == '\\'){ // not on Windows, so the backslash is an escape
			if(position < parsed.source.length()){
				ch = parsed.source.charAt(position);
				token.append(ch);
				position++;
				forwarded=true;
				ret="inParameterRegular";
			}
		}
		
		// A separator ends the token and is dropped; inside quotes the same characters are kept as
		// text.
		if(forwarded == false && ( Character.isSpaceChar(ch) || Character.isWhitespace(ch) || ch == ',' || ch == ';') ){
			forwarded=true;
			ret="inWhiteSpace";
			parsed.parameters.add(token.toString());
			token=null;
		}
		
		// Quote characters inside a regular token are kept literally, so ab"c stays one token.
		if(forwarded==false){
			Boolean parameter=true;
			ret="inParameterRegular";
			token.append(ch);
		}
		return(ret);
	}
	
	static public void main (String args[]){
		
		try{
			if(args.length==0){
				System.out.println("Usage:CommandLineParser file name");
			}else{
				CommandLineParser cmd=null;
				CommandLine params = null;
				// The whole file becomes the source, and its line breaks act as separators.
				String command = FileTools.readString(args[0]);
				
				cmd=new CommandLineParser();
				params = new CommandLine(command);
				
				cmd.parse(params);
				System.out.println(" Command Name:" + params.command);
				for(String i:params.parameters){
					System.out.println("Paremeter:" + i + ":");
				}
			}
			
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
	}	
}
