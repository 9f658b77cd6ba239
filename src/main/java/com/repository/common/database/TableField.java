/*
 * Keeps a field catalogue in tblRepositoryTables and brings the physical tables in line with it.
 * Each TableField is one catalogue row keyed by origin, table and field name; save updates that
 * row when it exists and inserts it otherwise. loadAll reads the whole catalogue into a map of
 * table name to field entries. syncTables walks that map: it drops tables with altered fields,
 * creates missing tables from their fields, or adds new columns to existing ones, saving every
 * entry as it goes. main empties every table the catalogue names.
 */
package com.repository.common.database;

import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.prisator.StringUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Logger;

public class TableField {

	Connection connection = null; 
	public String origin=null;
	public String tableName=null;
    public String tableDescription=null;
	public String fieldName=null;
    public String fieldDescription=null;
	public String fieldType=null;
    public Integer isNew=null;
    public Integer isAltered=null;
    public Integer isUsedByApplication=null;
    
    /**
     * Null descriptions become empty strings and null flags become 0, so syncTables can compare
     * the flags with 1 without a null check.
     */
    public TableField(Connection connection, String originName, String tableName, String tableDescription, String fieldName, String fieldDescription, String fieldType, Integer isNew, Integer isAltered, Integer isUsedByApplication)
    {
    	this.origin = originName;
    	this.connection = connection;
    	this.tableName = tableName;
        this.tableDescription = tableDescription;
        if(this.tableDescription == null) this.tableDescription =""; 
    	this.fieldName = fieldName;
        this.fieldDescription = fieldDescription;
        if(this.fieldDescription == null) this.fieldDescription =""; 
    	this.fieldType = fieldType;
        this.isNew = isNew;
        if(this.isNew == null) this.isNew = 0;
        this.isAltered = isAltered;
        if(this.isAltered == null) this.isAltered = 0;
        this.isUsedByApplication = isUsedByApplication;
        if(this.isUsedByApplication == null) this.isUsedByApplication = 0;      	
    }
    
	/**
	 * The UPDATE sets the same columns the INSERT writes; isAltered is not written by this method.
	 */
	public void save()
	{
        String sql = "SELECT"+
        "\tstrFieldName"+
        " FROM tblRepositoryTables WHERE "+
        "\tstrOriginInfoName = ? AND "+
        "\tstrTableName = ? AND "+
        "\tstrFieldName = ?";

        Boolean exists = false;
 		exists = rowExists(connection, sql, this.origin, this.tableName, this.fieldName);
 	
        if(exists)
        {
        	 sql = "UPDATE tblRepositoryTables SET"+
        	          "\tstrOriginInfoName = ?, "+
                      "\tstrTableName = ?, "+
                      "\tstrTableDescription = ?, "+
    	          	  "\tstrFieldName = ?, "+
    	               "\tstrFieldDescription = ?, "+
    	          	  "\tstrFieldType = ?, "+
    	          	  "\tnIsNew = ?, "+
    	          	  "\tnIsUsedByApplication = ? "+
    	          	"WHERE "+
                	"\tstrOriginInfoName = ? AND "+
                    "\tstrTableName = ? AND "+
                    "\tstrFieldName = ?";
        	 executeUpdate(connection, sql, this.origin, this.tableName, this.tableDescription, this.fieldName,
        			 this.fieldDescription, this.fieldType, this.isNew, this.isUsedByApplication,
        			 this.origin, this.tableName, this.fieldName);
        }
        else
        {
          sql = "INSERT INTO tblRepositoryTables ("+
              "\tstrOriginInfoName,"+
              "\tstrTableName,"+
              "\tstrTableDescription,"+
              "\tstrFieldName,"+
              "\tstrFieldDescription, "+
              "\tstrFieldType,"+
              "\tnIsNew,"+
              "\tnIsUsedByApplication) "+
              "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
          executeUpdate(connection, sql, this.origin, this.tableName, this.tableDescription, this.fieldName,
        		  this.fieldDescription, this.fieldType, this.isNew, this.isUsedByApplication);
        }
	}

