/*
 * Builds a tree of element parsers from a definition document and runs them over a text buffer to
 * produce rows of string values. Top-level parsers run in sequence, and each hands its leftover
 * text to the next. Every ElementParser.parse calls back into applyPositions to narrow its text
 * with locator groups, then into collectValues to gather cells. The other methods let an editor
 * find, add, remove, copy and serialize nodes through the ParserNode interface.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Indexes document for fields based on specified pattern
 * 
 */

public class DataParser implements ParserNode {
	/**
	 * Row 0 of every parse result is a copy of the fieldValues list. The list is cleared and reused
	 * on each call, while a row returned earlier keeps its values.
	 */
	Object context = null;
	Document document = null;
	//Output fields
	ArrayList<String> fieldValues = new ArrayList<String>();

	/**
	 * LineParser.parse resets this to 0 at the start of each of its parses.
	 */
	Integer currentIndex = 0;
	String sourceKind = null;
	String sourceId = null;
	Logger logger = null;
	Connection connection = null;
	
	public String parserId = null;
	public ArrayList<ElementParser> elementParsers = new ArrayList<ElementParser>();

	public DataParser(Document document, Object context, String sourceKind, String sourceId, Logger logger, Connection connection) {
		super();
		this.logger = logger;
		this.connection = connection;
		this.sourceKind = sourceKind;
		this.sourceId = sourceId;
		this.context = context;
		this.document = document;
		// The random UUID is only a fallback that the definition's strId replaces, so a parser
		// built without a document, such as a deep copy, gets a fresh id.
		parserId = UUID.randomUUID().toString();
		if(this.document != null) {
			parserId = this.document.getValue("strId", parserId);
		}

		ArrayList<String> allowedParserTypes = new ArrayList<String>();
		allowedParserTypes.add("ParagraphParser");
		allowedParserTypes.add("TableParser");
		allowedParserTypes.add("LineParser");
		allowedParserTypes.add("FieldParser");
		allowedParserTypes.add("RegexFieldArrayParser");
		loadElementParsers(this.document, elementParsers, allowedParserTypes);
	}

	/*
	 * Recursively loads the parsers with their elements
	 */
	public void loadElementParsers(Document docDataParser, ArrayList<ElementParser> currentParsers, ArrayList<String> allowedParserTypes) {
		if(docDataParser != null) {
			for(XmlElement elementElementParser: docDataParser.getRoot().findChildren(docDataParser, "ElementParser")) {
				Document docElementParser = elementElementParser.toDocument(docDataParser);
			
				ElementParser elementParser = null;
				String parserType = elementElementParser.getValue(docDataParser, "strType", (String)null);
				// Elements with no strType, or with a type outside the allowed list, are skipped
				// silently, so a child loader can limit what nests under it.
				if(parserType == null || allowedParserTypes.indexOf(parserType) <= -1) {
					continue;
				}

				// ParagraphParser definitions are built as RootParser objects.
				if(parserType.compareToIgnoreCase("ParagraphParser") == 0 ) {
					elementParser = new RootParser(this, (ElementParser)null, docElementParser, parserType, sourceKind, sourceId, logger, connection);
				}
				if(parserType.compareToIgnoreCase("TableParser") == 0 ) {
					elementParser = new TableParser(this, (ElementParser)null, docElementParser, parserType, sourceKind, sourceId, logger, connection);
				}
				if(parserType.compareToIgnoreCase("LineParser") == 0 ) {
					elementParser = new LineParser(this, (ElementParser)null, docElementParser, parserType, sourceKind, sourceId, logger, connection);
				}
				if(parserType.compareToIgnoreCase("FieldParser") == 0 ) {
					elementParser = new FieldParser(this, (ElementParser)null, docElementParser, parserType, sourceKind, sourceId, logger, connection);
				}
				if(parserType.compareToIgnoreCase("RegexFieldArrayParser") == 0 ) {
					elementParser = new RegexFieldArrayParser(this, (ElementParser)null, docElementParser, parserType, sourceKind, sourceId, logger, connection);
				}
				currentParsers.add(elementParser);
			}
		}
	}

	public ArrayList<ArrayList<String>> parse(String bufferText) {
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		return parseInto(bufferText, result);
	}

