package com.repository.common.database;

import com.prisator.StringUtils;
import com.rj.common.io.FileTools;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Describes one table in a delete cascade, read from a pipe-separated definition file.
 * columnValues holds the values loaded for one object and is replaced on each load.
 */
public class TableDefinition
	{
	String tableName;
	String keyColumn;
	String parentTableName;
	String parentKeyColumn;
	/**
	 * Maps the column read to the column matched in the delete table (columnRead,columnMatched of
	 * the file). A matched column starting with STR (any case) makes the value quoted as text; any
	 * other goes through numericLiteral.
	 */
	HashMap<String,String> columnTypes = new HashMap<String,String>();
	HashMap<String,String> columnValues = new HashMap<String,String>();
	
	/**
	 * Runs a single DELETE built from the loaded columnValues, so loadColumns must have run first.
	 * With no columns the statement ends in a bare WHERE.
	 */
	public void deleteRows(Connection connection)
		{

		//assemble sql delete from table where key1=value1 and key=value2... and keyn=valuen
		String sqlStatement = "DELETE FROM " + parentKeyColumn + " WHERE ";
		Integer index =0;
		for (String key: columnTypes.keySet())
			{
			index = index + 1;
			String columnType = columnTypes.get(key);
			sqlStatement = sqlStatement + columnType + " ";
			// A missing value becomes IS NULL, since = NULL never matches in SQL.
			if (columnValues.get(key) == null)
				{
				sqlStatement = sqlStatement + " IS NULL ";
				}
			else
				{
				if (columnType.toUpperCase().indexOf("STR") == 0)
					{
					// Single quotes are doubled, so it's becomes 'it''s'.
					sqlStatement = sqlStatement + "= '" +  columnValues.get(key).replace("'", "''") + "' ";
					}
				else
					{
					//assume int/number/double type
					sqlStatement = sqlStatement + "= " +  numericLiteral(columnValues.get(key)) ;
					}
				}
			// AND goes after every condition but the last, so three columns give two ANDs.
			if ((index.compareTo(columnTypes.size()) < 0))
				{
				sqlStatement = sqlStatement + " AND ";
				}

			}

		SqlHelper.executeQuery(connection, sqlStatement, SqlHelper.QueryKind.NonQuery);
		
		}
	/**
	 * Returns one entry per column. A column whose query finds no row is left out rather than
	 * mapped to null.
	 */
	public HashMap<String,String> loadColumns(Connection connection, Integer Id)
		{
		HashMap<String,String> results = new HashMap<String,String>();
		//read values for all columns from specified id and put into hash map
		for (String key: columnTypes.keySet())
			{
			// Constant:value keys are not queried; substring(9) drops the 9-character prefix, so
			// Constant:ABC yields ABC.
			if (key.indexOf("Constant:") == 0)
				{
				//specified constant - should be directly added to results
				results.put(key,key.substring(9)); //assuming string
				}
			else
				{
				// The object id column is matched in any case and takes Id directly, without a
				// query.
				if (key != null && key.compareToIgnoreCase("nObjectId") == 0)
					{
					results.put(key, Id.toString());
					}
				else
					{
					// This runs one query per column, and only the first row is read.
					QueryResult queryResult = SqlHelper.executeQuery(connection, "SELECT " + key + " FROM " + keyColumn + " WHERE nObjectId=" + Id, SqlHelper.QueryKind.Query);
					if (queryResult.next())
						{
						results.put(key, queryResult.getStringAt(1));
						}
					}
				}
			}
		return results;
		}
	/**
	 * Returns the nObjectId of the first matching row, or null when nothing matches.
	 */
	public Integer findObjectId(Connection connection, Integer Id)
		{
		//look up the nObjectId of the parent row matching the loaded column values
		Integer results = null;
		String sqlStatement = "SELECT nObjectId FROM " + parentKeyColumn + " WHERE ";
		Integer index =0;
		for (String key: columnTypes.keySet())
			{
			index = index + 1;
			String columnType = columnTypes.get(key);
			sqlStatement = sqlStatement + columnType + " ";
			if (columnValues.get(key) == null)
				{
				sqlStatement = sqlStatement + " IS NULL ";
				}
			else
				{
				if (columnType.toUpperCase().indexOf("STR") == 0)
					{
					sqlStatement = sqlStatement + "= '" +  columnValues.get(key).replace("'", "''") + "' ";
					}
				else
					{
					//assume int/number/double type
					sqlStatement = sqlStatement + "= " +  numericLiteral(columnValues.get(key)) ;
					}
				}
			if ((index.compareTo(columnTypes.size()) < 0))
				{
				sqlStatement = sqlStatement + " AND ";
				}

			}

		QueryResult queryResult = SqlHelper.executeQuery(connection, sqlStatement , SqlHelper.QueryKind.Query);
		if (queryResult.next())
			{
			results = queryResult.getIntAt(1);
			}
		
		return results;
		}

	/**
	 * Collects every definition reachable from tableName by walking up through parent tables.
	 * matchedDefinitions is both the result and the visited set.
	 */
	public static void loadCascade(	ArrayList<TableDefinition> tableDefinitions,
			HashMap<TableDefinition, Integer> matchedDefinitions,
			Connection connection, String tableName, Integer Id)
		{
		if (tableDefinitions != null)
			{
			for (TableDefinition tableDefinition : tableDefinitions)
				{
				//find matching table
				if (tableDefinition.tableName != null && (tableDefinition.tableName.compareToIgnoreCase(tableName) == 0))
					{
					// The entry is stored before recursing, so a cycle of parents stops. Equality
					// is by instance here.
					if (!matchedDefinitions.containsKey(tableDefinition))
						{
						//load all columns
						matchedDefinitions.put(tableDefinition, 1);
						tableDefinition.columnValues = tableDefinition.loadColumns(connection, Id);
						//add also predecessor recursively
						if ((tableDefinition.parentTableName.compareToIgnoreCase(tableName) != 0))
							{
							Integer foundId = tableDefinition.findObjectId(connection,Id);
							// The walk stops at a level where no parent row matches.
							if (foundId != null)
								{
								//load parent tables
								loadCascade(tableDefinitions, matchedDefinitions, connection, tableDefinition.parentTableName, foundId);
								}
							}
						}
					}
		    	}
			}

		}
	/**
	 * The map is new for each call, so each id reloads its values. The map keeps insertion order,
	 * so deletes follow discovery order, child before parent.
	 */
	public static void deleteCascade(	Connection connection,String tableName, ArrayList<TableDefinition> tableDefinitions,  Integer Id)
		{
		HashMap<TableDefinition,Integer> tableDefinitionOrder = new LinkedHashMap<TableDefinition,Integer> ();

		loadCascade(tableDefinitions, tableDefinitionOrder, connection, tableName, Id);

		for (TableDefinition tableDefinition : tableDefinitionOrder.keySet())
			{
			tableDefinition.deleteRows(connection);
			}
			
		}

	public static void deleteCascades(	Connection connection,String tableName, ArrayList<TableDefinition> tableDefinitions, ArrayList<Integer> nObjectIds)
		{
		for (Integer nObjectId : nObjectIds)
			{
			deleteCascade(connection, tableName, tableDefinitions, nObjectId);
			}
		}
	/**
	 * Normalises numeric text, so " 1E3 " becomes 1000. Text that is not a number is written as a
	 * quoted string instead. Callers pass only non-null values.
	 */
	private static String numericLiteral(String value)
		{
		try
			{
			return new BigDecimal(value.trim()).toPlainString();
			}
		catch (NumberFormatException e)
			{
			return "'" + value.replace("'", "''") + "'";
			}
		}
/**
 * Each non-comment line reads Table,KeyColumn|ParentTable,ParentKey|columnRead,columnMatched|...
 * and needs at least three fields.
 */
public static ArrayList<TableDefinition> parseDefinitions(String fileName)
	{
		ArrayList<TableDefinition> results = new ArrayList<TableDefinition>();
		ArrayList<ArrayList<String>> tableDefinition = FileTools.readSplitTable(fileName, "|", 0);
		for (ArrayList<String> line : tableDefinition)
			{
			if (line.size() >= 3 && line.get(0) != null && line.get(0).length() > 0  && line.get(0).substring(0, 1).compareToIgnoreCase("#")!= 0)
				//ignore lines with # on front as they are remarks
				{
				TableDefinition currentTableDefinition = new TableDefinition();
				//add first column FirstTable,KeyColumn|
				String currentLine = line.get(0);
				String[] firstColumn = StringUtils.split(line.get(0), ",");
				// A malformed field is only printed. The definition is still added, with those
				// members left null.
				if (firstColumn.length != 2)
					{
					System.out.println("Invalid data containing :" + line.get(0) +  "found in:" + fileName);
					}
				else
					{
					currentTableDefinition.tableName = firstColumn[0];
					currentTableDefinition.keyColumn = firstColumn[1];
					}

				currentLine = line.get(1);
				String[] parentColumn = StringUtils.split(line.get(1), ",");
				if (parentColumn.length != 2)
					{
					System.out.println("Invalid data containing :" + line.get(1) +  "found in:" + fileName);
					}
				else
					{
					currentTableDefinition.parentTableName = parentColumn[0];
					currentTableDefinition.parentKeyColumn = parentColumn[1];
					}
				for (int i = 2; i < line.size(); i++)
					{
					String[] columnDefinition = StringUtils.split(line.get(i), ",");
					if (columnDefinition.length != 2)
						{
						System.out.println("Invalid data containing :" + line.get(i) +  "found in:" + fileName);
						}
					else
						{
						// A repeated column name overwrites the earlier type.
						currentTableDefinition.columnTypes.put(columnDefinition[0], columnDefinition[1]);
						}
					}				
				results.add(currentTableDefinition);
				}
			else
				{
				// Only short lines are reported; empty lines and # lines stay silent.
				if (line.size() > 0 && line.get(0) != null && line.get(0).length() > 0  && line.get(0).substring(0, 1).compareToIgnoreCase("#")!= 0) 
					System.out.println("Invalid data starting with:" + line.get(0) + "found in:" + fileName);
				//else just comment starting with #
				}
			}
		return results;
	}

	}
