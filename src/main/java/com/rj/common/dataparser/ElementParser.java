/*
 * Base for one node of the parser tree. Each node owns ordered head and tail locator groups, which
 * cut the text down to the part it handles, and child parsers, which pull values from that part.
 * The constructor reads strId, fContinueUntilEndOfData and Position children from the definition.
 * parse hands both the cutting and the collecting to the owning DataParser. Subclasses supply
 * createCopy, and the ParserNode methods let an editor walk, edit and copy the tree.
 */
package com.rj.common.dataparser;

import com.prisator.BooleanConverter;
import com.prisator.StringUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

/*
 * Indexes document based on specified pattern
 */
public abstract class ElementParser implements ParserNode {
	/**
	 * The definition's strId replaces this random UUID when present. findById and
	 * DataParser.findParser compare against this value.
	 */
	public String nodeId = null;
	public DataParser dataParser = null;
	public ElementParser parentParser = null;

	public ArrayList<LocatorGroup> headPositions = new ArrayList<LocatorGroup>();
	public ArrayList<LocatorGroup> tailPositions = new ArrayList<LocatorGroup>();
	String sourceKind = null;
	String sourceId = null;
	Logger logger = null;
	Connection connection = null;

	public ArrayList<ElementParser> childParsers = new ArrayList<ElementParser>();
	
	Document definition = null;
	public String parserType = null;
	/**
	 * Text left after this parser's positions. applyPositions sets it, and the caller reads it to
	 * feed the next parser.
	 */
	String remainingText = null;

	/**
	 * Defaults to true when the definition omits it, but loadSettings sets false when the map
	 * lacks it.
	 */
	Boolean continueUntilEnd = true;
	
	public ElementParser(DataParser dataParser, ElementParser parentParser, Document definition, String elementType, String sourceKind, String sourceId, Logger logger, Connection connection) {
		super();
		this.dataParser = dataParser;
		this.sourceKind = sourceKind;
		this.sourceId = sourceId;
		this.logger = logger;
		this.connection = connection;
		this.parentParser = parentParser;
		this.definition = definition;
		this.parserType = elementType;
		nodeId = UUID.randomUUID().toString();
		// Runs inside this constructor, so positions are loaded before any subclass constructor
		// body, such as LineParser's child loading.
		loadPositions();
	}

	private void loadPositions() {
		if(definition != null) {
			nodeId = definition.getValue("strId", this.nodeId);
			continueUntilEnd = definition.getBoolean("fContinueUntilEndOfData", true);
			for(XmlElement elementPosition: definition.getRoot().findChildren(definition, "Position")) {
				String positionType = elementPosition.getValue(definition, "strType", (String)null);
				// Positions without strType, or of a type other than HeadPosition or TailPosition,
				// are dropped.
				if(positionType == null) {
					continue;
				}
				LocatorGroup locatorGroup = null;
				Document docLocatorGroup = elementPosition.toDocument(definition);

				if(positionType.compareToIgnoreCase("HeadPosition") == 0 ) {
					locatorGroup = new HeadPosition(this, docLocatorGroup, positionType, sourceKind, sourceId, logger, connection);
					headPositions.add(locatorGroup);
				}
				if(positionType.compareToIgnoreCase("TailPosition") == 0 ) {
					// Tail positions are built as PlainLocatorGroup, while head positions are
					// built as HeadPosition.
					locatorGroup = new PlainLocatorGroup(this, docLocatorGroup, positionType, sourceKind, sourceId, logger, connection);
					tailPositions.add(locatorGroup);
				}
			}
		}
	}
	
	
	public ArrayList<ArrayList<String>> parse(String bufferText, ArrayList<ArrayList<String>> result, ArrayList<String> defaultValues) {		
		if(result == null) {
			result = new ArrayList<ArrayList<String>>();
		}

		// applyPositions runs first because it both narrows the text and sets remainingText, which
		// the caller reads after parse returns.
		bufferText = dataParser.applyPositions(this, bufferText);
		result = dataParser.collectValues(this, bufferText, result, defaultValues);
		return result;
	}

	/**
	 * fContinueUntilEndOfData is written, so reloading this XML keeps continueUntilEnd.
	 */
	public String toXml() {
		String xml = "";
		
		xml += "\t\t\t<strType>" + parserType + "</strType>" + "\n";
		xml += "\t\t\t<strId>" + nodeId + "</strId>" + "\n";
		xml += "\t\t\t<fContinueUntilEndOfData>" + BooleanConverter.toInteger(continueUntilEnd) + "</fContinueUntilEndOfData>" + "\n";
		
		for(LocatorGroup position: headPositions) {
			xml += "\t\t\t<Position>\n";
			xml += "\t\t\t\t<strType>HeadPosition</strType>\n";
			xml += position.toXml();
			xml += "\t\t\t</Position>\n";
		}

		for(LocatorGroup position: tailPositions) {
			xml += "\t\t\t<Position>\n";
			xml += "\t\t\t\t<strType>TailPosition</strType>\n";
			xml += position.toXml();
			xml += "\t\t\t</Position>\n";
		}

		for(ElementParser elementParser: childParsers) {
			xml += "\t\t\t<ElementParser>\n";
			xml += elementParser.toXml();
			xml += "\t\t\t</ElementParser>\n";
		}
		
		return xml;
	}

