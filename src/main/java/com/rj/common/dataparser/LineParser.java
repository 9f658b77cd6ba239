/*
 * Element parser whose children can only be field or regex-array parsers, so the cells they match
 * fill the current row.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Indexes document line by line
 * 
 */

public class LineParser extends ElementParser {
	
	public LineParser(DataParser dataParser, ElementParser parentParser, Document definition, String elementType, String sourceKind, String sourceId, Logger logger, Connection connection) {
		super(dataParser, parentParser, definition, elementType, sourceKind, sourceId, logger, connection);
		ArrayList<String> allowedParserTypes = new ArrayList<String>();
		allowedParserTypes.add("FieldParser");
		allowedParserTypes.add("RegexFieldArrayParser");
		// Runs after the base constructor has read the positions from the same definition; other
		// nested parser types are skipped.
		super.dataParser.loadElementParsers(this.definition, childParsers, allowedParserTypes);
	}

	@Override
	public ArrayList<ArrayList<String>> parse(String bufferText, ArrayList<ArrayList<String>> result, ArrayList<String> defaultValues) {		
		// Resets the shared DataParser counter before each parse. Any defaultValues passed in are
		// dropped and null is forwarded.
		dataParser.currentIndex = 0;
		result = super.parse(bufferText, result, (ArrayList<String>)null);
		
		return result;
	}

	@Override
	public ElementParser createCopy() {
		// Built with no definition, so copyInto supplies the positions and children.
		LineParser copy = new LineParser(this.dataParser, this.parentParser, (Document)null, this.parserType, this.sourceKind, this.sourceId, this.logger, this.connection);
		super.copyInto(copy);
		return copy;
	}
}
