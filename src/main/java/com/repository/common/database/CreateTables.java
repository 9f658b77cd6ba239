/*
 * Creates database tables and indexes from the INI-style config named by the first argument.
 * Connection settings come from the first DataBase element. For action TABLE or BOTH, every file
 * found under TablesPath is parsed as an XML table definition, and each table in it is dropped and
 * then recreated. For INDEX or BOTH, every file under TablesIndexesPath is read line by line, and
 * each line runs as one statement. The action is matched without regard to case. One connection
 * serves both phases and is closed after the catch, so it is closed whether the steps succeed or
 * throw.
 */
package com.repository.common.database;

import com.prisator.IniDocumentLoader;
import com.prisator.StringUtils;
import com.rj.common.io.FileUtils;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * this utility creates tables in the database based on parameters 
 * found in the config.xml.
 * It uses connection string parameters from the <Database> entry and
 * tables information from the <TablesDir> entry
 * 
 * If a table file name is specified, than only this file is processed
 * otherwise all tables are created
 * 
 * If a  tables indexes file name is specified, than only this file is processed
 * 
 * Usage:
 * 	CreateTables config.xml Action [TableFileName] [TablesIndexesFileName]
 *
 * 		 where Action=TABLE|INDEX|BOTH 
 */
public class CreateTables
{
	/**
	 * Main function
	 */
	public static void main(String[] args) throws SQLException
	{
		Connection conn = null;
		String strDriverManager =null;
		String strAction =null;
		String strFileTableName = null;
		String strTableIndexFileName = null;
		// Set to true only when the action matches Table, Index or Both; any other action leaves
		// it false and leads to the error message near the end.
		Boolean bTrue = false;
		
		try
		{
			// The config file and action are required; with fewer arguments the usage text is
			// printed and main returns before any connection is opened.
			if (args.length < 2)
			{
				System.out.println(usage());
				return;
			}

			String strParamFileName = args[0];
			strAction = args[1];  
			
			
			// The third argument narrows the table phase to one file name and the fourth narrows
			// the index phase; either may be absent.
			if (args.length > 2 )
			{
				strFileTableName = args[2];
			}

			if (args.length > 3 )
			{
				strTableIndexFileName = args[3];
			}
			
			Document objParamDoc = IniDocumentLoader.loadIniDocument(strParamFileName);
			List<XmlElement> dbInfoList = objParamDoc.findElements("DataBase");
			// Only the first DataBase element is used; if none exists, get(0) throws, and the
			// catch below prints the trace.
			XmlElement objDbInfo = dbInfoList.get(0);
			Document objDbDoc = objDbInfo.toDocument(objParamDoc);
			String strDriver = objDbDoc.getValue("strDriverManager"); 
			// The product name returned here is what createTables passes on to
			// createTableWithColumns along with each table's field list.
			strDriverManager  = SqlHelper.detectProduct(strDriver);
			
			Connection objCon = SqlHelper.openConnectionFromDocument(objDbDoc);
			// Kept in conn so the close after the catch block also runs when a later step throws.
			conn = objCon;
			File objFile = null;
			String strFilePath = "";
			List<File> files;
			String[] commandLines;
			
			
			//Get Tables location path:
			strFilePath = objParamDoc.getValue("TablesPath");

			if (strAction.compareToIgnoreCase("Table") == 0 ||
				strAction.compareToIgnoreCase("Both") == 0	)
			{
				bTrue = true;
				files = null;
				files = FileUtils.listFilesRecursive(strFilePath, true);
				Iterator<File> filesIter = files.iterator();
				while(filesIter.hasNext())
				{
					objFile = filesIter.next();
					// Compares only the file name, not its path, and ignores case, so a filter of
					// users.xml matches Users.XML in any subdirectory; a null or blank filter
					// processes every file.
					if ( strFileTableName != null && 	
		 				 !StringUtils.isBlank(strFileTableName) && 
						 strFileTableName.compareToIgnoreCase(objFile.getName()) != 0)
					{
						//skip all tables not specified
						continue;
					}
					
					//process tables file
					createTables(objCon, strDriverManager, objFile);
			 	}
				System.out.println("Create Tables completed!");
			}

			if (strAction.compareToIgnoreCase("Index") == 0 ||
				strAction.compareToIgnoreCase("Both") == 0	)
			{
				bTrue = true;
				// Index files come from their own config entry, separate from the table
				// definitions.
				strFilePath = objParamDoc.getValue("TablesIndexesPath");
				 
 				//Process indexes...
				files = null;
				files = FileUtils.listFilesRecursive(strFilePath, true);
				Iterator<File> filesIter = files.iterator();
				while(filesIter.hasNext())
				{
					objFile= filesIter.next();
					// This filter is disabled only by null or an empty string, since it tests
					// length rather than isBlank as the table filter does.
					if (strTableIndexFileName != null && 	
		 				strTableIndexFileName.length() != 0	  && 
		 				strTableIndexFileName.compareToIgnoreCase(objFile.getName()) != 0)
					{
						continue;
					}
					System.out.println("CreateTables::Processing Tables Indexes file:" + objFile.getAbsolutePath());
					 
					// Each line is one complete statement; a statement cannot span lines.
					commandLines = FileTools.readTrimmedLines(objFile.getAbsolutePath());
					
					for (String strCommand : commandLines)
					{
						// Lines that are empty, blank, or start with # are skipped.
						if (strCommand != null && strCommand.length() > 0 &&
							!StringUtils.isBlank(strCommand)  &&
							strCommand.substring(0,1).compareToIgnoreCase("#") != 0)
						{
							// Each statement has its own try, so one failing index command is
							// printed and the remaining lines still run.
							try
							{
								SqlHelper.executeQuery(objCon, strCommand, SqlHelper.QueryKind.NonQuery);
							} catch(Exception ex)
							{
								ex.printStackTrace(System.err);
								System.out.println("Skipping failing command...");
							}
						}
					}
				}
				
				System.out.println("Create Indexes completed!");
			}
			
			
			// Reached with bTrue false only when neither branch matched the action.
			if (!bTrue)
			{
				System.out.println("Error::Invalid command=" + strAction);
			}
			
		} catch(Exception ex)
		{
			ex.printStackTrace(System.err);
		}

		if (conn != null)
		{
			conn.close();
			conn = null;
		}

	}
	
