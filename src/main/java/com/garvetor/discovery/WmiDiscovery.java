package com.garvetor.discovery;

import com.prisator.ListUtils;
import com.prisator.StringUtils;
import com.prisator.WmiQuery;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Discovery field that reads one column of a WMI query run against a remote host. Its settings
 * come from the strIpAddr, strUser, strPassword, strCommand, strPath and strWMIQueryFieldName
 * elements.
 */
public class WmiDiscovery extends DiscoveryField
{
	public String ipAddress;
	public String user;
	public String password;
	public String command;
	public String wmiQueryFieldName;
	public String path;
	/**
	 * Result of the last query. Row 0 holds the column names and later rows hold values in the
	 * same column order.
	 */
	ArrayList<ArrayList<String>> rows;
	ArrayList<String> header = new ArrayList<String>();

	public WmiDiscovery()
	{

	}

	public WmiDiscovery(DiscoveryItem discoveryItem)
	{
		super(discoveryItem);
		method = "WMI";
	}

	public WmiDiscovery(Document document, DiscoveryItem discoveryItem)
	{
		super(document, discoveryItem);
		method = "WMI";
	}

	@Override
	public void load()
	{
		super.load();
		// Missing elements become empty strings, not null.
		this.ipAddress = document.getValue("strIpAddr", "");
		this.user = document.getValue("strUser", "");
		this.password = document.getValue("strPassword", "");
		this.command = document.getValue("strCommand", "");
		this.path = document.getValue("strPath", "");
		this.wmiQueryFieldName = document.getValue("strWMIQueryFieldName", "");
	}