	public ArrayList<ArrayList<String>> parseInto(String bufferText, ArrayList<ArrayList<String>> result) {
		// Cleared on each call, so row 0 reflects only this parse.
		fieldValues.clear();
		for(ElementParser elementParser: elementParsers) {
			result = elementParser.parse(bufferText, result, (ArrayList<String>)null);
			// Each top-level parser starts on the text the previous one left in remainingText, so
			// the list order is the order in which the buffer is consumed.
			bufferText = elementParser.remainingText;
		}
		// Row 0 is inserted at the front, so the rows the parsers produced start at index 1.
		result.add(0, new ArrayList<String>(fieldValues));
		return result;
	}
	
	/**
	 * Head groups are applied in list order, each to the output of the one before, and then tail
	 * groups the same way. remainingText is overwritten by every group, so it ends as the
	 * remainder of the last tail group, or of the last head group when there are no tails.
	 */
	public String applyPositions(ElementParser elementParser, String bufferText) {
		for(LocatorGroup headPosition: elementParser.headPositions) {
			bufferText = headPosition.applyLocators(bufferText, "HeadPosition");
			elementParser.remainingText = headPosition.remainder;
		}
		for(LocatorGroup tailPosition: elementParser.tailPositions) {
			bufferText = tailPosition.applyLocators(bufferText, "TailPosition");
			elementParser.remainingText = tailPosition.remainder;
		}
		return bufferText;
	}
	
	public ArrayList<ArrayList<String>> collectValues(ElementParser elementParser, String bufferText, ArrayList<ArrayList<String>> result, ArrayList<String> defaultValues) {			

		// Containers with children take this branch. Field and regex-array parsers, and containers
		// with no children, take the leaf branch.
		if((elementParser.parserType.compareToIgnoreCase("FieldParser") != 0) && (elementParser.parserType.compareToIgnoreCase("RegexFieldArrayParser") != 0) && elementParser.childParsers.size() > 0) {
			// bufferText is emptied at the end of the body, so this runs at most once. With
			// continueUntilEnd false nothing is collected and result returns unchanged.
			while(elementParser.continueUntilEnd && bufferText != null && bufferText.length() > 0) {
				for(ElementParser elementChildParser: elementParser.childParsers) {
					ArrayList<ArrayList<String>> childResult = null;
					// A child with no head or tail positions leaves this empty, so the siblings
					// after it receive empty text.
					elementChildParser.remainingText = "";
					
					childResult = elementChildParser.parse(bufferText, (ArrayList<ArrayList<String>>)null, (ArrayList<String>)null);
					bufferText = elementChildParser.remainingText;
					if(elementChildParser.parserType.compareToIgnoreCase("FieldParser") == 0 || elementChildParser.parserType.compareToIgnoreCase("RegexFieldArrayParser") == 0) {
						// Field cells go into the last row, which is created if the result is
						// still empty. Example: two FieldParser children matching "A" and "B" on
						// an empty result give the row ["A", "B"].
						if(result.size() == 0) {
							result.add(new ArrayList<String>());
						}
						String matchedFieldValue = "";
						// A field child that finds nothing adds no cell. Later cells in the same
						// row then shift one column left. A regex array child adds a cell per group.
						if(childResult != null && childResult.size() > 0 && childResult.get(0).size() > 0) {
							if(elementChildParser.parserType.compareToIgnoreCase("RegexFieldArrayParser") == 0) {
								result.get(result.size() - 1).addAll(childResult.get(0));
							} else {
								matchedFieldValue = childResult.get(0).get(0);
								result.get(result.size() - 1).add(matchedFieldValue);
							}
						}
					}
					if(elementChildParser.parserType.compareToIgnoreCase("LineParser") == 0 || elementChildParser.parserType.compareToIgnoreCase("TableParser") == 0 || elementChildParser.parserType.compareToIgnoreCase("ParagraphParser") == 0) {
						// A nested container appends whole rows, so later field cells land in the
						// last of those rows.
						for(ArrayList<String> row: childResult) {
							result.add(row);
						}					
					}
				}	
				bufferText = "";
			}
		} else {
			if(result == null) {
				result = new ArrayList<ArrayList<String>>();
			}
			if(result.size() == 0) {
				result.add(new ArrayList<String>());
			}
			// A regex array leaf appends its defaultValues instead of the text. Any other leaf
			// appends the whole positioned text as one cell, and always to row 0.
			if(elementParser.parserType.compareToIgnoreCase("RegexFieldArrayParser") == 0) {
				for(String defaultValue: defaultValues) {
					result.get(0).add(defaultValue);
				}
			} else {
				result.get(0).add(bufferText);
			}
		}
		return result;
	}

