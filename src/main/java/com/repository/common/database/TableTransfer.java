/*
 * Moves a table's rows to and from a delimited text file, one row per line. exportTable writes
 * each column's value followed by the delimiter, and importTable empties the table and turns each
 * line back into an INSERT statement. The same delimiter and alternate pair must be used in both
 * directions.
 */
package com.repository.common.database;

import com.prisator.StringUtils;
import com.rj.common.io.FileTools;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class TableTransfer 
{
	public static void importTable(Connection connection, String table, String filePath, String delimiter, String alternate) throws SQLException
	{
		// The table is emptied before the file is checked, so a missing or empty file leaves it
		// empty.
		SqlHelper.deleteAllRows(connection, table);
        File file = new File(filePath);
        if (!file.exists() || file.length() == 0)
        {
            System.out.println("Input file:" + filePath + " was empty. Target table was truncated.");
            return;
        }
        String [] lines = FileTools.readTrimmedLines(filePath);
        for(String line: lines)
        {
            String[] fields = StringUtils.split(line, delimiter);
        	String sql = "INSERT INTO "+table +" VALUES( ";
		    for(String field:fields)
		    {
			    // Field text goes into VALUES unchanged, so quoted text written by exportTable
			    // stays quoted; '' or an empty field becomes NULL. Occurrences of alternate are
			    // turned back into the delimiter.
			    if(field.compareToIgnoreCase("''")==0 || field.length()==0)
			    {
			        sql += "NULL,";
			    }
	    		else
	    		{
	    			field = StringUtils.replace(field, alternate, delimiter);
			    	sql += field +",";
			    }   
		    }
		    sql = StringUtils.removeLastChar(sql);
		    SqlHelper.executeQuery(connection, sql+")", SqlHelper.QueryKind.NonQuery);
        }
        System.out.println("Import for table "+table+" completed");
	}
	
	public static void exportTable(Connection connection, String table, String filePath, String delimiter, String alternate)
	{
		String text = "";
		String sql = "SELECT * FROM "+table;
		
		QueryResult qEntries = SqlHelper.executeQuery(connection, sql, SqlHelper.QueryKind.Query);
        while (qEntries.next()) 
        {
        	String value;
	  		String  line = "";
			for(int f=1; f<=qEntries.getColumnCount(); f++)
			{
				value = qEntries.getStringAt(f);
	    		if(value !=null)
			 	{
	    			// A delimiter inside a value becomes alternate, e.g. with "|" and "~" the
	    			// value a|b is written a~b. Newlines become spaces, and single quotes become
	    			// double quotes so the surrounding quotes stay balanced.
	    			value = StringUtils.replace(value, delimiter, alternate);
		            value = StringUtils.replace(value, "\n", " ");
		            value = value.replace('\'','"');
		            int type = qEntries.getColumnTypes().get(f-1);
		            if (type == Types.VARCHAR || type == Types.CHAR || type == Types.NCHAR || type == Types.NVARCHAR
		                    || type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR || type == Types.CLOB || type == Types.NCLOB
		                    || type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP)
		            {
	     		       line += "'"+value+"'"+delimiter;
			        }
			        else
			        {
			        	line += value+delimiter;
			        }
	            }
	    		else
	    		{
	    			line += "null"+delimiter;
	    		}
			}
	    	text += line +"\n";
        }
        FileTools.writeString(filePath, text);
        System.out.println("Export of table "+table+" completed");
	}
}
