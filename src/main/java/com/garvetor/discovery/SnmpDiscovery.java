package com.garvetor.discovery;

import com.prisator.NumberUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.rj.common.snmp.SNMPHandler;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Discovery field that finds a working SNMP community for a node from a comma-separated list of
 * candidates.
 */
public class SnmpDiscovery extends DiscoveryField
{
	public String ipAddress;
	public String communityList;
	public Integer version;
	/**
	 * Each numeric setting keeps its raw text so overrides are computed from the unsubstituted
	 * value; the Integer holds the parsed result.
	 */
	String versionText;
	public Integer timeout;
	String timeoutText;
	public Integer retries;
	String retriesText;
	public Integer maxPduSize;
	String maxPduSizeText;
	SNMPHandler handler;

	public SnmpDiscovery()
	{
		
	}
	
	public SnmpDiscovery(DiscoveryItem discoveryItem)
	{
		super(discoveryItem);
	}
	
	public SnmpDiscovery(Document document, DiscoveryItem discoveryItem)
	{
		super(document, discoveryItem);
	}
	
	@Override
	public void load()
	{
		super.load();
		this.ipAddress = document.getValue("strIpAddr", (String)null);
		this.communityList = document.getValue("strCommunityList", (String)null);
		// Defaults when absent are version 1, 3000 ms timeout, 3 retries and PDU size 64000.
		// Version and timeout are parsed only in applyOverrides, so they stay null until it runs.
		this.versionText = document.getValue("nSNMPVersion", "1");
		this.timeoutText = document.getValue("nTimeoutMsec", "3000");
		this.retriesText = document.getValue("nRetries", "3");
		this.retries = NumberUtils.parseIntegerOrNull(retriesText);
		this.maxPduSizeText = document.getValue("nMaxPDUSize", "64000");
		this.maxPduSize = NumberUtils.parseIntegerOrNull(maxPduSizeText);
	}