	/**
	 * Numbers become true when nonzero, and other text goes through BooleanConverter.parseBoolean;
	 * for example "0" gives false and "1" gives true. A missing key or "null" gives false.
	 */
	public void loadSettings(HashMap<String, String> settings) {
		// load settings from map
		if(settings.get("fContinueUntilEndOfData") != null && settings.get("fContinueUntilEndOfData").compareToIgnoreCase("null") != 0) {
			if(StringUtils.isNumeric(settings.get("fContinueUntilEndOfData"))) {
				continueUntilEnd = BooleanConverter.isNonZero(Integer.parseInt(settings.get("fContinueUntilEndOfData")));
			} else {
				continueUntilEnd = BooleanConverter.parseBoolean(settings.get("fContinueUntilEndOfData"));
			}
		} else {
			continueUntilEnd = false;			
		}
	}
	
	/**
	 * Writes "true" or "false", which loadSettings reads back through its non-numeric branch.
	 */
	public HashMap<String, String> saveSettings() {
		HashMap<String, String> settings = new HashMap<String, String>();

		// save settings to map
		settings.put("fContinueUntilEndOfData", continueUntilEnd.toString());
		
		return settings;
	}

	public abstract ElementParser createCopy();
	
	/**
	 * Every head position, tail position and child parser is copied through its own copy method,
	 * so the two trees share no lists. nodeId is not copied, so the copy keeps the id its
	 * constructor gave it.
	 */
	public ElementParser copyInto(ElementParser copy) {

		for(LocatorGroup position: headPositions) {
			copy.headPositions.add(position.copy());
		}
		for(LocatorGroup position: tailPositions) {
			copy.tailPositions.add(position.copy());
		}
		for(ElementParser elementParser: childParsers) {
			copy.childParsers.add(elementParser.createCopy());
		}
		
		return copy;
	}
	
	/**
	 * Matches the five parser type names, ignoring case; any other name, including position types,
	 * returns false.
	 */
	public static Boolean isParserType(String elementType){
		Boolean result = false;
		
		if(elementType != null) {
			if(elementType.compareToIgnoreCase("ParagraphParser") == 0) {
				result = true;
			}
			if(elementType.compareToIgnoreCase("TableParser") == 0) {
				result = true;
			}
			if(elementType.compareToIgnoreCase("LineParser") == 0) {
				result = true;
			}
			if(elementType.compareToIgnoreCase("FieldParser") == 0) {
				result = true;
			}
			if(elementType.compareToIgnoreCase("RegexFieldArrayParser") == 0) {
				result = true;
			}
		}
		
		return result;
	}

	@Override
	public String getType() {
		return this.parserType;
	}

	@Override
	public ParserNode getParent() {
		ParserNode result = null;

		// Top-level parsers have no parentParser, so their parent is the DataParser.
		if(this.parentParser != null) {
			result = this.parentParser;
		} else {
			result = this.dataParser;
		}
		return result;
	}

	@Override
	public void removeChild(ParserNode currentItem) {
		// HeadPosition and TailPosition nodes are locator groups; anything else is cast as a child
		// parser.
		if(currentItem.getType().compareToIgnoreCase("HeadPosition") == 0) {	
			LocatorGroup child = (LocatorGroup)currentItem;
			headPositions.remove(child);
		} else if(currentItem.getType().compareToIgnoreCase("TailPosition") == 0) {
			LocatorGroup child = (LocatorGroup)currentItem;
			tailPositions.remove(child);
		} else {
			ElementParser child = (ElementParser)currentItem;
			childParsers.remove(child);
		}
	}

	@Override
	public void addChild(ParserNode currentItem, String positionType) {
		if(currentItem.getType().compareToIgnoreCase("HeadPosition") == 0) {	
			headPositions.add((LocatorGroup)currentItem);
		} else if(currentItem.getType().compareToIgnoreCase("TailPosition") == 0) {
			tailPositions.add((LocatorGroup)currentItem);
		} else {
			ElementParser child = (ElementParser)currentItem;
			childParsers.add(child);
			// Only child parsers are relinked to this tree; added locator groups are not given a
			// new parent here.
			child.dataParser = this.dataParser;
			child.parentParser = this;
		}
	}

	@Override
	public String getId() {
		return this.nodeId;
	}

	@Override
	public ParserNode findById(String id) {
		ParserNode result = null;
		
		// Search order is this node, then head positions, tail positions and child parsers; the
		// first match is returned.
		if(getId().compareToIgnoreCase(id) == 0) {
			result = this;
		}
		if(result == null) {
			for(LocatorGroup headPosition: headPositions) {
				if(result == null) {
					result = headPosition.findById(id);
				}
			}
		}
		if(result == null) {
			for(LocatorGroup tailPosition: tailPositions) {
				if(result == null) {
					result = tailPosition.findById(id);
				}
			}
		}
		if(result == null) {
			for(ElementParser elementParser: childParsers) {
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

		// Accepts position types as well as the five parser types, since both can sit under an
		// element parser.
		if(locatorType != null 
				&& (locatorType.compareToIgnoreCase("HeadPosition") == 0 
						|| locatorType.compareToIgnoreCase("TailPosition") == 0 
						|| locatorType.compareToIgnoreCase("ParagraphParser") == 0
						|| locatorType.compareToIgnoreCase("TableParser") == 0
						|| locatorType.compareToIgnoreCase("LineParser") == 0
						|| locatorType.compareToIgnoreCase("FieldParser") == 0
						|| locatorType.compareToIgnoreCase("RegexFieldArrayParser") == 0)) {
			result = true;
		}

		return result;
	}

	@Override
	public ParserNode copyTree() {
		return createCopy();
	}
}
