package com.rj.common.dataparser;

/**
 * Node of the parser tree, shared by element parsers, locator groups and locators.
 */
public interface ParserNode {

	String getType();

	ParserNode getParent();

	void removeChild(ParserNode child);

	void addChild(ParserNode child, String sourceText);

	String getId();

	ParserNode findById(String idA);

	Boolean isLocatorType(String typeName /* Skip Chars, Skip lines, skip words, skip text */);

	ParserNode copyTree();


}