	@Override
	public void applyOverrides(Boolean save)
	{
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
			this.savedFields.put("m_strCommunityList", this.communityList);
		}
		this.communityList = XmlParameters.computeValue(this.variables, null, this.communityList);
		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strSNMPVersion", this.versionText);
		}
		this.version = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(this.variables, null, this.versionText));
		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strTimeoutMsec", this.timeoutText);
		}
		this.timeout = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(this.variables, null, this.timeoutText));
		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strRetries", this.retriesText);
		}
		this.retries = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(this.variables, null, this.retriesText));
		if (save)
		{
			// Save all overriden values for local variables in the hashmap
			this.savedFields.put("m_strMaxPDUSize", this.maxPduSizeText);
		}
		this.maxPduSize = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(this.variables, null, this.maxPduSizeText));
		
	}
	
	@Override
	public void restoreSaved()
	{
		super.restoreSaved();
		this.ipAddress = savedFields.get("m_strIpAddr");
		this.communityList = savedFields.get("m_strCommunityList");
		// Only the Integer values are restored; the raw text fields are not touched.
		this.version = NumberUtils.parseIntegerOrNull(savedFields.get("m_strSNMPVersion"));
		this.timeout = NumberUtils.parseIntegerOrNull(savedFields.get("m_strTimeoutMsec"));
		this.retries = NumberUtils.parseIntegerOrNull(savedFields.get("m_strRetries"));
		this.maxPduSize = NumberUtils.parseIntegerOrNull(savedFields.get("m_strMaxPDUSize"));
	}
	
	public String findCommunity(String communityList)
	{
		discoveryItem.manager.logger.info("Checking Community for node:" + ipAddress + " Community list:" + communityList );
		String community = null;
		if (communityList != null)
		{
			ArrayList<String> communities = new ArrayList<String>();
			// "a,b" gives ["a","b"]. Entries are not trimmed, so " b" is tried with its space.
			for (String item : communityList.split(",") )
			{
				communities.add(item);
			}
			// The handler is shared through discoveryItem.objectParameters, so every field of one
			// item probes with the same handler.
			SNMPHandler snmpHandler = getHandler();
			if (snmpHandler != null)
			{
				if (snmpHandler.findWorkingCommunity(communities))
				{
					community = snmpHandler.community;
				}
				else
				{
					String snmpError = "SNMP:" + snmpHandler.address + ":" + snmpHandler.community + ":" + snmpHandler.snmpVersion.toString();
					// Failures are recorded only when reportErrors is set. The key is
					// "SNMP:address:community:version", so the same failure produces one entry.
					if (skipProtocolIfFails)
					{
						discoveryItem.manager.settings.put(snmpError, true);
					}
				}
			}
		}		
		discoveryItem.manager.logger.info("Community found for node:" + ipAddress + " is:" + community );

		// Null when the list is null, no handler could be made, or no community worked.
		return community;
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
				currentValue = findCommunity(communityList);
				applyValueFunction(variables);
			}
		}
		else
		{
			// check community string
			currentValue = findCommunity(communityList);
			// then assign to all of the nodes in the list
			resultRows = null;
			applyValueFunction(variables);
			for (String use : itemGroup.rowsByKey.keySet())
			{
				applyValueFunction(variables);
				// Every node in the group gets the same community under tableField.
				itemGroup.rowsByKey.get(use).put(tableField, currentValue);
			}
		}
		parseRows();
	}

	@Override
	public String toXml()
	{
		if (this.ipAddress == null)
		{
			this.ipAddress = "";
		}
		if (this.communityList == null)
		{
			this.communityList = "";
		}
		// Null numbers are filled with the load defaults and stored back into the fields.
		if (this.version == null)
		{
			this.version = 1;
		}
		if (this.timeout == null)
		{
			this.timeout = 3000;
		}
		if (this.retries == null)
		{
			this.retries = 3;
		}
		if (this.maxPduSize == null)
		{
			this.maxPduSize = 64000;
		}
		String use = super.toXml() + 
				"\t\t<strIpAddr>" + this.ipAddress + "</strIpAddr>\n" +
				"\t\t<strCommunityList>" + this.communityList + "</strCommunityList>\n" +
				"\t\t<nSNMPVersion>" + this.version + "</nSNMPVersion>\n" +
				"\t\t<nTimeoutMsec>" + this.timeout + "</nTimeoutMsec>\n" +
				"\t\t<nRetries>" + this.retries + "</nRetries>\n" +
				"\t\t<nMaxPDUSize>" + this.maxPduSize + "</nMaxPDUSize>\n";		
        return use;
	}
	
	@Override
	public void loadFromMap(HashMap<String,String> map)
    {
    	super.loadFromMap(map);
    	this.ipAddress = map.get("strIpAddr");
    	this.communityList = map.get("strCommunityList");
    	// A number is read from the map only when the map has the key. Integer.parseInt throws on
    	// non-numeric text.
    	if (map.get("nSNMPVersion") != null)
    	{
    		this.version = Integer.parseInt(map.get("nSNMPVersion"));
    	}
    	if (map.get("nTimeoutMsec") != null)
    	{
    		this.timeout= Integer.parseInt(map.get("nTimeoutMsec"));
    	}
    	if (map.get("nRetries") != null)
    	{
    		this.retries = Integer.parseInt(map.get("nRetries"));
    	}
    	if (map.get("nMaxPDUSize") != null)
    	{
    		this.maxPduSize = Integer.parseInt(map.get("nMaxPDUSize"));
    	}
    }

	@Override
	public HashMap<String, String> toMap()
	{
		// Defaults keep the toString calls below from failing on null and match those used by
		// load.
		if (this.version == null)
		{
			this.version = 1;
		}
		if (this.timeout == null)
		{
			this.timeout = 3000;
		}
		if (this.retries == null)
		{
			this.retries = 3;
		}
		if (this.maxPduSize == null)
		{
			this.maxPduSize = 64000;
		}
		HashMap<String, String> resultMap = null;
		resultMap = super.toMap();
		resultMap.put("strIpAddr", ipAddress);
		resultMap.put("strCommunityList", communityList);
		resultMap.put("nSNMPVersion", version.toString());
		resultMap.put("nTimeoutMsec", timeout.toString());
		resultMap.put("nRetries", retries.toString());
		resultMap.put("nMaxPDUSize", maxPduSize.toString());
		return resultMap;
	}
	
	public SNMPHandler getHandler()
	{
		SNMPHandler result = null;
		if (discoveryItem.objectParameters != null)
		{
			result = (SNMPHandler) discoveryItem.objectParameters.get("SNMPHandler");
		}
		else
		{
			// Creates the parameter map on first use, so the handler can be cached in it.
			discoveryItem.objectParameters = new HashMap<String,Object>();
		}
		// No handler is created without a non-empty ipAddress. Once cached under "SNMPHandler", it
		// is reused even if ipAddress later changes.
		if ((result == null) && (ipAddress != null) && (ipAddress.length() > 0 ))
		{
			discoveryItem.manager.logger.info("Creating SNMP handler for IP:" + ipAddress);
			// Opened with community "public" before any candidate from the list is tried.
			result = new SNMPHandler(ipAddress, null, "public", version, timeout, retries, maxPduSize, discoveryItem.manager.logger);
			result.open();
			discoveryItem.objectParameters.put("SNMPHandler", result);
		}
		return result;
	}

	@Override
	public DiscoveryField copyField()
	{
		// The copy is rebuilt from the map and shares the cached handler through the same
		// discoveryItem.
		SnmpDiscovery snmpDisc = new SnmpDiscovery(this.discoveryItem);
		snmpDisc.loadFromMap(this.toMap());
		return snmpDisc;
	}
}