	@Override
	public void applyOverrides(Boolean save)
	{
		// Each raw value is saved before computeValue replaces it, so restoreSaved can bring back
		// the unsubstituted text. Saving after the substitution would lose it.
		super.applyOverrides(save);
		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strIpAddr", this.ipAddress);
		}
		this.ipAddress = XmlParameters.computeValue(this.variables, null, this.ipAddress);

		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strUser", this.user);
		}
		this.user = XmlParameters.computeValue(this.variables, null, this.user);
		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strPassword", this.password);
		}
		this.password = XmlParameters.computeValue(this.variables, null, this.password);
		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strCommand", this.command);
		}
		this.command = XmlParameters.computeValue(this.variables, null, this.command);
		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strPath", this.path);
		}
		this.path = XmlParameters.computeValue(this.variables, null, this.path);
		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strWMIQueryFieldName", this.wmiQueryFieldName);
		}
		this.wmiQueryFieldName = XmlParameters.computeValue(this.variables, null, this.wmiQueryFieldName);
	}

	@Override
	public void restoreSaved()
	{
		super.restoreSaved();
		// Keys must match the ones applyOverrides(true) wrote.
		this.ipAddress = savedFields.get("m_strIpAddr");
		this.user = savedFields.get("m_strUser");
		this.password = savedFields.get("m_strPassword");
		this.command = savedFields.get("m_strCommand");
		this.path = savedFields.get("m_strPath");
		this.wmiQueryFieldName = savedFields.get("m_strWMIQueryFieldName");
	}

	public ArrayList<ArrayList<String>> queryRows()
	{
		rows = WmiQuery.queryWmi(ipAddress, path, user, password, command, discoveryItem.manager.logger);
		return rows;
	}

	@Override
	public void execute()
	{
		// A "Line" item needs a single value. A stored key value takes priority; otherwise the
		// first data row of a live query is used.
		if (discoveryItem.type.compareToIgnoreCase("Line") == 0)
		{
			QueryResult result = getKeyValue();
			if ((result != null) && (result.next()))
			{
				currentValue = result.getStringAt(1);
			}
			else
			{
				// Get discovery object
				ArrayList<ArrayList<String>> rows = queryRows();
				// Two rows are needed, the header plus one data row. With only a header,
				// currentValue keeps whatever it held before.
				if (rows.size() > 1)
				{
					Integer fieldNameIndex = ListUtils.indexOfOrMinusOne(rows.get(0), wmiQueryFieldName);
					if (fieldNameIndex > -1)
					{
						currentValue = rows.get(1).get(fieldNameIndex);
						applyValueFunction(variables);
					}
					else
					{
						// An unknown column name clears the value instead of keeping the previous
						// one.
						currentValue = null;
					}
				}
			}
			// Parse/store this line
			parseRows();
		}
		else
		{
			rows = queryRows();
			resultRows = new ArrayList<ArrayList<String>>();
			keyedResults = new HashMap<String, HashMap<String, String>>();
			if ((rows != null) && (rows.size() > 0))
			{
				Integer fieldNameIndex = ListUtils.indexOfOrMinusOne(rows.get(0), wmiQueryFieldName);
				Integer tableFieldIndex = ListUtils.indexOfOrMinusOne(rows.get(0), tableKeyFieldName);
				String tableField = null;
				// Both the value column and the table key column must appear in the header. If
				// either is missing, resultRows and keyedResults stay empty.
				if ((fieldNameIndex > -1) && (tableFieldIndex > -1))
				{
					Boolean firstRow = true;
					for (ArrayList<String> row : rows)
					{
						ArrayList<String> resultRow = new ArrayList<String>();
						HashMap<String, String> resultMap = new HashMap<String, String>();
						if (firstRow)
						{
							// The first row holds the column names
							header = row;
							firstRow = false;
							continue;
						}
						// Each result row is [field name, value, table key], e.g. ["Size", "100",
						// "A"].
						resultRow.add(wmiQueryFieldName);
						resultRow.add(row.get(fieldNameIndex));
						tableField = row.get(tableFieldIndex);
						resultRow.add(tableField);
						resultRows.add(resultRow);
						// Runs over the data row's length, so the header must have at least that
						// many columns.
						for (int i = 0; i < row.size(); i++)
						{
							String column = header.get(i);
							String value = row.get(i);
							resultMap.put(column, value);
						}
						// A repeated table key replaces the earlier row's map, while resultRows
						// keeps both rows.
						keyedResults.put(tableField, resultMap);
					}
				}
			}
		}
	}

	@Override
	public String toXml()
	{
		// Null settings are turned into "" on the fields themselves, so the XML never contains the
		// text "null".
		if (this.ipAddress == null)
		{
			this.ipAddress = "";
		}
		if (this.user == null)
		{
			this.user = "";
		}
		if (this.password == null)
		{
			this.password = "";
		}
		if (this.command == null)
		{
			this.command = "";
		}
		if (this.path == null)
		{
			this.path = "";
		}
		if (this.wmiQueryFieldName == null)
		{
			this.wmiQueryFieldName = "";
		}		
		String use = super.toXml() + 
				"\t\t<strIpAddr>" + StringUtils.escapeXml(this.ipAddress) + "</strIpAddr>\n" +
				"\t\t<strUser>" + StringUtils.escapeXml(this.user) + "</strUser>\n" +
				"\t\t<strPassword>" + StringUtils.escapeXml(this.password) + "</strPassword>\n" +
				"\t\t<strCommand>" + StringUtils.escapeXml(this.command) + "</strCommand>\n" +
				"\t\t<strPath>" + StringUtils.escapeXml(this.path) + "</strPath>\n" +
				"\t\t<strWMIQueryFieldName>" + StringUtils.escapeXml(this.wmiQueryFieldName) + "</strWMIQueryFieldName>\n";
        return use;
	}

	@Override
	public void loadFromMap(HashMap<String,String> map)
    {
    	super.loadFromMap(map);
    	// Keys missing from the map leave the field null.
    	this.ipAddress = map.get("strIpAddr");
    	this.path = map.get("strPath");
    	this.user = map.get("strUser");
    	this.password = map.get("strPassword");
    	this.command = map.get("strCommand");
    	this.wmiQueryFieldName = map.get("strWMIQueryFieldName");
    }

	@Override
	public HashMap<String, String> toMap()
	{
		HashMap<String, String> resultMap = null;
		resultMap = super.toMap();
		return fillMap(resultMap);
	}
	
	public HashMap<String,String> fillMap(HashMap<String, String> resultMap)
    {
		resultMap.put("strIpAddr", ipAddress);
    	resultMap.put("strPath", path);
    	resultMap.put("strUser", user);
    	resultMap.put("strPassword", password);
    	resultMap.put("strCommand", command);
    	resultMap.put("strWMIQueryFieldName", this.wmiQueryFieldName);
        return resultMap;
    }

	@Override
	public DiscoveryField copyField()
	{
		// The copy goes through toMap and loadFromMap, so rows and header are not carried over.
		WmiDiscovery wmiDisc = new WmiDiscovery(this.discoveryItem);
		wmiDisc.loadFromMap(this.toMap());
		return wmiDisc;
	}
}
