/*
 * Holds one parsed element: its tag name, its index in the owning Document's flat list, flags for
 * whether it was closed and whether it has children, its text, its attributes and the indices of
 * its direct children. Navigation always resolves child indices against a Document's element list;
 * each overload that takes a Document parameter uses that document, and each one-argument form
 * passes the owning document. Name lookups ignore case, and the typed getters mirror Document's,
 * building on getValue and findElement but searching only this element and its descendants.
 */
package com.rj.common.xmlparser;

import com.prisator.ApplicationException;
import com.prisator.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class XmlElement
{

	String name;
	/**
	 * Position in the owning document's element list; children refer to other elements by this
	 * number.
	 */
	Integer index;
	Boolean closed = false;
	Boolean container = false;

	String value = "";

	Document document = null;
	/**
	 * Indices of direct children in the order they were opened.
	 */
	ArrayList<Integer> children = new ArrayList<Integer>();
	HashMap<String, String> attributes = new HashMap<String, String>();

	public XmlElement(Document document, String tagName, Integer index)
	{
		this.name = tagName;
		this.index = index;
		this.document = document;
	}

	public void addAttributes(Attributes attrs)
	{
		for(Integer i = 0; i < attrs.getLength(); ++i)
		{
			// Keyed by qualified name; a repeated name keeps the last value.
			this.attributes.put(attrs.getQName(i), attrs.getValue(i));
		}
	}

	public HashMap<String, String> getAttributes()
	{
		return this.attributes;
	}

	/**
	 * Maps each direct child's name to its "config" attribute, as in
	 * &lt;Daemon&gt;&lt;LogFile config="d.log" /&gt;...&lt;/Daemon&gt;.
	 */
	public HashMap<String, String> getProperties()
	{
		// A child without a config attribute maps to null, and children with the same name
		// overwrite earlier ones.
		HashMap<String, String> properties = new HashMap<String, String>();
		for(Integer index : this.children)
		{
			XmlElement child = this.document.elements.get(index);
			properties.put(child.name, child.getAttribute("config"));
		}
		return properties;
	}

	public String getText()
	{
		return this.value;
	}

	public Boolean hasAttribute(String name)
	{
		return this.attributes.containsKey(name);
	}

	public String getAttribute(String name)
	{
		return this.attributes.get(name);
	}

	public String getAttribute(String name, String default_value)
	{
		String retval = default_value;
		if(this.attributes.containsKey(name))
		{
			retval = this.getAttribute(name);
		}
		return retval;
	}

	public Integer getAttributeInt(String name, Integer default_value)
	{
		Integer ret_val = default_value;
		// Parses only when the attribute exists; an existing non-numeric value throws
		// NumberFormatException rather than returning the default.
		if(this.attributes.containsKey(name))
		{
			String value = this.getAttribute(name);
			ret_val = Integer.parseInt(value);
		}
		return ret_val;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public ArrayList<XmlElement> findElements(String tagName)
	{
		return this.findElementsIn(this.document, tagName);
	}

	public ArrayList<XmlElement> findElementsIn(Document document, String tagName)
	{
		ArrayList<XmlElement> allElements = document.getElements();
		ArrayList<XmlElement> this_elements = new ArrayList<XmlElement>();
		// Walks the descendants depth first, testing each child before its own subtree, so results
		// come out in document order; this element itself is never included.
		for(Integer index : this.children)
		{
			XmlElement child = allElements.get(index);
			if(child.name.compareToIgnoreCase(tagName) == 0)
			{
				this_elements.add(child);
			}
			ArrayList<XmlElement> found = child.findElementsIn(document, tagName);
			this_elements.addAll(found);
		}
		return this_elements;
	}

	private String toOpenTag()
	{
		String text = "";
		text += "<" + this.name;
		// Attributes come out in HashMap iteration order, and each value is passed through
		// escapeXml.
		for(String key : this.attributes.keySet())
		{
			text+= " " + key + "=\"" + StringUtils.escapeXml(this.attributes.get(key)) + "\" ";
		}
		text += ">";
		return text;
	}

	public String toXml(Document document)
	{
		String xmlText = "";

		xmlText += this.toOpenTag();
		// A leaf writes its text; a container writes only its children, recursively, and drops its
		// own text. For example <a><b>1</b></a> becomes "<a><b>1</b>\n</a>\n".
		if(this.container == false)
		{
			xmlText += this.value;
		}
		else
		{
			for(Integer index : this.children)
			{
				XmlElement child = document.elements.get(index);
				xmlText += child.toXml(document);
			}
		}
		xmlText += "</" + this.name + ">\n";
		return xmlText;
	}

	public Document toDocument(Document document)
	{
		String xmlText = this.toXml(document);
		// Reparses the serialized subtree, so the new Document has this element as its root at
		// index 0 and its own fresh indices.
		return new Document(xmlText);
	}

	public XmlElement findElement(String tagName)
	{
		return findElement(this.document, tagName);
	}

	public XmlElement findElement(Document document, String tagName)
	{
		XmlElement found = null;
		// This element matches first, then its direct children in order, and only then each
		// child's subtree in turn. For example in <a><b><c/></b><c/></a>, searching from a for c
		// returns the direct child c, not the one nested in b.
		if(this.name.compareToIgnoreCase(tagName) == 0)
			found = this;
		for(Integer childIndex = 0; childIndex < this.children.size() && found == null; ++childIndex)
		{
			Integer tagIndex = this.children.get(childIndex);
			XmlElement elem = document.elements.get(tagIndex);
			if(elem.name.compareToIgnoreCase(tagName) == 0)
			{
				found = elem;
			}
		}
		for(Integer childIndex = 0; childIndex < this.children.size() && found == null; ++childIndex)
		{
			Integer tagIndex = this.children.get(childIndex);
			XmlElement elem = document.elements.get(tagIndex);
			found = elem.findElement(document, tagName);
		}
		return found;
	}

	public String getValue(String tag)
	{
		return this.getValue(this.document, tag);
	}

	public String getValue(Document document, String tag)
	{
		String value = null;

		XmlElement elem = this.findElement(document, tag);
		// Searches from this element, so a tag outside this subtree throws even if the document
		// contains it.
		if(elem != null && elem.value != null && elem.value.length() > 0)
		{
			value = elem.value;
		}
		else
			throw new ApplicationException("xmlparser", 0001,"Tag not found or no value was given for tag:" + tag);

		return value;
	}

	public String getValue(String tag, String default_value)
	{
		return this.getValue(this.document, tag, default_value);
	}

	public String getValue(Document document, String tag, String default_value)
	{
		String ret_value = default_value;
		XmlElement elem = this.findElement(document, tag);
		if(elem != null && elem.value != null && elem.value.length() > 0)
		{
			ret_value = elem.value;
		}
		return ret_value;
	}

	public Integer getInt(String tag)
	{
		return this.getInt(this.document, tag);
	}

	public Integer getInt(Document document, String tag)
	{
		return Integer.parseInt(getValue(document, tag));
	}

	public Integer getInt(String tag, Integer default_value)
	{
		return this.getInt(this.document, tag, default_value);
	}

	public Integer getInt(Document document, String tag, Integer default_value)
	{
		Integer ret_value = null;

		String default_str = null;
		if(default_value != null)
			default_str = Integer.toString(default_value);
		String value = getValue(document, tag, default_str);
		// Text spelled null in any case is treated as absent and returns null, which
		// Document.getInt does not do.
		if(value != null && value.compareToIgnoreCase("null") != 0)
		{
			ret_value = Integer.parseInt(value);
		}

		return ret_value;
	}

	public Boolean getBoolean(String tag)
	{
		return this.getBoolean(this.document, tag);
	}

	public Boolean getBoolean(Document document, String tag)
	{
		Boolean retval = false;
		// Any non-zero number is true; the tag must exist and hold an integer.
		if(getInt(document, tag) != 0)
			retval = true;
		return retval;
	}

	public Boolean getBoolean(String tag, Boolean default_value)
	{
		return this.getBoolean(this.document, tag, default_value);
	}

	public Boolean getBoolean(Document document, String tag, Boolean default_value)
	{
		Integer def_val = 0;
		// The default becomes 1 or 0 so it can pass through getInt as text; for example a missing
		// tag with default false gives 0 and so false.
		if(default_value == true)
			def_val = 1;

		Boolean retval = false;

		Integer value = getInt(document, tag, def_val);
		if(value != null && value != 0)
		{
			retval = true;
		}
		return retval;
	}

	public Long getLong(String tag)
	{
		return this.getLong(this.document, tag);
	}

	public Long getLong(Document document, String tag)
	{
		return Long.parseLong(getValue(document, tag));
	}

	public Long getLong(String tag, Long default_value)
	{
		return this.getLong(this.document, tag, default_value);
	}

	public Long getLong(Document document, String tag, Long default_value)
	{
		Long ret_value = null;

		String default_str = null;
		if(default_value != null)
			default_str = Long.toString(default_value);
		// Unlike getInt here, text reading null is passed to parseLong unchanged.
		String value = getValue(document, tag, default_str);
		if(value != null)
		{
			ret_value = Long.parseLong(value);
		}

		return ret_value;
	}

	public ArrayList<XmlElement> findChildren(String tagName)
	{
		return this.findChildren(this.document, tagName);
	}

	public ArrayList<XmlElement> findChildren(Document document, String tagName)
	{
		ArrayList<XmlElement> allElements = document.getElements();
		ArrayList<XmlElement> this_elements = new ArrayList<XmlElement>();
		// Only direct children are checked, unlike findElementsIn, which also searches deeper
		// levels.
		for(Integer index : this.children)
		{
			XmlElement child = allElements.get(index);
			if(child.name.compareToIgnoreCase(tagName) == 0)
			{
				this_elements.add(child);
			}
		}
		return this_elements;
	}

}
