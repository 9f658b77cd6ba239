/*
 * Loads XML text, directly or from a file, and runs XPath queries against it. parse must be called
 * before selectNodes or selectString, because both evaluate against the document that parse
 * builds. The parser is namespace-aware, and external entities and DTDs are turned off. A new
 * XPath object is compiled for each query, so no query state is kept between calls.
 */
package com.rj.common.xml;

import com.rj.common.io.FileTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XPathHandler {
	String xmlText;
	DocumentBuilderFactory documentBuilderFactory;
	DocumentBuilder documentBuilder;
	Document document;
	
	public XPathHandler(String xmlText){
		this.xmlText = xmlText;
	}
	
	public XPathHandler(File xmlFile){
		// The whole file is read into memory here. Parsing waits until parse is called.
		this.xmlText = FileTools.readString(xmlFile.getAbsolutePath());
	}
	
	public void parse() throws IOException, ParserConfigurationException, SAXException{
		this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
		this.documentBuilderFactory.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		this.documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		this.documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		this.documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		this.documentBuilderFactory.setExpandEntityReferences(false);
	    this.documentBuilder = documentBuilderFactory.newDocumentBuilder();
	    // getBytes uses the platform default charset, so the bytes may not match the encoding
	    // declared in the XML for non-ASCII text.
	    ByteArrayInputStream bais = new ByteArrayInputStream(xmlText.getBytes());
	    this.document = documentBuilder.parse(bais);
	}
	
	public NodeList selectNodes(String xpathQuery) throws XPathExpressionException{
		XPathFactory factory = XPathFactory.newInstance();
	    XPath xpath = factory.newXPath();
	    XPathExpression expr = xpath.compile(xpathQuery);
	    // Returns every matching node in document order. No match gives an empty list, not null.
	    return (NodeList) expr.evaluate(document, XPathConstants.NODESET);
	}
	
	public String selectString(String xpathQuery) throws XPathExpressionException{
		XPathFactory factory = XPathFactory.newInstance();
	    XPath xpath = factory.newXPath();
	    XPathExpression expr = xpath.compile(xpathQuery);
	    
	    // XPath STRING evaluation returns the string value of the first matching node, or an empty
	    // string when nothing matches.
	    return (String) expr.evaluate(document, XPathConstants.STRING);
	}
	
	public static void main(String [] args){
		try{
			String xml = "<inventory>\n"
				+"<book year='2000'>\n"
				+"<title>Snow Crash</title>\n"
				+"<author>Neal Stephenson</author>\n"
				+"<publisher>Spectra</publisher>\n"
				+"<isbn>0553380958</isbn>\n"
				+"<price>14.95</price>\n"
				+"</book>\n"
				+"<book year='2005'>\n"
				+"<title>Burning Tower</title>\n"
				+"<author>Larry Niven</author>\n"
				+"<author>Jerry Pournelle</author>\n"
				+"<publisher>Pocket</publisher>\n"
				+"<isbn>0743416910</isbn>\n"
				+"<price>5.99</price>\n"
				+"</book>\n"
				+"<book year='1995'>\n"
				+"<title>Zodiac</title>\n"
				+"<author>Neal Stephenson</author>\n"
				+"<publisher>Spectra</publisher>\n"
				+"<isbn>0553573862</isbn>\n"
				+"<price>7.50</price>\n"
				+"</book>\n"
				+"<!-- more books... -->\n"
				+"</inventory>\n";
				XPathHandler handler = new XPathHandler(xml);
			handler.parse();
			// Picks the title text of books with an author of Neal Stephenson, so this prints Snow
			// Crash and then Zodiac.
			NodeList nodesList = handler.selectNodes("//book[author='Neal Stephenson']/title/text()");
			for (int i = 0; i < nodesList.getLength();i++){
				Node node = nodesList.item(i);
				System.out.println(node.getNodeValue());
			}
		}catch (Exception e){
			e.toString();
			e.printStackTrace();
		}
	}
}
