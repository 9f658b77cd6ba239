/*
 * Parses an XML string, file or byte stream with a SAX reader into a flat list of XmlElement nodes
 * in document order, where each node's index is its position in that list and its children are
 * recorded as indices into the same list. The SAX callbacks keep a stack of open elements whose
 * top is current and gather character text into a buffer that is reset at every start and end tag.
 * After parsing, the query methods search the flat list case-insensitively and take the first
 * match in document order. Typed getters all go through getValue, which either throws or falls
 * back to a default.
 */
package com.rj.common.xmlparser;

import com.prisator.ApplicationException;
import com.rj.common.io.FileTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class Document extends DefaultHandler
{
	String xml;
	File file;
	/**
	 * Kept after parse; this object is registered as both its content handler and its error
	 * handler.
	 */
	XMLReader reader;
	ArrayList<XmlElement> elements = new ArrayList<>();
	/**
	 * Open elements, innermost on top; current mirrors the top so endElement can check names and
	 * step back to the parent.
	 */
	Stack<XmlElement> stack = new Stack<>();
	XmlElement current; //Points to top element currently.
	Integer counter = 0; //Used to determine the order of the elements.
	Boolean inDocument = false;
	/**
	 * Text gathered since the most recent start or end tag, so a container's value ends up holding
	 * only the text after its last child.
	 */
	StringBuffer text = new StringBuffer();
	/**
	 * Once set, every start, end and document callback is ignored, but parsing continues to the
	 * end.
	 */
	Boolean hasError = false;

	public Document()
	{
		//Empty document.
	}

	public Document(File file)
	{
		this.file = file;
		// The whole file is read into memory before parsing, so the xml field always holds the
		// source text.
		xml = FileTools.readString(file.getAbsolutePath());
		parse();
	}

	public Document(String xml_data)
	{
		this.xml = xml_data;
		parse();
	}

	public Document(InputStream stream_data) throws IOException
	{
		// Drains the stream in 8192-byte chunks until read returns -1; the bytes are decoded with
		// the platform default charset, not the encoding declared in the XML.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] stream = new byte[8192];
		int count;
		while((count = stream_data.read(stream)) != -1)
			buffer.write(stream, 0, count);
		this.xml = new String(buffer.toByteArray());
		parse();
	}

	private void parse()
	{
		try
		{
			reader = XMLReaderFactory.createXMLReader();
			//Do not resolve external entities.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setContentHandler(this);
			reader.setErrorHandler(this);
			reader.parse(new InputSource(new StringReader(xml)));
		}
		catch(Throwable exp)
		{
			// Rethrows SAX and IO failures unchanged, so constructors that declare nothing can
			// still throw checked exceptions out to the caller.
			throw Document.<RuntimeException>sneakyThrow(exp);
		}
	}

	private void reportError(String reason)
	{
		System.out.println("Error Encountered:" + reason);
		hasError = true;
	}

	@Override
	public void startDocument()
	{
		if(hasError == false)
		{
			if(inDocument == true)
				reportError("Start of document found after a previous start.");
			inDocument = true;
		}
	}

	@Override
	public void endDocument()
	{
		if(hasError == false)
		{
			if(inDocument == false)
				reportError("end of document found after a previous end.");
			inDocument = false;
		}
	}

	@Override
	public void startElement(String namespaceURI, String sName, String qName,
													 Attributes attrs)
	{
		if(hasError == false)
		{
			String eName = "";

			// The counter starts at 0 and each element is appended straight away, so elem.index
			// always equals its position in elements, which children lists rely on.
			XmlElement elem = new XmlElement(this, qName, this.counter++);
			if(current != null)
			{
				// The parent becomes a container as soon as its first child opens; this is what
				// later makes toXml and getValues skip its text.
				current.container = true;
				current.children.add(elem.index);
			}
			current = elem;
			this.elements.add(elem);
			stack.push(elem);
			elem.addAttributes(attrs);

			text = new StringBuffer();
		}
	}

	@Override
	public void endElement(String namespaceURI, String sName, String qName)
	{
		if(hasError == false)
		{
			String eName = "";
			eName = qName;
			// Names are compared ignoring case; on a mismatch the error flag stops all further
			// building and the stack is left as it is.
			if(current.name.compareToIgnoreCase(eName) != 0)
			{
				reportError("Element:" + eName + " was not closed.");
				return;
			}
			else
			{
				current.value = text.toString();
				current.closed = true;
				text = new StringBuffer();
			}
			if(stack.empty() == false)
			{
				stack.pop();
				if(stack.empty() == false)
				{
					current = stack.peek();
				}
				else
				{
					current = null;
				}
			}
		}
	}

	@Override
	public void characters(char buf[], int offset, int len)
	{
		text.append(buf, offset, len);
	}

	public ArrayList<XmlElement> getElements()
	{
		return this.elements;
	}

	public XmlElement findElement(String name)
	{
		XmlElement found = null;
		for(Integer i =0; i < elements.size() && found == null; ++i)
		{
			XmlElement elem = elements.get(i);
			if(elem.name.compareToIgnoreCase(name) == 0)
			{
				found = elem;
			}
		}
		return found;
	}

	public String getValue(String tag)
	{
		String value = null;

		XmlElement elem = findElement(tag);
		// Missing tags and empty text are treated alike, so an element such as <a></a> also
		// throws.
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
		String ret_value = default_value;
		XmlElement elem = findElement(tag);
		if(elem != null && elem.value != null && elem.value.length() > 0)
		{
			ret_value = elem.value;
		}
		return ret_value;
	}

	public Integer getInt(String tag)
	{
		return Integer.parseInt(getValue(tag));
	}

	public Integer getInt(String tag, Integer default_value)
	{
		// The default is converted to text and passed through getValue; for example a missing tag
		// with default 5 yields "5" and then 5, while a null default and a missing tag yield null.
		// Non-numeric text throws NumberFormatException.
		Integer ret_value = null;

		String default_str = null;
		if(default_value != null)
			default_str = Integer.toString(default_value);
		String value = getValue(tag, default_str);
		if(value != null)
		{
			ret_value = Integer.parseInt(value);
		}

		return ret_value;
	}

	public Boolean getBoolean(String tag)
	{
		Boolean retval = false;
		// Any non-zero number is true; text such as "true" fails in parseInt.
		if(getInt(tag) != 0)
			retval = true;
		return retval;
	}

	public Boolean getBoolean(String tag, Boolean default_value)
	{
		Integer def_val = 0;
		// Maps the default to 1 or 0 so it travels through getInt; for example a missing tag with
		// default true gives 1 and so true.
		if(default_value == true)
			def_val = 1;

		Boolean retval = false;

		Integer value = getInt(tag, def_val);
		if(value != null && value != 0)
		{
			retval = true;
		}
		return retval;
	}

	public Long getLong(String tag)
	{
		return Long.parseLong(getValue(tag));
	}

	public Long getLong(String tag, Long default_value)
	{
		Long ret_value = null;

		String default_str = null;
		if(default_value != null)
			default_str = Long.toString(default_value);
		String value = getValue(tag, default_str);
		if(value != null)
		{
			ret_value = Long.parseLong(value);
		}

		return ret_value;
	}

	public XmlElement getRoot()
	{
		XmlElement rootElement = null;
		if(this.elements.size() > 0)
		{
			// The first start tag seen is the root, so index 0 is the root; null when nothing was
			// parsed.
			rootElement = this.elements.get(0);
		}
		return rootElement;
	}

	public ArrayList<XmlElement> findElements(String tag)
	{
		ArrayList<XmlElement> elements = new ArrayList<>();

		for(XmlElement elem : this.elements)
		{
			if(elem.name.compareToIgnoreCase(tag) == 0)
			{
				elements.add(elem);
			}
		}

		return elements;
	}

	public static ArrayList<XmlElement> findElementsIn(Document document, String tag)
	{
		return document.findElements(tag);
	}

	public HashMap<String, String> getValues()
	{
		HashMap<String, String> values = new HashMap<String, String>();

		// Only leaf elements are kept; when names repeat, the later element in document order
		// overwrites the earlier one.
		for(XmlElement elem : this.elements)
		{
			if(elem.container == false)
			{
				values.put(elem.name, elem.value);
			}
		}
		return values;
	}

	@Override
	public String toString()
	{
		String xml = "";
		if(this.elements.size() > 0)
		{
			// Serializes the root and, through it, every descendant; an empty document gives "".
			xml = elements.get(0).toXml(this); //Start with the first element.
		}
		return xml;
	}

	public HashMap<String, String> getRootValues()
	{
		HashMap<String, String> values = new HashMap<String, String>();

		if(this.elements.size() > 0)
		{
			XmlElement root = this.elements.get(0); //Gets the root.
			// Only direct children of the root are read: containers map to their serialized XML,
			// leaves to their text, and later duplicate names overwrite earlier ones.
			for(Integer index : root.children)
			{
				XmlElement elem = this.elements.get(index);
				if(elem.container == true)
				{
					values.put(elem.name, elem.toXml(this));
				}
				else
					values.put(elem.name, elem.getText());
			}
		}
		return values;
	}

	/**
	 * Parses the given file and prints its elements.
	 */
	public static final void main(String argv[])
	{
		// Expects exactly one argument, the path of the XML file to dump.
		if (argv.length != 1) {
			System.err.println ("usage: xmlparser xml_file");
			System.exit (1);
		}
		try
		{
			File file = new File(argv[0]);
			Document doc = new Document(file);

			for(XmlElement elem : doc.elements)
			{
				System.out.println("Node:" + elem.name + " IsContainer:" + elem.container.toString() + " IsClosed:" + elem.closed.toString());
				if(elem.container == false)
					System.out.println(" Value:" + elem.value);
				if(elem.attributes.size() > 0)
				{
					System.out.println(" Attributes list:");
					for(String key : elem.attributes.keySet())
					{
						System.out.println(key + "=" + elem.attributes.get(key));
					}
				}
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	//Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast to the inferred RuntimeException lets a checked Throwable pass
		// without a throws clause; the declared return type only lets callers write throw.
		throw (T) thrown;
	}
}
