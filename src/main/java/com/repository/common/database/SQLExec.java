/*
 * Reads an XML document from standard input, or from a file named by the sixth argument. The text
 * of each Command element is run through one Statement with executeUpdate, and each SQL string is
 * printed first. A command that fails is printed and skipped. The statement and connection are
 * closed in finally.
 */
package com.repository.common.database;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * This class runs an xml file SQL commands
 */
public class SQLExec {
	
	/**
	 * Main function
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException, SQLException
	{
		Connection conn = null;
		Statement stmt = null;
		
		try
		{
			// Five arguments are required; with fewer, indexing throws out of main, because this
			// try has no catch and no usage text is printed.
			String strDriver = args[0];
			String strURL = args[1];
			String strUser = args[2];
			String strPassword = args[3];
			String strReplaceSlash = args[4];
			
			InputStream in = System.in;
			if (args.length >5) {
				in = new FileInputStream(args[5]);
			}
			
			// Loads the driver class by name so DriverManager can find it for the URL.
			Class.forName(strDriver);
			
			
			
				Document objDoc = new Document(in);
				
				conn = DriverManager.getConnection(strURL, strUser, strPassword);
				stmt = conn.createStatement();
				
				List<XmlElement> elements = objDoc.findElements("Command");
				
				for (XmlElement element :  elements)
				{
					try
					{
						String strSQL = element.getText();
						
						// With y or Y every backslash is doubled, so a\b becomes a\\b; the ii++
						// steps over the inserted character so it is not doubled again.
						if (strReplaceSlash.compareToIgnoreCase("y") == 0)
						{
							StringBuffer buff = new StringBuffer(strSQL);
							
							for (int ii =0; ii < buff.length(); ii++)
							{
								if (buff.charAt(ii) == '\\')
								{
									buff.insert(ii, '\\');
									ii++;
								}
							}

							strSQL = buff.toString();
						}
						
						System.out.println(strSQL);
						stmt.executeUpdate(strSQL);
					} catch(Exception ex)
					{
						ex.printStackTrace(System.err);
					}
				}
		} finally
		{
			if (stmt != null)
			{
				stmt.close();
				stmt = null;
			}
			
			if (conn != null) 
			{
				conn.close();
				conn = null;
			}
		}
	}

}
