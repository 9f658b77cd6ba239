/*
 * A command-line harness. It reads the parsing-rule XML from the first argument and the data from
 * the second, prints both, parses the data with a DataParser built from the rules alone, and logs
 * the rows it gets.
 */
package com.rj.common.dataparser;

import com.prisator.ListUtils;
import com.rj.common.io.FileTools;
import com.rj.common.xml.XmlUtils;
import com.rj.common.xmlparser.Document;

import java.util.logging.Logger;

public class TestParser {

	public static void main(String[] args) {

		try {
			if (args.length < 2) {
				System.out.println("Usage:TestParser XML.File Data.File ");
			} else {
				Document document = new Document(FileTools.readString(args[0]));
				// Holds the data text read from the file, not the file's name.
				String dataFileName = FileTools.readString(args[1]);
				DataParser parser = new DataParser(document, null, null, null, null, null);
				System.out.println("Parsing Rules:");
				System.out.print(XmlUtils.formatXml(document.toString()));
				System.out.println("Parsing Data Start:");
				System.out.print(dataFileName);
				System.out.println("\nParsing Data End.");
				// Rows are logged with a null logger.
				ListUtils.logRows(((Logger) null), parser.parse(dataFileName));
				System.out.println("TestParser completed successfully");
				
			}
		} catch (Exception ex) {
			// Any failure is only printed to standard error; the method then returns normally.
			ex.printStackTrace(System.err);
		}

	}

}
