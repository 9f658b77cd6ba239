/*
 * Parses repeating rows. It narrows the input with DataParser.applyPositions, splits the result on
 * newlines, and runs DataParser.collectValues on each line in order, adding to the list of rows m.
 * Accepted children are LineParser, FieldParser and RegexFieldArrayParser, so tables do not nest.
 * The base parse is not called here.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

public class TableParser extends ElementParser {

	public TableParser(DataParser dataParserA, ElementParser parentParserA, Document definitionA, String parserTypeA, String sourceKindA, String sourceIdA, Logger loggerA, Connection connectionA) {
		super(dataParserA, parentParserA, definitionA,  parserTypeA, sourceKindA, sourceIdA, loggerA, connectionA);
		ArrayList<String> acceptedChildren = new ArrayList<String>();
		acceptedChildren.add("LineParser");
		acceptedChildren.add("FieldParser");
		acceptedChildren.add("RegexFieldArrayParser");
		this.dataParser.loadElementParsers(definition, this.childParsers, acceptedChildren);
        
	}

	@Override
	public ElementParser createCopy() {
		TableParser result = null;
		result = new  TableParser(this.dataParser,this.parentParser,null,
				this.parserType, this.sourceKind, this.sourceId, this.logger, this.connection);
		super.copyInto(result);
		return result;
	}

	@Override
	public ArrayList<ArrayList<String>> parse(String startDataA,
			ArrayList<ArrayList<String>> m, ArrayList<String> rowValuesA) {
		String lineText = "";
		// The shared column cursor is reset once, before the lines are processed.
		dataParser.currentIndex = 0;

		lineText = this.dataParser.applyPositions(this, startDataA);

		String[] lines = com.prisator.StringUtils.split(lineText, "\n");
		// A null list from the caller is replaced by a new one, so the result is never null.
		if (m == null) {
			m = new ArrayList<ArrayList<String>>();
		}
		// collect the values of each line
		for (String line : lines) {
			// m is reassigned from each call, so the next line sees the list returned by the
			// previous one.
			m = this.dataParser.collectValues(this, line, m, null);
		}
		return m;
	}

	
}
