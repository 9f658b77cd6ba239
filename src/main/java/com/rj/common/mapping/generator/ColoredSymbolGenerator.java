/*
 * Adds a directional flag and a link colour source to a map symbol generator. It carries both
 * through each persistence path the base class offers: XML reading and writing, property maps, and
 * the override commit and restore cycle. Each override calls the superclass version first and then
 * handles its own two fields. isDeferred always reports true for every subclass.
 */
package com.rj.common.mapping.generator;

import com.prisator.BooleanConverter;
import com.prisator.XmlParameters;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;

public abstract class ColoredSymbolGenerator extends MapSymbol
{
	Integer directional;
	String linkColorSource;
	
	public ColoredSymbolGenerator(ViewGeneratorFile context)
	{
		super(context);
	}

	@Override
	public void readFromXml(XmlElement node)
	{
		super.readFromXml(node);
		// Defaults to 0 when the element is absent; only loadFromMap and the commit and restore
		// paths limit the value to 0 or 1.
		directional = node.toDocument(context.document).getInt("fIsDirectional", 0);
		linkColorSource = node.toDocument(context.document).getValue("strColorSource", "None");
	}

	@Override
	public void commitFields(Boolean oldValues)
	{
		super.commitFields(oldValues);
		// The flag goes through text so overrides can replace it, then is parsed as a boolean and
		// turned back into an integer.
		if (oldValues) savedOverrides.put("m_nfIsDirectional", directional.toString());
		directional = BooleanConverter.toInteger
				(BooleanConverter.parseBoolean
						(XmlParameters.computeValue(overrides, null, directional.toString())));
		if (oldValues) savedOverrides.put("m_strColorSource", linkColorSource);
		linkColorSource = XmlParameters.computeValue(overrides, null, linkColorSource);
	}
	
	@Override
	public void restoreFields()
	{
		super.restoreFields();
		// Reads the keys that commitFields(true) stored, so it needs that call to have happened
		// first.
		directional = BooleanConverter.toInteger(BooleanConverter.parseBoolean(savedOverrides.get("m_nfIsDirectional")));
		linkColorSource = savedOverrides.get("m_strColorSource");
	}
	
	@Override
	public String toXml()
	{
		StringBuffer ret = new StringBuffer();
		ret.append(super.toXml());
		ret.append("\t\t<fIsDirectional>" + directional + "</fIsDirectional>\n");
		ret.append("\t\t<strColorSource>" + linkColorSource + "</strColorSource>\n");
	
		return ret.toString();
	}

	@Override
	public void loadFromMap(HashMap<String, String> properties)
	{
		super.loadFromMap(properties);
		
		String strIsDirectional = properties.get("fIsDirectional");
		
		// Only the text "1" gives 1; a missing key, "true" or "2" all give 0.
		directional = (strIsDirectional != null && strIsDirectional.compareToIgnoreCase("1") == 0) ? 1 : 0 ;
		// Unlike readFromXml, which defaults to "None", an absent key leaves this null.
		linkColorSource = properties.get("strColorSource");
	}

	@Override
	public HashMap<String, String> toMap()
	{
		HashMap<String, String> properties = null;
		
		properties = super.toMap();
		
		properties.put("fIsDirectional", directional.toString());
		properties.put("strColorSource", linkColorSource);
		
		return properties;
	}

	@Override
	Boolean isDeferred()
	{
		return true;
	}
}
