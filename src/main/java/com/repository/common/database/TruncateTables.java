/*
 * Command-line tool that deletes all rows from database tables, using the first DataBase entry of
 * a config loaded through IniDocumentLoader. With the filter ALL, it empties every table named by
 * a Table element's Name in the files found recursively under the config's TablesPath. Any other
 * filter is taken as a single table name.
 */
package com.repository.common.database;

import com.prisator.IniDocumentLoader;
import com.rj.common.io.FileUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

public class TruncateTables 
{
    public static void main(String[] args) throws SQLException 
    {
    	Connection connection = null; 
    	try
    	{
            // Both arguments are required; otherwise only the usage text is printed.
            if(args.length<2)
            {
               System.out.println(usage());
               return;     	
            }
            
            String configXml = args[0];
            String scanFilter = args[1];
       
            Document config = IniDocumentLoader.loadIniDocument(configXml);
            XmlElement connectionElement = config.findElements("DataBase").get(0);
            Document transServerNode = connectionElement.toDocument(config);
            // The driver product is detected from strDriverManager before the connection is
            // opened.
            SqlHelper.detectProduct(transServerNode.getValue("strDriverManager"));
            
            connection = SqlHelper.openConnectionFromDocument(transServerNode);

            //Truncate every table listed in the tables files, or only the named table
            //------------------------------------------------
            if(scanFilter.compareToIgnoreCase("ALL")==0)
            {
            	String tablePath = config.getValue("TablesPath");
                Document tablesXmlDoc;
            	for(File f : FileUtils.listFilesRecursive(tablePath, true))
            	{
                   System.out.println("TruncateTables::Processing Tables file:"+f.getAbsolutePath());
            	   tablesXmlDoc = new Document(f);
            	   String tableName;
            	   for(XmlElement tableRoot : tablesXmlDoc.findElements("Table"))
            	    {
            		  tableName = tableRoot.getValue(tablesXmlDoc, "Name");
                      SqlHelper.deleteAllRows(connection, tableName);   	
                      System.out.println("TruncateTables:: Truncate Table:"+tableName+" completed.");
            	    }
               }
          }
          else
          {
             SqlHelper.deleteAllRows(connection, scanFilter);
             System.out.println("TruncateTables:: Truncate Table:"+scanFilter+" completed.");
          }
          System.out.println("TruncateTables:: completed.");
      }
      catch(Exception ex)
      {
    	  // An Exception is printed rather than rethrown, so control reaches the close below and
    	  // an opened connection is closed.
    	  ex.printStackTrace(System.err); 
      }
      // Only this close can raise the SQLException that main declares.
      if(connection!=null)
 	 {
		 connection.close();
		 connection=null;
	 }
    }

	
	 /**
	  * Text printed when fewer than two arguments are given; the second argument is ALL or a table
	  * name.
	  */
	 public static String usage()
	    {
	        String usage = 
	             "usage: truncateables config.xml  \n" +
	             "this utility truncate tables in the database based on parameters found in the config.xml.\n"+
	             "It uses connection string parameters from the <Database> entry and\n"+
	             "tables information from the <Tables> entry\n\n"+
	             "Usage:\n"+
	             "\tTruncateTables config.xml ALL|TableName \n";
	        return usage;
	   }

}
