/*
 * Copies a JDBC result into memory as rows of strings, then serves them through a cursor and
 * several text formats. load reads the executed statement's result set once, fills the column
 * lookups and the row list, and closes the result set and statement, so it must run before any
 * reader. next and rewind move currentRow over data rows, and the getters read the row it points
 * to. indexBy and logAll rewind before and after their own passes. toXml, toCsv, toXmlValues and
 * toHtmlTable render the stored rows, and fromXml parses the toXmlValues form back into row lists.
 */
package com.repository.common.database;

import com.prisator.ApplicationException;
import com.prisator.Base64Codec;
import com.prisator.StringUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class QueryResult 
{
	PreparedStatement statement;
	ResultSet resultSet;
	ResultSetMetaData metaData;

    /**
     * Index of the current data row; -1 means before the first row, and the first call to next
     * moves it to 0.
     */
    private Integer currentRow = -1;
	/**
	 * Counts data rows only; rows also holds the header list at index 0 unless load excluded it.
	 */
	private Integer rowCount = 0;
	private Integer columnCount = 0;
    /**
     * Keys are upper-cased column names mapped to 1-based JDBC indexes; a repeated name keeps the
     * last column's index.
     */
    private HashMap<String,Integer> columnIndexByName = new HashMap<String,Integer>();
	private ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
	private ArrayList<Integer> columnTypes = new ArrayList<Integer>();
	private ArrayList<String> columnNames = new ArrayList<String>();
	
	public QueryResult(PreparedStatement statement)
	{
		this.statement = statement;
	}
	/**
	 * Reads all columns and rows at once. With excludeColumnHeader false, the column names list
	 * itself is stored as rows[0], so rows.size() is rowCount + 1.
	 */
	public void load(boolean excludeColumnHeader) throws SQLException 
	{
		try
		{
        this.resultSet = this.statement.getResultSet();
        this.metaData = this.resultSet.getMetaData();
        this.columnCount = this.metaData.getColumnCount(); // get number of columns
		for(Integer i=1; i<=this.columnCount; i++)
		{
            String columnName = this.metaData.getColumnName(i);
			// The upper-cased key lets getString match names in any case, while columnNames keeps
			// the driver's spelling.
			columnIndexByName.put(columnName.toUpperCase(),i);
			columnNames.add(this.metaData.getColumnName(i));
			columnTypes.add(this.metaData.getColumnType(i));
		}
		
		//Add Column Header
		if (!excludeColumnHeader)
		{
			rows.add(this.columnNames);
		}
		
	    while(this.resultSet.next())
	    {
	    	ArrayList<String> row = new ArrayList<String>();
	    	for(Integer i=1;i<=this.columnCount; i++)
	    	{
	    		String value=null;
	    		// getString is tried first; if the driver cannot give the column as a string,
	    		// getObject's toString is used instead, and a null object stays null.
	    		try 
	    		{
					value = this.resultSet.getString(i);
					value = StringUtils.trim(value);
					value = StringUtils.clean(value);
				}
	    		catch (Exception ex) 
	    		{
					Object valueObj = this.resultSet.getObject(i);
					if (valueObj != null) 
					{
						value = valueObj.toString();
						value = StringUtils.clean(StringUtils.trim(value));
					}
				}
	    		row.add(value);
	    	}
			rowCount++;
			rows.add(row);
		}
		}
		finally
		{
			// The nested finally closes the statement even when closing the result set throws.
			try
			{
				if (this.resultSet != null) this.resultSet.close();
			}
			finally
			{
				this.statement.close();
			}
		}
	}
	
	public void rewind()
	{
		this.currentRow =-1;
	}
	
	/**
	 * Advances only while a further data row exists. With rowCount 3, currentRow goes -1, 0, 1, 2
	 * and the fourth call returns false leaving it at 2; with rowCount 0 the first call returns
	 * false.
	 */
	public boolean next()
	{
		boolean hasMore = true;
		if(this.currentRow >= this.rowCount - 1) 
		{
			//check if we're at the last row;
			hasMore = false;
		}
		else
		{
			this.currentRow++;
		}
		return hasMore;
	}
	
	/**
	 * Joins the values of comma-separated columns with no separator, e.g. "A,B" with A="x" and
	 * B="y" yields "xy"; a null value is appended as the text "null".
	 */
	public String valuesOf(String colls)
	{
		String result="";
		int index =1;
		
		String[] fields = StringUtils.split(colls, ",");
		for(String f: fields)
		{
			String value;
			// As in indexBy, a blank or "null" name takes the column at its position.
			if (f.trim().length() == 0 || f.trim().compareToIgnoreCase("null") == 0)
			{
				value = this.getStringAt(index);
			}
			else
			{
				value = this.getString(f.trim());
			}
			result += value;
			index++;
		}
		return result;
	}

	/**
	 * Throws ApplicationException when the upper-cased name is not a known column.
	 */
	public String getString(String columnName)
	{
		//Get the column info for the requested column 
		Integer columnId = columnIndexByName.get(columnName.toUpperCase());
		if(columnId == null)
		{
			throw new ApplicationException("SQLReadAllResutlSets ", 10000,"Field:"+columnName+" not found in ResultSet.");      
		}
		return this.getStringAt(columnId);
	}
	
	/**
	 * Column numbers are 1-based and are checked against columnCount before the row is read.
	 */
	public String getStringAt(Integer columnNumber)
	{
		String value = null; 
		if((columnNumber == null) || (this.columnCount == 0) || (columnNumber < 1) || (columnNumber > this.columnCount))           
		{
			throw new ApplicationException("SQLReadAllResultSet ", 10000, "Field number:"+columnNumber+" not found in ResultSet, Or ResultSet not initialized.");      
		}

		// Reading before the first next call reads the first data row.
		if (this.currentRow == -1)
		{
			this.currentRow = 0;
		}

		//Get the data out of the table
		value = this.rows.get(this.currentRow + (this.rows.size() - this.rowCount)).get(columnNumber-1);
		return value;
	}
	
	/**
	 * A null column gives null; any other text goes to Integer.parseInt, which throws
	 * NumberFormatException for non-numeric values.
	 */
	public Integer getInt(String columnName)
	{
		Integer value = null;
		String strValue = this.getString(columnName);
		if (strValue != null)
		{
			value = Integer.parseInt(strValue);
		}
		return value;
	}
	public Integer getIntAt(Integer columnNumber)
	{
		Integer value = null;
		String strValue = this.getStringAt(columnNumber);
		if (strValue != null)
		{
			value = Integer.parseInt(strValue);
		}
		return value;
	}

	public Long getLong(String columnName)
	{
		Long value = null;
		String strValue = this.getString(columnName);
		if (strValue != null)
		{
			value = Long.parseLong(strValue);
		}
		return value;
	}
	public Long getLongAt(Integer columnNumber)
	{
		Long value = null;
		String strValue = this.getStringAt(columnNumber);
		if (strValue != null)
		{
			value = Long.parseLong(strValue);
		}
		return value;
	}


	/**
	 * Returns the internal list itself, header row included when loaded, so changes made by a
	 * caller show up in this object.
	 */
	public ArrayList<ArrayList<String>> getRows() {
		return rows;
	}
	public int getRowCount() {
		return rowCount;
	}
	
	public int getColumnCount() {
		return columnCount;
	}
	public ResultSetMetaData getMetaData() {
		return metaData;
	}
	public ArrayList<Integer> getColumnTypes() {
		return columnTypes;
	}
	public ArrayList<String> getColumnNames() {
		return columnNames;
	}
	public HashMap<String, Integer> getColumnIndexes() {
		return columnIndexByName;
	}

	/**
	 * Treats rows[0] as the header and writes up to limit data rows, one element per column named
	 * after its header. With 5 stored rows and limit 2, last is 3 and rows 1 and 2 are written;
	 * with limit 10, last is 5.
	 */
	public String toXml(Integer limit)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<Lines>\n");
		if(rows.size()>0)
		{
			Integer last;
			if(limit+1 > rows.size())
			{
				last = rows.size();
			}
			else
			{
				last = limit + 1;
			}
			
			ArrayList<String> columnHeader = rows.get(0);
			for(Integer i=1;i<last;i++)
			{
				sb.append("\t<Line>\n");
			    ArrayList<String> row =rows.get(i);
			    String fieldName;
			    
			    for(Integer j=0; j<row.size(); j++)
			    {
			    	// An empty or null header becomes the element name NoName; question marks are
			    	// removed from names.
			    	String columnName = "NoName";
			    	if (columnHeader.get(j) != null && columnHeader.get(j).compareTo("")!= 0)
	        		{
	    	            columnName = columnHeader.get(j);
	        		}

	                fieldName = columnName.replaceAll("\\?", "");
	        		sb.append("\t\t<");
	        		sb.append(fieldName);
	        	    sb.append("><![CDATA[");
	        	    sb.append(row.get(j));
	        	    sb.append("]]></");
	        	    sb.append(fieldName);
	        	    sb.append(">\n"); 
	        	}
				sb.append("\t</Line>\n");
			}	
		}
		sb.append("</Lines>\n");
		return sb.toString();
	}
	
	/**
	 * Writes every stored row, header included, as one line. Commas inside values become
	 * semicolons and newlines become tabs, so each value stays one field on one line; null is
	 * written as empty.
	 */
	public String toCsv()
	{
		StringBuilder sb = new StringBuilder();
		if(rows.size()>0)
		{
			ArrayList<String> columnHeader = rows.get(0);
	        String cmd = "";
			for(Integer i=0;i<rows.size();i++)
			{
			    ArrayList<String> row =rows.get(i);
			    for(Integer j=0; j<row.size(); j++)
			    {
	        	    String value = row.get(j);
	        	    if(value == null) value="";
	        		sb.append(StringUtils.replace(StringUtils.replace(value, ",", ";"), "\n","\t"));
	        		if (j < row.size()-1)
	        		{
	        			sb.append(","); 
	        		}
	        	}
			    sb.append("\n"); 
			}
		}
		return sb.toString();
	}
	
	/**
	 * Unlike toXml, starts at rows[0], so a stored header becomes the first Line. Non-empty values
	 * are Base64-encoded from the platform's default byte encoding, empty values are written as
	 * is, and null is written as the text "null".
	 */
	public String toXmlValues(Integer limit)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<Lines>\n");
		if(rows.size()>0)
		{
			Integer last;
			if(limit+1 > rows.size())
			{
				last = rows.size();
			}
			else
			{
				last = limit + 1;
			}
			
			for(Integer i=0;i<last;i++)
			{
				sb.append("\t<Line>\n");
			    ArrayList<String> row =rows.get(i);
			    for(Integer j=0; j<row.size(); j++)
			    {
	        	    String value = row.get(j);
	        	    if(value != null && value.length()>0)
	        	    {
	        	    	value = Base64Codec.encode(value.getBytes());
	        	    }
	        		sb.append("\t\t<Value><![CDATA[");
	        	    sb.append(value);
	        	    sb.append("]]></Value>\n"); 
	        	}
				sb.append("\t</Line>\n");
			}	
		}
		sb.append("</Lines>\n");
		return sb.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities, so cell text cannot change the
	 * table markup.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null) return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++)
		{
			char c = s.charAt(k);
			switch (c)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * rows[0] fills the header cells and rows 1 to limit fill the body, using the same limit
	 * arithmetic as toXml; null or empty cells show as "null". With no stored rows, only the
	 * closing tags are written.
	 */
	public String toHtmlTable(Integer limit)
	{
		StringBuilder sb = new StringBuilder();
		if(rows.size()>0)
		{
			Integer last;
			if(limit+1 > rows.size())
			{
				last = rows.size();
			}
			else
			{
				last = limit + 1;
			}
			sb.append("<table class=\"sortable\" align=\"center\" "+
					"width=\"703\" border=\"0\" "+
					"cellspacing=\"1\" cellpadding=\"1\" >\n"+
					"\t<thead align=\"center\" bgcolor=\"#666666\" class=\"table-header\" >\n"+
					"<tr>");
		    ArrayList<String> row =rows.get(0);
		    for(Integer j=0; j<row.size(); j++)
		    {
        	    sb.append("<th width=\"75px\">"+escapeHtml(row.get(j))+"</th>\n");
		    }
			sb.append("\t\t</tr>"+
					"\t</thead>\n" +
					"<tbody align=\"center\" width=\"100%\" border=\"1px\" "+
					"cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#FFFFFF\" "+
					"bordercolor=\"#f3f3f3\">\n");
			for(Integer i=1;i<last;i++)
			{
				sb.append("<tr align=\"center\" class=\"table-td\">\n");
			    row =rows.get(i);
			    for(Integer j=0; j<row.size(); j++)
			    {
	        	    String value = row.get(j);
	        	    if(value == null || value.length() == 0)
	        	    {
	        	        value = "null";
	        	    }
	        	    sb.append("<td width=\"75px\">"+escapeHtml(value)+"</td>\n");
				}
				sb.append("\t</tr>\n");
			}	
		}
		sb.append("\t</tbody>\n</table>\n");
		return sb.toString();
	}
	
    /**
     * Reads each Line element as a row of its Value children, decoding Base64 and trimming each
     * value; a value equal to "null" in any case is kept without decoding.
     */
    public static ArrayList<ArrayList<String>> fromXml(String xml) 
    {
		Document doc = new Document(xml);
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		for(XmlElement row : doc.findElements("Line"))
		{
			 ArrayList<String> dataRow = new ArrayList<String>();
			 for(XmlElement field : row.findChildren(doc, "Value"))
			 {
					String strValue = field.getValue(doc, "Value",(String)null);
					if(strValue != null && strValue.compareToIgnoreCase("null")!=0)
					{
						strValue = StringUtils.trim(Base64Codec.decodeToString(strValue));
					}
					dataRow.add(strValue);
			 }
			 rows.add(dataRow);
		}
		return rows;
	}
  		
    public HashMap<String,String> getRowAsMap()
    {
    	HashMap<String,String> map = new HashMap<String,String>();
 		for(String colName:this.columnIndexByName.keySet())
		{
			String value = this.getString(colName);
			map.put(colName, value);
		}
		return map;
    }
    
    /**
     * Maps a key to each row's map, where the key joins the values of the given comma-separated
     * columns. A blank or "null" entry takes the column at that entry's position, and null keys
     * uses every column in the map's iteration order. When rows share a key, only the last is
     * kept.
     */
    public HashMap<String,HashMap<String,String>> indexBy(String keys)
    {
    	HashMap<String,HashMap<String,String>> index = new HashMap<String,HashMap<String,String>>();
    	String rowKey = null;
    	String value = null;
    	this.rewind();
    	while(this.next())
    	{
    		rowKey ="";
    	    HashMap<String,String> row = this.getRowAsMap();
    	    String[] fields=null;
    	    if(keys !=null)
    	    {
        	    fields = keys.split(",");
    	    }
    	    else
    	    {
    	    	// No keys given: use every column of the row
    	    	fields = new String[row.size()];
    	    	Integer f =0;
    	    	for(String key:row.keySet())
    	    	{
    	    		fields[f] = key;
    	    		f++;
    	    	}
    	    }
    	    
    	    int i=1;
    	    for(String key:fields)
    	    {
    	    	if(key==null || key.length()==0 || key.compareToIgnoreCase("null")==0)
    	    	{
    	            value =  getStringAt(i);
    	    	}
    	    	else
    	    	{
    	           value =  getString(key);
    	    	}
    	    	rowKey += value;
    	    	i++;
    	    }
    	    index.put(rowKey, row);
    	}
    	this.rewind();
    	return index;
    }
    
    /**
     * Logs each row's column=value pairs and rewinds afterwards, so the cursor is back at the
     * start when it returns.
     */
    public void logAll(Logger log)
    {
		Integer line=1;
    	log.info("Printing SQL query results:");
    	this.rewind();
    	while(this.next())
    	{
    		log.info("Line:"+line.toString());
    	    for(String colName:this.columnIndexByName.keySet())
    	    {
    	    	String value = this.getString(colName);
    	        log.info(colName+"="+value);
    	    }
    	    line++;
    	}
    	this.rewind();
    }
   
}
