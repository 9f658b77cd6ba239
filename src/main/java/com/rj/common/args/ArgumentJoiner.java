package com.rj.common.args;

/**
 * Joins the arguments back into a single line, separated by single spaces.
 */
public class ArgumentJoiner {
	
	/**
	 * No quoting is added; an empty array gives an empty string.
	 */
	static public String join(String args[]){
		String ret="";
		Integer i=0;
		
		for(String arg: args){
			if(i<args.length-1){
				ret += arg+" ";
			}else{
				ret+=arg;
			}
			i++;
		}
		
		return(ret);
	}
}
