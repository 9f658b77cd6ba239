/*
 * Command-line tool that parses the XML file named by the first argument and writes an indented
 * copy of it to the file named by the second. Any failure to read, parse or write is printed as a
 * single message.
 */
package com.rj.common.xml;

import com.rj.common.io.FileTools;

import java.io.FileInputStream;

public class FormatXMLFile {
	/**
	 * Formats xml file to the Ident XML presentations.
	 * @param args InputFile OutPutFile
	 */
	public static void main(String [] args){
		if (args.length >= 2 ){
		  try{
			org.w3c.dom.Document doc = XmlUtils.parseDocument(new FileInputStream(args[0]));
			String xml = XmlUtils.formatDocument(doc);
			FileTools.writeString(args[1], xml);
		  }catch(Exception e){
			System.out.println("Failed to read input file " + e.getMessage() );
		  }
		}else{
		  System.out.println("This utility formats xml file content to Ident XML presentation\nUsage:\n" +
			"\tFormatXMLFIle InputXMLFile.xml OutputXmlFile.xml\n");
		}
	}
}
