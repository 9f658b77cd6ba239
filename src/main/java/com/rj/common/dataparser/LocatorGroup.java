/*
 * Holds an ordered list of locators built from the "Locator" elements of an XML definition, and
 * applies them one after another to narrow a block of text. applyLocators passes the text through
 * each locator in turn. In head position each locator cuts off the front of the text up to its
 * returned index. Otherwise each locator keeps the text before that index and puts what lies after
 * its matchEnd in front of the remainder field. A negative index empties the text for every later
 * locator. The class also implements ParserNode for tree editing: lookup by id, adding and
 * removing children, and copying through the subclass copy and copyInto.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Logger;

public abstract class LocatorGroup implements ParserNode {

	/**
	 * The id starts as a random UUID and is replaced by strId when the definition has one.
	 */
	public String id = null;
	public ArrayList<LocatorNode> children = new ArrayList<LocatorNode>();
	public ElementParser parent = null;
	Document document = null;
	public String type = null;
	String sourceFile = null;
	String sourceName = null;
	Logger logger = null;
	Connection connection = null;
	/**
	 * Text found after each locator's match end during the latest non-head applyLocators call; it
	 * is reset at the start of every call.
	 */
	String remainder = "";

	public LocatorGroup(ElementParser parentA, Document definitionA, String typeA, String sourceFileA, String sourceNameA, Logger loggerA, Connection connectionA) {
		this.parent = parentA;
		this.document = definitionA;
		this.type = typeA;
		this.sourceFile = sourceFileA;
		this.sourceName = sourceNameA;
		this.logger = loggerA;
		this.connection = connectionA;
		this.id = UUID.randomUUID().toString();
		// A null definition, as copies pass, keeps the random id and the given type and builds no
		// locators.
		this.loadLocators();
	}

	private void loadLocators() {
		String locatorType = "";
		CountedLocator  newLocator = null;
		if (this.document != null) {
			if (this.document != null) {
				this.id = this.document.getValue("strId", this.id);
			}
			// When a definition is present, this replaces the constructor's type argument even if
			// strType is absent, which leaves the type null.
			this.type = this.document.getValue("strType", (String) null);
			// Locator elements with a missing or unknown strType are skipped without notice. Type
			// names are compared ignoring case, and "SkipWords" builds a WordLocator.
			for (XmlElement element : this.document.findElements("Locator")) {
				locatorType = element.getValue(this.document, "strType", (String)(null));
				if (locatorType != null) {
					newLocator = null;
					Document ld = element.toDocument(this.document);
					if (locatorType.compareToIgnoreCase("SkipChars") == 0) {
						newLocator = new SkipCharsLocator(this, ld, locatorType, this.sourceFile, this.sourceName, this.logger, this.connection);
					}
					if (locatorType.compareToIgnoreCase("SkipLines") == 0) {
						newLocator = new SkipLinesLocator(this, ld, locatorType, this.sourceFile, this.sourceName, this.logger, this.connection);
					}
					if (locatorType.compareToIgnoreCase("SkipWords") == 0) {
						newLocator = new WordLocator(this, ld, locatorType, this.sourceFile, this.sourceName, this.logger, this.connection);
					}
					if (locatorType.compareToIgnoreCase("SkipText") == 0) {
						newLocator = new SkipTextLocator(this, ld, locatorType, this.sourceFile, this.sourceName, this.logger, this.connection);
					}
					if (newLocator != null ) {
						this.children.add(newLocator);
					}
				}
			}
		}
	}

	/**
	 * If the group has any locators, searchPositionA must be non-null, because compareToIgnoreCase
	 * is called on it. "HeadPosition", in any case, selects cutting from the front; any other
	 * value keeps the text before each cursor.
	 */
	public String applyLocators(String startDataA, String searchPositionA) {
		Integer newCursorIndex = 0;
		String startData = startDataA;
		this.remainder = "";
		
		for (LocatorNode locator : this.children) {
			Boolean headPosition = false; //may set in searchPositionA 
			if (searchPositionA.compareToIgnoreCase("HeadPosition") == 0) {
				headPosition=true;
			}
			// Head example: on "abcdef", a SkipChars locator with count 2 returns 2, leaving
			// "cdef" for the next locator.
			newCursorIndex = locator.locate(startData, headPosition);
			if (newCursorIndex >= 0) {
				if (searchPositionA.compareToIgnoreCase("HeadPosition") == 0) {
					startData = startData.substring(newCursorIndex);
					this.remainder = "";
				} else {
					// Non-head example: on "abcdef" with matchEnd 3 and cursor 3, 3 < 5, so "ef"
					// is put in front of the remainder and the text becomes "abc".
					int matchEnd = locator.matchEnd;
					if (matchEnd < startData.length() - 1) {
						this.remainder = startData.substring((locator.matchEnd + 1)) + this.remainder; 
					}
					if (startData.length() > 0) {
						// A cursor of 0 leaves the text whole instead of cutting it to an empty
						// string.
						if (newCursorIndex > 0) {
							startData = startData.substring(0, newCursorIndex);
						}
					}
				}
			} else {
				// Each later locator then receives an empty string.
				startData = "";
			}
		}
		return startData;
	}

	/**
	 * Writes the id and each locator wrapped in a Locator element; the group's type is not written
	 * here.
	 */
	public String toXml() {
		String result = "";
		result = result
				+ "\t\t<strId>" + this.id + "</strId>\n";
		for (LocatorNode locator : this.children) {
			result = result
					+ "\t\t<Locator>\n"
					+ locator.toXml()
					+ "\t\t</Locator>\n";
		}
		return result;
	}

	/**
	 * Returns the first child whose id matches, ignoring case, or null when none matches or the
	 * given id is null.
	 */
	public LocatorNode findLocatorById(String locatorIdA) {
		LocatorNode result = null;
		for (LocatorNode locator: this.children) {
			if (result == null && locatorIdA != null) {
				 if (locator.id.compareToIgnoreCase(locatorIdA) == 0) {
					 result = locator;
				 }
			}
		}
		return result;
	}

	public abstract LocatorGroup copy() ;

	/**
	 * Appends copies of this group's children to intoA without clearing intoA's existing children.
	 * The id is not copied.
	 */
	public LocatorGroup copyInto(LocatorGroup intoA) {
		for (LocatorNode locator : this.children) {
			intoA.children.add(locator.copy());
		}
		return intoA;
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public ParserNode getParent() {
		return this.parent;
	}

	@Override
	public void removeChild(ParserNode child) {
		// Throws ClassCastException for any node that is not a LocatorNode.
		LocatorNode lc = (LocatorNode) child;
		this.children.remove(lc);
	}

	@Override
	public void addChild(ParserNode child, String sourceTextA) {
		// The source text is ignored, and the child is appended at the end, so it is applied last.
		this.children.add((LocatorNode) child);
	}


	@Override
	public String getId() {
		return this.id;
	}


	@Override
	public ParserNode findById(String idA) {
		ParserNode result = null;
		// Checks this group first, then each locator in order; the first hit wins.
		if (this.getId().compareToIgnoreCase(idA) == 0) {
			result = this;
		} 
		if (result == null) {
			for (LocatorNode locator : this.children) {
				if (result == null) {
					result = locator.findById(idA);
				}
			}
		}
		return result;
	}

	@Override
	public Boolean isLocatorType(String typeNameA) {
		Boolean result = false;
		if (typeNameA != null) {
			if (typeNameA.compareToIgnoreCase("SkipChars") == 0
					|| typeNameA.compareToIgnoreCase("SkipLines") == 0
					|| typeNameA.compareToIgnoreCase("SkipWords") == 0
					|| typeNameA.compareToIgnoreCase("SkipText") == 0){
				result = true;
			}
		}
		return result;
	}


	@Override
	public ParserNode copyTree() {
		return this.copy();
	}
	

}
