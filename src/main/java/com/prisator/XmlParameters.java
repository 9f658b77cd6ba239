/*
 * Converts between key/value parameter maps and their XML form, which is Parameter elements
 * holding Key and Value children, compares such maps, and fills strings from them.
 * substitutePlaceholders replaces placeholders with map values or the current time. computeValue
 * runs that substitution first and then applies an optional named function: a host lookup, an IP
 * range expansion, or a subnet mask or address calculation.
 */
package com.prisator;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class XmlParameters{
	
	public static HashMap<String,String> getParameters(Document document)
	{
        ArrayList<XmlElement> nParameters;
		HashMap<String,String> parameters = new HashMap<String,String>();
        nParameters = document.findElements("Parameter");
        for(XmlElement element:nParameters)
        {
        	String key = element.getValue(document, "Key", (String)null);
        	String value = element.getValue(document, "Value", (String)null);
        	// Entries that lack a key or a value are dropped, and a repeated key keeps the last
        	// value read.
        	if (key!=null && value!=null)
        	{
        		parameters.put(key, value);
        	}
        }
		return parameters;
	}
	
	public static ArrayList<String> getParameterValues(Document document)
	{
        ArrayList<XmlElement> nParameters;
		ArrayList<String> parameters = new ArrayList<String>();
        nParameters = document.findElements("Parameter");
        for(XmlElement element:nParameters)
        {
        	String key = element.getValue(document, "Key", (String)null);
        	String value = element.getValue(document, "Value", (String)null);
        	// Keeps document order and needs only a key. A missing value, or the text NULL in any
        	// case, adds null, so positions line up with the Parameter elements that have keys.
        	if (key!=null)
        	{
        		if (value!=null && value.compareToIgnoreCase("NULL")==0) value = null;
        		parameters.add(value);
        	}
        }
		return parameters;
	}

	public static String toXml(HashMap<String,String> parameters)
	{
		String xml = "";
		if (parameters!=null)
		{
			// The order follows the HashMap's key iteration, so it is not guaranteed to match
			// insertion order.
			for(String paramKey:parameters.keySet())
			{
				xml+="<Parameter>"
						+"<Key>"+StringUtils.escapeXml(paramKey)+"</Key>"
						+"<Value>"+StringUtils.escapeXml(parameters.get(paramKey))+"</Value>"
						+"</Parameter>";
			}
		}
		return xml;
	}
	
	public static Boolean sameParameters(HashMap<String,String> parameters1, HashMap<String,String> parameters2)
	{
		Boolean identical = true;
		// Two null maps are identical; a single null map, or maps of different sizes, are not.
		if (parameters1==null&&parameters2!=null
				|| parameters2==null&&parameters1!=null
				|| parameters1!=null && parameters1.size()!=parameters2.size())
		{
			identical=false;
		}
		else if (parameters1!=null)
		{
			// Because the sizes match, checking every key of the first map against the second is
			// enough. Values compare ignoring case, and a key whose value is null in both maps
			// still makes the maps differ. Example: {a=X} and {a=x} are identical, but {a=null}
			// and {a=null} are not.
			for(String paramKey:parameters1.keySet())
			{
				if (identical)
				{
					//make sure parameter exists
					if (!parameters2.containsKey(paramKey))
						identical=false;
				}
				if (identical)
				{
					//make sure both parameters exist or are both null
					if (!((parameters1.get(paramKey)==null && parameters2.get(paramKey)==null) || 
							(parameters1.get(paramKey)!=null && parameters2.get(paramKey)!=null)))
							{
								identical=false;
							}
					
				}
				if (identical)
				{
					//the value must be set and equal in both, ignoring case.
					if (parameters1.get(paramKey)==null
							|| parameters1.get(paramKey).compareToIgnoreCase(parameters2.get(paramKey))!=0)
					{
						identical=false;
					}
				}
			}
		}
		return identical;
	}

	public static String substitutePlaceholders(HashMap<String,String> values, String value)
	{
		Boolean replacedTemplate = true;
		Integer startIndex = 0;
		String valueForKey="";
		if (value==null)return value;
		if (values==null)return value;
		while (replacedTemplate)
		{
			String parameterTag = StringUtils.findPlaceholder(value,startIndex);
			if (parameterTag!=null)
			{
				// The text is cut around the first occurrence of the tag at or after startIndex,
				// and the key is the tag without its first and last characters.
				String before = value.substring(0,value.indexOf(parameterTag,startIndex));
				String after = value.substring(value.indexOf(parameterTag,startIndex)+parameterTag.length());
				String key = parameterTag.substring(1,parameterTag.length()-1);
				// The exact key is tried first, then its upper-case form.
				if (values.containsKey(key) || values.containsKey(key.toUpperCase()))
				{
					// The search resumes from the same startIndex, so a substituted value that
					// itself holds a placeholder is expanded too.
					valueForKey = key;
					if (values.containsKey(key))
						value = before+values.get(key)+after;
					else
					{
						value = before+values.get(key.toUpperCase())+after;
					}
				}
				else
				{
					if (key.compareToIgnoreCase("CurrentTime()")==0)
					{
						// Seconds since the epoch, truncated to int.
						Integer currentTime = (int)(System.currentTimeMillis()/1000L);
						value = before+currentTime.toString()+after;
					}
					else
					{
						//skip the unknown placeholder
						startIndex = before.length()+parameterTag.length();
						if (value.length()<startIndex)
							replacedTemplate=false;
					}
				}
			}
			else
				replacedTemplate=false;
		}
		return value;
	}

	public static String computeValue(HashMap<String,String> values, String valueFunction, String value)
	{
		Boolean usingPlaceholders = false;
		// Placeholders are always replaced first, and a null or "None" function returns the
		// substituted value unchanged.
		value = substitutePlaceholders(values, value);
		if (	valueFunction==null || valueFunction.compareToIgnoreCase("None")==0 )return value;
		if (valueFunction.compareToIgnoreCase("CurrentTime()")==0)
		{
			// Replaces the value entirely with the current time in epoch seconds.
			value = ((Long)(System.currentTimeMillis()/1000L)).toString();
		}
		if (	valueFunction.compareToIgnoreCase("GetHostByAddress(IP_Address)")==0)
		{
			try
			{
				// Reverse lookup of the address; any failure gives an empty string.
				value = InetAddress.getByName(value).getCanonicalHostName();
			}
			catch(Exception eee){
				value = "";
			}
		}
		if (	valueFunction.compareToIgnoreCase("GenerateIpRange(IP_range)")==0)
		{
			try
			{
				// The addresses from createIpRanges are joined with commas and the trailing comma
				// is removed; on failure the trace is formatted and the value becomes null.
				StringBuffer sb = new StringBuffer();
				for(String address:NetAddressUtilities.createIpRanges(value))
				{
					sb.append(address);
					sb.append(",");
				}
				value =  StringUtils.removeLastChar(sb.toString());
			}
			catch(Exception eee){
				ExceptionFormatter.formatTrace(eee);
				value=null;
			}
		}
		if (	valueFunction.compareToIgnoreCase("CalculateSubnetMask(IP_Address)")==0)
		{
			try
			{
				value = NetAddressUtilities.defaultSubnetMask(value);
			}
			catch(Exception eee){
				value = null;
			}
		}
		if (	valueFunction.compareToIgnoreCase("CalculateSubnetAddr(IP,Mask)")==0)
		{
			try
			{
				if (value!=null)
				{
					String[] token = StringUtils.split(value,",",2);
					String IP=null;
					String MASK=null;
					if (token.length>0)IP=token[0];
					if (token.length>1)MASK=token[1];
					value = NetAddressUtilities.networkAddress(IP, MASK);
				}
			}
			catch(Exception eee){
				value=null;
			}
		}
		return value;
	}
}
