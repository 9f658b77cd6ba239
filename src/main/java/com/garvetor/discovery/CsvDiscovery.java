package com.garvetor.discovery;

import com.prisator.BooleanConverter;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Discovery field that reads values from CSV data loaded through SqlHelper. "strSeperator" is the
 * element and map key name as spelled, and both XML and map round-trips depend on it.
 */
public class CsvDiscovery extends DiscoveryField
{
	public String url;
	public String separator;
	public String user;
	public String password;
	public String command;
	public String sqlQueryFieldName;
	public Boolean firstLineHeader;
	/**
	 * The raw text is kept beside the parsed flag so overrides are always computed from the
	 * unsubstituted text.
	 */
	String firstLineHeaderText;
	QueryResult connection = null;

	public CsvDiscovery()
	{

	}

	public CsvDiscovery(DiscoveryItem discoveryItem)
	{
		super(discoveryItem);
	}

	public CsvDiscovery(Document document, DiscoveryItem discoveryItem)
	{
		super(document, discoveryItem);
	}

	@Override
	public void load()
	{
		super.load();
		// method is assigned here rather than in a constructor, so it is set only when load runs.
		this.method = "CSV";
		this.url = document.getValue("strURL", "");
        this.separator = document.getValue("strSeperator", "");
        // Unlike the other settings, user and password default to null when absent.
        this.user = document.getValue("strUser", (String)null);
        this.password = document.getValue("strPassword", (String)null);
        this.command = document.getValue("strCommand", "");
        this.sqlQueryFieldName = document.getValue("strSQLQueryFieldName", "");
        // A missing flag reads as "0", meaning no header line.
        this.firstLineHeaderText = document.getValue("fIsFirstLineHeader", "0");
        this.firstLineHeader = BooleanConverter.parseBoolean(firstLineHeaderText);
	}

