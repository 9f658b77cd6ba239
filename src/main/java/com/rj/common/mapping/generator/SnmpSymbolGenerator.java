/*
 * Builds map symbols from an SNMP query. executeSnmpQuery opens a session with the configured
 * address, community, version and limits, and fetches rows for the OID. It writes them as CSV text
 * with columns strOID, strValue and strKey, and loads that text through the SQL helper together
 * with the command. generate walks the result row by row: it copies each column into overrides,
 * resets the fields and reapplies the overrides, then finds or creates the database symbol by
 * name. It saves that symbol, registers it and processes the children. Because generate calls
 * restoreFields, savedOverrides must already hold the unsubstituted values from an earlier
 * commitFields(true).
 */
package com.rj.common.mapping.generator;

import com.prisator.BooleanConverter;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.snmp.SNMPHandler;
import com.rj.common.xmlparser.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class SnmpSymbolGenerator extends MapSymbol
{
	
	public String 	ipAddress;
	public String 	community;
	public Integer snmpPort;
	/**
	 * Kept as text so overrides can substitute it; executeSnmpQuery parses it with
	 * Integer.parseInt, like timeoutMsec, retries and maxPduSize, and a value that is not an
	 * integer throws there.
	 */
	String snmpVersion;
	public Integer maxVarBinds;
	String timeoutMsec;
	public Integer maxRepetitions;
	String retries;
	public Integer nonRepeaters;
	String maxPduSize;
	public String oid;
	public String oidName;
	/**
	 * Parsed from the text form at read time; commitFields changes only possibleHexDataText, so
	 * this boolean keeps its parsed value.
	 */
	public Boolean possibleHexData = false;
	String possibleHexDataText;
	Boolean getKeyValue = false;
	String getKeyValueText ;
	public String 	command;
	public String sqlQueryFieldName;
	
	SNMPHandler snmpHandler;
	
	public SnmpSymbolGenerator(ViewGeneratorFile context)
	{
		super(context);
	}
	
	
	@Override
	public void readFromXml(XmlElement node)
	{
		super.readFromXml(node);
		// Defaults apply when an element is absent: an empty address, version "1", 3000 ms
		// timeout, 3 retries and 64000 for the PDU size.
		ipAddress = node.toDocument(context.document).getValue("strIpAddr", "");
		community = node.toDocument(context.document).getValue("strCommunity",(String)null);
		oid = node.toDocument(context.document).getValue("strOID", (String)null);
		oidName = node.toDocument(context.document).getValue("strOIDName", "");
		snmpVersion = 
			node.toDocument(context.document).getValue("strSNMPVersion", "1");
		timeoutMsec = 
			node.toDocument(context.document).getValue("strTimeoutMsec", "3000");	
		retries = 
			node.toDocument(context.document).getValue("strRetries", "3");	
		maxPduSize = 
			node.toDocument(context.document).getValue("strMaxPDUSize", "64000");
		
		// The newer element name fIsPossibleHexData wins; fPossibleHexData is used only when it is
		// missing, and "0" when both are missing.
		possibleHexDataText = node.toDocument(context.document).getValue("fIsPossibleHexData",
			node.toDocument(context.document).getValue("fPossibleHexData", "0"));
		
		possibleHexData = BooleanConverter.parseBoolean(possibleHexDataText);
			
		getKeyValueText = node.toDocument(context.document).getValue("fGetKeyValue", "0");
		
		getKeyValue = 
			BooleanConverter.parseBoolean(getKeyValueText);
		
		command = node.toDocument(context.document).getValue("strCommand", "");
		sqlQueryFieldName  = node.toDocument(context.document).getValue("strSQLQueryFieldName", "");
	}

	/**
	 * When oldValues is true, each field's value is saved before overrides replace it, so
	 * savedOverrides keeps the text before substitution. Only the text forms of the flags are
	 * recomputed; the boolean flags keep their parsed values.
	 */
	@Override
	public void commitFields(Boolean oldValues)
	{
		super.commitFields(oldValues);
		if (oldValues) savedOverrides.put("m_strIpAddr", ipAddress);
		ipAddress = XmlParameters.computeValue(overrides, null, ipAddress);
		if (oldValues) savedOverrides.put("m_strCommunity", community);
		community = XmlParameters.computeValue(overrides, null, community);
		if (oldValues) savedOverrides.put("m_strOID", oid);
		oid = XmlParameters.computeValue(overrides, null, oid);
		if (oldValues) savedOverrides.put("m_strOIDName", oidName);
		oidName = XmlParameters.computeValue(overrides, null, oidName);
		if (oldValues) savedOverrides.put("m_strSNMPVersion", snmpVersion);
		snmpVersion = XmlParameters.computeValue(overrides, null, snmpVersion);
		if (oldValues) savedOverrides.put("m_strTimeoutMsec", timeoutMsec);
		timeoutMsec = XmlParameters.computeValue(overrides, null, timeoutMsec);
		if (oldValues) savedOverrides.put("m_strRetries", retries);
		retries = XmlParameters.computeValue(overrides, null, retries);
		if (oldValues) savedOverrides.put("m_strMaxPDUSize", maxPduSize);
		maxPduSize = XmlParameters.computeValue(overrides, null, maxPduSize);
		if (oldValues) savedOverrides.put("m_strPossibleHexData", possibleHexDataText);
		possibleHexDataText = XmlParameters.computeValue(overrides, null, possibleHexDataText);
		if (oldValues) savedOverrides.put("m_strGetKeyValue", getKeyValueText);
		getKeyValueText = XmlParameters.computeValue(overrides, null, getKeyValueText);
		if (oldValues) savedOverrides.put("m_strCommand", command);
		command = XmlParameters.computeValue(overrides, null, command);
		if (oldValues) savedOverrides.put("m_strSQLQueryFieldName", sqlQueryFieldName);
		sqlQueryFieldName = XmlParameters.computeValue(overrides, null, sqlQueryFieldName);

	}

	/**
	 * Each field is read back from savedOverrides by the key commitFields saved it under.
	 */
	@Override
	public void restoreFields()
	{
		super.restoreFields();
		ipAddress = savedOverrides.get("m_strIpAddr");
		community = savedOverrides.get("m_strCommunity");
		oid = savedOverrides.get("m_strOID");
		oidName = savedOverrides.get("m_strOIDName");
		snmpVersion = savedOverrides.get("m_strSNMPVersion");
		timeoutMsec = savedOverrides.get("m_strTimeoutMsec");
		retries = savedOverrides.get("m_strRetries");
		maxPduSize = savedOverrides.get("m_strMaxPDUSize");
		possibleHexDataText = savedOverrides.get("m_strPossibleHexData");
		getKeyValueText = savedOverrides.get("m_strGetKeyValue");
		command = savedOverrides.get("m_strCommand");
		sqlQueryFieldName = savedOverrides.get("m_strSQLQueryFieldName");
	}

	
	public QueryResult executeSnmpQuery()
	{
		// The four numeric settings are parsed here, so with the defaults the handler gets version
		// 1, 3000 ms, 3 retries and 64000.
		SNMPHandler sh = 
			new SNMPHandler(ipAddress, null, community,  Integer.parseInt(snmpVersion), 
					Integer.parseInt(timeoutMsec), Integer.parseInt(retries), Integer.parseInt(maxPduSize), context.generators.logger);
		
		sh.open();
		context.generators.logger.info("SNMP:Execute command:" + command);
		// Each row holds the OID, the value and the key at positions 0, 1 and 2.
		ArrayList<ArrayList<String>> rows = sh.get(oid, possibleHexData);

		// rows are turned into CSV text and loaded as a query result
		StringBuffer data = new StringBuffer();
		// These header names become the result's column names, which generate later copies into
		// overrides.
		data.append("strOID,strValue,strKey\n");
		for (ArrayList<String> row : rows)
		{
			String strOID = ""; String strValue = ""; String strKey = "";
			if(row.size() > 0)
				strOID = row.get(0);
			if(row.size() > 1)
				strValue = StringUtils.replace(row.get(1),",", ";");
			if(row.size() > 2)
				strKey = row.get(2);
			
			// Positions missing from a row stay empty, so a row with only an OID is written as
			// "oid,,".
			data.append(strOID + "," + strValue + "," + strKey + "\n");
		}
		QueryResult qr = 
			SqlHelper.loadDelimitedRows(context.generators.connection, data.toString(), command, ",", true, context.generators.logger);
		qr.logAll(context.generators.logger);
		
		return qr;
	}
	
	@Override
	public void generate(HashMap<String, String> keyCombo)
	{
			QueryResult qr = executeSnmpQuery();
			
			// Stays null when the parent generator is not in symbolsByUuid or has not yet produced
			// a database symbol.
			String context_uuid = null;
			
			MapSymbol mapParent = context.symbolsByUuid.get(parentUuid);

			if (mapParent != null)
			{
				if(mapParent.symbolInfo != null)
				{
					context_uuid = mapParent.symbolInfo.uuid;
				}
			}
			
			// one symbol per result row
			while(qr.next())
			{
				// The symbol name comes from the column named by sqlQueryFieldName; with "strOID"
				// each row is named after its OID.
				String symbolName = qr.getString(sqlQueryFieldName);
				
				for(String key : qr.getColumnIndexes().keySet())
				{
					// Every column of the current row becomes an override, replacing the previous
					// row's values under the same keys.
					overrides.put(key, qr.getString(key));
				}
				overrides.put("strName", symbolName);
				
				// restoreFields returns the fields to their unsubstituted text, and
				// commitFields(false) then applies this row's overrides without overwriting the
				// saved originals.
				restoreFields();
				commitFields(false);

				com.prisator.MapSymbol symbol =
					context.dbWriter.findSymbol(context_uuid , uuid, symbolName);
				String symbolId = null;
				if(symbol == null)
				{
					symbol = new com.prisator.MapSymbol(context.dbWriter);
					symbolId = UUID.randomUUID().toString();
				}
				else
				{
					symbolId = symbol.uuid;
				}
				Integer nWeight = null, nXpos = null, nYpos = null;
				// Weight and positions that are not numeric are passed as null.
				if (StringUtils.isNumeric(weight))
					nWeight = Integer.parseInt(weight);
				
				if (StringUtils.isNumeric(xPos))
					nXpos = Integer.parseInt(xPos);
				
				if (StringUtils.isNumeric(yPos))
					nYpos = Integer.parseInt(yPos);
				
				symbol.save(symbolId, context_uuid, context.rootSymbol.uuid,
						uuid, symbolName, symbolType, symbolSubType, 
						description, label, state, iconName, backgroundImage, 
						layout, userData, colorSource,nWeight, nXpos, nYpos);
				
				// Set per row before processChildren, so children that read their parent's
				// symbolInfo, as this method does above, attach to this row's symbol.
				symbolInfo = symbol;
				
				registerSymbol(keyCombo, symbol);
				processChildren();
			}
	}

	@Override
	public String toXml()
	{
		StringBuffer ret = new StringBuffer();
		
		// Wraps the base fields in its own SymbolGenerator element, the element name that
		// ViewGeneratorFile.buildTree searches for.
		ret.append("\t<SymbolGenerator>\n");
		ret.append(super.toXml());
		ret.append("\t\t<strIpAddr>" + ipAddress + "</strIpAddr>\n");
		ret.append("\t\t<strCommunity>" + community + "</strCommunity>\n");
		ret.append("\t\t<strOID>" + oid + "</strOID>\n");
		ret.append("\t\t<strOIDName>" + oidName + "</strOIDName>\n");
		ret.append("\t\t<strSNMPVersion>" + snmpVersion + "</strSNMPVersion>\n");
		ret.append("\t\t<strTimeoutMsec>" + timeoutMsec + "</strTimeoutMsec>\n");
		ret.append("\t\t<strRetries>" + retries + "</strRetries>\n");
		ret.append("\t\t<strMaxPDUSize>" + maxPduSize + "</strMaxPDUSize>\n");
		// The flags are written as integers from the parsed booleans, not from the text fields
		// that commitFields updates.
		ret.append("\t\t<fIsPossibleHexData>" + BooleanConverter.toInteger(possibleHexData.booleanValue()) + "</fIsPossibleHexData>\n");
		ret.append("\t\t<fGetKeyValue>" + BooleanConverter.toInteger(getKeyValue.booleanValue()) + "</fGetKeyValue>\n");
		ret.append("\t\t<strCommand>" + StringUtils.escapeXml(command) + "</strCommand>\n");
		ret.append("\t\t<strSQLQueryFieldName>" + sqlQueryFieldName + "</strSQLQueryFieldName>\n");
		
		ret.append("\t</SymbolGenerator>\n");
		
		return ret.toString();
	}

	@Override
	public void loadFromMap(HashMap<String, String> properties)
	{
		super.loadFromMap(properties);
		
		ipAddress = properties.get("strIpAddr");
		community = properties.get("strCommunity");
		oid = properties.get("strOID");
		oidName = properties.get("strOIDName");
		snmpVersion = properties.get("strSNMPVersion");
		timeoutMsec = properties.get("strTimeoutMsec");
		retries  = properties.get("strRetries");
		maxPduSize  = properties.get("strMaxPDUSize");
		// A missing value or the text "null" gives false, a number gives true when it is non-zero
		// ("2" is true, "0" is false), and any other text is parsed as a boolean.
		if(properties.get("fIsPossibleHexData") != null && properties.get("fIsPossibleHexData").compareToIgnoreCase("null") != 0)
		{
			if(StringUtils.isNumeric(properties.get("fIsPossibleHexData")))
			{
				possibleHexData  = 
					BooleanConverter.isNonZero(Integer.parseInt(properties.get("fIsPossibleHexData")));
			}
			else
				possibleHexData  = 
					BooleanConverter.parseBoolean(properties.get("fIsPossibleHexData"));
		}
		else
		{
			possibleHexData = false;
		}
			
		
		if(properties.get("fGetKeyValue") != null && properties.get("fGetKeyValue").compareToIgnoreCase("null") != 0)
		{
			if(StringUtils.isNumeric(properties.get("fGetKeyValue")))
			{
				getKeyValue =  BooleanConverter.isNonZero(Integer.parseInt(properties.get("fGetKeyValue")));
			}
			else
				getKeyValue =  BooleanConverter.parseBoolean(properties.get("fGetKeyValue"));
		}
		else
		{
			getKeyValue = false;
		}

		command = properties.get("strCommand");
		sqlQueryFieldName = properties.get("strSQLQueryFieldName");

	}

	@Override
	public HashMap<String, String> toMap()
	{
		HashMap<String, String> properties = null;
		properties = super.toMap();
		properties.put("strIpAddr", ipAddress);
		properties.put("strCommunity", community);
		properties.put("strOID", oid);
		properties.put("strOIDName", oidName);
		properties.put("strSNMPVersion", snmpVersion);
		properties.put("strTimeoutMsec",  timeoutMsec);
		properties.put("strRetries", retries);
		properties.put("strMaxPDUSize", maxPduSize);
		
		// Written as "true" or "false", which loadFromMap handles in its non-numeric branch, so
		// copy keeps the flag.
		properties.put("fIsPossibleHexData", possibleHexData.toString());
		
		properties.put("fGetKeyValue", getKeyValue.toString());
		
		properties.put("strCommand", command);
		properties.put("strSQLQueryFieldName", sqlQueryFieldName);
		
		
		return properties;
	}

	@Override
	public MapSymbol copy()
	{
		MapSymbol ret;
		
		// Only what toMap carries is copied; copyView then gives the copy a new uuid, context and
		// parent.
		ret = new SnmpSymbolGenerator(context);
		ret.loadFromMap(this.toMap());
		return ret;
	}
}
