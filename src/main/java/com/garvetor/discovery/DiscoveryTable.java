/*
 * Turns a table definition into database rows. doDiscovery resets the key map and runs a native
 * prepare step, then discoverRows processes each field and groups the field results into rows. The
 * rows are grouped by the key in column 2 of each result row. Each row is then inserted, or
 * updated when it already exists, and passed with the inherited parameters to every child item.
 * Fields that set isTableKey create rows, so they must come before non-key fields in fieldItems.
 * Otherwise the values of the non-key fields have no row to go into.
 */
package com.garvetor.discovery;

import com.prisator.StringUtils;
import com.rj.common.CommonApiJni;
import com.rj.common.xmlparser.Document;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscoveryTable extends DiscoveryItem
{
	
    /**
     * Maps each key value to one row of column name to value text; rebuilt on each doDiscovery
     * call.
     */
    HashMap<String, HashMap<String,String>> rowsByKey=null;
	
	public DiscoveryTable(Document item, DiscoveryRules driver,String tableName)
	{
		super(item,driver,tableName);

		type="Table";
		className="DiscoveryTableItem";
	}

	@Override
	public void doDiscovery()
	{  	

		
		// Reset per run so rows from an earlier discovery are not written again.
		rowsByKey=new HashMap<String, HashMap<String,String>>();
		String newFields="";
		String newVals="";
		String newKeys="";
		
		// A zero return means the native prepare step failed; discovery stops with no rows and no
		// child calls.
		if(CommonApiJni.CommonPrepareCommandForExecute()==0)
		{
			// error!
			return;
		}
		discoverRows();
	}

	void discoverRows()
	{
		// Each field is evaluated first, and its value is recorded under its column name before
		// its result rows are merged into rowsByKey.
		for(int i=0;i<fieldItems.size();i++)
		{
		  DiscoveryField field=fieldItems.get(i);
		 
	     field.process(this.parameters);
		 
			field.variables.put(field.tableField, field.currentValue);
		 
			collectKeys(field);
		  
		}
		
		 Integer recordsUpdated=0;
		for(String key: rowsByKey.keySet())
		{
			// row per key
			HashMap <String,String> row=rowsByKey.get(key);
			// Database writes are skipped when results are suppressed or no connection exists, but
			// child items are still discovered below.
			if( !skipResults && manager.connection!=null )
			{
				String insertCommand="";

				String columns="";
				String values="" ;
				String whereClause="";
				// A row is inserted only if it has no @@OLDLINE@@ marker and no record matches its
				// key columns; otherwise it goes to the update branch.
				if(row.containsKey("@@OLDLINE@@")==false &&
						recordExists(row)==false )
				{
					// create new line
					 
					// build field clause - for create.
		 			    insertCommand="INSERT INTO " + tableName +"( ";
			 	 
		 			 
							for(int i=0;i<fieldItems.size() ; i++)
							{
								DiscoveryField field=fieldItems.get(i);
								insertCommand=insertCommand+field.tableField+",";
								// Int values go through numericLiteral, so null becomes SQL null
								// and non-numeric text is quoted. String values are escaped, and
								// null is written as an empty string.
								if(field.fieldType.compareToIgnoreCase("Int")==0)
									values=values+numericLiteral(row.get(field.tableField))+","; 	
								if(field.fieldType.compareToIgnoreCase("String")==0)
								{
						 			if(row.get(field.tableField)==null)
									    values=values+ "'',";
						 			else 
						 			    values=values+ "'"+  SqlHelper.escapeValue(row.get(field.tableField))+"',";	
								}
								
							}
							
		                    String cmd=StringUtils.removeLastChar(insertCommand)+ ") VALUES ("+ StringUtils.removeLastChar(values)+")";
		                    manager.logger.info("Insert SQL command:="+cmd);
		                    
		                    // The insert is blocked, with a severe log entry, when manager.counter
		                    // is not -1 and counter <= tableCount. Otherwise the count is raised
		                    // before the insert runs.
		                    if(manager.counter!=-1  && manager.counter <= manager.tableCount)
		                    	manager.logger.severe("Error::Discovery Lines license limits:"+ manager.counter+" was reached. ");
		                    else
		                    {
		                    	manager.tableCount++;
			                    SqlHelper.executeQuery(manager.connection,cmd, SqlHelper.QueryKind.NonQuery);  
		                    }
					
				}
				else
				{
					// With updateOnChangeOnly set, hasChanged decides whether the UPDATE is sent;
					// otherwise every existing row is rewritten.
					Boolean doUpdate=true;
					// record exists, first let's see if it actually needs an update...
					if(updateOnChangeOnly)
					   doUpdate=hasChanged(row);
					
					 
					if(doUpdate)
					{
						   String updateCommand="UPDATE "+ tableName +" SET ";
				 
						   for(int i=0;i<fieldItems.size() ; i++)
							{
								DiscoveryField field=fieldItems.get(i);
								updateCommand=updateCommand+field.tableField + " = ";
								if(field.fieldType.compareToIgnoreCase("Int")==0)
								   updateCommand=updateCommand+numericLiteral(row.get(field.tableField))+",";
					 			if(field.fieldType.compareToIgnoreCase("String")==0)
					 			{
					 			   if(row.get(field.tableField)==null)
			                       {
							         updateCommand=updateCommand+ "'',";
						   	       }else
			                       {
						         updateCommand=updateCommand+"'"+ SqlHelper.escapeValue(row.get(field.tableField))+"',";	
						   	        }
					 			}	
						   
					 			// Key fields also build the WHERE clause. A null String key
					 			// matches the empty string, as in recordExists, so the same row is
					 			// found that was written.
					 			if(field.isKey==true)
					 			{
					 				whereClause=whereClause+ field.tableField;
						 			if(row.get(field.tableField)==null)
				                   	{
						 				whereClause=whereClause+ (field.fieldType.compareToIgnoreCase("String")==0 ? " = '' AND " : " is null AND ");
				                   	}else
				                   	{
				                   		if(field.fieldType.compareToIgnoreCase("Int")==0)
				                   	       whereClause=whereClause+  " = "+numericLiteral(row.get(field.tableField))+ " AND ";
				                   		if(field.fieldType.compareToIgnoreCase("String")==0)
					                   	   whereClause=whereClause+  " = '"+ SqlHelper.escapeValue(row.get(field.tableField))+ "' AND ";
				                   	}	
					 			}

							}
						 
						    
							   // Trimming four characters removes the "AND " after the last key.
							   // This assumes at least one field has isKey set, so the clause is
							   // not empty.
							   String cmd=StringUtils.removeLastChar(updateCommand)+" WHERE "+whereClause.substring(0, whereClause.length() - 4); 
							   
							   manager.logger.info("Update SQL command:="+cmd);
							   
							   SqlHelper.executeQuery(manager.connection,cmd, SqlHelper.QueryKind.NonQuery); 			 
						}
					 	
					}			 
			 
			}			
			// update child items if necessary		
			
			HashMap<String, String>childParameters=(HashMap<String, String>) parameters.clone();
			HashMap <String, Object>objectParams=null;
			if(objectParameters!=null)
				objectParams =(HashMap<String, Object>)objectParameters.clone();
			
			for(int i=0;i<fieldItems.size() ; i++)
			{
				DiscoveryField field=fieldItems.get(i);
				childParameters.put(field.tableField, row.get(field.tableField));
				
				// now, fill in values for multirow...
				if(field.keyedResults!=null)
				{
					// keyedResults holds extra variables per row key from multi-row fields; they
					// are added for the matching row only.
					HashMap<String, String>values=field.keyedResults.get(key);
					if(values!=null)
					{
						for(String var: values.keySet())
						{
							childParameters.put(var, values.get(var));
						}
					}
				}
				
			}
			recordsUpdated++;
			 
			
			// Children run once per row with that row's column values as parameters.
			for(DiscoveryItem d: childItems.values())
			{
				HashMap <String,String> parentParameters=(HashMap <String,String>)parameters.clone();
			 
				d.discover(childParameters,objectParams);
			 
			}
		}
	 
	}
	
	
	// collect keys records for all tables.
	public void collectKeys(DiscoveryField field)
	{
		if(field.resultRows!=null)
    	{
		 	for (ArrayList<String> crt: field.resultRows)
		 	{		
		 		// Rows with fewer than three columns, or an empty key, cannot be matched to a row.
		 		if(crt.size()>2 && crt.get(2)!=null && crt.get(2).length()>0 )
		 		{
				   	 if(rowsByKey.containsKey(crt.get(2))==true)
				   	 {
				   		 // field already exists in that table.
				   		 HashMap<String, String>row=rowsByKey.get(crt.get(2));
				   		 row.put(field.tableField, crt.get(1));				 
				   	 }
				   	 else  
				   	 {
				   		// it's a new key value...
				   		if(field.isTableKey==true)
				   		{ 
				   			HashMap<String, String>row= new HashMap<String, String>();
				   			// Checked key fields store the key itself as the column value instead
				   			// of column 1.
				   			if(field.checked)
				   				row.put(field.tableField,  crt.get(2));
				   		 	else
				   		 		row.put(field.tableField,  crt.get(1));				   		 		
				   		 	rowsByKey.put(crt.get(2),row);
				   	 	}
					   	else
					   	{
					   	 	manager.logger.warning("Warning!!! Field entry:" + 
					   	     field.tableField  + " was not processed"); 	
					   	 	manager.logger.warning("because it is not a table Key value, and no key for it was found (check if it should be a key)!");
					   	}
				   	 }
		 		} 
		 		else
		 		{
		 			// if single field query or query with single field is done - broad cast single value...
		 			manager.logger.warning("A table entry was given for a record without a key.");
		 	        // Without a key, the value is copied to every row already collected; if no
		 	        // rows exist yet, it is lost.
		 	        for (HashMap<String, String>e: rowsByKey.values()) 
		 	        {
		 	        	e.put(field.tableField, crt.get(1));
		 	        }
		 		}
		 	} 
		}
	}
	
	
	/**
	 * Queries the table for a record whose key columns equal the row's values. The result is true
	 * if at least one record is returned. With no isKey fields the query is not run and the result
	 * is false, so the row is inserted.
	 */
	private Boolean recordExists(HashMap<String, String> row)
	{
		Boolean found=false;
		String keyFields="";
		String whereClause="";
		
        // build key clause for record.
		for(int i=0;i<fieldItems.size();i++)
		{
			DiscoveryField field=fieldItems.get(i);
			
			if(field.isKey==true )
			{
				whereClause=whereClause+ field.tableField;
				if(field.fieldType.compareToIgnoreCase("Int")==0)
				{
		           	if(row.get(field.tableField)==null)
		           	{
		           		// A null Int key matches only a SQL null.
		           		whereClause=whereClause+ " is null AND ";
		        		 
		           	}else
		           	{
		               whereClause=whereClause+  " = "+numericLiteral(row.get(field.tableField))+ " AND ";
		           	}
				}
				
				if(field.fieldType.compareToIgnoreCase("String")==0)
				{		
					if(row.get(field.tableField)==null)
			           	{
						whereClause=whereClause+ " = '' AND "; 
			           	}else
			           	{
						whereClause=whereClause+  "= '"+ SqlHelper.escapeValue(row.get(field.tableField))+ "' AND ";
			           	}	
				}	
				keyFields=keyFields+field.tableField+ ",";
			}
		}		

		 
		if(whereClause.length()>0)
		{
			
					  whereClause=whereClause.substring(0, whereClause.length() - 4);	
					  keyFields=StringUtils.removeLastChar(keyFields);
	
						 
						String cmd="SELECT "+keyFields+ " FROM " +	tableName+ " WHERE " +whereClause ;
						if(keyFields.length()>0)
						{
							manager.logger.info("IsRecordExists:: SQL command:="+cmd);
							QueryResult result= SqlHelper.executeQuery(manager.connection,cmd, SqlHelper.QueryKind.Query); 
							if(result.getRowCount()>0)
								found=true;
						}
		}
       
		return found;		
	}	
	
	/**
	 * Formats a value for SQL: null gives null, and a trimmed signed integer or decimal is used
	 * unquoted. Anything else is escaped and quoted, so " 42 " becomes 42 and "1.5e3" becomes
	 * '1.5e3'.
	 */
	private static String numericLiteral(String value)
	{
		if(value==null)
			return "null";
		String v=value.trim();
		if(v.matches("[-+]?\\d+(\\.\\d+)?"))
			return v;
		return "'"+SqlHelper.escapeValue(value)+"'";
	}

	@Override
	public String toXml()
	{
		return super.toXml();
	}

}
