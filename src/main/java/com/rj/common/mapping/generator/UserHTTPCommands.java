/*
 * Prints usage text when given fewer than two arguments; otherwise it copies the first two
 * arguments into locals and passes any exception to ExceptionFormatter.formatTrace.
 */
package com.rj.common.mapping.generator;

import com.prisator.ExceptionFormatter;

public class UserHTTPCommands {

	public static void main(String[] args) {
		if (args.length < 2) 
		{
			System.out.println("SendMapCommand ini.XML Command=command_name Key=value ");
			System.out.println("\twhere: ");
			System.out.println("\t\tCommand=ReloadView  ViewId=viewuuid | ALL ");			
		} else
		{
			try 
			{
				String iniFile = args[0];
				String command = args[1];
			} catch (Exception e) {
				ExceptionFormatter.formatTrace(e);
			}
		}

	}
}
