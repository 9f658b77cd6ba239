/*
 * Registers one named column in the column-name list shared through DataParser and then hands
 * parsing to the base ElementParser. The list and its cursor (fieldValues and currentIndex) live
 * on the DataParser, so every field element in a tree writes into the same slots in the order
 * parsing reaches them. The name comes from strFieldName in the definition, or from loadSettings,
 * and is written back out by toXml and saveSettings.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class FieldParser extends ElementParser {

	public String fieldName = "";
	
	public FieldParser(DataParser dataParserA, ElementParser parentParserA, Document definitionA, String parserTypeA, String sourceKindA, String sourceIdA, Logger loggerA, Connection connectionA) {
		super(dataParserA, parentParserA, definitionA,  parserTypeA, sourceKindA, sourceIdA, loggerA, connectionA);
		// The definition is null when createCopy builds the object; the name is then copied in
		// afterwards.
		if (definition != null) {
			fieldName = definition.getValue("strFieldName", "");
		}
		
	}

	@Override
	public ElementParser createCopy() {
		FieldParser result = null;
		result = new FieldParser(this.dataParser,this.parentParser,null,
				this.parserType, this.sourceKind, this.sourceId, this.logger, this.connection);
		result.fieldName  = this.fieldName;
		super.copyInto(result);
        return result;
	}

	@Override
	public ArrayList<ArrayList<String>> parse(String startDataA,
			ArrayList<ArrayList<String>> m, ArrayList<String> rowValuesA) {
		
		
        // A name is added only when the cursor has reached the end of the list. If the cursor is
        // below the size, that slot already holds a name and nothing is added. For example, with 2
        // names and currentIndex 2 the name is appended and the cursor becomes 3.
        if (this.dataParser.currentIndex >= this.dataParser.fieldValues.size()) {
            this.dataParser.fieldValues.add(this.fieldName);
        }
        this.dataParser.currentIndex += 1;

		// Null row values are passed, so this element adds no values of its own at this step.
		return super.parse(startDataA, m, null);
	}

	@Override
	public String toXml() {
		String result = super.toXml();
		result = result
				+ "\t\t\t<strFieldName>" + this.fieldName + "</strFieldName>\n";
		
		return result;
	}

	@Override
	public void loadSettings(HashMap<String, String> propertiesA) {
		super.loadSettings(propertiesA);
		// A missing key sets fieldName to null, and toXml would then write the text "null".
		this.fieldName = propertiesA.get("strFieldName");
	}

	@Override
	public HashMap<String, String> saveSettings() {
		HashMap<String, String> m = super.saveSettings();
		m.put("strFieldName", this.fieldName);
		return m;
	}

}
