/*
 * Top of a parse tree. On construction it has DataParser.loadElementParsers build child parsers of
 * four accepted types from its definition. parse resets the shared column cursor and then hands
 * off to the base parse. createCopy passes a null definition and gets its children through
 * copyInto.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

public class RootParser extends ElementParser {

	public RootParser(DataParser dataParserA, ElementParser parentParserA, Document definitionA, String parserTypeA, String sourceKindA, String sourceIdA, Logger loggerA, Connection connectionA) {
		super(dataParserA, parentParserA, definitionA,  parserTypeA, sourceKindA, sourceIdA, loggerA, connectionA);
		ArrayList<String> acceptedChildren = new ArrayList<String>();
		acceptedChildren.add("TableParser");
		acceptedChildren.add("LineParser");
		acceptedChildren.add("FieldParser");
		acceptedChildren.add("RegexFieldArrayParser");
		// Requires a non-null DataParser. Child types not in the list are handled by
		// loadElementParsers; TableParser is accepted here but not inside a TableParser.
		this.dataParser.loadElementParsers(definition, this.childParsers, acceptedChildren);
       
	}
	@Override
	public ArrayList<ArrayList<String>> parse(String startDataA,
			ArrayList<ArrayList<String>> m, ArrayList<String> rowValuesA) {

		// Resets the cursor so that the fields of each run line up with the existing column names
		// from slot 0.
		this.dataParser.currentIndex = 0;

        return super.parse(startDataA, m, null);
	}
	@Override
	public ElementParser createCopy() {
		RootParser result = null;
		result = new  RootParser(this.dataParser,this.parentParser,null,
				this.parserType, this.sourceKind, this.sourceId, this.logger, this.connection);
		super.copyInto(result);
		return result;
	}

	
}