	/**
	 * Parses one table file and works on the first Tables element only; if that element is
	 * missing, get(0) throws and the exception reaches main's catch, which ends processing of the
	 * remaining files.
	 */
	public static void createTables(Connection con,String strDriverManager, File objFile)
	{
		System.out.println("CreateTables::Processing Tables file:" + objFile.getAbsolutePath());
		Document objDoc = new Document(objFile);
		List<XmlElement> tablesList = objDoc.findElements("Tables");
		XmlElement TablesElm = tablesList.get(0);
		List<XmlElement> tableList = TablesElm.findChildren(objDoc, "Table");
		String strTableName;
		String strTableFields;
		for (XmlElement tabledef  : tableList   )
		{
			strTableName = tabledef.getValue(objDoc, "Name");
			// Dropping before creating lets the tool be rerun over the same files, at the cost of
			// losing any rows already in those tables.
			SqlHelper.dropTable(con, strTableName);
			strTableFields = tabledef.getValue(objDoc, "Fields");
			// The Fields text from the XML goes through unchanged, together with the detected
			// product.
			SqlHelper.createTableWithColumns(con, strTableName, strDriverManager, strTableFields);
			System.out.println("CreateTables:: Create Table:" + strTableName + " completed.");

		}
		
	}
	
	/**
	 * display the function usage
	 */
	public static String usage()
	{
		return  
		"this utility creates tables in the database based on parameters found in the config.xml.\n"+
		"It uses connection string parameters from the <Database> entry and\n"+
		"tables information from the <TablesDir> entry\n"+
		"\n"+
		"If a table file name is specified, than only this file is processed otherwise all tables are created\n"+ 
		"\n"+
		"If a  tables indexes file name is specified, than only this file is processed\n"+
		"\n"+
		"Usage:\n"+
		"\tCreateTables config.xml Action [TableFileName] [TablesIndexesFileName]\n"+
		"\n"+
		"\t\t where Action=TABLE|INDEX|BOTH \n";

	}

}
