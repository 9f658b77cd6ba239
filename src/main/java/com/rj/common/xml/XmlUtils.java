package com.rj.common.xml;

import com.prisator.StringUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM parsing and indented printing of XML, and the array format &lt;Array&gt;&lt;Entry&gt;value&lt;/Entry&gt;...&lt;/Array&gt;
 * the servlets use to send lists.
 */
public class XmlUtils {

	public static Document parseDocument(InputStream stream) throws Exception {
		return parseDocument(new InputSource(stream));
	}

	private static Document parseDocument(InputSource source) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(source);
	}

	/**
	 * Indented text of the document, two spaces a level. Whitespace-only text between elements
	 * is dropped first so an already indented file is not indented twice.
	 */
	public static String formatDocument(Document doc) throws Exception {
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList blanks = (NodeList) xpath.evaluate("//text()[normalize-space(.)='']", doc, XPathConstants.NODESET);
		for (int i = 0; i < blanks.getLength(); i++) {
			blanks.item(i).getParentNode().removeChild(blanks.item(i));
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	public static String formatXml(String xml) throws Exception {
		return formatDocument(parseDocument(new InputSource(new StringReader(xml))));
	}

	public static String toArrayXml(Object[] values) {
		String xml = "<Array>";
		for (Object value : values) {
			xml += "<Entry>" + StringUtils.escapeXml(String.valueOf(value)) + "</Entry>";
		}
		xml += "</Array>";
		return xml;
	}

	public static String[] parseArrayXmlToArray(String xml) {
		NodeList entries;
		try {
			entries = parseDocument(new InputSource(new StringReader(xml))).getElementsByTagName("Entry");
		} catch (Exception e) {
			throw new IllegalArgumentException("Not an array xml: " + xml, e);
		}
		String[] values = new String[entries.getLength()];
		for (int i = 0; i < values.length; i++) {
			values[i] = entries.item(i).getTextContent();
		}
		return values;
	}
}
