/*
 * Reads one table out of an XML stream with SAX, starting at the element whose slash-joined
 * local-name path matches rootPath. Depth below rootPath decides an element's role: at level - 1
 * its attributes become columns of the current row, at level its name is a column and its text is
 * the value, and deeper content goes to a child handler registered for that exact path or is kept
 * as raw XML text. While no table exists, each handled SAX event is first forwarded to all
 * children. Closing rootPath builds a DataTable, and clear() resets the reader for reuse.
 */
package com.prisator;

import com.rj.common.io.StreamUtils;
import com.sun.org.apache.xerces.internal.parsers.SAXParser;

import java.util.ArrayList;
import java.util.HashMap;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class XmlTableReader extends DefaultHandler2 implements XmlLoadingHandler {
	protected java.io.InputStream input;
	protected String rootPath;
	protected String currentPath;
	protected java.util.Stack<String> tagStack;
	/**
	 * Set by the first element under rootPath and kept until clear(), so later elements are still
	 * pushed on tagStack even after currentPath leaves the prefix.
	 */
	protected boolean collecting;
	protected boolean headerDone;
	protected boolean capturingRaw = false;//True while the raw XML of nested elements is being captured
	private boolean inCdata = false;//True while a CDATA section is open during raw capture
	protected java.util.ArrayList<String> columnNames;
	protected java.util.ArrayList<Object> rowValues;
	protected java.util.LinkedList<Object[]> rows;
	protected String[] headers;
	protected DataTable table;
	protected StringBuilder textBuffer;
	protected HashMap<String, XmlLoadingHandler> children;
	/**
	 * level is the tag depth of column elements, counting the rootPath element as 1: at 2 the
	 * rootPath element is the single row, and at 3 its children are rows.
	 */
	protected int level;
	/**
	 * When set, the collected values are added as one row when rootPath closes; it is false only
	 * at level 3.
	 */
	protected boolean keepRows;
	public XmlTableReader(String path) {
		clear();
		this.rootPath = path;
		this.children = new HashMap<String, XmlLoadingHandler>();
		this.level = 2;
		this.keepRows = true;
		this.currentPath = "";
	}
	public XmlTableReader(String path, boolean doFlattenSignleColumnTables) {
		this(path);
		if (doFlattenSignleColumnTables)
		{
			this.level = 3;
			this.keepRows = false;
		}
	}
	/**
	 * The child's getPath() is its path, and it must lie under rootPath. A second child with the
	 * same path replaces the first.
	 */
	public void addChild(XmlLoadingHandler child)
			throws AppException {
		String childPath = child.getPath();
		if (childPath.startsWith(rootPath))
			children.put(childPath, child);
		else
			throw new AppException("Not valid child path " + childPath + " for parent path "+this.rootPath);
	}

	public XmlLoadingHandler getChild(String path) {
		return children.get(path);
	}

	@Override
	@SneakyThrows
	public void load() {
		// With no input, the parse is skipped and the isDone check below reports the failure.
		if (input != null) {
			try {
				org.xml.sax.XMLReader xr;
				xr = new SAXParser();
				// external entities are never resolved
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Registering this object as the lexical handler is what makes the parser call
				// startCDATA and endCDATA.
				xr.setProperty("http://xml.org/sax/properties/lexical-handler", this);
				xr.setContentHandler(this);
				xr.parse(new InputSource(input));
			} catch (IndexOutOfBoundsException e) {
				//Workaround:To terminate when done!!
			} catch (Exception ex) {
				throw new AppException(ex.getMessage(), ex);
			}
		}
		// A parse that ends without closing rootPath leaves table null and fails here.
		if (!isDone())
			throw new ApplicationException("Failed to load DataTable from xml path '"+this.getPath()+"'."
					+"Make Sure that the specified path exists");
	}

	@Override
	public void parseText(String value) {
		this.parse(StreamUtils.stringToStream(value));
	}

	@Override
	public void parse(java.io.InputStream inputStream) {
		input = inputStream;
		this.load();
	}

	@Override
	public DbFileRepository getData() {
		return table;
	}

	@Override
	public boolean isDone() {
		return table != null;
	}

	@Override
	public void clear() {
		// Only per-parse state is reset; rootPath, children, level and keepRows survive, so
		// takeData can hand over the table and leave the reader ready for the next matching
		// element.
		tagStack = new java.util.Stack<String>();
		columnNames = new java.util.ArrayList<String>();
		rows = new java.util.LinkedList<Object[]>();
		collecting = false;
		headerDone = false;
		table = null;
		rowValues = null;
		textBuffer = null;
		capturingRaw = false;
		inCdata = false;
	}

	@Override
	public DbFileRepository takeData() {
		DbFileRepository result = getData();
		clear();
		return result;
	}

	private int indexOfColumn(String columnName) {
		// The last matching index wins; with repeated names such as
		// <Items><Item>a</Item><Item>b</Item></Items>, each Item's value lands at the index its
		// own name was just given, 0 and then 1.
		int result = -1;
		for (int i = 0; i < columnNames.size(); i++) {
			if (columnNames.get(i).equals(columnName)) {
				result = i;
			}
		}
		return result;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// The path is extended before the done check, so it tracks every element, and endElement
		// undoes it through popPath.
		this.currentPath += ("/" + localName);
		if (!this.isDone()) {
			for (XmlLoadingHandler child : this.children.values())
				child.startElement(uri, localName, name, attributes);
			if (this.currentPath.startsWith(rootPath) || this.collecting) {
				tagStack.push(localName);
				if (depth() == level - 1) {
					for (int i = 0; i < attributes.getLength(); i++) {
						String colName = attributes.getLocalName(i);
						String colValue = attributes.getValue(i);
						if (!columnNames.contains(colName)) {
							columnNames.add(colName);
						}
						if (rowValues == null) {
							rowValues = new java.util.ArrayList<Object>();
						}
						rowValues.add(indexOfColumn(colName), colValue);
					}
				}
				// Element names are recorded only until headerDone is set, one entry per
				// occurrence, while attribute names above are never duplicated.
				if (depth() == level && !this.headerDone) {
					columnNames.add(localName);
				}
				if (depth() > level ) {
					XmlLoadingHandler subBuilder = this.getChild(currentPath);
					if (subBuilder ==null)
					{
						//No child handler for this path: the nested element is kept as raw XML text
						this.capturingRaw = true;
						if (this.textBuffer ==null)
						{
							this.textBuffer = new StringBuilder();
						}						
						// The opening tag is rebuilt from local names only, with attribute values
						// passed through StringUtils.escapeXml.
						this.textBuffer.append("<"+localName);
						for (int i = 0; i < attributes.getLength(); i++) {
							String colName = attributes.getLocalName(i);
							String colValue = attributes.getValue(i);
							this.textBuffer.append(" "+colName+"="+"\""+StringUtils.escapeXml(colValue)+"\"");
						}
						this.textBuffer.append(">");
					}
				}
				collecting = true;
			}
		}	
	}
	public void popPath(String localName)
	{
		// Removes the trailing '/' plus localName, e.g. /a/b/c with c gives /a/b, so localName
		// must be the last path segment.
		this.currentPath = this.currentPath.substring(0,this.currentPath.length()-localName.length()-1);
	}
	@Override
	public void characters(char[] chars, int start, int length) throws SAXException {
		if (!this.isDone()) {
			for (XmlLoadingHandler child : this.children.values())
				child.characters(chars, start, length);
			// Text is kept for columns and everything below them. start is the offset of the text and
			// length its length within chars.
			if (this.depth() >= this.level) {
				if (textBuffer == null) {
					this.textBuffer = new StringBuilder();
				}
				String current = new String(chars, start, length);
				// Raw-captured text goes through escapeXml outside CDATA and is copied as is
				// inside a CDATA section, whose markers startCDATA and endCDATA have already
				// written.
				if (this.capturingRaw && !this.inCdata) {
					textBuffer.append(StringUtils.escapeXml(current));
				} else {
					for (int k = start; k < start + length; k++) {
						textBuffer.append(chars[k]);
					}
				}
			}
		}

	}

	@Override
	public void startCDATA() throws SAXException {
		if (!this.isDone()) {
			for (XmlLoadingHandler child : this.children.values())
				child.startCDATA();
			if (this.capturingRaw) {
				this.textBuffer.append("<![CDATA[");
				this.inCdata = true;
			}
		}
	}

	@Override
	public void endCDATA() throws SAXException {
		if (!this.isDone()) {
			for (XmlLoadingHandler child : this.children.values())
				child.endCDATA();
			if (this.capturingRaw) {
				this.textBuffer.append("]]>");
				this.inCdata = false;
			}
		}
	}

	protected int depth() {
		return tagStack.size();
	}

	@Override
	public String getPath() {
		return this.rootPath;
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (!this.isDone()) {
			for (XmlLoadingHandler child : this.children.values())
			 { 
				// Every child sees endElement first, and the IndexOutOfBoundsException a child
				// throws once it finishes is swallowed, so this reader carries on.
				try
				 {
					 child.endElement(uri, localName, name);
				 }
					catch(IndexOutOfBoundsException iobEx)
					 {
						 //Workaround:To terminate when done!!
					 }
			 }
			// Closing rootPath builds the table, then throws IndexOutOfBoundsException to abort
			// the parse. apply or a parent's loop catches it.
			if (this.currentPath.equals(this.rootPath)) {
				if (this.keepRows)
					rows.add(rowValues.toArray(new Object[rowValues.size()]));
				if (columnNames.size() != 0) {
					String firstCol = columnNames.get(0);
					boolean doFlatten = false;
					// Flattening needs at least two columns that all share the first name; the
					// single row's values then become one column, e.g. Item columns holding a, b,
					// c give three one-value rows headed Item.
					if (columnNames.size() > 1) {
						doFlatten = true;
						for (int i = 1; i < columnNames.size(); i++) {
							if (!firstCol.equals(columnNames.get(i))) {
								doFlatten = false;
								break;
							}
						}
					}
					Object[][] rowsArray = null;
					if (doFlatten) {
						this.headers = new String[]{firstCol};
						rowsArray = new Object[columnNames.size()][1];
						for (int i = 0; i < columnNames.size(); i++) {
							Object[] row = rows.get(0);
							rowsArray[i][0] = row[i];
						}
					} else {
						this.headers = columnNames.toArray(new String[columnNames.size()]);
						rowsArray = new Object[rows.size()][headers.length];
						for (int i = 0; i < rows.size(); i++) {
							rowsArray[i] = rows.get(i);
						}	
					}
					table = new DataTable(headers, rowsArray);
					table.setName(localName);
				} else
					throw new ApplicationException("Failed to load DataTable from xml path '"+this.getPath()+"'."
							+"Make Sure that the specified path exists");
				this.popPath(localName);
				throw new java.lang.IndexOutOfBoundsException("DONE");
			} else {
				this.popPath(localName);
				if (collecting) {
					// Closing an element deeper than level ends the raw capture and writes its end
					// tag into textBuffer.
					if (depth() > this.level) {
						textBuffer.append("</" + localName + ">");
						this.capturingRaw = false;
					}
					tagStack.pop();
					// Being back at level - 1 after the pop means a column element just closed, so
					// its text or child data is stored in its column.
					if (depth() == level - 1) {
						if (rowValues == null) {
							rowValues = new java.util.ArrayList<Object>();
						}
						String currentText = null;
						if (textBuffer!=null)
						{
							currentText = textBuffer.toString();
						}
						// Finished children under the current path hand over their data through
						// takeData, which also clears them for the next row.
						ArrayList<DbFileRepository> children = new ArrayList();
						for (XmlLoadingHandler child : this.children.values()) {
							if (child.getPath().startsWith(this.currentPath) && child.isDone()) {
								children.add(child.takeData());
							}
						}
						// Missing earlier columns are padded with null so the insert index is
						// valid, e.g. with columns id, name, note and one value collected, a null
						// goes in at 1 before note is inserted at 2.
						while (rowValues.size() < indexOfColumn(localName)) {
							rowValues.add(null);
						}
						// A column holds its text when no child finished, a single child's
						// DbFileRepository when one did, and an array of them when several did;
						// textBuffer is cleared in every case.
						if (children.size() == 0) {
							rowValues.add(indexOfColumn(localName), currentText);
							this.textBuffer = null;
						} else {
							if (children.size() == 1) {
								rowValues.add(indexOfColumn(localName), children.get(0));
							} else {
								rowValues.add(indexOfColumn(localName), children.toArray(new DbFileRepository[children.size()]));
							}
							this.textBuffer = null;
						}
						int offset = 2;
						if (this.level ==2)
							offset = 1;
						if (!(this.keepRows) && depth() ==this.level - offset) {
							if (this.rows ==null)
								this.rows = new java.util.LinkedList<>();
							this.headerDone = true;
							if (this.rowValues == null) {
								//No values were collected for this row
								String errorMessage = "Not valid xml format.";
								if (this.level ==3)
									errorMessage+="Table definition must be three leveled xml";
								else
									errorMessage+="Single column table definition must be two leveled xml";
								errorMessage +=" starting from tag '"+this.rootPath+"'";
								throw new ApplicationException(errorMessage );
							} else
								this.rows.add(this.rowValues.toArray(new Object[rowValues.size()]));
							this.rowValues = null;
						}
					}
				}
			}
		}
		else
		{
			// Once the table exists, only currentPath is kept in step with the document and
			// nothing else is collected.
			this.popPath(localName);
		}
	}
}
