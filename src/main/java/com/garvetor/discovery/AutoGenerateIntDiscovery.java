package com.garvetor.discovery;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.xmlparser.Document;

import java.util.HashMap;

/**
 * Supplies integer IDs from SqlHelper.nextUniqueId and keeps values that the SQL query already returns.
 */
public class AutoGenerateIntDiscovery extends DiscoveryField {

	// Execution parameters and results
	Integer generatedId;

	public AutoGenerateIntDiscovery() {
		super();
	}

	public AutoGenerateIntDiscovery(DiscoveryItem discoveryItem) {
		super(discoveryItem);
		method = "AutoGenerateInt";
	}
	
	public AutoGenerateIntDiscovery(Document document, DiscoveryItem discoveryItem) {
		super(document, discoveryItem);
		method = "AutoGenerateInt";
	}

	@Override
	public void applyOverrides(Boolean saveOriginal)
	{
		super.applyOverrides(saveOriginal);
	}
	
	@Override
	public void restoreSaved()
	{
		super.restoreSaved();
	}

	@Override
	public void execute()
	{
		if (discoveryItem.type.compareToIgnoreCase("Line") == 0)
		{
			// Single inventory record run mode
			generateNumber();
		}
		else
		{
			// Network wide run mode
			mergeRows();
		}
	}
	
	public void generateNumber()
	{
		// Get existing rows from SQL query
		QueryResult resultSet = getKeyValue();
		
		if ( (resultSet != null) && (resultSet.next()) )
		{
			currentValue = resultSet.getStringAt(1);
		}
		else
		{
			// A new ID is drawn only when the query yields no row.
			currentValue = Integer.valueOf(SqlHelper.nextUniqueId(discoveryItem.manager.connection)).toString();
		}
	}
	
	public void mergeRows()
	{
		resultRows = null;
		
		// Query existing rows from SQL and merge these into the parsed rows
		QueryResult resultSet = getKeyValue();
		if (resultSet != null)
		{
			// Add fetched rows
			String value, key;
			
			while (resultSet.next())
			{
				// Column 1 is the stored value and column 2 is the row key it belongs to.
				value = resultSet.getStringAt(1);
				key = resultSet.getStringAt(2);
				
				// Match found
				if (itemGroup.rowsByKey.get(key) != null)
				{
					// Mark these as old lines
					itemGroup.rowsByKey.get(key).put("@@OLDLINE@@", "True");
					itemGroup.rowsByKey.get(key).put(tableField, value);
				}
				else
				{
					// Add new row
					if (isTableKey)
					{
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(tableField, value);
						map.put(tableKeyFieldName, key);
						itemGroup.rowsByKey.put(key, map);
					}
				}
			}
		}
		
		// Generate values for any rows that do not have these
		Integer value;
		
		for (HashMap<String, String> map : itemGroup.rowsByKey.values())
		{
			// Each row still missing the field costs one SqlHelper.nextUniqueId call on the connection.
			if (!map.containsKey(tableField))
			{
				value = SqlHelper.nextUniqueId(discoveryItem.manager.connection);
				map.put(tableField, value.toString());
			}
		}
	}

	@Override
	public String toXml()
	{
		return super.toXml();
	}
	
	@Override
	public DiscoveryField copyField()
	{
		AutoGenerateIntDiscovery copy = new AutoGenerateIntDiscovery(discoveryItem);
		copy.loadFromMap(toMap());
		return copy;
	}

}