	@Override
	public void applyOverrides(Boolean save)
	{
		super.applyOverrides(save);
		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strUrl", this.url);
		}
		this.url = XmlParameters.computeValue(this.variables, null, this.url);

		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strSeparator", this.separator);
		}
		this.separator = XmlParameters.computeValue(this.variables, null, this.separator);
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
			this.savedFields.put("m_strSQLQueryFieldName", this.sqlQueryFieldName);
		}
		this.sqlQueryFieldName = XmlParameters.computeValue(this.variables, null, this.sqlQueryFieldName);
		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strIsFirstLineHeader", this.firstLineHeaderText);
		}
		// The flag is recomputed from firstLineHeaderText on every call, so repeated overrides
		// never substitute an already substituted value.
		this.firstLineHeader = BooleanConverter.parseBooleanSafe(XmlParameters.computeValue(this.variables, null, this.firstLineHeaderText));
		
	}

	@Override
	public void restoreSaved()
	{
		super.restoreSaved();
		this.url = savedFields.get("m_strUrl");
		this.separator = savedFields.get("m_strSeparator");
		this.user = savedFields.get("m_strUser");
		this.password = savedFields.get("m_strPassword");
		this.command = savedFields.get("m_strCommand");
		this.sqlQueryFieldName = savedFields.get("m_strSQLQueryFieldName");
		// Only the parsed flag is restored; firstLineHeaderText is left as it is.
		this.firstLineHeader = BooleanConverter.parseBooleanSafe(savedFields.get("m_strIsFirstLineHeader"));
	}
	
	public QueryResult openConnection()
	{
		return SqlHelper.loadCsvFromSource(discoveryItem.manager.connection, this.url, this.user, this.password, this.command, this.separator, this.firstLineHeader, discoveryItem.manager.logger);
	}

	@Override
	public void execute()
	{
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
				connection = openConnection();
				// Only the first CSV row feeds a Line item. applyValueFunction runs even when no
				// row was read, on the existing currentValue.
				if (connection.next())
				{
					currentValue = connection.getString(sqlQueryFieldName);
				}
				applyValueFunction(variables);
			}
		}
		else
		{
			resultRows = new ArrayList<ArrayList<String>>();
			connection = openConnection();
			while (connection.next())
			{
				// Each row becomes [field name, value, key built from the row's fields].
				ArrayList<String> resultRow = new ArrayList<String>();
				resultRow.add(sqlQueryFieldName);
				resultRow.add(connection.getString(sqlQueryFieldName));
				resultRow.add(buildKeyFromFields(connection));
				resultRows.add(resultRow);
			}
			// The index is built only after the loop has read every row, and the result is then
			// rewound.
			keyedResults = connection.indexBy(tableKeyFieldName);
			connection.rewind();
		}
		parseRows();
	}

	@Override
	public String toXml()
	{
		if (this.url == null)
		{
			this.url = "";
		}
		if (this.separator == null)
		{
			this.separator = "";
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
		if (this.sqlQueryFieldName == null)
		{
			this.sqlQueryFieldName = "";
		}
		// The flag is written as an integer, matching the "0" default that load reads.
		String use = super.toXml() + 
				"\t\t<strURL>" + this.url + "</strURL>\n" +
				"\t\t<strSeperator>" + this.separator + "</strSeperator>\n" +
				"\t\t<strUser>" + this.user + "</strUser>\n" +
				"\t\t<strPassword>" + StringUtils.escapeXml(this.password) + "</strPassword>\n" +
				"\t\t<strCommand>" + StringUtils.escapeXml(this.command) + "</strCommand>\n" +
				"\t\t<strSQLQueryFieldName>" + this.sqlQueryFieldName + "</strSQLQueryFieldName>\n" +
				"\t\t<fIsFirstLineHeader>" + BooleanConverter.toInteger(this.firstLineHeader) + "</fIsFirstLineHeader>\n";
		return use;
	}

	@Override
	public void loadFromMap(HashMap<String,String> map)
    {
    	super.loadFromMap(map);
    	this.url = map.get("strURL");
    	this.separator = map.get("strSeperator");
    	this.user = map.get("strUser");
    	this.password = map.get("strPassword");
    	this.command = map.get("strCommand");
    	this.sqlQueryFieldName = map.get("strSQLQueryFieldName");
    	this.firstLineHeaderText = map.get("fIsFirstLineHeader");
    	// Accepts null, the literal "null", digits or boolean text: "1" gives true, "0" gives
    	// false, null or "null" give false, and other text goes through parseBoolean.
    	if ((map.get("fIsFirstLineHeader") != null) && (map.get("fIsFirstLineHeader").compareToIgnoreCase("null") != 0))
    	{
    		if (StringUtils.isNumeric(map.get("fIsFirstLineHeader")))
    		{
    			this.firstLineHeader = BooleanConverter.isNonZero(Integer.parseInt(map.get("fIsFirstLineHeader")));
    		}
    		else
    		{
    			this.firstLineHeader = BooleanConverter.parseBoolean(map.get("fIsFirstLineHeader"));
    		}
    	}
    	else
    	{
    		this.firstLineHeader = false;
    	}
    }
    
    @Override
	public HashMap<String, String> toMap()
	{
		HashMap<String, String> resultMap = null;
		resultMap = super.toMap();
		resultMap.put("strURL", this.url);
		resultMap.put("strSeperator", this.separator);
		resultMap.put("strUser", this.user);
		resultMap.put("strPassword", this.password);
		resultMap.put("strCommand", this.command);
		resultMap.put("strSQLQueryFieldName", this.sqlQueryFieldName);
		// Written as "true" or "false", which loadFromMap reads back through parseBoolean.
		resultMap.put("fIsFirstLineHeader", this.firstLineHeader.toString());
		return resultMap;
	}
    
	@Override
	public DiscoveryField copyField()
	{
		// The copy is rebuilt from the map, so the open connection is not shared.
		CsvDiscovery csvDisc = new CsvDiscovery(this.discoveryItem);
		csvDisc.loadFromMap(this.toMap());
		return csvDisc;
	}
}