	/**
	 * Depth-first search by nodeId, ignoring case. Once a match is found, later nodes no longer
	 * replace it. Returns null when nothing matches or elements is null.
	 */
	public ElementParser findParser(ArrayList<ElementParser> elements, String elementId) {
		ElementParser result = null;
		if(elements != null) {
			for(ElementParser elementElementParser: elements) {
				if(result == null && elementElementParser.nodeId.compareToIgnoreCase(elementId) == 0) {
					result = elementElementParser;
				}
				if(result == null) {
					result = findParser(elementElementParser.childParsers, elementId);
				}
			}
		}
		return result;
	}
	
	/**
	 * Same depth-first pattern, but only headPositions are compared, so a tail position's id is
	 * not found here.
	 */
	public LocatorGroup findPosition(ArrayList<ElementParser> elements, String positionGuid) {
		LocatorGroup result = null;
		if(elements != null) {
			for(ElementParser elementElementParser: elements) {
				for(LocatorGroup headPosition: elementElementParser.headPositions) {
					if(result == null && headPosition.id.toString().compareToIgnoreCase(positionGuid) == 0) {
						result = headPosition;
					}
				}
				if(result == null) {
					result = findPosition(elementElementParser.childParsers, positionGuid);
				}
			}
		}
		return result;
	}
	
	public String toXml() {
		String xml = "";
		
		xml += "\t\t<DataParser>\n";
		xml += "\t" + "<strId>" + parserId + "</strId>" + "\n";

		for(ElementParser elementParser: elementParsers) {
			xml += "\t\t\t<ElementParser>\n";
			xml += elementParser.toXml();
			xml += "\t\t\t</ElementParser>\n";
		}

		xml += "\t\t</DataParser>\n";
		return xml;
	}

	public DataParser deepCopy() {
		// With a null document no parsers load here. The copies are added below directly rather
		// than through addChild, and their dataParser field is set to this copy.
		DataParser copy = new DataParser(null, context, sourceKind, sourceId, logger, connection);

		// Each parser is copied through its own createCopy, and the copy's parserId is a fresh
		// UUID because no document supplies strId.
		for(ElementParser elementParser: elementParsers) {
			ElementParser copyItem = elementParser.createCopy();
			copy.elementParsers.add(copyItem);
			copyItem.dataParser = copy;
		}
		return copy;
	}

	@Override
	public String getType() {
		return "DataParser";
	}

	@Override
	public ParserNode getParent() {
		return null;
	}

	@Override
	public void removeChild(ParserNode currentItem) {
		// Any ParserNode that is not an ElementParser fails this cast with ClassCastException.
		ElementParser child = (ElementParser)currentItem;
		elementParsers.remove(child);
	}

	@Override
	public void addChild(ParserNode currentItem, String positionType) {
		// positionType is ignored and every child is appended at the end.
		ElementParser child = (ElementParser)currentItem;
		elementParsers.add(child);
		child.dataParser = this;
	}

	@Override
	public String getId() {
		return this.parserId.toString();
	}

	@Override
	public ParserNode findById(String id) {
		ParserNode result = null;
		
		// Checks its own id first, then each top-level parser's subtree in order, and returns the
		// first match or null.
		if(getId().compareToIgnoreCase(id) == 0) {
			result = this;
		}
		if(result == null) {
			for(ElementParser elementParser: elementParsers) {
				if(result == null) {
					result = elementParser.findById(id);
				}
			}
		}
		return result;
	}

	@Override
	public Boolean isLocatorType(String locatorType) {
		Boolean result = false;

		// Only the five parser type names are accepted at this level; position types are not.
		if(locatorType != null 
				&& (locatorType.compareToIgnoreCase("ParagraphParser") == 0 
						|| locatorType.compareToIgnoreCase("TableParser") == 0 
						|| locatorType.compareToIgnoreCase("LineParser") == 0
						|| locatorType.compareToIgnoreCase("RegexFieldArrayParser") == 0
						|| locatorType.compareToIgnoreCase("FieldParser") == 0)) {
			result = true;
		}

		return result;
	}

	@Override
	public ParserNode copyTree() {
		return deepCopy();
	}
}