	/**
	 * Binds values to the ? markers in order, starting at index 1, and reports whether the query
	 * returns any row. Statement and result set are closed by try-with-resources, and an
	 * SQLException is rethrown wrapped in RuntimeException.
	 */
	private static boolean rowExists(Connection connection, String sql, Object... values)
	{
		try (PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				statement.setObject(i + 1, values[i]);
			}
			try (ResultSet resultSet = statement.executeQuery())
			{
				return resultSet.next();
			}
		}
		catch (SQLException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Binds values the same way as rowExists and runs the statement; an SQLException surfaces as a
	 * RuntimeException.
	 */
	private static void executeUpdate(Connection connection, String sql, Object... values)
	{
		try (PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
		catch (SQLException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Groups catalogue rows by table name. Inside a table each entry is keyed
	 * fieldName:originName, so one field declared by two origins gives two entries, e.g. "ID:A"
	 * and "ID:B". Every entry is built with isAltered 0.
	 */
	public static HashMap<String, HashMap<String,TableField>> loadAll(Connection connection)
	{
		HashMap<String, HashMap<String,TableField>> data = new HashMap<String, HashMap<String,TableField>>();
		TableField field =null;
        String sql = "SELECT \tstrOriginInfoName,"+
            "\tstrTableName,"+
            "\tstrTableDescription,"+
            "\tstrFieldName,"+ 
            "\tstrFieldDescription,"+
            "\tstrFieldType,"+
            "\tnIsNew,"+
            "\tnIsUsedByApplication"+
            " FROM tblRepositoryTables" ;
        
		QueryResult queryResult = SqlHelper.executeQuery(connection, sql, SqlHelper.QueryKind.Query);
		
        while(queryResult.next())
        {
        	String originName = queryResult.getString("strOriginInfoName");
        	String tableName = queryResult.getString("strTableName");
            String tableDescription = queryResult.getString("strTableDescription");
        	String fieldName = queryResult.getString("strFieldName");
            String fieldDescription = queryResult.getString("strFieldDescription");
        	String fieldType = queryResult.getString("strFieldType");
        	// getInt returns null for a null column, which the constructor turns into 0.
        	Integer isNew = queryResult.getInt("nIsNew");
        	Integer isUsedByApplication = queryResult.getInt("nIsUsedByApplication");
        	
        	field = new TableField(connection, originName,tableName,tableDescription,fieldName,fieldDescription,fieldType,isNew,0, isUsedByApplication);
        	HashMap<String, TableField> tableFields = data.get(tableName);
        	if(tableFields ==null)
        	{
        		tableFields = new HashMap<String, TableField>();
                data.put(tableName, tableFields);	
        	}
            tableFields.put(fieldName + ":" + originName, field);
        }
		return data;
	}

	/**
	 * Rows with a null table name are skipped. The order of steps matters: a table with altered
	 * fields is dropped first, so the existence check that follows finds it missing and recreates
	 * it.
	 */
	public static void syncTables(HashMap<String, HashMap<String,TableField>> data, Connection connection, String databaseName, Logger logger )
	{

		//============================================
		//For each table stored in the repository
		TableField field=null; 
        for(String key:data.keySet())
        {
        	if(key == null) continue;
        	HashMap<String,TableField> fields =  data.get(key);
        	
        	//-------------------------------------------
        	//If any of the fields in this table have been modified 
        	//drop table, so that it will be created.
        	Boolean isTableAltered = false;
        	// Every entry is scanned even after a match, so each altered field gets its own
        	// warning.
        	for(TableField v: fields.values())
        	{
        		field = v;
        		if(field.isAltered == 1)
        		{
        			isTableAltered = true;
        			logger.warning("Found an altered field:"+field.fieldName+" in table:"+field.tableName);
        		}
        	}
        	if(isTableAltered)
        	{
                SqlHelper.dropTable(connection, key);
        	}
            
            // For a missing table, each entry is saved with isNew 0 and adds one column per
            // distinct field name.
            if(SqlHelper.tableExists(connection, key) == false)
            {
            	String propertiesSql = ""; 
            	HashMap<String,String> checkedFields = new HashMap<String,String>();
            	for(TableField v: fields.values())
            	{
                    field = v;
                    field.isNew = 0;
                    field.save();
                    // checkedFields maps each field name to the first type seen; a later entry
                    // with a different type is only logged, and the first type stays in the column
                    // list.
                    if(checkedFields.get(field.fieldName) == null)
                    {
                    	checkedFields.put(field.fieldName, field.fieldType);
                        propertiesSql += "\n"+field.fieldName;
                        // Type "String", in any case, maps to varchar; any other type maps to int.
                        if(field.fieldType.compareToIgnoreCase("String")==0)
                        {
                            propertiesSql += " varchar NULL,";        	
                         }
                        else
                        {
                            propertiesSql += " int NULL,"; 
                        }           		
                    }
                    else
                    {
                    	if(checkedFields.get(field.fieldName).compareToIgnoreCase(field.fieldType)!=0)
                    	{
                            logger.severe("Error::Field:"+field.fieldName+" in table:"+field.tableName+" defined in Origin:"+field.origin+" has a field type of:"+field.fieldType+" which is different type than a previous definition supplied.");
                    	}
                    }
            	}
            	// Every column definition, the last included, ends with a comma before the list
            	// goes through removeLastChar.
            	SqlHelper.createTableWithColumns(connection,key,databaseName,StringUtils.removeLastChar(propertiesSql));
            }
            else
            {
            	for(TableField v: fields.values())
            	{
            		Boolean isFieldAdded = true;
                    field = v;
                    // For an existing table, only entries flagged new are checked. The catalogue
                    // is searched by table and field name across all origins, and the column is
                    // added only when no row is found, using the upper-cased field type as the SQL
                    // type.
                    if(field.isNew == 1)
                    {
                    	String sql = "SELECT strFieldName"+
                    	        " FROM tblRepositoryTables WHERE "+
                    	        "strTableName = ? AND "+
                    	        "strFieldName = ?";
                    	isFieldAdded = true;
                 		isFieldAdded = rowExists(connection, sql, field.tableName, field.fieldName);
                        if(!isFieldAdded)
                        {
                            String addColumnSql = SqlHelper.addColumnSql(databaseName, field.tableName, field.fieldName + " "+field.fieldType.toUpperCase()+" NULL");
                            SqlHelper.executeQuery(connection, addColumnSql, SqlHelper.QueryKind.NonQuery);
                        }
                        // isNew is reset before the save below, so the saved row no longer marks
                        // the field as new.
                        field.isNew = 0;
                    }
            		field.save();
            	}
            }
        }
	}
	
	/**
	 * Needs the config path as its first argument. It opens the connection from the first DataBase
	 * element, truncates each distinct non-empty table name in the catalogue, and logs any failure
	 * through ExceptionFormatter.
	 */
	public static void main(String[] args) 
	{
		if(args.length==0)
		{
			System.out.println("Format:truncaterepositorytables Config.xml ");
			return;
		}
		String configPath = args[0];
        Logger logger = Logger.getLogger("network.discovery.log");
		try
		{
			Document config = IniDocumentLoader.loadIniDocument(configPath);
			 XmlElement connectionElement = config.findElements("DataBase").get(0);
			 Document params = connectionElement.toDocument(config);
			 Connection connection = SqlHelper.openConnectionFromDocument(params);
			 String tableName = null;
	         String sql= "SELECT \tDISTINCT strTableName"+
	                " FROM tblRepositoryTables";
	         QueryResult queryResult = SqlHelper.executeQuery(connection, sql, SqlHelper.QueryKind.Query);
	    	 int rowCount = queryResult.getRowCount(); 
	    	 while(queryResult.next())
	    	 {
	    		  tableName = queryResult.getString("strTableName");
	              if(tableName != null && tableName.length()>0)
	              {
	                   SqlHelper.executeQuery(connection, "TRUNCATE TABLE " + tableName, SqlHelper.QueryKind.NonQuery);
	              }
	    	 }
		     connection.close();
             System.out.println("Truncate repository tables completed");     
		}
		catch (Throwable t)
		{
			 ExceptionFormatter.logTrace(t, logger);
		}	
	}
}
